/*
 * A text field whose setEnabled also enables or disables the JLabel stored under the "labeledBy"
 * client property, which JLabel.setLabelFor sets, so the caption follows the field's state.
 */
package uk.co.pellator.gui.view;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.Document;

public class DialogTextField extends JTextField {

    public DialogTextField() {
        super();
    }

    public DialogTextField(String text) {
        super(text);
    }

    public DialogTextField(int columns) {
        super(columns);
    }

    public DialogTextField(String text, int columns) {
        super(text, columns);
    }

    public DialogTextField(Document doc, String text, int columns) {
        super(doc, text, columns);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // With no label registered, only the field changes; any non-JLabel value stored here
        // throws ClassCastException.
        JLabel label = (JLabel) getClientProperty("labeledBy");
        if (label != null) {
            label.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }
}
