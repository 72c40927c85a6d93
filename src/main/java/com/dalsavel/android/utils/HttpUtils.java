package com.dalsavel.android.utils;

import com.dalsavel.android.DalsavelActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    /**
     * Performs an HTTP GET and returns the body as UTF-8 text. Throws on a failed request or an
     * error status (>= 400).
     */
    public static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP GET " + url + " failed with status " + status);
            }
            // stringOfInputStream closes the stream.
            return DalsavelActivity.stringOfInputStream(connection.getInputStream(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
