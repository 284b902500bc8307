package com.intellij.openapi.actionSystem;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public class AnActionEvent {
}
