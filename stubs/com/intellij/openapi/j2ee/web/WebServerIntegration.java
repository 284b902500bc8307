package com.intellij.openapi.j2ee.web;

import com.intellij.openapi.options.Configurable;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public interface WebServerIntegration {
  String getName();

  boolean isServerLaunchSupported();

  WebServerRunConfiguration createServerConfiguration();

  Configurable createServerConfigurable(WebServerRunConfiguration configuration);

  StartupParameters getStartupParameters(WebApplication webApp, WebServerRunConfiguration configuration);

  JspDebugSupport getJspDebugSupport(WebApplication webApp, WebServerRunConfiguration configuration);

  void beforeServerStart(WebApplication webApp, WebServerRunConfiguration configuration);

  void afterServerStart(WebApplication webApp, WebServerRunConfiguration configuration);

  void beforeDebuggerConnect(WebApplication webApp, WebServerRunConfiguration configuration);

  void afterDebuggerConnect(WebApplication webApp, WebServerRunConfiguration configuration);

  void afterDebuggerDisconnect(WebApplication webApp, WebServerRunConfiguration configuration);

  void afterServerStop(WebApplication webApp, WebServerRunConfiguration configuration);
}
