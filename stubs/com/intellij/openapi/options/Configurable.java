package com.intellij.openapi.options;

import javax.swing.Icon;
import javax.swing.JComponent;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public interface Configurable {
  String getDisplayName();

  Icon getIcon();

  String getHelpTopic();

  JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  void reset();

  void disposeUIResources();
}
