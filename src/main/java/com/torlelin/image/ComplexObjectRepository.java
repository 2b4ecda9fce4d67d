/*
 * Resolves a path and name under the base directory to a properties file and builds a
 * ComplexObject whose directory is that file's folder. The static load is shared for reading any
 * such file and reports read failures as user input errors.
 */
package com.torlelin.image;

import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The project's object repository: the object "name" under path "path" is the properties file
 * &lt;project&gt;/&lt;path&gt;/&lt;name&gt;.properties (see ComplexObject for its keys).
 */
public class ComplexObjectRepository {
    private final File baseDirectory;

    public ComplexObjectRepository(File baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    /**
     * The object, read from its file; null when the repository has no such object.
     */
    public ComplexObject getComplexObject(String path, String name) {
        // Base /proj, path "pages/login" and name "ok" give /proj/pages/login/ok.properties.
        File file = new File(new File(baseDirectory, path), name + ".properties");
        // A missing file and a directory of that name both count as no object.
        if (!file.isFile()) {
            return null;
        }
        return new ComplexObject(name, file.getParentFile(), load(file));
    }

    /**
     * Reads a properties file as UTF-8; a file that cannot be read is a user error.
     */
    public static Properties load(File file) {
        Properties properties = new Properties();
        // newBufferedReader decodes UTF-8, so non-UTF-8 bytes fail here with a
        // MalformedInputException, reported like any other read error.
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            throw new InternalException(e, "Cannot read " + file + ": " + e.getMessage(), InternalException.USER_INPUT_ERROR);
        }
        return properties;
    }
}
