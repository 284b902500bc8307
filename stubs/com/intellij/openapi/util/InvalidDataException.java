package com.intellij.openapi.util;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class InvalidDataException extends Exception {
  public InvalidDataException(String message) {
    super(message);
  }
}
