/*
 * Fetches an address with a blocking GET and returns the body as UTF-8 text.
 */
package com.weldatra.paysdk.Geetest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetRequestUtils {

    /**
     * A GET of the address; returns the body as UTF-8 text, and throws on a code other than 2xx.
     */
    public static String requestGet(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            // Integer division keeps only the hundreds digit: 204 gives 2 and passes, while 301
            // gives 3 and 404 gives 4, and both throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + address);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream and may fill only part of the buffer, so just
                // the n bytes read are written.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            // Runs on the return and on every throw, so the connection is released either way.
            connection.disconnect();
        }
    }
}
