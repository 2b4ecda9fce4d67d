/*
 * Writes a small properties file, loads it into a LanguageTranslator and checks key lookup, ${...}
 * placeholders, locator prefixes, copying and load failure. The load helper sets the
 * escapeCharacters application property only for the load and puts "false" back in finally, so one
 * test's setting does not reach others sharing the AppProperties instance.
 */
package com.torlelin.image.agent;

import com.torlelin.imagestudio.model.AppProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LanguageTranslatorTest {
    @TempDir
    Path dir;

    private LanguageTranslator load(String escape) throws Exception {
        Path file = dir.resolve("lang.properties");
        // In the file the path value has single backslashes, "C:\temp\new", which only the escape
        // setting turns into control characters.
        Files.writeString(file, "okButton=Confirm\nuser=Bob\npath=C:\\temp\\new\n");
        AppProperties.getInstance().setProperty("lang.properties.escapeCharacters", escape);
        try {
            LanguageTranslator translator = new LanguageTranslator();
            translator.loadPropertiesFile(file.toString());
            return translator;
        } finally {
            AppProperties.getInstance().setProperty("lang.properties.escapeCharacters", "false");
        }
    }

    @Test
    void backslashesAreKeptUnlessEscapeCharactersIsSet() throws Exception {
        assertEquals("C:\\temp\\new", load("false").translateKey("path"));
        // With escaping on, "\t" and "\n" become a tab and a newline, so the expected Java string
        // holds those characters.
        assertEquals("C:\temp\new", load("true").translateKey("path"));
    }

    @Test
    void translatesPlaceholdersOrElsePrefixedLocatorsAndKeys() throws Exception {
        LanguageTranslator translator = load("false");
        // A placeholder with no key is left as written rather than replaced or dropped.
        assertEquals("Hi Bob, ${unknown}", translator.translateText("Hi ${user}, ${unknown}"));
        // The prefix is matched without regard to case and written back in lower case, with only
        // the part after "=" translated.
        assertEquals("text=Confirm", translator.translateText("TEXT=okButton"));
        assertEquals("partial_text=Confirm", translator.translateText("partial_text=okButton"));
        assertEquals("xpath=Confirm", translator.translateText("xpath=okButton"));
        assertEquals("Confirm", translator.translateText("okButton"));
        assertEquals("cancel", translator.translateText("cancel"));
        // With no file loaded, a key translates to itself.
        assertEquals("okButton", new LanguageTranslator().translateText("okButton"));
    }

    @Test
    void textTranslationIsFoundAndPropertiesAreCopied() throws Exception {
        LanguageTranslator translator = load("false");
        // Only the text== form with a quoted known key counts; another attribute or an unknown key
        // does not.
        assertTrue(translator.hasTextTranslation("text=='okButton'"));
        assertFalse(translator.hasTextTranslation("name=='okButton'"));
        assertFalse(translator.hasTextTranslation("text=ab"));
        LanguageTranslator copy = new LanguageTranslator();
        copy.copyFrom(translator);
        assertEquals("Bob", copy.translateKey("user"));
        // Copying from an empty translator keeps the entries already there.
        copy.copyFrom(new LanguageTranslator());
        assertEquals("Bob", copy.translateKey("user"));
    }

    @Test
    void anUnreadableFileIsAnInternalError() {
        InternalException e = assertThrows(InternalException.class,
                () -> new LanguageTranslator().loadPropertiesFile(new File(dir.toFile(), "missing.properties").getPath()));
        // A missing file surfaces as InternalException with INTERNAL_ERROR.
        assertEquals(InternalException.INTERNAL_ERROR, e.getCode());
    }
}
