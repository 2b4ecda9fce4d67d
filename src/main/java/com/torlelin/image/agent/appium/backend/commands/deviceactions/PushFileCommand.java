/*
 * Writes the supplied bytes to a local temporary file, pushes that file to the given device path
 * with an adb command run by the controller, and always deletes the temp file afterwards.
 */
package com.torlelin.image.agent.appium.backend.commands.deviceactions;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class PushFileCommand extends BaseCommand {

    @Override
    protected void doExecute() {

        String path = getString("path");
        byte[] data = getByteArray("data");
        File tmpFile = null;
        try {

            // write data to file
            tmpFile = File.createTempFile("push_" + System.currentTimeMillis(), null);

            if (tmpFile.exists()) {
                FileUtils.writeByteArrayToFile(tmpFile, data);
                // push file to device
                controller.run("adb push " + tmpFile.getAbsolutePath() + " '" + path.replace("'", "'\\''") + "'");
            }

        } catch (Exception e) {
            // Any failure while creating, writing or pushing is rethrown with the target path in
            // the message.
            throw new IllegalStateException("Failed to push file to " + path, e);
        } finally {
            // Runs on success and on failure alike. tmpFile is still null if createTempFile itself
            // threw.
            FileUtils.deleteQuietly(tmpFile);
        }
    }
}
