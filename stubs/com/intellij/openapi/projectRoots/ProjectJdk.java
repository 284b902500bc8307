package com.intellij.openapi.projectRoots;

import com.intellij.openapi.vfs.VirtualFile;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class ProjectJdk {
  private final VirtualFile myHomeDirectory;

  public ProjectJdk(VirtualFile homeDirectory) {
    myHomeDirectory = homeDirectory;
  }

  public VirtualFile getHomeDirectory() {
    return myHomeDirectory;
  }
}
