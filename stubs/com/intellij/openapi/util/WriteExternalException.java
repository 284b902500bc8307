package com.intellij.openapi.util;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class WriteExternalException extends Exception {
  public WriteExternalException(String message) {
    super(message);
  }
}
