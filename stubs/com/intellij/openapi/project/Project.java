package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class Project {
  private final VirtualFile myProjectFile;

  public Project(VirtualFile projectFile) {
    myProjectFile = projectFile;
  }

  public VirtualFile getProjectFile() {
    return myProjectFile;
  }
}
