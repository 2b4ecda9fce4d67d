/*
 * AgentBridge that does nothing: queries return null, false or status 0 and actions are no-ops, so
 * callers get empty results.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ImageRequest;
import com.torlelin.imagestudio.callback.Callback;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

public class NullAgentBridge implements AgentBridge
{
  
  public NullAgentBridge()
  {
  }
  
  @Override
  public BufferedImage getImage(ImageRequest request)
  {
    // Callers get null here, not an empty image.
    return null;
  }
  
  @Override
  public void send(String s, String s1, Callback callback) {}
  
  @Override
  public int getStatus()
  {
    return 0;
  }
  
  @Override
  public void refresh() {}
  
  @Override
  public String processFile(File file, String s)
  {
    return null;
  }
  
  @Override
  public String[] getEntries()
  {
    return null;
  }
  
  @Override
  public void exit() {}
  
  @Override
  public boolean matches(String s, String s1)
  {
    return false;
  }
  
  @Override
  public Map<String, String> getProperties(String s, String s1, boolean b)
  {
    return null;
  }
}
