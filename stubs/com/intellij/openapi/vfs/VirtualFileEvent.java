package com.intellij.openapi.vfs;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class VirtualFileEvent {
  private final VirtualFile myFile;

  public VirtualFileEvent(VirtualFile file) {
    myFile = file;
  }

  public VirtualFile getFile() {
    return myFile;
  }
}
