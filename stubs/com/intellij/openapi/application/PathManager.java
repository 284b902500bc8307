package com.intellij.openapi.application;

import java.io.File;

/**
 * Stand-in of the host IDE's API: only what the Tomcat plug-in calls. The host's system folder is
 * the system property host.system.path, else host-system under java.io.tmpdir.
 */
public class PathManager {
  public static String getSystemPath() {
    return System.getProperty("host.system.path", System.getProperty("java.io.tmpdir") + File.separator + "host-system");
  }
}
