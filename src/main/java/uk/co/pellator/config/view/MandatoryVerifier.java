/*
 * Accepts a text field only when its text holds at least one non-whitespace character, then shows
 * or clears that field's error through the base class, with the message formatted using the field
 * label.
 */
package uk.co.pellator.config.view;

import java.text.MessageFormat;

import javax.swing.text.JTextComponent;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.gui.view.BaseInputVerifier;
import uk.co.pellator.gui.view.ResourceHelper;

public final class MandatoryVerifier extends BaseInputVerifier
{
    private static final String INCORRECT_ENTRY_MSG =
        ResourceHelper.getString("gui.inputverifier.mandatory.error.msg");

    public MandatoryVerifier(final String label)
    {
        super(label);
    }

    @Override
    protected boolean verifyText(JTextComponent source)
    {
        boolean isValid = false;
        try {
            String text = source.getText();
            ConfigTool.getLogger().info("Verifying " + getLabel() + "'" + text + "' is valid ");
            // Trimming makes whitespace-only text, such as three spaces, count as empty.
            if ((text != null) && (text.trim().length() > 0)) {
                isValid = true;
            }
        } finally {
            if (isValid) {
                super.clearError(source);
            } else {
                super.showError(source, MessageFormat.format(INCORRECT_ENTRY_MSG, getLabel()));
            }
        }
        return isValid;
    }
}
