package com.intellij.openapi.vfs;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in of the host IDE's API: only what the Tomcat plug-in calls. A file of the local file
 * system, or the root of a jar; paths use '/', and files are equal by path.
 */
public class VirtualFile {
  private final File myFile;
  private final VirtualFileSystem myFileSystem;

  public VirtualFile(File file) {
    this(file, LocalFileSystem.getInstance());
  }

  VirtualFile(File file, VirtualFileSystem fileSystem) {
    myFile = file.getAbsoluteFile();
    myFileSystem = fileSystem;
  }

  public String getPath() {
    final String path = myFile.getPath().replace(File.separatorChar, '/');
    return myFileSystem instanceof JarFileSystem ? path + "!/" : path;
  }

  public String getName() {
    return myFile.getName();
  }

  public String getNameWithoutExtension() {
    final String name = getName();
    final int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public boolean isDirectory() {
    return myFile.isDirectory();
  }

  public VirtualFile[] getChildren() {
    final File[] files = myFile.listFiles();
    if (files == null) {
      return new VirtualFile[0];
    }
    Arrays.sort(files);
    final VirtualFile[] children = new VirtualFile[files.length];
    for (int idx = 0; idx < files.length; idx++) {
      children[idx] = new VirtualFile(files[idx], myFileSystem);
    }
    return children;
  }

  /** Null for a file system root and for a jar root. */
  public VirtualFile getParent() {
    final File parent = myFile.getParentFile();
    return parent == null || myFileSystem instanceof JarFileSystem ? null : new VirtualFile(parent, myFileSystem);
  }

  public VirtualFile findFileByRelativePath(String relativePath) {
    final File file = new File(myFile, relativePath.replace('/', File.separatorChar));
    return file.exists() ? new VirtualFile(file, myFileSystem) : null;
  }

  public VirtualFileSystem getFileSystem() {
    return myFileSystem;
  }

  /**
   * Synchronous, and always over the whole tree below: the listeners hear of each file created,
   * changed or deleted since the last refresh.
   */
  public void refresh(boolean asynchronous, boolean recursive) {
    VirtualFileManager.getInstance().refresh(myFile);
  }

  public boolean equals(Object o) {
    return o instanceof VirtualFile && getPath().equals(((VirtualFile)o).getPath());
  }

  public int hashCode() {
    return getPath().hashCode();
  }

  public String toString() {
    return getPath();
  }
}
