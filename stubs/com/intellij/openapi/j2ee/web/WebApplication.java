package com.intellij.openapi.j2ee.web;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class WebApplication {
  private final Project myProject;
  private final String myName;
  private final VirtualFile myRootDirectory;

  public WebApplication(Project project, String name, VirtualFile rootDirectory) {
    myProject = project;
    myName = name;
    myRootDirectory = rootDirectory;
  }

  public Project getProject() {
    return myProject;
  }

  public String getName() {
    return myName;
  }

  public VirtualFile getRootDirectory() {
    return myRootDirectory;
  }
}
