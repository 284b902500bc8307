package com.intellij.openapi.actionSystem;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

/** Stand-in of the host IDE's API: only what the Tomcat plug-in calls. */
public abstract class AnAction {
  public abstract void actionPerformed(AnActionEvent e);

  /**
   * Pressing the key while the component has the focus performs this action, in place of what the
   * key did there before.
   */
  public void registerCustomShortcutSet(CustomShortcutSet shortcutSet, JComponent component) {
    component.getInputMap(JComponent.WHEN_FOCUSED).put(shortcutSet.myKeyStroke, this);
    component.getActionMap().put(this, new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        AnAction.this.actionPerformed(new AnActionEvent());
      }
    });
  }
}
