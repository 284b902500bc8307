package com.intellij.openapi.projectRoots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in of the host IDE's API: only what the Tomcat plug-in calls, and the setters by which
 * the host hands in a project's JDK and classpath.
 */
public class ProjectRootManager {
  private static final Map ourManagers = new WeakHashMap();
  private ProjectJdk myJdk;
  private VirtualFile[] myFullClassPath = new VirtualFile[0];

  public static synchronized ProjectRootManager getInstance(Project project) {
    ProjectRootManager manager = (ProjectRootManager)ourManagers.get(project);
    if (manager == null) {
      manager = new ProjectRootManager();
      ourManagers.put(project, manager);
    }
    return manager;
  }

  /** Null when the project has no JDK. */
  public ProjectJdk getJdk() {
    return myJdk;
  }

  public void setJdk(ProjectJdk jdk) {
    myJdk = jdk;
  }

  /** Directories are local files; a jar is the root of its JarFileSystem. */
  public VirtualFile[] getFullClassPath() {
    return myFullClassPath;
  }

  public void setFullClassPath(VirtualFile[] fullClassPath) {
    myFullClassPath = fullClassPath;
  }
}
