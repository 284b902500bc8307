package com.intellij.openapi.j2ee.web;

import com.intellij.openapi.vfs.VirtualFile;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. A line of a JSP file. */
public class JspPosition {
  private final VirtualFile myFile;
  private final int myLine;

  public JspPosition(VirtualFile file, int line) {
    myFile = file;
    myLine = line;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public int getLine() {
    return myLine;
  }

  public boolean equals(Object o) {
    if (!(o instanceof JspPosition)) return false;
    final JspPosition position = (JspPosition)o;
    return myLine == position.myLine && myFile.equals(position.myFile);
  }

  public int hashCode() {
    return 29 * myFile.hashCode() + myLine;
  }

  public String toString() {
    return myFile.getPath() + ":" + myLine;
  }
}
