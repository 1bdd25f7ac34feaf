/*
 * Sends form-encoded POST requests to the warehouse server and returns the reply as text. postPars
 * merges the caller's values with the command, the optional document id, and the device and
 * warehouse ids from Global. getDataFromURL sends that body and reads the reply; it turns any
 * exception into an "Error: " string instead of throwing.
 */
package com.alralia.pickperfector;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the warehouse server: a form-encoded POST body, answered with plain text.
 */
public class Internet {
    /**
     * Builds the request body: the command, the document id when given, the device id (the
     * server knows its user by it), the warehouse id and every value.
     */
    public static String postPars(String command, String idDoc, HashMap<String, String> values) {
        // Caller values go in first, so Command, IdDoc, DeviceId and IdSkld override any key of
        // the same name in values.
        HashMap<String, String> pars = new HashMap<String, String>();
        if (values != null) pars.putAll(values);
        pars.put("Command", command);
        if (idDoc != null) pars.put("IdDoc", idDoc);
        pars.put("DeviceId", Global.DEVICE_ID);
        pars.put("IdSkld", Global.UserInfo.g_IdSkld);
        Uri.Builder body = new Uri.Builder();
        for (Map.Entry<String, String> p : pars.entrySet()) {
            // Any null value, including a null DEVICE_ID, is left out of the body.
            // appendQueryParameter percent-encodes each key and value, so spaces and Cyrillic text
            // survive. A HashMap gives no fixed parameter order.
            if (p.getValue() != null) body.appendQueryParameter(p.getKey(), p.getValue());
        }
        return body.build().getEncodedQuery();
    }

    /**
     * POSTs the request and returns the reply's text. A failed connection returns "Error: " and
     * the reason, so every caller shows it as an error.
     */
    public static String getDataFromURL(String url, String request) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            // Allows up to 10 s to connect and 30 s between reads; a timeout throws and comes back
            // as the "Error: " text.
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream os = con.getOutputStream()) {
                os.write(request.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for HTTP status 400 and above, so a server error also returns
            // "Error: " with the exception, not the server's text.
            try (InputStream is = con.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // n holds each chunk's length; the loop ends when read returns -1 at the end of
                // the reply.
                int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                return bos.toString("UTF-8");
            } finally {
                // disconnect runs whether reading succeeded or failed.
                con.disconnect();
            }
        } catch (Exception e) {
            return "Error: " + e;
        }
    }
}
