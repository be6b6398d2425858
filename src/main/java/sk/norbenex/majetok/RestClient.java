/*
 * Builds HTTP URLs with encoded query strings and opens GET or XML POST connections. The open
 * methods return a connection only after the server has answered 200, and they wrap the reply body
 * in a UTF-8 JSON or XML pull reader. A caller opens a connection with openMethodGet or
 * openMethodPost, reads it through getJsonReader or getXmlReader, and releases it with closeSafe.
 * When the status is not 200, the open methods disconnect the connection themselves and throw.
 * formatDateTime gives a fixed date format for use in requests.
 */
package sk.norbenex.majetok;

import android.util.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RestClient {

  /**
   * The path is "/" plus file, and parameters follow "?" in the map's iteration order. For
   * example, file "api" with params {a="x y", b=null} gives "/api?a=x+y&b", because URLEncoder
   * turns the space into '+' and a null value writes the name alone.
   */
  public static URL createUrl(String protocol, String host, int port, String file, Map<String, String> params) throws Exception {
    StringBuilder u = new StringBuilder();
    u.append('/');
    u.append(file);
    if (params.isEmpty()) {
      return new URL(protocol, host, port, u.toString());
    }
    u.append('?');
    for (Map.Entry<String, String> p : params.entrySet()) {
      addParameterToString(u, p.getKey(), p.getValue());
    }
    return new URL(protocol, host, port, u.toString());
  }

  /**
   * The builder is never empty here, because createUrl starts it with '/'. So only the first
   * parameter, which sits right after '?', gets no '&' before it.
   */
  private static void addParameterToString(StringBuilder sb, String name, String value) throws Exception {
    if (sb.length() != 0 && sb.charAt(sb.length() - 1) != '?') {
      sb.append('&');
    }
    sb.append(urlStringEncode(name));
    if (value == null) {
      return;
    }
    sb.append('=');
    sb.append(urlStringEncode(value));
  }

  private static String urlStringEncode(String value) throws Exception {
    return URLEncoder.encode(value, "UTF-8");
  }

  /**
   * Reading the response code inside connect sends the request, so the returned connection already
   * has a 200 reply ready to read.
   */
  public static HttpURLConnection openMethodGet(URL url) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod("GET");
    conn.setUseCaches(false);
    try {
      connect(conn);
    } catch (Exception e) {
      closeSafe(conn);
      throw e;
    }
    return conn;
  }

  public static HttpURLConnection openMethodPost(URL url, byte[] dataPacket) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestProperty("Content-Type", "application/xml");
    conn.setRequestMethod("POST");
    conn.setUseCaches(false);
    conn.setDoOutput(true);
    // The body must be fully written and the stream closed before connect asks for the response
    // code, which is what sends the request.
    try {
      OutputStream out = conn.getOutputStream();
      out.write(dataPacket);
      out.flush();
      out.close();
      connect(conn);
    } catch (Exception e) {
      closeSafe(conn);
      throw e;
    }
    return conn;
  }

  /**
   * Any status other than 200 is an error, including other 2xx codes. The message is the UTF-8
   * error body when it is present and non-empty, otherwise "HTTP error " plus the code, e.g. "HTTP
   * error 404".
   */
  private static void connect(HttpURLConnection conn) throws Exception {
    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
      return;
    }
    String error = "";
    if (conn.getErrorStream() != null) {
      error = Utils.readString(conn.getErrorStream(), "UTF-8");
    }
    if (error.length() == 0) {
      throw new Exception("HTTP error " + conn.getResponseCode());
    } else {
      throw new Exception(error);
    }
  }

  /**
   * Ignores null and swallows anything disconnect throws, so it can run inside catch blocks
   * without hiding the first exception.
   */
  public static void closeSafe(HttpURLConnection conn) {
    if (conn == null) {
      return;
    }

    try {
      conn.disconnect();
    } catch (Throwable t) {
    }
  }

  public static JsonReader getJsonReader(HttpURLConnection conn) throws Exception {
    InputStream is = conn.getInputStream();
    return new JsonReader(new InputStreamReader(is, "UTF-8"));
  }

  /**
   * The parser is namespace-aware and reads the connection's input stream as UTF-8; the stream
   * stays tied to the connection that closeSafe later disconnects.
   */
  public static XmlPullParser getXmlReader(HttpURLConnection conn) throws Exception {
    InputStream is = conn.getInputStream();
    XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
    xmlPullParserFactory.setNamespaceAware(true);
    XmlPullParser xpp = xmlPullParserFactory.newPullParser();
    xpp.setInput(new InputStreamReader(is, "UTF-8"));
    return xpp;
  }


  /**
   * SimpleDateFormat is not thread-safe, so this shared instance is used only under its own lock;
   * it formats in the default time zone.
   */
  private static final SimpleDateFormat FMT_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Returns null for a null date, otherwise a 19-character string in the pattern above.
   */
  public static String formatDateTime(Date date) {
    if (date == null) {
      return null;
    }
    synchronized (FMT_DATE_TIME) {
      return FMT_DATE_TIME.format(date);
    }
  }

}
