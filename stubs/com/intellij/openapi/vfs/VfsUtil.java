package com.intellij.openapi.vfs;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class VfsUtil {
  /** With strict set, a file is not its own ancestor. */
  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    final String ancestorPath = ancestor.getPath();
    final String path = file.getPath();
    if (path.equals(ancestorPath)) {
      return !strict;
    }
    return path.startsWith(ancestorPath.endsWith("/") ? ancestorPath : ancestorPath + "/");
  }
}
