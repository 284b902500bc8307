/*
 * Settings page that edits a TomcatConfiguration through a Swing form. The form has directory
 * fields for the Catalina home and config directory, an editable combo of context paths, a
 * VM-arguments field with a viewer, and a classpath checkbox. Document listeners link the fields:
 * editing the home rewrites the config directory until that directory is edited on its own. Each
 * config-directory change reparses server.xml there to refill the context-path combo. reset copies
 * the configuration into the form; apply and isModified go through saveToConfiguration, which
 * normalises separators to '/'.
 */
package com.intellij.j2ee.web.tomcat;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class TomcatConfigurable implements Configurable {
  private final TomcatConfiguration myConfiguration;
  private JPanel myPanel;
  private FieldPanel myHomeDirPanel;
  private FieldPanel myConfigDirPanel;
  private FieldPanel myVmArgsPanel;
  private JCheckBox myCbIncludeProjectClasspath;
  private JComboBox myCbContextPaths;

  /**
   * Becomes true whenever the config-directory text changes, which stops home edits from
   * overwriting it. Both reset and the home listener clear it after writing that field themselves.
   */
  private boolean myConfigDirModified = false;

  public TomcatConfigurable(TomcatConfiguration configuration) {
    myConfiguration = configuration;
  }

  public String getDisplayName() {
    return "Tomcat Configuration";
  }

  public Icon getIcon() {
    return null;
  }

  public String getHelpTopic() {
    return null;
  }

  public JComponent createComponent() {
    myPanel = new JPanel(new BorderLayout());
    final JPanel tempPanel = new JPanel(new GridBagLayout());

    // A directory chosen here is written into the home field, which fires
    // HomeFieldDocumentListener and may rewrite the config directory.
    myHomeDirPanel = new FieldPanel("Catalina home:", null, new ChooserAction() {
      protected void setText(final String text) {
        myHomeDirPanel.getTextField().setText(text);
      }
    });
    myHomeDirPanel.getTextField().getDocument().addDocumentListener(new HomeFieldDocumentListener());
    tempPanel.add(myHomeDirPanel,
                  new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

    // Setting this field, by the chooser or by typing, fires ConfigDirFieldDocumentListener, which
    // reloads the context-path list.
    myConfigDirPanel = new FieldPanel("Path to Catalina configs:", null, new ChooserAction() {
      protected void setText(final String text) {
        myConfigDirPanel.getTextField().setText(text);
      }
    });
    myConfigDirPanel.getTextField().getDocument().addDocumentListener(new ConfigDirFieldDocumentListener());
    tempPanel.add(myConfigDirPanel,
                  new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

    myCbContextPaths = new JComboBox();
    // Given the same preferred size as the text fields so the combo lines up with them.
    myCbContextPaths.setPreferredSize(myConfigDirPanel.getTextField().getPreferredSize());
    // Editable, so the user can enter a context path that server.xml does not list.
    myCbContextPaths.setEditable(true);
    tempPanel.add(new JLabel("Application context path:"),
                  new GridBagConstraints(0, 5, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
    tempPanel.add(myCbContextPaths,
                  new GridBagConstraints(0, 6, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

    // No browse listener but a viewer title, so this field gets only the expand button.
    myVmArgsPanel = new FieldPanel("VM parameters:", "VM Parameters", null);
    tempPanel.add(myVmArgsPanel,
                  new GridBagConstraints(0, 8, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

    myCbIncludeProjectClasspath = new JCheckBox("Include project classpath");
    tempPanel.add(myCbIncludeProjectClasspath,
                  new GridBagConstraints(0, 9, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 0, 5), 0, 0));


    myPanel.add(tempPanel, BorderLayout.NORTH);
    return myPanel;
  }

  /**
   * Opens a directory-only chooser and hands the chosen path to the subclass's setText. Each
   * instance remembers its last chosen directory so the next chooser starts there; the first time
   * it is null, so JFileChooser uses its default directory.
   */
  private abstract class ChooserAction implements ActionListener {

    private File myLastChosenDirectory;

    public void actionPerformed(ActionEvent e) {
      final JFileChooser fileChooser = new JFileChooser(myLastChosenDirectory);
      fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      // Only an approved choice changes anything; cancelling leaves both the field and the
      // remembered directory unchanged.
      if (fileChooser.showDialog(myPanel, "OK") == JFileChooser.APPROVE_OPTION) {
        final File chosenDirectory = fileChooser.getSelectedFile();
        if (chosenDirectory != null) {
          setText(chosenDirectory.getPath());
          myLastChosenDirectory = chosenDirectory;

        }
      }
    }

    protected abstract void setText(String text);
  }

  /**
   * Builds a throwaway configuration from the form and compares it with the stored one. Because
   * saving trims text and normalises separators, typing "C:\tomcat " on Windows matches a stored
   * "C:/tomcat".
   */
  public boolean isModified() {
    final TomcatConfiguration tempConfig = new TomcatConfiguration();
    saveToConfiguration(tempConfig);
    return !tempConfig.equals(myConfiguration);
  }

  public void apply() throws ConfigurationException {
    saveToConfiguration(myConfiguration);
  }

  /**
   * Paths are trimmed and stored with '/' whatever the platform separator; reset turns '/' back
   * into the platform separator for display.
   */
  private void saveToConfiguration(final TomcatConfiguration configuration) {
    configuration.TOMCAT_HOME = myHomeDirPanel.getTextField().getText().trim().replace(File.separatorChar, '/');
    configuration.CONFIG_DIRECTORY = myConfigDirPanel.getTextField().getText().trim().replace(File.separatorChar, '/');
    configuration.CONTEXT_PATH = getSelectedContextPath();
    configuration.VM_ARGUMENTS = myVmArgsPanel.getTextField().getText().trim();
    configuration.INCLUDE_PROJECT_CLASSPATH = myCbIncludeProjectClasspath.isSelected();
  }

  /**
   * Order matters here. Setting the home text fires the home listener, which may rewrite the
   * config directory. The config directory is set next, which overwrites that value with the
   * stored one and reloads the context paths. The flag is cleared last, because that
   * config-directory change set it to true.
   */
  public void reset() {
    myHomeDirPanel.getTextField().setText(myConfiguration.TOMCAT_HOME != null ? myConfiguration.TOMCAT_HOME.replace('/', File.separatorChar) : "");
    myConfigDirPanel.getTextField().setText(myConfiguration.CONFIG_DIRECTORY != null ? myConfiguration.CONFIG_DIRECTORY.replace('/', File.separatorChar) : "");
    // addIfNotFound is true, so the stored context path shows even when server.xml does not list
    // it.
    setSelectedContextPath(myConfiguration.CONTEXT_PATH, true);
    myVmArgsPanel.getTextField().setText(myConfiguration.VM_ARGUMENTS);
    myCbIncludeProjectClasspath.setSelected(myConfiguration.INCLUDE_PROJECT_CLASSPATH);
    myConfigDirModified = false;
  }

  private String getSelectedContextPath() {
    final String text = (String)myCbContextPaths.getSelectedItem();
    // Returns an empty string when nothing is selected, so saved configurations hold "" rather
    // than null.
    return text != null? text : "";
  }

  /**
   * Scans the items in order and selects the first one equal to path, with null matching a null
   * item. If none matches and addIfNotFound is set, path is appended and selected. For items
   * ["/a", "/b"] and path "/c", "/c" is added at index 2.
   */
  private void setSelectedContextPath(final String path, final boolean addIfNotFound) {
    final int count = myCbContextPaths.getItemCount();
    for (int idx = 0; idx < count; idx++) {
      final String itemText = (String)myCbContextPaths.getItemAt(idx);
      if (path != null ? path.equals(itemText) : itemText == null) {
        myCbContextPaths.setSelectedIndex(idx);
        return;
      }
    }
    if (addIfNotFound) {
      myCbContextPaths.addItem(path);
      myCbContextPaths.setSelectedItem(path);
    }
  }

  public void disposeUIResources() {
    myPanel = null;
  }

  private class HomeFieldDocumentListener implements DocumentListener {
    public void insertUpdate(DocumentEvent e) {
      updateConfigurationField();
    }

    public void removeUpdate(DocumentEvent e) {
      updateConfigurationField();
    }

    public void changedUpdate(DocumentEvent e) {
      updateConfigurationField();
    }

    /**
     * Derives the config directory as the home plus "conf", adding a separator only if one is
     * missing. On Unix, "/opt/tomcat" and "/opt/tomcat/" both give "/opt/tomcat/conf".
     */
    private void updateConfigurationField() {
      if (myConfigDirModified) {
        return;
      }
      String homePath = myHomeDirPanel.getTextField().getText().trim().replace('/', File.separatorChar);
      if (homePath.endsWith(File.separator)) {
        homePath = homePath + "conf";
      }
      else {
        homePath = homePath + File.separator + "conf";
      }
      myConfigDirPanel.getTextField().setText(homePath);
      // The setText above fired ConfigDirFieldDocumentListener, which set the flag to true.
      // Clearing it again lets later home edits keep updating the config directory; without this
      // line only the first keystroke would carry over.
      myConfigDirModified = false;
    }
  }

  private class ConfigDirFieldDocumentListener implements DocumentListener {

    public void insertUpdate(DocumentEvent e) {
      handleModification();
    }

    public void removeUpdate(DocumentEvent e) {
      handleModification();
    }

    public void changedUpdate(DocumentEvent e) {
      handleModification();
    }

    /**
     * Any change counts as the user's own edit and reloads the context paths from the new text.
     */
    private void handleModification() {
      myConfigDirModified = true;
      final String text = myConfigDirPanel.getTextField().getText().trim();
      updateContextPaths(text);
    }
  }

  /**
   * Remembers the current selection, clears the combo, refills it from server.xml in the given
   * directory, then restores the selection. For "/opt/tomcat/conf" it reads
   * "/opt/tomcat/conf/server.xml".
   */
  private void updateContextPaths(final String configPath) {
    final String selectedContextPath = getSelectedContextPath();
    myCbContextPaths.removeAllItems();

    String serverXmlFilePath = configPath.replace('/', File.separatorChar);
    if (!serverXmlFilePath.endsWith(File.separator)) {
      serverXmlFilePath = serverXmlFilePath + File.separator + "server.xml";
    }
    else {
      serverXmlFilePath = serverXmlFilePath + "server.xml";
    }

    final File serverXmlFile = new File(serverXmlFilePath);
    try {
      // If the file is missing, nothing is added. An IOException or JDOMException is caught, so
      // the list may stay empty or partly filled. The finally block then always restores the
      // earlier selection, adding it back if the new list lacks it.
      if (serverXmlFile.exists()) {
        final Document serverXml = Utils.loadDocument(serverXmlFile);
        final String[] contextPaths = getConfiguredContextPaths(serverXml);
        for (int idx = 0; idx < contextPaths.length; idx++) {
          myCbContextPaths.addItem(contextPaths[idx]);
        }
      }
    }
    catch (IOException e) {
    }
    catch (JDOMException e) {
    }
    finally {
      setSelectedContextPath(selectedContextPath, true);
    }

  }

  /**
   * Starts from the root's children, so the root's own name is never checked. Paths come back in
   * document order.
   */
  private static String[] getConfiguredContextPaths(Document serverXml) {
    final List paths = new ArrayList();
    final Element rootElement = serverXml.getRootElement();
    final List children = rootElement.getChildren();
    for (Iterator it = children.iterator(); it.hasNext();) {
      final Element element = (Element)it.next();
      processElement(element, paths);
    }
    return (String[])paths.toArray(new String[paths.size()]);
  }

  /**
   * Recursively follows Server, Service, Engine, Host and Context. Names are compared
   * case-insensitively, but child lookups use those exact names. A Context element that is reached
   * adds its path attribute, or nothing if it has none; any other element stops the descent. For
   * Server/Service/Engine/Host/Context path="/app", the result is "/app".
   */
  private static void processElement(Element element, List paths) {
    final String name = element.getName();

    if ("Context".equalsIgnoreCase(name)) {
      final String path = element.getAttributeValue("path"); 
      if (path != null) {
        paths.add(path);
      }
      return;
    }

    List childrenToProcess = null;
    if (name.equalsIgnoreCase("Server")) {
      childrenToProcess = element.getChildren("Service");
    }
    else if (name.equalsIgnoreCase("Service")) {
      childrenToProcess = element.getChildren("Engine");
    }
    else if (name.equalsIgnoreCase("Engine")) {
      childrenToProcess = element.getChildren("Host");
    }
    else if (name.equalsIgnoreCase("Host")) {
      childrenToProcess = element.getChildren("Context");
    }
    if (childrenToProcess != null) {
      for (Iterator it = childrenToProcess.iterator(); it.hasNext();) {
        Element child = (Element)it.next();
        processElement(child, paths);
      }
    }
  }

}
