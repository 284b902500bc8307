/*
 * Exercises TomcatIntegration the way the host drives it, against a Tomcat layout built in a
 * temporary directory. The layout holds conf/server.xml and conf/web.xml, empty jars, two JSPs,
 * and a project with a JDK and a web application named shop. setUp also points the host system
 * folder into that directory and captures System.err, so refusals can be checked by message and
 * generated base directories are removed with the rest. The tests cover persisting the
 * configuration, the startup parameters and generated base directory, refused launches, mapping
 * JSP lines to servlet lines and back, and deletion on disposal.
 */
package com.intellij.j2ee.web.tomcat;

import com.intellij.openapi.j2ee.web.JspDebugSupport;
import com.intellij.openapi.j2ee.web.JspPosition;
import com.intellij.openapi.j2ee.web.ServletPosition;
import com.intellij.openapi.j2ee.web.StartupParameters;
import com.intellij.openapi.j2ee.web.WebApplication;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectJdk;
import com.intellij.openapi.projectRoots.ProjectRootManager;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.sun.jdi.ReferenceType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Drives TomcatIntegration as the host does: a configuration, a launch, a debug session, disposal.
 */
public class TomcatIntegrationTest extends TestCase {
  /**
   * The second context is written /Shop while the configuration asks for /shop. The launch test
   * expects that context, at index 1, rewritten with path /shop.
   */
  private static final String SERVER_XML =
    "<Server><Service><Engine><Host>\n" +
    "  <Context path=\"\" docBase=\"ROOT\"/>\n" +
    "  <Context path=\"/Shop\" docBase=\"shop\"/>\n" +
    "</Host></Engine></Service></Server>\n";
  /**
   * The DOCTYPE names a remote DTD, which Utils.loadDocument does not fetch. KeepGenerated starts
   * false, and the launch test expects the generated copy to say true.
   */
  private static final String WEB_XML =
    "<?xml version=\"1.0\"?>\n" +
    "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">\n" +
    "<web-app><servlet>\n" +
    "  <servlet-name>jsp</servlet-name>\n" +
    "  <servlet-class>org.apache.jasper.servlet.JspServlet</servlet-class>\n" +
    "  <init-param><param-name>KeepGenerated</param-name><param-value>false</param-value></init-param>\n" +
    "</servlet></web-app>\n";
  private static final String SERVLET =
    "package org.apache.jsp;\n" +
    "\n" +
    "public class index$jsp extends HttpJspBase {\n" +
    "  public void _jspService(HttpServletRequest request, HttpServletResponse response) {\n" +
    "    // HTML // begin [file=\"/index.jsp\";from=(0,0);to=(1,0)]\n" +
    "      out.write(\"<html>\\r\\n\");\n" +
    "    // end\n" +
    "    // begin [file=\"/index.jsp\";from=(1,2);to=(1,15)]\n" +
    "       int n = 3;\n" +
    "    // end\n" +
    "  }\n" +
    "}\n";

  private File myDir;
  private Project myProject;
  private WebApplication myWebApp;
  private TomcatIntegration myIntegration;
  private TomcatConfiguration myConfiguration;
  /**
   * Collects what the integration writes to System.err during a test.
   */
  private final ByteArrayOutputStream myErrors = new ByteArrayOutputStream();
  private PrintStream myStdErr;

  protected void setUp() throws Exception {
    // Canonical, so expected paths built with path() hold no symbolic links or relative parts.
    myDir = Files.createTempDirectory("tomcat-test").toFile().getCanonicalFile();
    // PathManager reads this property, so every base directory lands under myDir/system and is
    // deleted with it.
    System.setProperty("host.system.path", path("system"));
    write("tomcat/conf/server.xml", SERVER_XML);
    write("tomcat/conf/web.xml", WEB_XML);
    // Zero-byte jars: the launch test expects both on the classpath.
    write("tomcat/common/lib/servlet.jar", "");
    write("tomcat/server/lib/catalina.jar", "");
    write("lib/util.jar", "");
    write("app/index.jsp", "<html>\n<% int n = 3; %>\n</html>\n");
    write("app/other.jsp", "<%= 1 %>\n");

    myProject = new Project(new VirtualFile(new File(myDir, "shop.ipr")));
    // The JDK directory is never created, yet the launch test expects jdk/lib/tools.jar first on
    // the classpath.
    ProjectRootManager.getInstance(myProject).setJdk(new ProjectJdk(new VirtualFile(new File(myDir, "jdk"))));
    myWebApp = new WebApplication(myProject, "shop", new VirtualFile(new File(myDir, "app")));
    myIntegration = new TomcatIntegration();
    myIntegration.initComponent();
    myConfiguration = (TomcatConfiguration)myIntegration.createServerConfiguration();
    myConfiguration.TOMCAT_HOME = path("tomcat");
    myConfiguration.CONFIG_DIRECTORY = path("tomcat/conf");
    myConfiguration.CONTEXT_PATH = "/shop";
    // A double space and a quoted value containing a space. The launch test expects exactly two
    // arguments, with the quotes kept.
    myConfiguration.VM_ARGUMENTS = "-Xmx256m  -Dgreeting=\"hello world\"";
    myStdErr = System.err;
    // Redirected after the component is initialized; tearDown restores the saved stream.
    System.setErr(new PrintStream(myErrors, true));
  }

  protected void tearDown() {
    System.setErr(myStdErr);
    // testDisposeDeletesBaseDirectory has already disposed once by now, so a second disposal must
    // not fail.
    myIntegration.disposeComponent();
    Utils.delete(myDir);
  }

  public void testConfigurationPersists() throws Exception {
    // Set to true so the round trip carries this flag as well. The assertion relies on
    // TomcatConfiguration.equals.
    myConfiguration.INCLUDE_PROJECT_CLASSPATH = true;
    final Element element = new Element("configuration");
    myConfiguration.writeExternal(element);
    final TomcatConfiguration restored = (TomcatConfiguration)myIntegration.createServerConfiguration();
    restored.readExternal(element);
    assertEquals(myConfiguration, restored);
  }

  public void testLaunchPreparesBaseDirectoryAndCommandLine() throws Exception {
    myConfiguration.INCLUDE_PROJECT_CLASSPATH = true;
    // A jar root addressed with "!/" and a plain directory. The classpath expected below lists
    // them as lib/util.jar and classes.
    ProjectRootManager.getInstance(myProject).setFullClassPath(new VirtualFile[]{
      JarFileSystem.getInstance().findFileByPath(path("lib/util.jar") + "!/"), new VirtualFile(new File(myDir, "classes"))});
    final StartupParameters parameters = myIntegration.getStartupParameters(myWebApp, myConfiguration);

    assertEquals("org.apache.catalina.startup.Bootstrap", parameters.getMainClass());
    assertEquals(Arrays.asList(new String[]{"start"}), Arrays.asList(parameters.getProgramParameters()));
    assertEquals(path("tomcat"), parameters.getWorkingDirectory());
    final List vm = Arrays.asList(parameters.getVirtualMachineParameters());
    assertEquals("-classpath", vm.get(0));
    // Expected order: the JDK's tools.jar, Tomcat's bootstrap.jar, the common/lib jars, the
    // server/lib jars, then the project classpath, joined with ':'.
    assertEquals(path("jdk/lib/tools.jar") + ":" + path("tomcat/bin/bootstrap.jar") + ":" + path("tomcat/common/lib/servlet.jar") + ":" +
                 path("tomcat/server/lib/catalina.jar") + ":" + path("lib/util.jar") + ":" + path("classes"), vm.get(1));
    assertTrue(vm.contains("-Dcatalina.home=" + path("tomcat")));
    // The user's VM arguments come last, after those the integration adds.
    assertEquals(Arrays.asList(new String[]{"-Xmx256m", "-Dgreeting=\"hello world\""}), vm.subList(vm.size() - 2, vm.size()));

    final File base = baseDirectory(parameters);
    // The base directory sits in the system folder, named tomcat_shop_ followed by a suffix.
    assertTrue(base.getPath().startsWith(path("system/tomcat_shop_")));
    final Element context = (Element)Utils.loadDocument(new File(base, "conf/server.xml")).getRootElement()
      .getChild("Service").getChild("Engine").getChild("Host").getChildren("Context").get(1);
    assertEquals("/shop", context.getAttributeValue("path"));
    assertEquals(path("app"), context.getAttributeValue("docBase"));
    assertEquals("true", context.getAttributeValue("reloadable"));

    final Document webXml = Utils.loadDocument(new File(base, "conf/web.xml"));
    // The DOCTYPE survives the rewrite with its system ID.
    assertEquals("http://java.sun.com/dtd/web-app_2_3.dtd", webXml.getDocType().getSystemID());
    final List params = webXml.getRootElement().getChild("servlet").getChildren("init-param");
    // The original KeepGenerated plus three added parameters. Names are compared in lower case, so
    // the check does not depend on how they are cased.
    assertEquals(4, params.size());
    final Set values = new HashSet();
    for (Iterator it = params.iterator(); it.hasNext();) {
      final Element param = (Element)it.next();
      values.add(param.getChildText("param-name").toLowerCase() + "=" + param.getChildText("param-value"));
    }
    assertEquals(new HashSet(Arrays.asList(new String[]{"keepgenerated=true", "classdebuginfo=true", "mappedfile=true",
                                                          "scratchdir=" + base.getPath() + "/work/_scratchdir"})), values);
  }

  public void testLaunchIsRefusedOnBadSetup() throws Exception {
    // With no JDK the launch is refused. Each case below breaks one setting, checks the refusal
    // and restores it, so every case fails for its own reason only.
    ProjectRootManager.getInstance(myProject).setJdk(null);
    assertNull(myIntegration.getStartupParameters(myWebApp, myConfiguration));
    ProjectRootManager.getInstance(myProject).setJdk(new ProjectJdk(new VirtualFile(new File(myDir, "jdk"))));

    myConfiguration.CONFIG_DIRECTORY = path("nowhere");
    assertRefused("does not exist");
    myConfiguration.CONFIG_DIRECTORY = path("tomcat/conf");

    myConfiguration.CONTEXT_PATH = "/admin";
    assertRefused("does not contain context \"/admin\"");
    myConfiguration.CONTEXT_PATH = "/shop";

    write("tomcat/conf/web.xml", "<web-app><servlet><servlet-name>default</servlet-name></servlet></web-app>");
    assertRefused("Cannot find configuration of 'jsp' built-in servlet");

    new File(myDir, "tomcat/conf/web.xml").delete();
    // The expected message puts the missing file's path and "not found" on separate lines.
    assertRefused("web.xml\nnot found");
  }

  public void testJspDebuggingMapsLinesBothWays() throws Exception {
    // The launch creates the base directory. Writing the servlet into its scratch directory stands
    // for Tomcat compiling index.jsp.
    final File scratch = new File(baseDirectory(myIntegration.getStartupParameters(myWebApp, myConfiguration)), "work/_scratchdir");
    write(scratch, "index$jsp.java", SERVLET);
    myIntegration.afterDebuggerConnect(myWebApp, myConfiguration);
    final JspDebugSupport support = myIntegration.getJspDebugSupport(myWebApp, myConfiguration);

    final VirtualFile jsp = new VirtualFile(new File(myDir, "app/index.jsp"));
    assertEquals("[6]", lines(support.jspToServletPositions(new JspPosition(jsp, 1))));
    assertEquals("[7, 9]", lines(support.jspToServletPositions(new JspPosition(jsp, 2))));
    final ServletPosition servletPosition = support.findServletPosition("org.apache.jsp.index$jsp", 9);
    assertEquals("org.apache.jsp.index$jsp", servletPosition.getClassName());
    assertEquals(new JspPosition(jsp, 2), support.servletToJspPosition(servletPosition));
    assertTrue(support.isGeneratedFromJsp(referenceType("org.apache.jsp.index$jsp")));
    // A class outside the generated sources has no servlet position.
    assertNull(support.findServletPosition("com.example.Servlet", 9));

    // Tomcat recompiles the JSP; its old servlet lines are forgotten
    write(scratch, "index$jsp.java", SERVLET.replaceFirst("\n\n", "\n\n\n"));
    // classPrepared rereads the sources. The extra newline after the package line pushes every
    // later line down by one, so 7 and 9 become 8 and 10.
    support.classPrepared(referenceType("org.apache.jsp.index$jsp"));
    assertEquals("[8, 10]", lines(support.jspToServletPositions(new JspPosition(jsp, 2))));

    // a session whose generated-files directory is missing ignores classes and file events
    final TomcatJspDebugSupport lost = new TomcatJspDebugSupport(myWebApp, path("missing"));
    // Neither call may throw for a directory that does not exist.
    lost.processDebugSessionStarted();
    lost.classPrepared(referenceType("org.apache.jsp.index$jsp"));

    // Tomcat compiles another JSP while the session runs; a prepared class refreshes the maps
    final VirtualFile otherJsp = new VirtualFile(new File(myDir, "app/other.jsp"));
    write(new File(scratch, "sub"), "other$jsp.java", SERVLET.replaceAll("index", "other"));
    assertEquals("[]", lines(support.jspToServletPositions(new JspPosition(otherJsp, 2))));
    support.classPrepared(referenceType("org.apache.jsp.other$jsp"));
    assertEquals("[7, 9]", lines(support.jspToServletPositions(new JspPosition(otherJsp, 2))));

    new File(scratch, "sub/other$jsp.java").delete();
    // Once its source is deleted, the next classPrepared drops that servlet's lines.
    support.classPrepared(referenceType("org.apache.jsp.other$jsp"));
    assertEquals("[]", lines(support.jspToServletPositions(new JspPosition(otherJsp, 2))));

    lost.processDebugSessionFinished();
    myIntegration.afterDebuggerDisconnect(myWebApp, myConfiguration);
    // After disconnect the integration hands out no support, and the old support answers with no
    // positions.
    assertNull(myIntegration.getJspDebugSupport(myWebApp, myConfiguration));
    assertEquals("[]", lines(support.jspToServletPositions(new JspPosition(jsp, 2))));
  }

  public void testDisposeDeletesBaseDirectory() throws Exception {
    // getStartupParameters writes the base directory, and disposal removes all of it.
    final File base = baseDirectory(myIntegration.getStartupParameters(myWebApp, myConfiguration));
    assertTrue(new File(base, "conf/server.xml").exists());
    myIntegration.disposeComponent();
    assertFalse(base.exists());
  }

  private void assertRefused(String message) {
    // Cleared so only this launch's output is checked. The message must appear after the "Error: "
    // prefix.
    myErrors.reset();
    assertNull(myIntegration.getStartupParameters(myWebApp, myConfiguration));
    assertTrue(myErrors.toString(), myErrors.toString().startsWith("Error: ") && myErrors.toString().indexOf(message) > 0);
  }

  /**
   * Reads the -Dcatalina.base value from the VM parameters; returns null if it is absent.
   */
  private static File baseDirectory(StartupParameters parameters) {
    final String[] vm = parameters.getVirtualMachineParameters();
    for (int idx = 0; idx < vm.length; idx++) {
      if (vm[idx].startsWith("-Dcatalina.base=")) {
        return new File(vm[idx].substring("-Dcatalina.base=".length()));
      }
    }
    return null;
  }

  private static String lines(ServletPosition[] positions) {
    final int[] lines = new int[positions.length];
    for (int idx = 0; idx < positions.length; idx++) {
      lines[idx] = positions[idx].getLine();
    }
    // Sorted so the comparison ignores the order the positions come in; the result reads e.g. "[7,
    // 9]".
    Arrays.sort(lines);
    return Arrays.toString(lines);
  }

  private static ReferenceType referenceType(final String name) {
    return (ReferenceType)Proxy.newProxyInstance(TomcatIntegrationTest.class.getClassLoader(), new Class[]{ReferenceType.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        // Every method answers with the name, so only calls that expect a String, such as name(),
        // get a usable value.
        return name;
      }
    });
  }

  private String path(String relativePath) {
    return new File(myDir, relativePath).getPath();
  }

  private void write(String relativePath, String text) throws IOException {
    final File file = new File(myDir, relativePath);
    write(file.getParentFile(), file.getName(), text);
  }

  /**
   * Creates missing directories and overwrites an existing file, which lets tests replace web.xml
   * and the servlet source.
   */
  private static void write(File dir, String name, String text) throws IOException {
    dir.mkdirs();
    final FileWriter writer = new FileWriter(new File(dir, name));
    try {
      writer.write(text);
    }
    finally {
      writer.close();
    }
  }
}
