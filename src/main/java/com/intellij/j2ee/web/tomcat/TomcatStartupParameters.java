/*
 * Supplies the launch settings for Tomcat: the given main class, JVM options, the single program
 * argument "start", and the Tomcat home directory as the working directory. The class path is
 * built from the JDK's tools.jar (when its home is known), bin/bootstrap.jar, the jars in
 * common/lib and server/lib, and optionally the project's full class path. Fixed -D options point
 * Tomcat at its home, base, endorsed and temp directories. User VM arguments are then split by a
 * small quote-aware tokenizer and appended last.
 */
package com.intellij.j2ee.web.tomcat;

import com.intellij.openapi.j2ee.web.StartupParameters;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectJdk;
import com.intellij.openapi.projectRoots.ProjectRootManager;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

class TomcatStartupParameters implements StartupParameters {
  private final Project myProject;
  private final TomcatConfiguration myConfiguration;
  private final ProjectJdk myJdk;
  private final String myMainClass;
  private final String myCatalinaHomeDir;
  private final String myCatalinaBaseDir;

  public TomcatStartupParameters(Project project, TomcatConfiguration configuration, ProjectJdk jdk, String mainClass, String catalinaHome, String catalinaBase) {
    myProject = project;
    myConfiguration = configuration;
    myJdk = jdk;
    myMainClass = mainClass;
    // Converted to platform separators, so every path built from these by appending File.separator
    // is consistent.
    myCatalinaHomeDir = catalinaHome.replace('/', File.separatorChar);
    myCatalinaBaseDir = catalinaBase.replace('/', File.separatorChar);
  }

  public String getMainClass() {
    return myMainClass;
  }

  public String[] getVirtualMachineParameters() {
    final List params = new ArrayList();
    params.add("-classpath");
    params.add(buildClassPath(myConfiguration));
    params.add("-Djava.endorsed.dirs=" + getEndorsedLibPath());
    params.add("-Dcatalina.base=" + myCatalinaBaseDir);
    params.add("-Dcatalina.home=" + myCatalinaHomeDir);
    // The temp directory is under home, not base.
    params.add("-Djava.io.tmpdir=" + myCatalinaHomeDir + File.separator + "temp");
    // Null or empty user arguments add nothing.
    if (myConfiguration.VM_ARGUMENTS != null && !"".equals(myConfiguration.VM_ARGUMENTS)) {
      String[] additionalParams = tokenizeParameters(myConfiguration.VM_ARGUMENTS);
      for (int idx = 0; idx < additionalParams.length; idx++) {
        params.add(additionalParams[idx]);
      }
    }
    return (String[])params.toArray(new String[params.size()]);
  }

  /**
   * Splits on spaces outside double quotes. The quotes stay in the tokens, and repeated spaces
   * produce no empty tokens. Only the space character separates, not tabs. Example: `-Da="x y"
   * -Xmx256m` yields `-Da="x y"` and `-Xmx256m`.
   */
  private static String[] tokenizeParameters(String parmsString) {
    ArrayList array = new ArrayList();
    boolean inQuotes = false;
    boolean wasEscaped = false;

    StringBuffer buffer = new StringBuffer(128);
    for (int i = 0; i < parmsString.length(); i++) {
      char c = parmsString.charAt(i);

      if (c == ' ' && !inQuotes) {
        if (buffer.length() > 0) {
          array.add(buffer.toString());
          buffer.setLength(0);
        }
      }
      else {
        buffer.append(c);

        if (c == '\"') {
          // Inside quotes, a quote preceded by a backslash does not close them. Outside quotes,
          // any quote opens them, escaped or not.
          if (inQuotes) {
            if (!wasEscaped) {
              inQuotes = false;
            }
          }
          else {
            inQuotes = true;
          }
        }
      }

      // Set for every character, so a backslash affects only the character right after it.
      wasEscaped = (c == '\\');
    }

    if (buffer.length() > 0) {
      array.add(buffer.toString());
    }

    return (String[])array.toArray(new String[array.size()]);
  }

  public String[] getProgramParameters() {
    return new String[]{"start"};
  }

  public String getWorkingDirectory() {
    return myCatalinaHomeDir;
  }

  private String buildClassPath(TomcatConfiguration tomcatConfiguration) {
    StringBuffer cpBuffer = new StringBuffer(128);
    final String toolsPath = getToolsPath(myJdk);
    if (toolsPath != null) {
      cpBuffer.append(toolsPath);
      cpBuffer.append(File.pathSeparator);
    }
    cpBuffer.append(myCatalinaHomeDir);
    cpBuffer.append(File.separator);
    cpBuffer.append("bin");
    cpBuffer.append(File.separator);
    cpBuffer.append("bootstrap.jar");
    // Each jar is added with its own leading path separator, after bootstrap.jar.
    addJarFilesToPath(cpBuffer, new File(getCommonLibPath()));
    addJarFilesToPath(cpBuffer, new File(getServerLibPath()));
    // The project class path is appended after all Tomcat jars.
    if (tomcatConfiguration.INCLUDE_PROJECT_CLASSPATH) {
      final String projectCp = getClassPath();
      if (projectCp != null && projectCp.length() > 0) {
        cpBuffer.append(File.pathSeparator);
        cpBuffer.append(projectCp);
      }
    }
    return cpBuffer.toString();
  }

  private String getClassPath() {
    final VirtualFile[] fullClassPath = ProjectRootManager.getInstance(myProject).getFullClassPath();
    StringBuffer buf = new StringBuffer();
    for (int idx = 0; idx < fullClassPath.length; idx++) {
      final VirtualFile file = fullClassPath[idx];
      // Keeps every entry outside the jar file system, and jar entries only at the jar root (no
      // parent). A root path such as "/lib/a.jar!/" is cut to "/lib/a.jar".
      if (!(file.getFileSystem() instanceof JarFileSystem) || file.getParent() == null) {
        if (buf.length() > 0) {
          buf.append(File.pathSeparator);
        }
        String path = file.getPath();
        if (path.endsWith("!/")) {
          path = path.substring(0, path.length() - 2);
        }
        path = path.replace('/', File.separatorChar);
        buf.append(path);
      }
    }
    return buf.toString();
  }

  private static void addJarFilesToPath(final StringBuffer path, final File libDir) {
    // Only .jar files directly in libDir are taken, without recursion, each after a path
    // separator. listFiles returns null when libDir is missing or unreadable, and then nothing is
    // added.
    final File[] files = libDir.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return dir.equals(libDir) && name.endsWith(".jar");
      }
    });
    if (files == null) {
      return;
    }
    for (int idx = 0; idx < files.length; idx++) {
      path.append(File.pathSeparator);
      path.append(files[idx].getAbsolutePath());
    }
  }

  private String getCommonLibPath() {
    return myCatalinaHomeDir + File.separator + "common" + File.separator + "lib";
  }

  private String getEndorsedLibPath() {
    // Holds two directories joined by the path separator. For example, with home "/opt/tc" on Unix
    // the value is "/opt/tc/bin:/opt/tc/common/lib".
    return myCatalinaHomeDir + File.separator + "bin" + File.pathSeparator + getCommonLibPath();
  }

  private String getServerLibPath() {
    return myCatalinaHomeDir + File.separator + "server" + File.separator + "lib";
  }

  /**
   * Returns null when the JDK home is unknown, and then tools.jar is left off the class path. The
   * file's existence is not checked.
   */
  private static String getToolsPath(final ProjectJdk jdk) {
    final VirtualFile jdkHome = jdk.getHomeDirectory();
    if (jdkHome == null) {
      return null;
    }
    return jdkHome.getPath().replace('/', File.separatorChar) + File.separator + "lib" + File.separator + "tools.jar";
  }
}
