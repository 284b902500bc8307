package com.intellij.openapi.ui;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Stand-in of the host IDE's API: only what the Tomcat plug-in calls. The host's message box is
 * printed to System.err as "title: message".
 */
public class Messages {
  public static void showMessageDialog(String message, String title, Icon icon) {
    System.err.println(title + ": " + message);
  }

  public static Icon getErrorIcon() {
    return UIManager.getIcon("OptionPane.errorIcon");
  }
}
