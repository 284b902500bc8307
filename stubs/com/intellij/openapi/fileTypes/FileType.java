package com.intellij.openapi.fileTypes;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class FileType {
  public static final FileType JAVA = new FileType();

  private FileType() {
  }
}
