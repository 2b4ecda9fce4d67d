/*
 * Declares the operations a host uses to reach the agent, from fetching images and sending
 * commands answered through a callback to processing files and reading properties.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ImageRequest;
import com.torlelin.imagestudio.callback.Callback;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

/**
 * The link between the agent and a host that asks it for images, files and properties.
 */
public interface AgentBridge {

    BufferedImage getImage(ImageRequest request);

    void send(String s, String s1, Callback callback);

    int getStatus();

    void refresh();

    String processFile(File file, String s);

    String[] getEntries();

    void exit();

    boolean matches(String s, String s1);

    Map<String, String> getProperties(String s, String s1, boolean b);
}
