/*
 * Holds filter criteria stored in the default shared preferences under fixed keys and turns them
 * into two forms: a comma-separated summary for the user and an SQL condition fragment. Both
 * builders skip every criterion that is null or empty, so an unset filter yields empty strings.
 * load should run first, and save writes every field back with commit.
 */
package sk.norbenex.majetok.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import sk.norbenex.majetok.DataSql;
import sk.norbenex.majetok.Utils;

public class Filter {
	
	public String str;
	public String mst;
	public String zam;
	public String ktg;
	public String druh;
	public String typ;

	public String nazov;
	public String popis;
	public String id;
	
	/**
	 * When false, createFilter excludes rows whose d_vyrad is set unless a stav row exists for
	 * them.
	 */
	public boolean vyradene;
	/**
	 * Free-form extras appended as they are: moreText to the user summary, and moreFilter as a raw
	 * SQL condition.
	 */
	public String moreText;
	public String moreFilter;
	
	public void load(Activity activity) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity); 
		str = pref.getString("str", "");
		mst = pref.getString("mst", "");
		zam = pref.getString("zam", "");
		ktg = pref.getString("ktg", "");
		druh = pref.getString("druh", "");
		typ = pref.getString("typ", "");
		nazov = pref.getString("nazov", "");
		popis = pref.getString("popis", "");
		id = pref.getString("id", "");
		vyradene = pref.getBoolean("vyradene", false); 
		moreText = pref.getString("moreText", "");
		moreFilter = pref.getString("moreFilter", "");
	}
	
	public void save(Activity activity) {
		 SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity); 
		 SharedPreferences.Editor editor = pref.edit();
		 
		 editor.putString("str", str);
		 editor.putString("mst", mst);
		 editor.putString("zam", zam);
		 editor.putString("ktg", ktg);
		 editor.putString("druh", druh);
		 editor.putString("typ", typ);
		 editor.putString("nazov", nazov);
		 editor.putString("popis", popis);
		 editor.putString("id", id);
		 editor.putBoolean("vyradene", vyradene);
		 editor.putString("moreText", moreText);
		 editor.putString("moreFilter", moreFilter);
		 
		 editor.commit();
	}
	
	public String createUserText() {
		StringBuilder bld = new StringBuilder();
		addText(bld, "Stredisko", str);
		addText(bld, "Miesto", mst);
		addText(bld, "Zamestnanec", zam);
		addText(bld, "Kategória", ktg);
		addText(bld, "Druh", druh);
		addText(bld, "Typ", typ);
		addText(bld, "Názov", nazov);
		addText(bld, "Popis", popis);
		addText(bld, "Inv.číslo", id);
		// Passing null when the flag is off makes addText skip this item entirely.
		addText(bld, "Vyradené", vyradene ? "áno" : null);
		if (!Utils.isEmpty(moreText)) {
			if (bld.length() >0) bld.append(", ");
			bld.append(moreText);
		}
		return bld.toString();
	}

	/**
	 * Appends "label:value", preceded by ", " unless the builder is empty, so Stredisko 10
	 * followed by Typ A gives "Stredisko:10, Typ:A".
	 */
	public static void addText(StringBuilder bld, String text, String value) {
		if (Utils.isEmpty(value)) return;
		if (bld.length() >0) bld.append(", ");
		bld.append(text);
		bld.append(':');
		bld.append(value);
	}
		
	/**
	 * Returns AND-joined SQL conditions, or an empty string when no criterion is set. The aliases
	 * of karty and stavy are prepended directly to field names, so they must end with the
	 * separator, for example "k." giving "k.str".
	 */
	public String createFilter(String aliasKarty, String aliasStavy) {
		StringBuilder bld = new StringBuilder();
		filterEqual(bld, aliasKarty, "str", str);
		filterEqual(bld, aliasKarty, "miesto", mst);
		filterEqual(bld, aliasKarty, "zam", zam);
		filterEqual(bld, aliasKarty, "kategoria", ktg);
		filterEqual(bld, aliasKarty, "druh", druh);
		filterEqual(bld, aliasKarty, "typ", typ);
		
		// Substring matches go against the _ascii columns, with the value wrapped in % on both
		// sides, so "stol" is passed to stringSql as "%stol%".
		filterSubstring(bld, aliasKarty, "nazov_ascii", nazov);
		filterSubstring(bld, aliasKarty, "popis_ascii", popis);
		
		// The id matches as a prefix: "12" becomes "12%".
		filterLeftString(bld, aliasKarty, "id", id);
		
		// filterAnd skips a null condition, so when vyradene is set nothing is added. Otherwise,
		// with aliases "k." and "s.", this adds (k.d_vyrad IS NULL OR s.stav IS NOT NULL).
		filterAnd(bld, vyradene ? null : "(" + aliasAndField(aliasKarty, "d_vyrad") + " IS NULL OR " + aliasAndField(aliasStavy, "stav") + " IS NOT NULL)");
	
		// moreFilter is appended without changes, so it must already be valid SQL.
		filterAnd(bld, moreFilter);
		
		return bld.toString();
	}
	
	public static void filterEqual(StringBuilder bld, String table, String field, String value) {
		if (Utils.isEmpty(value)) return;
		if (bld.length() >0) bld.append(" AND ");
		bld.append(DataSql.filterSqlEqualOrNull(aliasAndField(table, field), value));
	}
	
	public static void filterSubstring(StringBuilder bld, String table, String field, String value) {
		if (Utils.isEmpty(value)) return;
		if (bld.length() >0) bld.append(" AND ");
		bld.append(aliasAndField(table, field));
		bld.append(" LIKE ");
		bld.append(DataSql.stringSql("%" + value + "%"));
	}
	
	public static void filterLeftString(StringBuilder bld, String table, String field, String value) {
		if (Utils.isEmpty(value)) return;
		if (bld.length() >0) bld.append(" AND ");
		bld.append(aliasAndField(table, field));
		bld.append(" LIKE ");
		bld.append(DataSql.stringSql(value + "%"));
	}
	
	/**
	 * Each builder inserts " AND " only when the buffer already holds a condition, so the result
	 * never starts with a connector.
	 */
	public static void filterAnd(StringBuilder bld, String text) {
		if (Utils.isEmpty(text)) return;
		if (bld.length() >0) bld.append(" AND ");
		bld.append(text);
	}
		
	/**
	 * A null or empty alias leaves the field bare; otherwise the alias is joined to the field with
	 * no separator of its own.
	 */
	private static String aliasAndField(String table, String field) {
		if (Utils.isEmpty(table)) return field;
		return table +field;
	}

}
