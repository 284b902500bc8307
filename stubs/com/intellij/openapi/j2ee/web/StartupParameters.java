package com.intellij.openapi.j2ee.web;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public interface StartupParameters {
  String getMainClass();

  String[] getVirtualMachineParameters();

  String[] getProgramParameters();

  String getWorkingDirectory();
}
