/*
 * Persists one boolean sort flag per table under the key table + "_sortByCode", so table must be
 * set before load or save.
 */
package sk.norbenex.majetok.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DataUni {
	
	public String table;
	
	public boolean sortByCode;
	
	public void load(Activity activity) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		// Defaults to false when this table has no stored flag.
		sortByCode = pref.getBoolean(table + "_sortByCode", false);
	}
	
	public void save(Activity activity) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(table + "_sortByCode", sortByCode);
		editor.commit();
	}
}
