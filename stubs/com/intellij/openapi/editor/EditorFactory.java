package com.intellij.openapi.editor;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class EditorFactory {
  private static final EditorFactory ourInstance = new EditorFactory();

  public static EditorFactory getInstance() {
    return ourInstance;
  }

  public Document createDocument(String text) {
    return new Document(text);
  }
}
