/*
 * Checks that ProjectModel reads project.properties from a project folder. Its resolver replaces
 * ${name} with known values and leaves unknown ones as written, and a folder without the file is
 * refused with a user-input error.
 */
package com.torlelin.imagestudio.model;

import static org.junit.jupiter.api.Assertions.*;

import com.torlelin.image.agent.InternalException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectModelTest {

    @Test
    void knownVariablesAreReplacedAndUnknownOnesLeftAsWritten(@TempDir Path dir) throws Exception {
        // The Java text writes two backslashes to the file, and loading the properties reads them
        // as one. Together with the $ and the space, this value checks that replacement inserts it
        // literally rather than as a regex replacement pattern.
        Files.writeString(dir.resolve("project.properties"), "user=ann\nprice=5$ \\\\ off\n");
        ProjectModel.VariableResolver resolver = new ProjectModel(dir.toFile()).getVariableResolver();
        assertEquals("//a[@text='ann' or @text='${nobody}'] 5$ \\ off ann",
                resolver.resolve("//a[@text='${user}' or @text='${nobody}'] ${price} ${user}"));
    }

    @Test
    void directoryWithoutProjectFileIsRefused(@TempDir Path dir) {
        InternalException e = assertThrows(InternalException.class, () -> new ProjectModel(dir.toFile()));
        assertEquals(InternalException.USER_INPUT_ERROR, e.getCode());
    }
}
