package com.intellij.openapi.components;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public interface ApplicationComponent {
  String getComponentName();

  void initComponent();

  void disposeComponent();
}
