/*
 * Edits a single labelled text value: a label sits above a row holding a text field, plus up to
 * two square buttons sized to the field's height. A non-null listener adds a browse button that
 * runs that listener. A non-null dialog title adds an expand button that opens a modal Viewer,
 * which shows the field's text in a wrapping multi-line area. Pressing OK or Enter in the Viewer
 * copies the area's text back into the same field. Callers reach the field through getTextField.
 */
package com.intellij.j2ee.web.tomcat;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class FieldPanel extends JPanel {
  /**
   * The one text field that this panel and its Viewer dialog share: the Viewer reads it when it
   * opens and writes to it on OK.
   */
  private JTextField myTextField;

  /**
   * A square button whose side length is fixed when it is built. It shows the ellipsis icon only
   * if that resource is on the classpath; otherwise it has no icon.
   */
  private static class FixedSizeButton extends JButton {
    public FixedSizeButton(int size) {
      setSize(size);
      setMargin(new Insets(0, 0, 0, 0));
      setDefaultCapable(false);
      final URL iconResource = getClass().getResource("/general/ellipsis.png");
      if (iconResource != null) {
        setIcon(new ImageIcon(iconResource));
      }
    }

    /**
     * Sets the preferred, minimum and maximum sizes to the same square, so layouts cannot stretch
     * it; a size of 20 gives a 20x20 button. This overloads the one-argument form rather than
     * overriding Component.setSize, and it is final because the constructor calls it.
     */
    public final void setSize(final int size) {
      Dimension dim = new Dimension(size, size);
      setPreferredSize(dim);
      setMinimumSize(dim);
      setMaximumSize(dim);
    }
  }

  public FieldPanel(String label, final String viewerDialogTitle, ActionListener listener) {
    setLayout(new GridBagLayout());
    add(new JLabel(label), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    myTextField = new JTextField(30);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(myTextField, BorderLayout.CENTER);

    if (listener != null) {
      // Uses the text field's preferred height as the side length, so the button is square and
      // lines up with the field.
      final JButton button = new FixedSizeButton(myTextField.getPreferredSize().height);
      // Not focusable, so Tab moves past the button from the field.
      button.setFocusable(false);
      panel.add(button, BorderLayout.EAST);
      button.addActionListener(listener);
    }

    if (viewerDialogTitle != null) {
      final JPanel viewerPanel = new JPanel(new BorderLayout());
      viewerPanel.add(panel, BorderLayout.CENTER);

      final FixedSizeButton expandButton = new FixedSizeButton(myTextField.getPreferredSize().height);
      // If the icon is missing, the ellipsis icon set by the constructor stays.
      final URL iconResource = FixedSizeButton.class.getResource("/actions/showViewer.png");
      if (iconResource != null) {
        expandButton.setIcon(new ImageIcon(iconResource));
      }
      expandButton.setFocusable(false);
      expandButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Viewer viewer = new Viewer(FieldPanel.this);
          viewer.setTitle(viewerDialogTitle);
          viewer.show();
        }
      });
      viewerPanel.add(expandButton, BorderLayout.EAST);
      // The outer panel now puts the field (with any browse button) in the centre and the expand
      // button at the far right.
      panel = viewerPanel;
    }

    // Row 1 sits under the label with a 5-pixel top gap and fills the width.
    add(panel,
        new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
  }

  public JTextField getTextField() {
    return myTextField;
  }

  private static class Viewer extends DialogWrapper {
    protected JTextArea myTextArea;
    private final FieldPanel fieldPanel;

    public Viewer(FieldPanel fieldPanel) {
      // fieldPanel must be assigned before init(), because init() builds the centre panel, which
      // reads fieldPanel's text field.
      super(fieldPanel.myTextField, true);
      this.fieldPanel = fieldPanel;
      init();
    }

    protected Action[] createActions() {
      return new Action[]{getOKAction(), getCancelAction()};
    }

    public JComponent getPreferredFocusedComponent() {
      return myTextArea;
    }

    /**
     * Copies the edited text back to the field before the dialog closes; Cancel skips this, so the
     * field stays unchanged.
     */
    protected void doOKAction() {
      fieldPanel.myTextField.setText(myTextArea.getText());
      super.doOKAction();
    }

    protected JComponent createCenterPanel() {
      myTextArea = new JTextArea(10, 50);
      myTextArea.setText(fieldPanel.myTextField.getText());
      myTextArea.setWrapStyleWord(true);
      myTextArea.setLineWrap(true);

      // Binds plain Enter in the text area to OK, so Enter confirms the dialog instead of adding a
      // newline; long lines still show through word wrapping.
      new AnAction() {
        public void actionPerformed(AnActionEvent e) {
          doOKAction();
        }
      }.registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)), myTextArea);

      return new JScrollPane(myTextArea);
    }
  }

}
