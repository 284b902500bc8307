/*
 * Command-line host for the Tomcat integration. main checks the arguments, initializes the
 * component, creates a run configuration and fills it from the settings XML when that file exists,
 * then takes one of two paths. The settings path shows the integration's settings page in a dialog
 * and, on OK, writes the whole configuration back to the file. The run path sets the project's JDK
 * and classpath, walks the integration through its start and debugger callbacks in lifecycle order
 * and prints the server command line. It then answers debugger events read from standard input
 * until end of input, and the component is disposed before the process exits with the run's
 * status.
 */
import com.intellij.j2ee.web.tomcat.TomcatIntegration;
import com.intellij.openapi.j2ee.web.JspDebugSupport;
import com.intellij.openapi.j2ee.web.JspPosition;
import com.intellij.openapi.j2ee.web.ServletPosition;
import com.intellij.openapi.j2ee.web.StartupParameters;
import com.intellij.openapi.j2ee.web.WebApplication;
import com.intellij.openapi.j2ee.web.WebServerRunConfiguration;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectJdk;
import com.intellij.openapi.projectRoots.ProjectRootManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.sun.jdi.ReferenceType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Does the host IDE's part for the Tomcat plug-in: creates its component and drives its jobs.
 * <pre>
 * settings &lt;settings.xml&gt;
 * run &lt;settings.xml&gt; &lt;webapp-name&gt; &lt;webapp-root&gt; [&lt;jdk-home&gt; [&lt;classpath-entry&gt;...]]
 * </pre>
 * In run mode, standard input gives the debugger's events, one a line: "class NAME LINE" or
 * "jsp PATH LINE".
 */
public class HostExample {
  public static void main(String[] args) throws Exception {
    // && binds tighter than ||, so settings needs only the file, while run needs at least the
    // file, the web application name and the root. "run s.xml shop" has three arguments and is
    // rejected with status 2.
    if (args.length < 2 || !("settings".equals(args[0]) || "run".equals(args[0]) && args.length >= 4)) {
      System.err.println("usage: settings <settings.xml> | run <settings.xml> <webapp-name> <webapp-root> [<jdk-home> [<classpath-entry>...]]");
      System.exit(2);
    }
    final TomcatIntegration integration = new TomcatIntegration();
    integration.initComponent();
    // The configuration comes from the initialized component. With no settings file it keeps the
    // integration's defaults, and the settings path then creates the file on OK.
    final WebServerRunConfiguration configuration = integration.createServerConfiguration();
    final File settingsFile = new File(args[1]);
    if (settingsFile.exists()) {
      configuration.readExternal(new SAXBuilder().build(settingsFile).getRootElement());
    }
    int status = 0;
    if ("settings".equals(args[0])) {
      editSettings(integration, configuration, settingsFile);
    }
    else {
      // The settings file doubles as the project file.
      status = run(integration, configuration, new Project(new VirtualFile(settingsFile)), args);
    }
    // Disposal runs on both paths before System.exit, which ends the process without returning
    // here.
    integration.disposeComponent();
    System.exit(status);
  }

  private static void editSettings(TomcatIntegration integration, WebServerRunConfiguration configuration, File settingsFile) throws Exception {
    final Configurable configurable = integration.createServerConfigurable(configuration);
    final JComponent component = configurable.createComponent();
    configurable.reset();
    // A one-element array because the anonymous dialog can only capture final locals, yet must
    // report that OK was pressed.
    final boolean[] ok = new boolean[1];
    final DialogWrapper dialog = new DialogWrapper(null, true) {
      {
        // init() runs in the instance initializer, after the DialogWrapper constructor, with
        // component already captured for createCenterPanel.
        init();
      }

      protected JComponent createCenterPanel() {
        return component;
      }

      protected void doOKAction() {
        ok[0] = true;
        super.doOKAction();
      }
    };
    dialog.setTitle(configurable.getDisplayName());
    dialog.show();
    // ok is set only in doOKAction, so any other way of closing the dialog applies and saves
    // nothing.
    if (ok[0]) {
      // apply() copies the page into configuration only when it was edited. The file is rewritten
      // either way, from the full configuration under a configuration root element.
      if (configurable.isModified()) {
        configurable.apply();
      }
      final Element root = new Element("configuration");
      configuration.writeExternal(root);
      final OutputStream out = new FileOutputStream(settingsFile);
      try {
        new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
      }
      finally {
        out.close();
      }
      System.out.println("saved " + settingsFile);
    }
    // UI resources are released whether or not the dialog was accepted.
    configurable.disposeUIResources();
  }

  private static int run(TomcatIntegration integration, WebServerRunConfiguration configuration, Project project, String[] args) throws Exception {
    // A fifth argument is the JDK home and any later ones are classpath entries. With exactly five
    // the classpath becomes empty, and with four neither is touched. E.g. run s.xml shop app /jdk
    // lib/a.jar classes gives the classpath [lib/a.jar!/, classes].
    if (args.length > 4) {
      final ProjectRootManager rootManager = ProjectRootManager.getInstance(project);
      rootManager.setJdk(new ProjectJdk(new VirtualFile(new File(args[4]))));
      final List classPath = new ArrayList();
      for (int idx = 5; idx < args.length; idx++) {
        // Names ending in .jar are opened as archive roots, addressed by appending "!/" to the
        // path. Anything else is looked up on the local file system after a refresh.
        final VirtualFile entry = args[idx].endsWith(".jar") ? JarFileSystem.getInstance().findFileByPath(args[idx] + "!/") : LocalFileSystem.getInstance().refreshAndFindFileByPath(args[idx]);
        if (entry != null) {
          classPath.add(entry);
        }
        else {
          // An entry that cannot be found is reported and skipped rather than ending the run.
          System.err.println("not found, left out of the classpath: " + args[idx]);
        }
      }
      rootManager.setFullClassPath((VirtualFile[])classPath.toArray(new VirtualFile[classPath.size()]));
    }
    final WebApplication webApp = new WebApplication(project, args[2], new VirtualFile(new File(args[3])));

    // beforeServerStart comes before getStartupParameters. A null result means the integration
    // refused the launch, and no later callback is made.
    integration.beforeServerStart(webApp, configuration);
    final StartupParameters parameters = integration.getStartupParameters(webApp, configuration);
    if (parameters == null) {
      System.out.println("launch refused: no startup parameters");
      return 1;
    }
    // Built as java, the VM parameters, the main class and the program parameters, e.g. java
    // -classpath ... org.apache.catalina.startup.Bootstrap start.
    final StringBuffer commandLine = new StringBuffer("java");
    append(commandLine, parameters.getVirtualMachineParameters());
    append(commandLine, new String[]{parameters.getMainClass()});
    append(commandLine, parameters.getProgramParameters());
    System.out.println("working directory: " + parameters.getWorkingDirectory());
    System.out.println("command line: " + commandLine);

    // The callbacks follow the lifecycle order. The JSP debug support is asked for only after
    // afterDebuggerConnect, the same order the integration test uses.
    integration.afterServerStart(webApp, configuration);
    integration.beforeDebuggerConnect(webApp, configuration);
    integration.afterDebuggerConnect(webApp, configuration);
    final JspDebugSupport debugSupport = integration.getJspDebugSupport(webApp, configuration);
    System.out.println("debugger connected; reading \"class NAME LINE\" and \"jsp PATH LINE\" lines");

    final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      // Trimmed and split on runs of whitespace. A line passes only with exactly three words, a
      // known kind and an all-digit number, e.g. "class org.apache.jsp.index$jsp 9"; anything else
      // is echoed as not understood.
      final String[] words = line.trim().split("\\s+");
      if (words.length != 3 || !words[2].matches("\\d+") || !("class".equals(words[0]) || "jsp".equals(words[0]))) {
        System.out.println("not understood: " + line);
        continue;
      }
      final int number = Integer.parseInt(words[2]);
      if ("class".equals(words[0])) {
        // classPrepared comes first so the support can refresh its maps before the lookup. A class
        // not generated from a JSP, or a line with no servlet position, prints "no JSP line".
        final ReferenceType preparedClass = referenceType(words[1]);
        debugSupport.classPrepared(preparedClass);
        final ServletPosition servletPosition = debugSupport.isGeneratedFromJsp(preparedClass) ? debugSupport.findServletPosition(words[1], number) : null;
        final JspPosition jspPosition = servletPosition != null ? debugSupport.servletToJspPosition(servletPosition) : null;
        System.out.println(words[1] + ":" + number + " -> " + (jspPosition != null ? jspPosition.getFile().getPath() + ":" + jspPosition.getLine() : "no JSP line"));
      }
      else {
        // The JSP path is resolved against the web application root, and one that does not resolve
        // counts as a line with no servlet positions. One JSP line can map to several servlet
        // lines, each printed with its class.
        final VirtualFile jspFile = webApp.getRootDirectory().findFileByRelativePath(words[1]);
        final ServletPosition[] positions = jspFile != null ? debugSupport.jspToServletPositions(new JspPosition(jspFile, number)) : new ServletPosition[0];
        if (positions.length == 0) {
          System.out.println(words[1] + ":" + number + " -> no servlet line");
        }
        for (int idx = 0; idx < positions.length; idx++) {
          System.out.println(words[1] + ":" + number + " -> " + positions[idx].getFile().getPath() + ":" + positions[idx].getLine() + " (" + positions[idx].getClassName() + ")");
        }
      }
    }

    // End of input ends the session: the disconnect and stop callbacks run and the status is 0.
    integration.afterDebuggerDisconnect(webApp, configuration);
    integration.afterServerStop(webApp, configuration);
    return 0;
  }

  /**
   * Each word follows a single space, unquoted, so -Dgreeting="hello world" shows up as it stands.
   */
  private static void append(StringBuffer buffer, String[] words) {
    for (int idx = 0; idx < words.length; idx++) {
      buffer.append(' ').append(words[idx]);
    }
  }

  /** The debugger hands classes in as JDI types; only their name is asked for. */
  private static ReferenceType referenceType(final String name) {
    // A dynamic proxy implements ReferenceType with only the class name behind it.
    return (ReferenceType)Proxy.newProxyInstance(HostExample.class.getClassLoader(), new Class[]{ReferenceType.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] arguments) {
        if ("name".equals(method.getName())) {
          return name;
        }
        // Every other method throws, including toString, equals and hashCode, which the proxy also
        // routes here.
        throw new UnsupportedOperationException(method.getName());
      }
    });
  }
}
