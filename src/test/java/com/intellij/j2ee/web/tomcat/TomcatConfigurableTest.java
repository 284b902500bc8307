/*
 * Exercises the Tomcat settings page through its Swing components. setUp writes a Catalina home
 * whose server.xml names two contexts, builds the page over a TomcatConfiguration, resets it and
 * collects every FieldPanel in tree order. One test types the home path and checks that the
 * context combo fills from server.xml and that apply writes the home, the derived config directory
 * and the chosen context back. The other drives the VM parameters viewer dialog across the event
 * thread. Panels are addressed by position: 0 is the Catalina home and 2 the VM parameters.
 */
package com.intellij.j2ee.web.tomcat;

import com.intellij.openapi.options.Configurable;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;

import junit.framework.TestCase;

/**
 * The settings page as the host shows it: created, reset, edited and applied. Needs a display.
 */
public class TomcatConfigurableTest extends TestCase {
  private File myHome;
  private TomcatConfiguration myConfiguration;
  private Configurable myConfigurable;
  private Container myComponent;
  /**
   * FieldPanels in depth-first order of the component tree; the tests pick them by that order.
   */
  private List myFieldPanels;

  protected void setUp() throws Exception {
    myHome = Files.createTempDirectory("catalina").toFile();
    new File(myHome, "conf").mkdirs();
    final FileWriter writer = new FileWriter(new File(myHome, "conf/server.xml"));
    // Two contexts, so the combo has a choice to make and apply has a non-first one to store.
    writer.write("<Server><Service><Engine><Host><Context path=\"/shop\"/><Context path=\"/admin\"/></Host></Engine></Service></Server>");
    writer.close();
    myConfiguration = new TomcatConfiguration();
    // Set before reset() so the VM parameters field starts as -Xmx256m, which the viewer test
    // expects.
    myConfiguration.VM_ARGUMENTS = "-Xmx256m";
    myConfigurable = new TomcatIntegration().createServerConfigurable(myConfiguration);
    myComponent = myConfigurable.createComponent();
    myConfigurable.reset();
    myFieldPanels = find(myComponent, FieldPanel.class);
  }

  protected void tearDown() {
    myConfigurable.disposeUIResources();
    Utils.delete(myHome);
  }

  /**
   * Setting the home text alone is expected to refill the context combo, with no further event
   * sent by the test.
   */
  public void testCatalinaHomeFillsContextPathsAndApplies() throws Exception {
    ((FieldPanel)myFieldPanels.get(0)).getTextField().setText(myHome.getPath());
    final JComboBox contextPaths = (JComboBox)find(myComponent, JComboBox.class).get(0);
    final List items = new ArrayList();
    for (int idx = 0; idx < contextPaths.getItemCount(); idx++) {
      items.add(contextPaths.getItemAt(idx));
    }
    assertTrue(items.toString(), items.contains("/shop") && items.contains("/admin"));
    contextPaths.setSelectedItem("/admin");

    assertTrue(myConfigurable.isModified());
    myConfigurable.apply();
    // The stored home uses forward slashes: a home of C:\tmp\catalina1 is kept as
    // C:/tmp/catalina1.
    assertEquals(myHome.getPath().replace(File.separatorChar, '/'), myConfiguration.TOMCAT_HOME);
    assertEquals(myConfiguration.TOMCAT_HOME + "/conf", myConfiguration.CONFIG_DIRECTORY);
    assertEquals("/admin", myConfiguration.CONTEXT_PATH);
    // After apply the page matches the configuration again, so it reports no change.
    assertFalse(myConfigurable.isModified());
  }

  public void testVmParametersViewerEditsTheField() throws Exception {
    final FieldPanel vmPanel = (FieldPanel)myFieldPanels.get(2);
    final JButton viewerButton = (JButton)find(vmPanel, JButton.class).get(0);
    // Clicked later on the event thread, so this thread stays free to wait for the viewer dialog.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        viewerButton.doClick();
      }
    });
    final JDialog dialog = waitForDialog();
    assertEquals("VM Parameters", dialog.getTitle());
    final JTextArea textArea = (JTextArea)find(dialog, JTextArea.class).get(0);
    assertEquals("-Xmx256m", textArea.getText());
    // invokeAndWait returns only after the edit and the OK click have run on the event thread, so
    // the checks below see their effect.
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        textArea.setText("-Xmx512m -Dgreeting=\"hello world\"");
        final List buttons = find(dialog, JButton.class);
        for (int idx = 0; idx < buttons.size(); idx++) {
          if ("OK".equals(((JButton)buttons.get(idx)).getText())) {
            ((JButton)buttons.get(idx)).doClick();
          }
        }
      }
    });
    assertFalse(dialog.isShowing());
    assertEquals("-Xmx512m -Dgreeting=\"hello world\"", vmPanel.getTextField().getText());
  }

  private static JDialog waitForDialog() throws InterruptedException {
    // Polls up to 100 times, 100 ms apart (about ten seconds), and returns the first showing
    // JDialog among all windows.
    for (int attempt = 0; attempt < 100; attempt++) {
      final Window[] windows = Window.getWindows();
      for (int idx = 0; idx < windows.length; idx++) {
        if (windows[idx] instanceof JDialog && windows[idx].isShowing()) {
          return (JDialog)windows[idx];
        }
      }
      Thread.sleep(100);
    }
    fail("no dialog opened");
    // fail throws, so this return is never reached; Java still requires it.
    return null;
  }

  /**
   * Pre-order walk: a matching container comes before the matches inside it, and each child's
   * subtree is searched before the next sibling.
   */
  private static List find(Container container, Class type) {
    final List found = new ArrayList();
    final Component[] children = container.getComponents();
    for (int idx = 0; idx < children.length; idx++) {
      if (type.isInstance(children[idx])) {
        found.add(children[idx]);
      }
      if (children[idx] instanceof Container) {
        found.addAll(find((Container)children[idx], type));
      }
    }
    return found;
  }
}
