package com.intellij.openapi.application;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class ApplicationManager {
  private static final Application ourApplication = new Application();

  public static Application getApplication() {
    return ourApplication;
  }
}
