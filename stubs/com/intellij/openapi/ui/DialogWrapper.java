package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Stand-in of the host IDE's API: only what the Tomcat plug-in calls. A modal dialog with the
 * center panel and a row of buttons; OK and Cancel close it.
 */
public abstract class DialogWrapper {
  private final JDialog myDialog;
  private final Action myOKAction = new AbstractAction("OK") {
    public void actionPerformed(ActionEvent e) {
      doOKAction();
    }
  };
  /**
   * Cancel only disposes the dialog here, while the IDE's cancel action goes through an
   * overridable doCancelAction that subclasses can hook.
   */
  private final Action myCancelAction = new AbstractAction("Cancel") {
    public void actionPerformed(ActionEvent e) {
      myDialog.dispose();
    }
  };

  /**
   * The canBeParent argument is ignored here, while in the IDE it decides whether other dialogs
   * may take this one as their parent.
   */
  protected DialogWrapper(Component parent, boolean canBeParent) {
    myDialog = new JDialog(JOptionPane.getFrameForComponent(parent), true);
    myDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
  }

  protected void init() {
    final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    final Action[] actions = createActions();
    for (int idx = 0; idx < actions.length; idx++) {
      buttons.add(new JButton(actions[idx]));
    }
    myDialog.getContentPane().add(createCenterPanel(), BorderLayout.CENTER);
    myDialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    myDialog.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        final JComponent component = getPreferredFocusedComponent();
        if (component != null) {
          component.requestFocusInWindow();
        }
      }
    });
    myDialog.pack();
  }

  protected abstract JComponent createCenterPanel();

  protected Action[] createActions() {
    return new Action[]{getOKAction(), getCancelAction()};
  }

  protected Action getOKAction() {
    return myOKAction;
  }

  protected Action getCancelAction() {
    return myCancelAction;
  }

  protected void doOKAction() {
    myDialog.dispose();
  }

  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  public void setTitle(String title) {
    myDialog.setTitle(title);
  }

  /** Returns when the dialog is closed. */
  public void show() {
    myDialog.setLocationRelativeTo(myDialog.getOwner());
    myDialog.setVisible(true);
  }
}
