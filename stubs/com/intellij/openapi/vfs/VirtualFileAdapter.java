package com.intellij.openapi.vfs;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public abstract class VirtualFileAdapter {
  public void fileCreated(VirtualFileEvent event) {
  }

  public void fileDeleted(VirtualFileEvent event) {
  }

  public void contentsChanged(VirtualFileEvent event) {
  }
}
