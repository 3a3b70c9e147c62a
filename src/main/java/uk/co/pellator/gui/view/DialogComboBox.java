/*
 * A combo box whose setEnabled also enables or disables the JLabel stored under the "labeledBy"
 * client property, which JLabel.setLabelFor sets, so a caption greys out along with its field.
 */
package uk.co.pellator.gui.view;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class DialogComboBox extends JComboBox {

    public DialogComboBox(ComboBoxModel aModel) {
        super(aModel);
    }

    public DialogComboBox(Object[] items) {
        super(items);
    }

    public DialogComboBox(Vector<?> items) {
        super(items);
    }

    public DialogComboBox() {
        super();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // With no label registered, only the combo box changes; any non-JLabel value here throws
        // ClassCastException.
        JLabel label = (JLabel) getClientProperty("labeledBy");
        if (label != null) {
            label.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }
}
