package com.intellij.openapi.j2ee.web;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * Stand-in of the host IDE's API: only what the Tomcat plug-in calls. A line of a generated
 * servlet source, with the class that holds it.
 */
public class ServletPosition {
  private final VirtualFile myFile;
  private final int myLine;
  private final String myClassName;

  public ServletPosition(VirtualFile file, int line, String className) {
    myFile = file;
    myLine = line;
    myClassName = className;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public int getLine() {
    return myLine;
  }

  public String getClassName() {
    return myClassName;
  }

  public boolean equals(Object o) {
    if (!(o instanceof ServletPosition)) return false;
    final ServletPosition position = (ServletPosition)o;
    return myLine == position.myLine && myFile.equals(position.myFile) && myClassName.equals(position.myClassName);
  }

  public int hashCode() {
    return 29 * myFile.hashCode() + myLine;
  }

  public String toString() {
    return myFile.getPath() + ":" + myLine + " (" + myClassName + ")";
  }
}
