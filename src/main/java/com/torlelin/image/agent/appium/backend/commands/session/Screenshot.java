/*
 * Command that captures the screen through the controller and returns the image as a Base64
 * string. The controller reports a status and an output path on its client, which is mapped to a
 * local path. A PNG file is read as raw bytes; any other format is decoded and re-encoded to PNG
 * first. A status that is not "true", or an unreadable file, raises unable-to-capture-screen.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.PngEncoder;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.commands.STAppiumException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

public class Screenshot extends BaseCommand {
    @Override
    protected void doExecute() {
        Map response = controller.capture("Get Screenshot");

        Object status = response.get("status");
        Object outFile = response.get("outFile");

        // Status may be a Boolean or a String; String.valueOf handles both, so only a value that
        // prints as "true" counts as success.
        if (status != null && String.valueOf(status).equals("true")) {
            String outFileStr = String.valueOf(outFile);
            String localPath = controller.convertClientPathToLocalPath(outFileStr);

            File file;
            try {
                file = new File(localPath);
                byte[] bytes;
                // Only the path's ending is checked, case-insensitively, so "shot.PNG" skips
                // re-encoding and so does a name ending in "png" without a dot.
                if (localPath.toLowerCase().endsWith("png")) {
                    // It is already ok encoded image.
                    bytes = FileUtils.readFileToByteArray(file);
                } else {
                    BufferedImage image = ImageIO.read(file);
                    PngEncoder encoder = new PngEncoder(image);
                    bytes = encoder.pngEncode();
                }
                String imageAsBase64 = Base64.getEncoder().encodeToString(bytes);
                setResult(imageAsBase64);
            } catch (IOException e) {
                // Only IOException is mapped here: the local path is logged before the generic
                // capture error is thrown.
                _log.error("Could not read image " + localPath, e);
                throw new STAppiumException(ErrorCode.UNABLE_TO_CAPTURE_SCREEN);
            }
        } else {
            throw new STAppiumException(ErrorCode.UNABLE_TO_CAPTURE_SCREEN);
        }
    }
}
