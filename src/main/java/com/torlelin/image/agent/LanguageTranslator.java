/*
 * Translates keys and locator strings through a LanguageProperties table loaded from a file, and
 * returns input unchanged while no table is loaded. translateText first replaces ${key}
 * placeholders; only when none of them has a translation does it treat the whole text as a
 * locator, translating the part after a known prefix such as text= or xpath=, or else the whole
 * string. hasTextTranslation reports whether a text= locator's value has a translation.
 */
package com.torlelin.image.agent;

import com.torlelin.device.LanguageProperties;
import com.torlelin.imagestudio.model.FileUtils;

import java.io.FileInputStream;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class LanguageTranslator {
    private static Logger _log = Logger.getLogger(LanguageTranslator.class);
    private LanguageProperties properties = null;

    /**
     * A null or empty path only logs and leaves any current table in place; otherwise the existing
     * table object is reused and read errors are wrapped in an InternalException.
     */
    public void loadPropertiesFile(String file) {
        if (file == null || file.isEmpty()) {
            _log.info("language properties was set to null");
        } else {
            // A studio setting decides whether escape characters are interpreted while loading.
            boolean isEscapeCharacters = com.torlelin.imagestudio.model.StudioSettings.getInstance().getBoolean(com.torlelin.imagestudio.model.SettingKey.LANG_PROPERTIES_ESCAPE_CHARACTERS);
            if (properties == null) {
                properties = new LanguageProperties();
            }
            try (FileReader reader = new FileReader(file)) {
                properties.load(reader, isEscapeCharacters);
                FileUtils.read(new FileInputStream(file));
            } catch (Exception e) {
                throw new InternalException(e, "Failed to set lang properties file", InternalException.INTERNAL_ERROR);
            }
        }
    }

    public void copyFrom(LanguageTranslator other) {
        try {
            // If the other table is null or cloning fails, the exception is caught and logged and
            // this translator keeps its own table.
            properties = (LanguageProperties) other.properties.clone();
        } catch (Exception e) {
            _log.warn("cannot clone project language properties", e);
        }
    }

    public String translateKey(String key) {
        if (properties == null) {
            return key;
        }
        String translation = properties.getProperty(key);
        if (translation != null) {
            _log.warn("Key " + key + " will be converted to language specific string.");
            return translation;
        }
        return key;
    }

    public boolean hasTextTranslation(String text) {
        if (properties == null) {
            return false;
        }

        // Expects type=value; equalIdx > 0 requires a non-empty type before '='.
        int equalIdx = text.indexOf('=');
        if (equalIdx > 0) {
            String type = text.substring(0, equalIdx);
            if ("text".equalsIgnoreCase(type) && text.length() > equalIdx + 3) {
                // Skips the '=' and the two characters after it and drops the last character, e.g.
                // "text=xyHelloz" gives equalIdx 4 and value substring(7, 12), which is "Hello".
                String value = text.substring(equalIdx + 3, text.length() - 1);
                String translation = properties.getProperty(value);
                if (translation != null) {
                    _log.warn("Key " + text + " will be converted to language specific string.");
                    return true;
                }
            }
        }
        return false;
    }

    public String translateText(String text) {
        if (text == null || (properties == null) || properties.isEmpty()) {
            return text;
        }
        boolean noArgument = true;
        // The reluctant match makes "${a} and ${b}" yield keys a and b rather than one span.
        Pattern pattern = Pattern.compile("\\$\\{(.*?)\\}");
        Matcher matcher = pattern.matcher(text);
        List<String> keys = new LinkedList<String>();
        while (matcher.find()) {
            String placeholder = matcher.group();
            keys.add(placeholder.substring(2, placeholder.length() - 1));
        }
        for (String key : keys) {
            String translation = properties.getProperty(key);
            if (translation != null) {
                // replace swaps every occurrence of the placeholder; keys without a translation
                // stay as ${key} in the text.
                text = text.replace("${" + key + "}", translation);
                noArgument = false;
            }
        }
        // Prefix translation runs only when no placeholder was replaced, so text is never
        // translated both ways.
        if (noArgument) {
            text = translatePrefixedLocator(text);
        }
        return text;
    }

    private String translatePrefixedLocator(String text) {
        // Prefixes match case-insensitively but are rebuilt in fixed casing, e.g. "TEXT=Login"
        // becomes "text=" plus the translation of "Login"; the prefix itself is never looked up.
        if (text.toLowerCase().startsWith("text=")) {
            return "text=" + translateKey(text.substring("text=".length()));
        } else if (text.toLowerCase().startsWith("partial_text=")) {
            return "partial_text=" + translateKey(text.substring("partial_text=".length()));
        } else if (text.toLowerCase().startsWith("placeholder=")) {
            return "placeholder=" + translateKey(text.substring("placeholder=".length()));
        } else if (text.toLowerCase().startsWith("accessibilitylabel=")) {
            return "accessibilityLabel=" + translateKey(text.substring("accessibilityLabel=".length()));
        } else if (text.toLowerCase().startsWith("accessibilityidentifier=")) {
            return "accessibilityIdentifier=" + translateKey(text.substring("accessibilityIdentifier=".length()));
        } else if (text.toLowerCase().startsWith("accessibilityvalue=")) {
            return "accessibilityValue=" + translateKey(text.substring("accessibilityValue=".length()));
        } else if (text.toLowerCase().startsWith("name=")) {
            return "name=" + translateKey(text.substring("name=".length()));
        } else if (text.toLowerCase().startsWith("contentdescription=")) {
            return "contentDescription=" + translateKey(text.substring("contentDescription=".length()));
        } else if (text.toLowerCase().startsWith("xpath=")) {
            return "xpath=" + translateKey(text.substring("xpath=".length()));
        }
        // Without a known prefix the whole text is looked up as a key.
        return translateKey(text);
    }
}
