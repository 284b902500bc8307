package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class FileTypeManager {
  private static final FileTypeManager ourInstance = new FileTypeManager();

  public static FileTypeManager getInstance() {
    return ourInstance;
  }

  /** JAVA for a .java file; other types are not modelled, and give null. */
  public FileType getFileTypeByFile(VirtualFile file) {
    return file.getName().endsWith(".java") ? FileType.JAVA : null;
  }
}
