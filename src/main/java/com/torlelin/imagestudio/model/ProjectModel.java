/*
 * Opens a project directory. The constructor refuses a directory without a project.properties
 * file, loads that file's name=value pairs into a VariableResolver and builds the object
 * repository on the same directory. Callers then expand ${name} references through
 * getVariableResolver.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.ComplexObjectRepository;
import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A project directory: its variables in project.properties (name=value) and its object repository,
 * one properties file per object beside it.
 */
public class ProjectModel {
    public static final String PROJECT_FILE = "project.properties";

    private final VariableResolver variableResolver;
    private final ComplexObjectRepository repository;

    public ProjectModel(File baseDirectory) {
        File file = new File(baseDirectory, PROJECT_FILE);
        if (!file.isFile()) {
            // A plain file is required; a directory named project.properties fails this check as
            // well.
            throw new InternalException(null, "Not a project directory (no " + PROJECT_FILE + "): " + baseDirectory,
                    InternalException.USER_INPUT_ERROR);
        }
        variableResolver = new VariableResolver(ComplexObjectRepository.load(file));
        repository = new ComplexObjectRepository(baseDirectory);
    }

    public VariableResolver getVariableResolver() {
        return variableResolver;
    }

    public ComplexObjectRepository getRepository() {
        return repository;
    }

    /**
     * Replaces each ${name} in a text by the project's variable of that name; unknown names stay as
     * written.
     */
    public static class VariableResolver {
        private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)}");
        private final Properties variables;

        VariableResolver(Properties variables) {
            this.variables = variables;
        }

        public String resolve(String text) {
            return VARIABLE.matcher(text).replaceAll(m -> Matcher.quoteReplacement(variables.getProperty(m.group(1), m.group())));
        }
    }
}
