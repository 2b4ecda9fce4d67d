/*
 * A Properties variant whose load can turn off backslash escapes by doubling every backslash
 * before the standard parser sees the text.
 */
package com.torlelin.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Language-specific strings by key. Unless escape characters are on, a backslash in a value is
 * kept as written instead of starting an escape sequence.
 */
@SuppressWarnings("serial")
public class LanguageProperties extends Properties {

    public synchronized void load(Reader reader, boolean escapeCharacters) throws IOException {
        if (escapeCharacters) {
            load(reader);
        } else {
            // Reads the whole reader into memory, joining its lines with "\n".
            String text = new BufferedReader(reader).lines().collect(Collectors.joining("\n"));
            // After doubling, "dir=C:\new" yields the value C:\new instead of a newline, and a
            // trailing backslash no longer continues the line.
            load(new StringReader(text.replace("\\", "\\\\")));
        }
    }
}
