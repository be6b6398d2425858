/*
 * Holds the column order and the set of visible columns as two strings stored in the default
 * shared preferences. load must run before the fields are read, and save writes both back.
 */
package sk.norbenex.majetok.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DataColumns {

	/**
	 * Comma-separated database column names, used when nothing is stored yet.
	 */
	public static final String DEFAULT_VISIBLE = "nazov,str,miesto,zam,d_zarad";
	
	public String colsOrder;
	public String colsVisible;
	

	public void load(Activity activity)  {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity); 
		colsOrder = pref.getString("colsOrder", ""); 
		colsVisible = pref.getString("colsVisible", DEFAULT_VISIBLE);
	}
	
	public void save(Activity activity) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity); 
		 SharedPreferences.Editor editor = pref.edit();

		 editor.putString("colsOrder", colsOrder);
		 editor.putString("colsVisible", colsVisible);
		 
		 editor.commit();
	}
	
}
