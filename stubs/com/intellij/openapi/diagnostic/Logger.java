package com.intellij.openapi.diagnostic;

/**
 * Stand-in of the host IDE's API: only what the Tomcat plug-in calls. Writes to System.err; debug
 * output only while the system property host.debug is true.
 */
public class Logger {
  private final String myCategory;

  private Logger(String category) {
    myCategory = category;
  }

  public static Logger getInstance(String category) {
    return new Logger(category);
  }

  public void assertTrue(boolean value, String message) {
    if (!value) {
      System.err.println(myCategory + ": assertion failed: " + message);
    }
  }

  public boolean isDebugEnabled() {
    return Boolean.getBoolean("host.debug");
  }

  public void debug(String message) {
    System.err.println(myCategory + ": " + message);
  }

  public void debug(Throwable t) {
    t.printStackTrace();
  }

  public void error(Throwable t) {
    System.err.println(myCategory + ": error");
    t.printStackTrace();
  }
}
