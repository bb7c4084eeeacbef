/*
 * Stream helpers used by ApiUtils.post: one reads a reply to its end, and the other closes streams
 * in finally blocks.
 */
package com.dornetor.sdk.pgbase.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    /**
     * Reads the stream to its end; the stream is left open.
     */
    public static String toString(InputStream is, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies 4096 bytes at a time and decodes only once at the end, so a multibyte character
        // split across two reads still decodes correctly.
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(charset);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // A failure to close is ignored, so it never replaces the result or the exception
                // of the surrounding try block.
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
