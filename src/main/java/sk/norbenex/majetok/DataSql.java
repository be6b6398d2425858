/*
 * Keeps the app's local SQLite database. open creates the structure, card, state and code tables
 * if they are missing. The list stored by saveKartyStructure sets the card table's columns in
 * recreateTableKarty. The same columns, passed in by callers, are appended by selectColumns and
 * turned into "Name: value" text by createInfo. States are keyed by xx and point to a card through
 * id; changeStav writes them with exportovane 'N', loadStavyChangedCount counts those, and
 * markExported sets them to 'A'. open must run before any other instance method, because each one
 * uses the db it assigns.
 */
package sk.norbenex.majetok;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import sk.norbenex.majetok.data.Column;
import sk.norbenex.majetok.data.Filter;
import sk.norbenex.majetok.data.RecKarta;
import sk.norbenex.majetok.data.RecStav;
import sk.norbenex.majetok.data.RecStavExtend;
import sk.norbenex.majetok.data.RecUni;

/**
 * The local SQLite store: the cards (karty) with their structure, the code tables and the
 * inventory states (stavy). A state is unsent while its exportovane is 'N'; its odoslane is 'A' once it
 * was sent, whatever changed since.
 */
public class DataSql {
    private static final String DB_NAME = "majetok.db";
    /**
     * Every code table gets the same id/nazov shape, so loadRecords can read any of them by name
     * alone.
     */
    private static final String[] UNI_TABLES = {"strediska", "miesta", "zamestnanci", "druhy", "typy"};

    /**
     * The states joined to the cards under their own names, so that the card columns that a
     * filter names without an alias stay unambiguous.
     */
    private static final String STAVY_JOIN = " LEFT JOIN (SELECT id AS stav_id, stav, stredisko AS stav_str,"
            + " miesto AS stav_mst, zamestnanec AS stav_zam, poznamka AS stav_pozn, xx FROM stavy) s ON s.stav_id = k.ID";

    /**
     * Null until open runs; close checks for that, and every other method assumes it is set.
     */
    private SQLiteDatabase db;

    public void open(Context context) {
        db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        // IF NOT EXISTS keeps existing data when the app reopens the database; the first start
        // gets only a placeholder karty until recreateTableKarty builds it from the structure.
        db.execSQL("CREATE TABLE IF NOT EXISTS struktura (poradie INTEGER PRIMARY KEY, stlpec TEXT, nazov TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS karty (ID TEXT PRIMARY KEY, NAZOV_ASCII TEXT, POPIS_ASCII TEXT)");
        // The key is xx, not the card id, so a card's state row is found by id but updated and
        // deleted by xx.
        db.execSQL("CREATE TABLE IF NOT EXISTS stavy (xx TEXT PRIMARY KEY, id TEXT, stav TEXT, stredisko TEXT,"
                + " miesto TEXT, zamestnanec TEXT, poznamka TEXT, exportovane TEXT, odoslane TEXT)");
        for (String table : UNI_TABLES) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id TEXT PRIMARY KEY, nazov TEXT)");
        }
    }

    public void close() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * Makes a SQL string literal by doubling quotes, e.g. O'Neil becomes 'O''Neil'; value must not
     * be null, as replace would throw.
     */
    public static String stringSql(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * A null value gives IS NULL, because "= NULL" never matches a row in SQL.
     */
    public static String filterSqlEqualOrNull(String field, String value) {
        if (value == null) {
            return field + " IS NULL";
        }
        return field + " = " + stringSql(value);
    }

    public void clearTable(String table) {
        // A null where clause deletes every row but keeps the table and its columns.
        db.delete(table, null, null);
    }

    public void insertFromValues(String table, ContentValues values) {
        // Throws SQLException instead of returning -1, for example on a duplicate primary key.
        db.insertOrThrow(table, null, values);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor createCursor(String sql) {
        return db.rawQuery(sql, null);
    }

    public void saveKartyStructure(List<Column> structure) {
        // Clearing first keeps poradie unique, since each save numbers the rows again from 0.
        clearTable("struktura");
        // One ContentValues is reused, because every key is overwritten on each pass before the
        // insert.
        ContentValues values = new ContentValues(3);
        for (int i = 0; i < structure.size(); i++) {
            // The list index becomes poradie, so loadKartyStructure's ORDER BY poradie returns the
            // columns in the saved order.
            values.put("poradie", i);
            values.put("stlpec", structure.get(i).column);
            values.put("nazov", structure.get(i).name);
            insertFromValues("struktura", values);
        }
    }

    public List<Column> loadKartyStructure() {
        List<Column> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT stlpec, nazov FROM struktura ORDER BY poradie", null);
        try {
            while (cursor.moveToNext()) {
                list.add(new Column(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            // Closed in finally so an exception while reading does not leak the cursor.
            cursor.close();
        }
        return list;
    }

    /**
     * One text column per structure column, ID the key, and the ascii copies of the name and the
     * description that the filter searches.
     */
    public void recreateTableKarty(List<Column> structure) {
        StringBuilder sb = new StringBuilder("CREATE TABLE karty (");
        for (Column col : structure) {
            // Column names go into the SQL unquoted; the column whose isId() is true becomes the
            // key, e.g. ID and NAZOV give "ID TEXT PRIMARY KEY, NAZOV TEXT, NAZOV_ASCII TEXT,
            // POPIS_ASCII TEXT".
            sb.append(col.column).append(col.isId() ? " TEXT PRIMARY KEY, " : " TEXT, ");
        }
        sb.append("NAZOV_ASCII TEXT, POPIS_ASCII TEXT)");
        // Dropping before the create discards every stored card, so callers must reload the cards
        // afterwards.
        db.execSQL("DROP TABLE IF EXISTS karty");
        db.execSQL(sb.toString());
    }

    public long loadKartyCount() {
        return DatabaseUtils.queryNumEntries(db, "karty");
    }

    public long loadStavyCount() {
        return DatabaseUtils.queryNumEntries(db, "stavy");
    }

    public long loadStavyChangedCount() {
        // Counts the states that are not yet exported, the same rows markExported will change.
        return DatabaseUtils.queryNumEntries(db, "stavy", "exportovane = ?", new String[]{"N"});
    }

    public void markExported() {
        ContentValues values = new ContentValues(2);
        values.put("exportovane", "A");
        values.put("odoslane", "A");
        // Only rows still at 'N' change; both flags become 'A', so a later changeStav sets
        // exportovane back to 'N' while odoslane stays 'A'.
        db.update("stavy", values, "exportovane = ?", new String[]{"N"});
    }

    public void clearStavy() {
        clearTable("stavy");
    }

    public boolean existsKarta(String id) {
        return DatabaseUtils.queryNumEntries(db, "karty", "ID = ?", new String[]{id}) > 0;
    }

    public RecKarta loadKarta(String id, List<Column> columns) {
        RecKarta karta = new RecKarta();
        karta.id = id;
        // The five fixed columns come first, so the chosen columns start at cursor index 5, which
        // createInfo is given below.
        Cursor cursor = db.rawQuery("SELECT NAZOV, STR, MIESTO, ZAM, D_VYRAD" + selectColumns(columns)
                + " FROM karty k WHERE ID = ?", new String[]{id});
        try {
            // With no matching row, exists stays false and only id is set.
            if (cursor.moveToFirst()) {
                karta.exists = true;
                karta.name = cursor.getString(0);
                karta.str = cursor.getString(1);
                karta.mst = cursor.getString(2);
                karta.zam = cursor.getString(3);
                // A card counts as retired when D_VYRAD holds any non-empty value.
                karta.vyradene = !Utils.isEmpty(cursor.getString(4));
                karta.info = createInfo(cursor, 5, columns);
            }
        } finally {
            cursor.close();
        }
        return karta;
    }

    /**
     * A card with no state gives stav '0' and nothing else.
     */
    public RecStav loadStav(String id) {
        RecStav stav = new RecStav();
        stav.id = id;
        // A card with no state row keeps this '0'.
        stav.stav = '0';
        Cursor cursor = db.rawQuery("SELECT stav, stredisko, miesto, zamestnanec, poznamka, xx, odoslane"
                + " FROM stavy WHERE id = ?", new String[]{id});
        try {
            // Only the first returned row is read.
            if (cursor.moveToFirst()) {
                stav.stav = Utils.getFirstChar(cursor.getString(0), '0');
                stav.str = cursor.getString(1);
                stav.mst = cursor.getString(2);
                stav.zam = cursor.getString(3);
                stav.notice = cursor.getString(4);
                stav.xx = cursor.getString(5);
                // exported comes from odoslane, not exportovane, so a state sent once stays
                // exported after later edits.
                stav.exported = "A".equals(cursor.getString(6));
            }
        } finally {
            cursor.close();
        }
        return stav;
    }

    /**
     * Writes the card's state as unsent; a new state gets a new xx. Resetting ('0') a state that
     * was never sent removes it.
     */
    public void changeStav(String id, String xx, boolean exported, String str, String mst, String zam,
                           String notice, char stav) {
        // A reset of a never-sent state writes nothing; if the state had been sent, it is stored
        // as '0' with exportovane 'N' so the reset counts as a change.
        if (stav == '0' && !exported) {
            if (!Utils.isEmpty(xx)) {
                db.delete("stavy", "xx = ?", new String[]{xx});
            }
            return;
        }
        // odoslane is not set here, so an update keeps its old value and an insert leaves it null.
        ContentValues values = new ContentValues(8);
        values.put("id", id);
        values.put("stav", String.valueOf(stav));
        values.put("stredisko", str);
        values.put("miesto", mst);
        values.put("zamestnanec", zam);
        values.put("poznamka", notice);
        values.put("exportovane", "N");
        // An empty xx means the card has no state row yet, so a new key is made and a row
        // inserted.
        if (Utils.isEmpty(xx)) {
            values.put("xx", Utils.getNewXx());
            insertFromValues("stavy", values);
        } else {
            db.update("stavy", values, "xx = ?", new String[]{xx});
        }
    }

    /**
     * The cards that match the filter, with their states, ordered by id.
     */
    public List<RecStavExtend> loadStavy(List<Column> columns, Filter filter) {
        // An empty result means no condition, and the WHERE clause is left out below.
        String where = filter.createFilter("k.", "s.");
        // The LEFT JOIN also returns cards with no state; their null stav falls back to '0'. The
        // chosen columns begin at index 9.
        Cursor cursor = db.rawQuery("SELECT k.ID, k.NAZOV, k.D_VYRAD, s.stav, s.stav_str, s.stav_mst, s.stav_zam,"
                + " s.stav_pozn, s.xx" + selectColumns(columns) + " FROM karty k" + STAVY_JOIN
                + (Utils.isEmpty(where) ? "" : " WHERE " + where) + " ORDER BY k.ID", null);
        List<RecStavExtend> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                RecStavExtend rec = new RecStavExtend();
                rec.id = cursor.getString(0);
                rec.nazov = cursor.getString(1);
                rec.vyradene = !Utils.isEmpty(cursor.getString(2));
                rec.stav = Utils.getFirstChar(cursor.getString(3), '0');
                rec.str = cursor.getString(4);
                rec.mst = cursor.getString(5);
                rec.zam = cursor.getString(6);
                rec.notice = cursor.getString(7);
                rec.xx = cursor.getString(8);
                rec.info = createInfo(cursor, 9, columns);
                list.add(rec);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The rows of a code table; "ktg" lists the distinct categories of the cards, as no category
     * table is loaded.
     */
    public List<RecUni> loadRecords(String table, boolean sortByCode) {
        // The table name is put into the SQL as given; for "ktg", nazov is NULL on every row, so
        // the name sort falls back to id.
        String sql = "ktg".equals(table)
                ? "SELECT DISTINCT KATEGORIA AS id, NULL AS nazov FROM karty WHERE KATEGORIA IS NOT NULL"
                : "SELECT id, nazov FROM " + table;
        List<RecUni> list = new ArrayList<>();
        // Sorting by name orders ties by id.
        Cursor cursor = db.rawQuery(sql + (sortByCode ? " ORDER BY id" : " ORDER BY nazov, id"), null);
        try {
            while (cursor.moveToNext()) {
                RecUni rec = new RecUni();
                rec.id = cursor.getString(0);
                rec.name = cursor.getString(1);
                list.add(rec);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Produces e.g. ", k.STR, k.FARBA" for STR and FARBA. The leading commas continue a fixed
     * select list, and an empty list yields "".
     */
    private static String selectColumns(List<Column> columns) {
        StringBuilder sb = new StringBuilder();
        for (Column col : columns) {
            sb.append(", k.").append(col.column);
        }
        return sb.toString();
    }

    /**
     * Reads column i at cursor index first + i; addNameAndValue skips empty values and puts each
     * pair on its own line.
     */
    private static String createInfo(Cursor cursor, int first, List<Column> columns) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            DbsUtils.addNameAndValue(sb, columns.get(i).name, cursor.getString(first + i));
        }
        return sb.toString();
    }
}
