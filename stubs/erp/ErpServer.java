/*
 * Stand-in for the company's ERP server, which can't be had here. It answers the two calls that
 * DataRest makes, backed by an in-memory H2 database in Oracle mode seeded from stubs/erp.sql:
 *   GET  /tangram/eos/table.json?name=T&columns=C&filter=F&order=O  runs SELECT C FROM T WHERE F ORDER BY O
 *   POST /tangram/eos/import.majetok.stavy                           stores the posted states in IMSTAVY
 * client and pswd are taken as given: no sign-in is rebuilt. It listens on 127.0.0.1 only.
 * Start: java -cp h2.jar stubs/erp/ErpServer.java PORT
 */
package erp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ErpServer {
    private final Connection conn;
    private final HttpServer server;
    public final int port;

    /** Port 0 takes a free one. */
    public ErpServer(int port) throws Exception {
        conn = org.h2.Driver.load().connect("jdbc:h2:mem:;MODE=Oracle", new Properties());
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE ALIAS SYS_CONTEXT FOR \"erp.ErpServer.sysContext\"");
            st.execute("CREATE VIEW ALL_TAB_COLUMNS AS SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME, COLUMN_NAME,"
                    + " ORDINAL_POSITION AS COLUMN_ID FROM INFORMATION_SCHEMA.COLUMNS");
            for (String sql : new String(Files.readAllBytes(Paths.get("stubs", "erp.sql")), StandardCharsets.UTF_8).split(";")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tangram/eos/table.json", this::table);
        server.createContext("/tangram/eos/import.majetok.stavy", this::importStavy);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        // launched from source, this class is not on H2's class path: H2 asks here for SYS_CONTEXT's
        org.h2.util.JdbcUtils.addClassFactory(new org.h2.util.Utils.ClassFactory() {
            public boolean match(String name) {
                return name.equals(ErpServer.class.getName());
            }

            public Class<?> loadClass(String name) {
                return ErpServer.class;
            }
        });
        new ErpServer(Integer.parseInt(args[0]));
        System.out.println("ERP stand-in listening on 127.0.0.1:" + args[0]);
    }

    /** Oracle's SYS_CONTEXT, for the one key the app asks: the connection's schema. */
    public static String sysContext(Connection conn, String namespace, String key) throws Exception {
        return conn.getSchema();
    }

    public void stop() throws Exception {
        server.stop(0);
        conn.close();
    }

    /** The rows of a query, for the tests; values as table.json gives them. */
    public synchronized String query(String sql) throws Exception {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return toJson(rs);
        }
    }

    private void table(HttpExchange ex) {
        try {
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            answer(ex, 200, query("SELECT " + q.get("columns") + " FROM " + q.get("name")
                    + " WHERE " + q.get("filter") + " ORDER BY " + q.get("order")));
        } catch (Exception e) {
            answer(ex, 500, String.valueOf(e.getMessage()));
        }
    }

    private synchronized void importStavy(HttpExchange ex) {
        try (InputStream in = ex.getRequestBody();
             PreparedStatement ps = conn.prepareStatement("MERGE INTO IMSTAVY (XX, KARTA, STAV, STR, MST, ZAM, POZN)"
                     + " KEY (XX) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            NodeList stavy = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("stav");
            String[] tags = {"xx", "karta", "stav", "str", "mst", "zam", "pozn"};
            int count = 0;
            for (int i = 0; i < stavy.getLength(); i++) {
                // the outer <stav> elements only: each holds its own <stav> value
                if (!"stavy".equals(stavy.item(i).getParentNode().getNodeName())) {
                    continue;
                }
                Element stav = (Element) stavy.item(i);
                for (int t = 0; t < tags.length; t++) {
                    NodeList value = stav.getElementsByTagName(tags[t]);
                    ps.setString(t + 1, value.getLength() == 0 ? null : value.item(0).getTextContent());
                }
                count += ps.executeUpdate();
            }
            answer(ex, 200, "{\"count\":" + count + "}");
        } catch (Exception e) {
            answer(ex, 500, String.valueOf(e.getMessage()));
        }
    }

    private static Map<String, String> parseQuery(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int eq = p.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), "UTF-8"),
                    eq < 0 ? null : URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** {"count":N,"rows":[{...}]}: lower-case keys, string values, NULL as "", no rows when N = 0. */
    private static String toJson(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        StringBuilder rows = new StringBuilder();
        int count = 0;
        while (rs.next()) {
            rows.append(count++ == 0 ? "" : ",").append('{');
            for (int c = 1; c <= md.getColumnCount(); c++) {
                String value = rs.getString(c);
                rows.append(c == 1 ? "" : ",").append(jsonString(md.getColumnLabel(c).toLowerCase()))
                        .append(':').append(jsonString(value == null ? "" : value));
            }
            rows.append('}');
        }
        return "{\"count\":" + count + (count == 0 ? "" : ",\"rows\":[" + rows + "]") + "}";
    }

    private static String jsonString(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    private static void answer(HttpExchange ex, int status, String body) {
        try (OutputStream out = ex.getResponseBody()) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            // the client went away: nothing to answer
        }
    }
}
