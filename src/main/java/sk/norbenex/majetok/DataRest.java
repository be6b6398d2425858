/*
 * Synchronises the local database with a remote REST service over HTTP. importAll downloads the
 * card table's column labels and physical column list and builds a local structure from them. It
 * then recreates and refills the local card table and five lookup tables, streaming each JSON
 * response of the form {"count":n,"rows":[...]} through a JsonReader and reporting phases and row
 * positions to the async task. exportStavy serialises unexported state rows into an XML document,
 * posts it, and marks the rows exported. Every request carries client and password query
 * parameters added in createUrl.
 */
package sk.norbenex.majetok;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.JsonReader;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import sk.norbenex.majetok.data.Column;
import sk.norbenex.majetok.data.DataSettings;

public class DataRest {
    private final static SimpleDateFormat sdfDateXml;
    /**
     * Fallback labels for the standard card columns, keyed by upper-case physical names, with ID
     * standing for the key column XX. They are appended after the labels loaded from c_xprm.
     */
    private final static List<Column> fixKartyColumnsName;

    static {
        sdfDateXml = new SimpleDateFormat("yyyy-MM-dd");
        sdfDateXml.setLenient(false);

        fixKartyColumnsName = new ArrayList<>();
        fixKartyColumnsName.add(new Column("ID", "Inventárne číslo"));
        fixKartyColumnsName.add(new Column("NAZOV", "Názov"));
        fixKartyColumnsName.add(new Column("POPIS", "Popis"));
        fixKartyColumnsName.add(new Column("KATEGORIA", "Kategória"));
        fixKartyColumnsName.add(new Column("DRUH", "Druh"));
        fixKartyColumnsName.add(new Column("TYP", "Typ"));
        fixKartyColumnsName.add(new Column("KLASPROD", "Klasifikácia"));
        fixKartyColumnsName.add(new Column("ODPSKUPINA", "Odpisová skupina"));
        fixKartyColumnsName.add(new Column("ODPSPOSOB", "Spôsob odpisovania"));
        fixKartyColumnsName.add(new Column("ODPUCTOV", "Šablóna odpisovania"));
        fixKartyColumnsName.add(new Column("ODPPLAN", "Plán odpisovania"));
        fixKartyColumnsName.add(new Column("STR", "Stredisko"));
        fixKartyColumnsName.add(new Column("MIESTO", "Miesto"));
        fixKartyColumnsName.add(new Column("ZAM", "Zamestnanec"));
        fixKartyColumnsName.add(new Column("UZIVATEL", "Užívateľ"));
        fixKartyColumnsName.add(new Column("ZAK", "Zákazka"));
        fixKartyColumnsName.add(new Column("D_ZARAD", "Zaradené"));
        fixKartyColumnsName.add(new Column("D_VYRAD", "Vyradené"));
        fixKartyColumnsName.add(new Column("D_ZARUKA", "Záruka"));
        fixKartyColumnsName.add(new Column("VYROBCA", "Výrobca"));
        fixKartyColumnsName.add(new Column("VYRCIS", "Výrobné číslo"));
        fixKartyColumnsName.add(new Column("DODAVATEL", "Dodávateľ"));
        fixKartyColumnsName.add(new Column("SERVIS", "Servisná organizácia"));
        fixKartyColumnsName.add(new Column("POZNAMKA", "Poznámka"));
    }

    public void importAll(DataSql dataSql, DataSettings settings, ProgressAsyncTask asyncTask) throws Exception {
        // Eight phases: labels, physical columns and card rows from importKarty, plus one for each
        // of the five lookup imports.
        asyncTask.setPhases(8);
        importKarty(asyncTask, dataSql, settings);
        importUni(asyncTask, dataSql, settings, "C_STR", "strediska");
        importUni(asyncTask, dataSql, settings, "C_IMMIESTO", "miesta");
        importUni(asyncTask, dataSql, settings, "C_ZAM", "zamestnanci");
        importUni(asyncTask, dataSql, settings, "C_IMDRUH", "druhy");
        importUni(asyncTask, dataSql, settings, "C_IMTYP", "typy");
    }

    /**
     * The structure is saved and the local table recreated before any rows are downloaded, so the
     * inserted keys match the new table. Each physical column takes its label from the combined
     * name list, or null when none matches.
     */
    private void importKarty(ProgressAsyncTask asyncTask, DataSql dataSql, DataSettings settings) throws Exception {
        List<Column> xprmNames = loadKartyXprmNames(asyncTask, settings);
        xprmNames.addAll(fixKartyColumnsName);

        List<String> physCols = loadKartyPhysCols(asyncTask, settings);
        List<Column> structure = new ArrayList<>(physCols.size());
        for (int i = 0; i < physCols.size(); i++) {
            String col = physCols.get(i);
            structure.add(mapColumn(col, xprmNames));
        }
        dataSql.saveKartyStructure(structure);
        dataSql.recreateTableKarty(structure);

        JsonReader reader = null;
        HttpURLConnection urlConnection = null;
        try {
            asyncTask.nextPhase();
            HashMap<String, String> query = new HashMap<>();
            query.put("name", "imkarty");
            // The column list maps ID back to XX, the name the server uses for the key.
            query.put("columns", getStructureCols(structure));
            query.put("filter", "xx IS NOT NULL");
            query.put("order", "xx");
            urlConnection = RestClient.openMethodGet(createUrl(settings, "tangram/eos/table.json", query));
            reader = RestClient.getJsonReader(urlConnection);

            // The local rows are cleared only after the request and reader have opened, so a
            // failure to connect throws before the clear.
            dataSql.clearTable("karty");
            insertKartyFromJson(asyncTask, dataSql, reader);
        } finally {
            Utils.closeSafe(reader);
            RestClient.closeSafe(urlConnection);
        }
    }

    private List<Column> loadKartyXprmNames(ProgressAsyncTask asyncTask, DataSettings settings) throws Exception {
        List<Column> xprmNames = new ArrayList<>();
        JsonReader reader = null;
        HttpURLConnection urlConnection = null;
        try {
            asyncTask.nextPhase();
            HashMap<String, String> query = new HashMap<>();
            query.put("name", "c_xprm");
            query.put("columns", "stlpec,nazov");
            // Asks only for label rows of the IMKARTY table that have a column name, ordered by
            // xn.
            query.put("filter", "tabulka='IMKARTY' AND stlpec IS NOT NULL");
            query.put("order", "xn");
            urlConnection = RestClient.openMethodGet(createUrl(settings, "tangram/eos/table.json", query));
            reader = RestClient.getJsonReader(urlConnection);

            addXprmColumnsFromJson(asyncTask, reader, xprmNames);
        } finally {
            Utils.closeSafe(reader);
            RestClient.closeSafe(urlConnection);
        }
        return xprmNames;
    }

    /**
     * The keys must come in the order count, then rows, or jsonNextName throws. With a count of 0
     * the rows array is not read, so the object must end right after count.
     */
    private void addXprmColumnsFromJson(ProgressAsyncTask asyncTask, JsonReader reader, List<Column> list) throws Exception {
        reader.beginObject();
        jsonNextName(reader, "count");
        int count = reader.nextInt();
        asyncTask.setMaxPosition(count);
        if (count > 0) {
            jsonNextName(reader, "rows");
            reader.beginArray();
            while (reader.hasNext()) {
                asyncTask.nextPosition();
                Column column = readXprmColumnFromJson(reader);
                if (column != null) {
                    list.add(column);
                }
            }
            reader.endArray();
        }
        reader.endObject();
    }

    /**
     * Every value is read with nextString, so a JSON null value throws. A row with an empty stlpec
     * is dropped, while a missing nazov leaves the label null.
     */
    private Column readXprmColumnFromJson(JsonReader reader) throws Exception {
        String column = null;
        String name = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            String value = reader.nextString();
            if ("stlpec".equals(key)) {
                column = value;
            } else if ("nazov".equals(key)) {
                name = value;
            }
        }
        reader.endObject();
        if (Utils.isEmpty(column)) {
            return null;
        }

        return new Column(column, name);
    }

    private List<String> loadKartyPhysCols(ProgressAsyncTask asyncTask, DataSettings settings) throws Exception {
        List<String> physCols = new ArrayList<>();
        JsonReader reader = null;
        HttpURLConnection urlConnection = null;
        try {
            asyncTask.nextPhase();
            HashMap<String, String> query = new HashMap<>();
            query.put("name", "all_tab_columns");
            query.put("columns", "column_name");
            // Lists IMKARTY's columns in the current schema minus the six named ones. Ordering by
            // column_id keeps the table's own column order in the built structure.
            query.put("filter", "table_name='IMKARTY' and owner=(select sys_context('USERENV','CURRENT_SCHEMA') from dual) AND column_name NOT IN('XC','XP','XIO','XID','XUO','XUD')");
            query.put("order", "column_id");
            urlConnection = RestClient.openMethodGet(createUrl(settings, "tangram/eos/table.json", query));
            reader = RestClient.getJsonReader(urlConnection);

            addPhysColFromJson(asyncTask, reader, physCols);
        } finally {
            Utils.closeSafe(reader);
            RestClient.closeSafe(urlConnection);
        }
        return physCols;
    }

    private void addPhysColFromJson(ProgressAsyncTask asyncTask, JsonReader reader, List<String> list) throws Exception {
        reader.beginObject();
        jsonNextName(reader, "count");
        int count = reader.nextInt();
        asyncTask.setMaxPosition(count);
        if (count > 0) {
            jsonNextName(reader, "rows");
            reader.beginArray();
            while (reader.hasNext()) {
                asyncTask.nextPosition();
                String physCol = readPhysColumnFromJson(reader);
                if (physCol != null) {
                    list.add(physCol);
                }
            }
            reader.endArray();
        }
        reader.endObject();
    }

    private String readPhysColumnFromJson(JsonReader reader) throws Exception {
        String col = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            String value = reader.nextString();
            if ("column_name".equals(key)) {
                // the physical key column XX is shown as ID
                if ("XX".equals(value)) {
                    value = "ID";
                }
                col = value;
            }
        }
        reader.endObject();
        if (Utils.isEmpty(col)) {
            return null;
        }

        return col;
    }

    private void insertKartyFromJson(ProgressAsyncTask asyncTask, DataSql dataSql, JsonReader reader) throws Exception {
        reader.beginObject();
        jsonNextName(reader, "count");
        int count = reader.nextInt();
        asyncTask.setMaxPosition(count);
        if (count > 0) {
            jsonNextName(reader, "rows");
            reader.beginArray();

            // A single ContentValues is reused for all rows; readKartaValuesFromJson clears it
            // before each row.
            ContentValues values = new ContentValues();
            while (reader.hasNext()) {
                asyncTask.nextPosition();
                if (readKartaValuesFromJson(reader, values)) {
                    // ContentValues keys are case-sensitive, so these lookups find the name and
                    // description only when the server sends the lower-case keys nazov and popis.
                    // Each ASCII copy is stored alongside its original.
                    values.put("NAZOV_ASCII", Utils.unicodeToAscii(values.getAsString("nazov")));
                    values.put("POPIS_ASCII", Utils.unicodeToAscii(values.getAsString("popis")));
                    dataSql.insertFromValues("karty", values);
                }
            }
            reader.endArray();
        }
        reader.endObject();
    }

    /**
     * Example: {"xx":"00123","nazov":"Stôl\nbiely","popis":""} yields id=00123, nazov="Stôl biely"
     * and popis=null. Every other key is copied unchanged. Returns false when xx is missing or
     * empty, and the caller then skips the insert.
     */
    private boolean readKartaValuesFromJson(JsonReader reader, ContentValues values) throws Exception {
        values.clear();
        String xx = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            String value = reader.nextString().replace('\n', ' ');
            if (value.length() == 0) {
                value = null;
            }

            if ("xx".equals(key)) {
                key = "id";
                xx = value;
            }
            values.put(key, value);
        }
        reader.endObject();
        return !Utils.isEmpty(xx);
    }

    /**
     * Used for each lookup table: the remote xx and nazov become id and nazov in targetTable,
     * which is emptied first.
     */
    private void importUni(ProgressAsyncTask asyncTask, DataSql dataSql, DataSettings settings, String remoteTable, String targetTable) throws Exception {
        JsonReader reader = null;
        HttpURLConnection urlConnection = null;
        try {
            asyncTask.nextPhase();
            HashMap<String, String> query = new HashMap<>();
            query.put("name", remoteTable);
            query.put("columns", "xx,nazov");
            query.put("filter", "xx IS NOT NULL");
            query.put("order", "xx");
            urlConnection = RestClient.openMethodGet(createUrl(settings, "tangram/eos/table.json", query));
            reader = RestClient.getJsonReader(urlConnection);

            dataSql.clearTable(targetTable);
            insertUniFromJson(asyncTask, dataSql, reader, targetTable);
        } finally {
            Utils.closeSafe(reader);
            RestClient.closeSafe(urlConnection);
        }
    }

    private void insertUniFromJson(ProgressAsyncTask asyncTask, DataSql dataSql, JsonReader reader, String targetTable) throws Exception {
        reader.beginObject();
        jsonNextName(reader, "count");
        int count = reader.nextInt();
        asyncTask.setMaxPosition(count);
        if (count > 0) {
            jsonNextName(reader, "rows");
            reader.beginArray();

            // Capacity 2 matches the only two keys a lookup row keeps.
            ContentValues values = new ContentValues(2);
            while (reader.hasNext()) {
                asyncTask.nextPosition();
                if (readUniValuesFromJson(reader, values)) {
                    dataSql.insertFromValues(targetTable, values);
                }
            }
            reader.endArray();
        }
        reader.endObject();
    }

    private boolean readUniValuesFromJson(JsonReader reader, ContentValues values) throws Exception {
        values.clear();
        String xx = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            // Keys other than xx and nazov are read and ignored.
            String value = reader.nextString();
            if ("xx".equals(key)) {
                values.put("id", value);
                xx = value;
            } else if ("nazov".equals(key)) {
                values.put("nazov", value);
            }
        }
        reader.endObject();
        return !Utils.isEmpty(xx);
    }

    /**
     * Overload for requests without their own parameters, such as the export post.
     */
    private URL createUrl(DataSettings settings, String path) throws Exception {
        return createUrl(settings, path, null);
    }

    /**
     * Adds the credentials to the given map, so a caller's query map is changed too. The URL is
     * always built with the http scheme from the configured host and port.
     */
    private URL createUrl(DataSettings settings, String path, HashMap<String, String> query) throws Exception {
        if (query == null) {
            query = new HashMap<>();
        }
        query.put("client", settings.apiClient);
        query.put("pswd", settings.apiPswd);
        return RestClient.createUrl("http", settings.apiHost, settings.apiPort, path, query);
    }

    /**
     * Enforces the expected key order of the JSON envelope; the exception names both the expected
     * and the actual key.
     */
    private void jsonNextName(JsonReader reader, String name) throws Exception {
        String newName = reader.nextName();
        if (!name.equals(newName)) {
            throw new Exception("Chyba v JSONe, miesto '" + name + "' je '" + newName + "'");
        }
    }


    /**
     * Two phases: building the XML and posting it. When there is nothing to export it returns
     * without any request. markExported runs only after openMethodPost returns without throwing,
     * so after a failed post the rows stay pending for the next export.
     */
    public void exportStavy(DataSql dataSql, DataSettings settings, ProgressAsyncTask asyncTask) throws Exception {
        HttpURLConnection urlConnection = null;
        try {
            asyncTask.setPhases(2);
            asyncTask.nextPhase();
            byte[] xmlByte = createStavyXml(dataSql, asyncTask);
            if (xmlByte == null) {
                return;
            }
            asyncTask.nextPhase();
            urlConnection = RestClient.openMethodPost(createUrl(settings, "tangram/eos/import.majetok.stavy"), xmlByte);
            dataSql.markExported();
        } finally {
            RestClient.closeSafe(urlConnection);
        }
    }

    private byte[] createStavyXml(DataSql dataSql, ProgressAsyncTask asyncTask) throws Exception {
        // The count is taken first to set the progress maximum, and zero means no document is
        // built.
        long rows = dataSql.loadStavyChangedCount();
        if (rows == 0) {
            return null;
        }

        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        serializer.setOutput(ostream, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "stavy");

        asyncTask.setMaxPosition(rows);
        Cursor cursor = dataSql.createCursor("SELECT xx,id,stav,stredisko,miesto,zamestnanec,poznamka FROM stavy WHERE exportovane='N' ORDER BY id");
        // Checked again in case the query returns no rows even though the count was non-zero.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        try {
            do {
                asyncTask.nextPosition();
                serializer.startTag("", "stav");
                // Maps local columns to element names, e.g.
                // <stavy><stav><xx>…</xx><karta>…</karta><stav>…</stav><str>…</str><mst>…</mst><zam>…</zam><pozn>…</pozn></stav></stavy>,
                // with empty values omitted.
                writeXmlValue(serializer, "xx", cursor.getString(0));
                writeXmlValue(serializer, "karta", cursor.getString(1));
                writeXmlValue(serializer, "stav", cursor.getString(2));
                writeXmlValue(serializer, "str", cursor.getString(3));
                writeXmlValue(serializer, "mst", cursor.getString(4));
                writeXmlValue(serializer, "zam", cursor.getString(5));
                writeXmlValue(serializer, "pozn", cursor.getString(6));
                serializer.endTag("", "stav");
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }

        serializer.endTag("", "stavy");
        serializer.endDocument();

        return ostream.toByteArray();
    }

    /**
     * Null or empty values produce no element at all, not an empty one.
     */
    private void writeXmlValue(XmlSerializer serializer, String name, String value) throws Exception {
        if (Utils.isEmpty(value)) {
            return;
        }

        serializer.startTag("", name);
        serializer.text(value);
        serializer.endTag("", name);
    }

    /**
     * Always returns a new Column with the physical code; its label comes from the matched entry,
     * or is null when no entry matches.
     */
    private Column mapColumn(String col, List<Column> xpr) {
        Column c = DbsUtils.findColumn(xpr, col);
        if (c == null) {
            return new Column(col, null);
        } else {
            return new Column(col, c.name);
        }
    }

    /**
     * Example: a structure of ID, NAZOV and STR gives "XX,NAZOV,STR".
     */
    private String getStructureCols(List<Column> structure) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < structure.size(); i++) {
            Column col = structure.get(i);
            if (i > 0) {
                sb.append(',');
            }
            sb.append(col.isId() ? "XX" : col.column);
        }
        return sb.toString();
    }
}
