/*
 * Turns a whole input stream into a UTF-8 string in one read. The stream is closed even when
 * reading fails, so callers must not reuse it.
 */
package com.torlelin.imagestudio.model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
