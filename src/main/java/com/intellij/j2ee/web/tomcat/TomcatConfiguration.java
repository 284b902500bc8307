/*
 * Holds the Tomcat run settings as public fields, which DefaultJDOMExternalizer reads from and
 * writes to a JDOM element. TomcatConfigurable fills these fields from its form and uses equals to
 * detect unsaved edits.
 */
package com.intellij.j2ee.web.tomcat;

import com.intellij.openapi.j2ee.web.WebServerRunConfiguration;
import com.intellij.openapi.util.DefaultJDOMExternalizer;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;

import org.jdom.Element;

public class TomcatConfiguration implements WebServerRunConfiguration {
  /**
   * Only MAIN_CLASS has a default; the other strings stay null until they are read in or saved
   * from the form.
   */
  public String MAIN_CLASS = "org.apache.catalina.startup.Bootstrap";
  public String TOMCAT_HOME;
  public String CONFIG_DIRECTORY;
  public String CONTEXT_PATH;
  public String VM_ARGUMENTS;
  public boolean INCLUDE_PROJECT_CLASSPATH;

  /**
   * Compares all six fields, treating two nulls as equal for the string fields. MAIN_CLASS is
   * dereferenced directly, so this assumes it is non-null, as its initializer makes it.
   */
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TomcatConfiguration)) {
      return false;
    }
    final TomcatConfiguration tomcatConfiguration = (TomcatConfiguration)obj;

    if (INCLUDE_PROJECT_CLASSPATH != tomcatConfiguration.INCLUDE_PROJECT_CLASSPATH) {
      return false;
    }
    if (CONFIG_DIRECTORY != null ? !CONFIG_DIRECTORY.equals(tomcatConfiguration.CONFIG_DIRECTORY) : tomcatConfiguration.CONFIG_DIRECTORY != null) {
      return false;
    }
    if (CONTEXT_PATH != null ? !CONTEXT_PATH.equals(tomcatConfiguration.CONTEXT_PATH) : tomcatConfiguration.CONTEXT_PATH != null) {
      return false;
    }
    if (!MAIN_CLASS.equals(tomcatConfiguration.MAIN_CLASS)) {
      return false;
    }
    if (TOMCAT_HOME != null ? !TOMCAT_HOME.equals(tomcatConfiguration.TOMCAT_HOME) : tomcatConfiguration.TOMCAT_HOME != null) {
      return false;
    }
    if (VM_ARGUMENTS != null ? !VM_ARGUMENTS.equals(tomcatConfiguration.VM_ARGUMENTS) : tomcatConfiguration.VM_ARGUMENTS != null) {
      return false;
    }

    return true;
  }

  /**
   * Fills the public fields from the values stored in the element; writeExternal does the reverse.
   */
  public void readExternal(Element element) throws InvalidDataException {
    DefaultJDOMExternalizer.readExternal(this, element);
  }

  public void writeExternal(Element element) throws WriteExternalException {
    DefaultJDOMExternalizer.writeExternal(this, element);
  }

  public void setLaunchServer(boolean toLaunch) {}
}
