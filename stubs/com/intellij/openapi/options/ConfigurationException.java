package com.intellij.openapi.options;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class ConfigurationException extends Exception {
}
