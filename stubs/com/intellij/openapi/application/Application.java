package com.intellij.openapi.application;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. Runs actions at once. */
public class Application {
  public void runReadAction(Runnable action) {
    action.run();
  }

  public void runWriteAction(Runnable action) {
    action.run();
  }
}
