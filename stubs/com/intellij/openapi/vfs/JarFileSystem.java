package com.intellij.openapi.vfs;

import java.io.File;

/** Stand-in of the host IDE's API: only the jar roots by which the host hands in a classpath. */
public class JarFileSystem extends VirtualFileSystem {
  private static final JarFileSystem ourInstance = new JarFileSystem();

  public static JarFileSystem getInstance() {
    return ourInstance;
  }

  /** The root of a jar: "/lib/a.jar!/". Null when the jar is not there. */
  public VirtualFile findFileByPath(String path) {
    final File jar = new File(path.substring(0, path.indexOf("!/")).replace('/', File.separatorChar));
    return jar.isFile() ? new VirtualFile(jar, this) : null;
  }
}
