/*
 * Sends form-encoded POST requests or plain GET requests to the portal and returns each reply body
 * as a UTF-8 string. Both public calls build the URL as getServer() plus the given path. They hand
 * the opened connection to read, which drains it and then disconnects it. Any exception along the
 * way becomes an empty string, so a caller cannot tell a failed call from an empty reply.
 */
package com.zalmelix.hitec_for_parents;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the school portal. The base is App.API_SERVER unless the system property "api.server"
 * names another one. Both calls return the reply body, or "" on any failure.
 */
public class API {

    public static String POST(String file, ContentValues values) {
        try {
            StringBuilder sbData = new StringBuilder();
            // Each key becomes key=value, percent-encoded as UTF-8 and joined by '&'. A null value
            // is sent as empty, so a=1 and b=null give "a=1&b=", in keySet order.
            for (String sKey : values.keySet()) {
                if (sbData.length() > 0) sbData.append('&');
                Object oValue = values.get(sKey);
                sbData.append(URLEncoder.encode(sKey, "UTF-8")).append('=')
                        .append(URLEncoder.encode(oValue == null ? "" : oValue.toString(), "UTF-8"));
            }

            // No separator is added between server and path, so the server string must end the way
            // the path expects, for example "/" followed by "version.php".
            HttpURLConnection connection = (HttpURLConnection) new URL(getServer() + file).openConnection();
            connection.setRequestMethod("POST");
            // The body must be written and the stream closed before read asks for the input
            // stream, which is when the reply is awaited.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(sbData.toString().getBytes("UTF-8"));
            os.close();
            return read(connection);
        } catch (Exception e) {
            return "";
        }
    }

    public static String GET(String file) {
        try {
            return read((HttpURLConnection) new URL(getServer() + file).openConnection());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The property is read on every call, so setting it at runtime redirects every later request
     * without restarting anything.
     */
    public static String getServer() {
        return System.getProperty("api.server", App.API_SERVER);
    }

    /**
     * Reads the whole reply into memory in 4 KB chunks. A non-2xx status makes getInputStream
     * throw, which POST and GET turn into "". The finally block disconnects whether reading
     * succeeded or failed.
     */
    public static String read(HttpURLConnection connection) throws Exception {
        try {
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int iRead;
            while ((iRead = is.read(buffer)) != -1) baos.write(buffer, 0, iRead);
            is.close();
            return baos.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
