package sk.norbenex.majetok;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import sk.norbenex.majetok.data.Column;
import sk.norbenex.majetok.data.DataColumns;

/**
 * Helpers of the store's callers: the column sets kept per screen, and the texts and colours of
 * the states.
 */
public final class DbsUtils {
	private static final int COLOR_TEXT = 0xFF000000;
	private static final int COLOR_VYRADENE = 0xFF757575;

	public static Column findColumn(List<Column> columns, String code) {
		for (Column col : columns) {
			if (col.column.equals(code)) {
				return col;
			}
		}
		return null;
	}

	/**
	 * The comma-separated column codes saved under defName; until a set is saved, the default one.
	 */
	public static String loadDefColumns(Activity activity, String defName) {
		return PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(defName, DataColumns.DEFAULT_VISIBLE.toUpperCase());
	}

	public static void saveDefColumns(Activity activity, String defName, String columns) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(defName, columns).commit();
	}

	/**
	 * The saved column set as the structure's columns, in the structure's order.
	 */
	public static List<Column> loadColumns(Activity activity, String defName, DataSql sql) {
		String selected = "," + loadDefColumns(activity, defName) + ",";
		List<Column> list = new ArrayList<>();
		for (Column col : sql.loadKartyStructure()) {
			if (selected.contains("," + col.column + ",")) {
				list.add(col);
			}
		}
		return list;
	}

	public static String getStatusText(char stav) {
		switch (stav) {
			case '1': return "Potvrdené";
			case '2': return "Potvrdené so zmenami";
			case '3': return "Nenájdené";
			default: return "Neoverené";
		}
	}

	public static int getColorStav(char stav) {
		switch (stav) {
			case '1': return 0xFF2E7D32;
			case '2': return 0xFF1565C0;
			case '3': return 0xFFC62828;
			default: return 0xFFE65100;
		}
	}

	public static int getColorVyradene(boolean vyradene) {
		return vyradene ? COLOR_VYRADENE : COLOR_TEXT;
	}

	/**
	 * Empties sb and returns the non-empty values as "Name: value" lines.
	 */
	public static String createStavInfo(StringBuilder sb, String str, String mst, String zam, String notice) {
		sb.setLength(0);
		addNameAndValue(sb, "Stredisko", str);
		addNameAndValue(sb, "Miesto", mst);
		addNameAndValue(sb, "Zamestnanec", zam);
		addNameAndValue(sb, "Poznámka", notice);
		return sb.toString();
	}

	public static void addNameAndValue(StringBuilder sb, String name, String value) {
		if (Utils.isEmpty(value)) return;
		if (sb.length() != 0) sb.append('\n');
		sb.append(name);
		sb.append(": ");
		sb.append(value);
	}
}
