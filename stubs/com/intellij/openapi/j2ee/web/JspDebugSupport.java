package com.intellij.openapi.j2ee.web;

import com.sun.jdi.ReferenceType;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public interface JspDebugSupport {
  String getJspGeneratedClassNamePattern();

  boolean isGeneratedFromJsp(ReferenceType refType);

  void classPrepared(ReferenceType preparedClass);

  ServletPosition[] jspToServletPositions(JspPosition jspPosition);

  ServletPosition findServletPosition(String className, int lineNumber);

  JspPosition servletToJspPosition(ServletPosition servletPosition);
}
