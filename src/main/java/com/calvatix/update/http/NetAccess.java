/*
 * Performs a blocking HTTP GET and returns the body as a UTF-8 string, so callers run it off the
 * main thread.
 */
package com.calvatix.update.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class NetAccess {

    /** GET url，params 作为查询参数；返回响应体，状态码不是 200 时抛出 IOException */
    public String getToGetResponse(String url, Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder(url);
        if (params != null) {
            // Uses '&' when the url already has a query; for example, "a?x=1" with {k=v} becomes
            // "a?x=1&k=v". Keys and values are URL-encoded as UTF-8.
            char separator = url.indexOf('?') < 0 ? '?' : '&';
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
        // Both timeouts are 15 seconds, so a stalled server makes the call fail instead of holding
        // a pool thread indefinitely.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, including other 2xx codes, becomes an IOException
                // carrying the code and the full URL.
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + sb);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // The whole body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
