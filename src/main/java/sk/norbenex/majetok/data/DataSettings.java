/*
 * Loads and stores the API connection settings (client, password, host and port) in the default
 * shared preferences, falling back to built-in defaults for keys not yet stored.
 */
package sk.norbenex.majetok.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import sk.norbenex.majetok.Utils;

public class DataSettings {

	public String apiClient;
	public String apiPswd;
	public String apiHost;
	public int apiPort;
	
	public void load(Activity activity) {
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity); 
	
			apiClient = pref.getString("apiClient", "MAJETOK"); 
			apiPswd = pref.getString("apiPswd", "majetok");
			apiHost = pref.getString("apiHost", "192.168.133.231");
			apiPort  = pref.getInt("apiPort", 8080);
		} catch (Throwable e) {
			Utils.showAsyncException(activity, e);
		}
	}
		
	public void save(Activity activity) {
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity); 
			SharedPreferences.Editor editor = pref.edit();
	
			editor.putString("apiClient", apiClient);
			editor.putString("apiPswd", apiPswd);
			editor.putString("apiHost", apiHost);
			editor.putInt("apiPort", apiPort);
			
			editor.commit();
		} catch (Throwable e) {
			Utils.showAsyncException(activity, e);
		}
	}

}
