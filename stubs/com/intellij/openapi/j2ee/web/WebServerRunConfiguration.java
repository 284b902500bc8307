package com.intellij.openapi.j2ee.web;

import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;

import org.jdom.Element;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public interface WebServerRunConfiguration {
  void readExternal(Element element) throws InvalidDataException;

  void writeExternal(Element element) throws WriteExternalException;

  void setLaunchServer(boolean toLaunch);
}
