package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class CustomShortcutSet {
  final KeyStroke myKeyStroke;

  public CustomShortcutSet(KeyStroke keyStroke) {
    myKeyStroke = keyStroke;
  }
}
