/*
 * Sends GET and POST requests with HttpURLConnection and returns the reply bodies as streams. Both
 * post methods build a byte body and share post; getFromSD returns null instead of throwing.
 * readAll collects a stream into bytes and closes it, and convertStreamToString uses it to turn a
 * reply into text.
 */
package com.melbetra.seedmail.utils;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** HTTP calls to the profile server. */
public class GetInternetData {

    /** Posts the values as a form; the reply's body. */
    public static InputStream postProfileToSD(Context context, String url, List<BasicNameValuePair> params)
            throws IOException {
        StringBuilder form = new StringBuilder();
        for (BasicNameValuePair param : params) {
            // Names and values are URL-encoded and joined with & between pairs, e.g. "a b"="x&y"
            // becomes "a+b=x%26y".
            form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getName(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return post(url, form.toString().getBytes("UTF-8"));
    }

    /** Uploads the file whose path is the "image" parameter as the body; the reply's body. */
    public static InputStream postIconToSD(Context context, String url, List<NameValuePair> params)
            throws IOException {
        String path = null;
        for (NameValuePair param : params) {
            // When several "image" parameters are given, the last one wins.
            if ("image".equals(param.getName())) {
                path = param.getValue();
            }
        }
        // The whole file is read into memory before the request starts.
        return post(url, readAll(new FileInputStream(path)));
    }

    /** The body of a GET, or null on any failure. */
    public static InputStream getFromSD(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The body stream is returned only for status 200; any other status, or an
            // IOException, gives null.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getInputStream() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The stream's text, "" for null or a failed read. */
    public static String convertStreamToString(InputStream is) {
        try {
            // readAll closes the stream it reads.
            return is == null ? "" : new String(readAll(is), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static InputStream post(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output makes HttpURLConnection send the request as a POST.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        // The body is closed before the reply is read, which ends the request.
        out.close();
        // getInputStream throws an IOException on an error status, and the exception reaches the
        // caller.
        return connection.getInputStream();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
