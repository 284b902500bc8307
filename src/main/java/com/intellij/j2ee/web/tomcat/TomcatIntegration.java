/*
 * Connects a Tomcat server to the IDE's web-server run support. Before each launch it builds a
 * private server home under the IDE system directory and copies the user's configuration templates
 * into its conf folder. It then rewrites server.xml so the chosen context points at the web
 * application root, and rewrites web.xml so the jsp servlet keeps generated sources with debug
 * info in a scratch directory. Debugger hooks create one JSP debug support object per web
 * application and run configuration pair after connecting, and drop it after disconnecting. Every
 * base directory it generates is recorded and deleted when the component is disposed.
 */
package com.intellij.j2ee.web.tomcat;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.j2ee.web.JspDebugSupport;
import com.intellij.openapi.j2ee.web.StartupParameters;
import com.intellij.openapi.j2ee.web.WebApplication;
import com.intellij.openapi.j2ee.web.WebServerIntegration;
import com.intellij.openapi.j2ee.web.WebServerRunConfiguration;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectJdk;
import com.intellij.openapi.projectRoots.ProjectRootManager;
import com.intellij.openapi.ui.Messages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;

public class TomcatIntegration implements WebServerIntegration, ApplicationComponent {
    private static final Logger LOG = Logger.getInstance("#com.intellij.j2ee.web.tomcat.TomcatIntegration");

    public static final String CATALINA_CONFIG_DIRECTORY_NAME = "conf";
    public static final String CATALINA_WORK_DIRECTORY_NAME = "work";

    /**
     * Last segment of the scratch path that getGeneratedFilesPath builds as base/work/_scratchdir;
     * web.xml and the debug support both receive that same path.
     */
    private static final String SCRATCHDIR_NAME = "_scratchdir";
    private static final String SERVER_XML = "server.xml";
    private static final String WEB_XML = "web.xml";

    /**
     * Each call builds a fresh MapItem as the key, so lookups match on equal web application and
     * configuration values rather than on the same key object.
     */
    private static class AppToDebugSupportMap {
        private Map myMap = new HashMap();
        private static class MapItem {
            public final WebApplication webapp;
            public final WebServerRunConfiguration configuration;

            public MapItem(WebApplication webapp, WebServerRunConfiguration configuration) {
                this.webapp = webapp;
                this.configuration = configuration;
            }

            /**
             * Both fields are dereferenced here and in hashCode, so a MapItem needs a non-null web
             * application and configuration.
             */
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof MapItem)) return false;

                final MapItem mapItem = (MapItem) o;

                if (!configuration.equals(mapItem.configuration)) return false;
                if (!webapp.equals(mapItem.webapp)) return false;

                return true;
            }

            /**
             * Combines the two field hashes with multiplier 29; equal items hash equally because
             * equals compares exactly these two fields.
             */
            public int hashCode() {
                int result;
                result = webapp.hashCode();
                result = 29 * result + configuration.hashCode();
                return result;
            }
        }
        /**
         * A second put for an equal pair replaces the earlier debug support.
         */
        public void put(WebApplication webApp, WebServerRunConfiguration configuration, JspDebugSupport support) {
            myMap.put(new MapItem(webApp, configuration), support);
        }

        /**
         * Returns null when nothing is stored for the pair, for example before
         * afterDebuggerConnect or after afterDebuggerDisconnect.
         */
        public JspDebugSupport get(WebApplication webApp, WebServerRunConfiguration configuration) {
            return (JspDebugSupport)myMap.get(new MapItem(webApp, configuration));
        }

        public void remove(WebApplication webApp, WebServerRunConfiguration configuration) {
            myMap.remove(new MapItem(webApp, configuration));
        }
    }

    /**
     * Holds the base directories created by generateConfigurationFiles. File equality is by path,
     * so relaunching the same application adds no duplicate entry.
     */
    private Set myFilesToDeleteOnExit = new HashSet();
    private AppToDebugSupportMap myAppToDebugSupportMap = new AppToDebugSupportMap();

    public TomcatIntegration() {
    }

    public String getComponentName() {
        return "Tomcat Server";
    }


    public String getName() {
        return "Tomcat 4.0.x Server";
    }

    public void initComponent() {
    }

    /**
     * Deletes each recorded directory that still exists, then clears the set so a repeated dispose
     * deletes nothing.
     */
    public void disposeComponent() {
        for (Iterator it = myFilesToDeleteOnExit.iterator(); it.hasNext();) {
            File file = (File)it.next();
            if (file.exists())
                Utils.delete(file);
        }
        myFilesToDeleteOnExit.clear();
    }

    /**
     * Yields null unless afterDebuggerConnect has stored support for this exact pair.
     */
    public JspDebugSupport getJspDebugSupport(WebApplication webApp, WebServerRunConfiguration serverConfiguration) {
        LOG.assertTrue(serverConfiguration instanceof TomcatConfiguration, "Unknown server configuration");
        return myAppToDebugSupportMap.get(webApp, serverConfiguration);
    }

    public boolean isServerLaunchSupported() {
        return true;
    }

    public void beforeServerStart(WebApplication webApp, WebServerRunConfiguration configuration) {
    }

    public void afterServerStart(WebApplication webApp, WebServerRunConfiguration configuration) {
    }

    public void beforeDebuggerConnect(WebApplication webApp, WebServerRunConfiguration configuration) {
    }

    public void afterDebuggerConnect(WebApplication webApp, WebServerRunConfiguration configuration) {
        // Recomputes the same base directory that getStartupParameters generated, so this scratch
        // path matches the scratchdir value written into web.xml.
        String generatedPath = getGeneratedFilesPath(getBaseDirectoryPath(webApp.getProject(), webApp));
        File generatedFilesDir = new File(generatedPath.replace('/', File.separatorChar));
        // Makes sure the scratch directory exists before the debug support is given its path;
        // mkdirs does nothing when it is already there.
        generatedFilesDir.mkdirs();

        TomcatJspDebugSupport jspDebugSupport = new TomcatJspDebugSupport(webApp, generatedPath);
        // Stored before the session-start call, so lookups for this pair succeed from that call
        // onward.
        myAppToDebugSupportMap.put(webApp, configuration, jspDebugSupport);
        jspDebugSupport.processDebugSessionStarted();
    }

    public void afterDebuggerDisconnect(WebApplication webApp, WebServerRunConfiguration configuration) {
        // Only afterDebuggerConnect stores entries, and it always stores a TomcatJspDebugSupport,
        // so the cast holds; the result is null if no connect was recorded.
        TomcatJspDebugSupport jspDebugSupport = (TomcatJspDebugSupport)getJspDebugSupport(webApp, configuration);
        if (jspDebugSupport != null) {
            jspDebugSupport.processDebugSessionFinished();
        }
        // Removal is unconditional, and removing a missing pair does nothing.
        myAppToDebugSupportMap.remove(webApp, configuration);
    }

    public void afterServerStop(WebApplication webApp, WebServerRunConfiguration configuration) {
    }

    /**
     * Steps run in order: find the project JDK, check the configuration, compute the base
     * directory, then generate the config files. A failure at any step returns null.
     */
    public StartupParameters getStartupParameters(WebApplication webApp, WebServerRunConfiguration serverConfiguration) {
        final ProjectJdk jdk = ProjectRootManager.getInstance(webApp.getProject()).getJdk();
        if (jdk == null)
            return null;

        LOG.assertTrue(serverConfiguration instanceof TomcatConfiguration, "Unknown server configuration");
        TomcatConfiguration tomcatConfiguration = (TomcatConfiguration)serverConfiguration;

        LOG.assertTrue(tomcatConfiguration.TOMCAT_HOME != null, "Tomcat home directory is not configured");

        String baseDirectory = getBaseDirectoryPath(webApp.getProject(), webApp);
        if (baseDirectory == null)
            return null;

        boolean ok = generateConfigurationFiles(webApp, tomcatConfiguration, baseDirectory);
        if (!ok)
            return null;

        // The base directory passed here is the one whose conf folder now holds the rewritten
        // server.xml and web.xml.
        return new TomcatStartupParameters(webApp.getProject(), tomcatConfiguration, jdk, tomcatConfiguration.MAIN_CLASS, tomcatConfiguration.TOMCAT_HOME, baseDirectory);
    }

    public WebServerRunConfiguration createServerConfiguration() {
        return new TomcatConfiguration();
    }

    public Configurable createServerConfigurable(WebServerRunConfiguration configuration) {
        if (!(configuration instanceof TomcatConfiguration)) {
            // A non-Tomcat configuration is reported through the logger, and null is returned in
            // place of a configurable.
            LOG.assertTrue(false, "Cannot create configurable component for non-Tomcat configuration");
            return null;
        }

        return new TomcatConfigurable((TomcatConfiguration)configuration);
    }

    private boolean generateConfigurationFiles(WebApplication webApp, TomcatConfiguration serverConfiguration, String baseDirectory) {
        try {
            // create configuration directory structure
            final File baseDirFile = new File(baseDirectory.replace('/', File.separatorChar));
            if (baseDirFile.exists())
                Utils.delete(baseDirFile);
            baseDirFile.mkdirs();
            // Registered for deletion on dispose right after creation, even if a later step fails.
            myFilesToDeleteOnExit.add(baseDirFile);

            // copy configuration templates into the "conf" directory
            if (serverConfiguration.CONFIG_DIRECTORY == null || "".equals(serverConfiguration.CONFIG_DIRECTORY)) {
                Messages.showMessageDialog("Path to config files not configured. Please update your Run configuration", "Error", Messages.getErrorIcon());
                return false;
            }

            final String sourceConfigDirectoryPath = serverConfiguration.CONFIG_DIRECTORY.replace('/', File.separatorChar);
            final File sourceConfigsDirFile = new File(sourceConfigDirectoryPath);
            if (!sourceConfigsDirFile.isDirectory()) {
                Messages.showMessageDialog(sourceConfigsDirFile.getPath() + " does not exist.\nPlease update your Run configuration", "Error", Messages.getErrorIcon());
                return false;
            }

            // Only top-level regular files are copied into conf; subdirectories of the template
            // folder are skipped.
            final File files[] = sourceConfigsDirFile.listFiles();
            final File targetConfigsDirFile = new File(baseDirFile.getPath() + File.separator + CATALINA_CONFIG_DIRECTORY_NAME);
            targetConfigsDirFile.mkdirs();
            for (int idx = 0; idx < files.length; idx++) {
                final File file = files[idx];
                if (!file.isDirectory())
                    Utils.copy(file, new File(targetConfigsDirFile.getPath() + File.separator + file.getName()));
            }

            // configure server.xml
            if (!configureServerXml(webApp, serverConfiguration, baseDirFile.getPath(), sourceConfigsDirFile.getPath()))
                return false;

            // configure web.xml
            if (!configureWebXml(baseDirFile.getPath(), sourceConfigsDirFile.getPath()))
                return false;

            return true;
        }
        catch (IOException e) {
            Messages.showMessageDialog(e.getMessage(), "Error", Messages.getErrorIcon());
            if (LOG.isDebugEnabled()) {
                LOG.debug(e);
            }
        }
        catch (JDOMException e) {
            Messages.showMessageDialog(e.getMessage(), "Error", Messages.getErrorIcon());
            if (LOG.isDebugEnabled()) {
                LOG.debug(e);
            }
        }

        return false;
    }

    private boolean configureServerXml(WebApplication webApp, TomcatConfiguration serverConfiguration, String baseDirectory, String sourceConfigDirectory) throws IOException, JDOMException {
        final String serverXmlPath = baseDirectory + File.separator + CATALINA_CONFIG_DIRECTORY_NAME + File.separator + SERVER_XML;
        Document serverXmlDocument = Utils.loadDocument(new File(serverXmlPath));

        final String contextPath = serverConfiguration.CONTEXT_PATH;
        if (contextPath == null) {
            Messages.showMessageDialog("Context path for the web application not configured. Update your Run Configuration", "Error", Messages.getErrorIcon());
            return false;
        }

        // The template must already contain a Context element for this path. The search is
        // depth-first, ignores case in the element name and path attribute, and returns the first
        // match.
        final Element contextElement = findContextByPath(serverXmlDocument.getRootElement(), contextPath);
        if (contextElement == null) {
            Messages.showMessageDialog(sourceConfigDirectory + File.separator + SERVER_XML + "\n" + "does not contain context \"" + contextPath + "\"", "Error", Messages.getErrorIcon());
            return false;
        }

        // Resets path to the configured value, so a template Context with path "/App" that matched
        // the setting "/app" is written out as "/app".
        contextElement.setAttribute("path", contextPath);
        // docBase is set to the web application's root directory using platform separators, so
        // Tomcat serves the project files directly.
        contextElement.setAttribute("docBase", webApp.getRootDirectory().getPath().replace('/', File.separatorChar));
        contextElement.setAttribute("reloadable", "true");

        Utils.writeDocument(serverXmlDocument, serverXmlPath);

        return true;
    }

    private boolean configureWebXml(String baseDirectory, String sourceConfigDirectory) throws IOException, JDOMException {
        final String webXmlPath = baseDirectory + File.separator + CATALINA_CONFIG_DIRECTORY_NAME + File.separator + WEB_XML;
        File file = new File(webXmlPath);
        // Every regular file in the template folder was copied, so a missing copy means the source
        // folder lacks web.xml; the message therefore names the source file.
        if (!file.exists()) {
            String message = "Configuration file\n" + sourceConfigDirectory + File.separator + WEB_XML + "\n" + "not found";
            Messages.showMessageDialog(message, "Error", Messages.getErrorIcon());
            return false;
        }

        Document webXmlDocument = Utils.loadDocument(file);
        Element rootElement = webXmlDocument.getRootElement();

        // Only direct servlet children of the root are searched; the first one whose servlet-name
        // text equals "jsp" ignoring case is used.
        List servlets = rootElement.getChildren("servlet");
        Element jspServlet = null;
        for (Iterator it = servlets.iterator(); it.hasNext();) {
            Element element = (Element)it.next();
            Element nameParam = element.getChild("servlet-name");
            if (nameParam != null && "jsp".equalsIgnoreCase(nameParam.getText())) {
                jspServlet = element;
                break;
            }
        }

        if (jspServlet == null) {
            String message = "Cannot find configuration of 'jsp' built-in servlet in\n" + sourceConfigDirectory + File.separator + WEB_XML + ".";
            Messages.showMessageDialog(message, "Error", Messages.getErrorIcon());
            return false;
        }

        // make the jsp servlet keep generated sources with debug info in the scratch directory
        setParameter(jspServlet, "keepgenerated", "true");
        // Same scratch path that afterDebuggerConnect creates and hands to the debug support,
        // converted to platform separators.
        setParameter(jspServlet, "scratchdir", getGeneratedFilesPath(baseDirectory).replace('/', File.separatorChar));
        setParameter(jspServlet, "classdebuginfo", "true");
        setParameter(jspServlet, "mappedfile", "true");

        Utils.writeDocument(webXmlDocument, webXmlPath);

        return true;
    }

    /**
     * Reuses an init-param whose param-name matches ignoring case; otherwise it creates one right
     * after servlet-class. It then sets the text of the existing param-value, or of a new one if
     * none exists. For example, an init-param with only param-name keepgenerated gets a
     * param-value "true" appended.
     */
    private void setParameter(Element servletNode, String parameterName, String parameterValue) {
        Element parameter = findParameter(servletNode, parameterName);
        if (parameter == null) {
            parameter = new Element("init-param");

            Element anchor = servletNode.getChild("servlet-class");
            // The new init-param is inserted as-is, not cloned, so the name and value added to it
            // afterwards show up in the document.
            insertChildAfter(servletNode, parameter, anchor);

            Element name = new Element("param-name");
            parameter.addContent(name);
            name.setText(parameterName);
        }

        Element value = parameter.getChild("param-value");
        if (value == null) {
            value = new Element("param-value");
            parameter.addContent(value);
        }

        value.setText(parameterValue);
    }

    /**
     * Returns the first init-param whose param-name text equals the given name ignoring case, or
     * null if none matches.
     */
    private static Element findParameter(Element servletNode, String parameterName) {
        List parameters = servletNode.getChildren("init-param");
        Element parameter = null;
        for (Iterator it = parameters.iterator(); it.hasNext();) {
            Element param = (Element)it.next();
            Element name = param.getChild("param-name");
            if (name != null && parameterName.equalsIgnoreCase(name.getText())) {
                parameter = param;
                break;
            }
        }

        return parameter;
    }

    /**
     * Rebuilds the parent's content list: each Element and Text is cloned, other content is
     * carried over unchanged, and the child is added right after the clone of the node equal to
     * the anchor. The anchor is compared with the original nodes, so it must come from this
     * parent's current content. After the call, the parent holds clones in place of its former
     * children.
     */
    private void insertChildAfter(Element parent, Object child, Object anchor) {
        final List content = parent.getContent();
        final List newContent = new ArrayList(content.size());
        for (Iterator it = content.iterator(); it.hasNext();) {
            Object contentElement = it.next();

            if (contentElement instanceof Element) {
                Element element = (Element)contentElement;
                newContent.add(element.clone());
            } else if (contentElement instanceof Text) {
                Text t = (Text)contentElement;
                newContent.add(t.clone());
            } else
                newContent.add(contentElement);

            if (anchor.equals(contentElement))
                newContent.add(child);
        }

        parent.setContent(newContent);
    }

    private Element findContextByPath(Element parentElement, String contextPath) {
        // Pre-order search: the current element is tested before its children, so an outer
        // matching Context wins over nested ones.
        if ("Context".equalsIgnoreCase(parentElement.getName())) {
            String path = parentElement.getAttributeValue("path");
            if (path != null && path.equalsIgnoreCase(contextPath))
                return parentElement;
        }

        List children = parentElement.getChildren();
        for (Iterator it = children.iterator(); it.hasNext();) {
            Element child = (Element)it.next();
            Element elem = findContextByPath(child, contextPath);
            if (elem != null)
                return elem;
        }

        return null;
    }

    /**
     * A null base path gives a null result. For example, "/sys/tomcat_a_f" becomes
     * "/sys/tomcat_a_f/work/_scratchdir".
     */
    private static String getGeneratedFilesPath(String baseDirectoryPath) {
        if (baseDirectoryPath == null)
            return null;
        return baseDirectoryPath + "/" + CATALINA_WORK_DIRECTORY_NAME + "/" + SCRATCHDIR_NAME;
    }

    /**
     * Builds the canonical system path with forward slashes, then "/tomcat_", then the web
     * application name with spaces turned into underscores, then "_" and the hex hash of the
     * project file path. An application named "My App" thus gets a folder starting
     * "tomcat_My_App_". The same project and application always map to the same folder. On an I/O
     * error the exception is logged and null is returned.
     */
    private static String getBaseDirectoryPath(Project project, WebApplication webApp) {
        try {
            final String systemPath = new File(PathManager.getSystemPath()).getCanonicalPath();
            final String webAppName = webApp.getName().replace(' ', '_');

            return systemPath.replace(File.separatorChar, '/') + "/tomcat_" + webAppName + "_" + Integer.toHexString(project.getProjectFile().getPath().hashCode());
        } catch (IOException e) {
            LOG.error(e);
        }

        return null;
    }
}
