package com.intellij.openapi.vfs;

import java.io.File;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class LocalFileSystem extends VirtualFileSystem {
  private static final LocalFileSystem ourInstance = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return ourInstance;
  }

  /** Null when nothing is there. */
  public VirtualFile refreshAndFindFileByPath(String path) {
    final File file = new File(path.replace('/', File.separatorChar));
    return file.exists() ? new VirtualFile(file) : null;
  }
}
