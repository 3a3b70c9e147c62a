package uk.co.pellator.gui.view;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.text.JTextComponent;

import uk.co.pellator.config.ConfigTool;

/**
 * Acts as a base abstract class for the implementation
 * of InputVerifier classes.
 * 
 * This class manages the showing and clearing
 * of error tooltips and visual cues.
 * 
 * 
 */
public abstract class BaseInputVerifier
extends InputVerifier {
	/**
	 * The tooltip manager is shared by every component in the application, so the delays changed
	 * here affect all tooltips until they are restored.
	 */
	private static final ToolTipManager TOOLTIP_MGR = ToolTipManager
			.sharedInstance();

	private static final String INCORRECT_COMPONENT_MSG = ResourceHelper
			.getString("gui.inputverifier.wrongcomponent.msg");

	private int originalDismissDelay;
	private int originalReshowDelay;
	private int originalInitialDelay;

	private boolean originalOpaque;

	private Color originalBackground;
	private String originalTooltipText;

	/**
	 * Set once by the first save and not cleared, so repeated showError calls keep the first saved
	 * values instead of saving the pink error state as the original.
	 */
	private boolean originalPropertiesSaved;

	private final String label;
	/**
	 * True from showError until clearError; read through hadFailed().
	 */
	private boolean hadFailed = false;

	protected BaseInputVerifier(String label) {
		// set the label value
		this.label = label;
	}

	/**
	 * Clears the currently shown error messsage from the specified JComponent.
	 * This will restore all the original properties of the components saved when
	 * {@link #showError(JTextComponent, String)} was called.
	 * 
	 * @param component
	 *            - the component to clear any error message from.
	 */
	protected final void clearError(JTextComponent component) {
		ConfigTool.getLogger().info(label + " Clearing shown error");
		// Restores only if showError saved properties earlier; otherwise the component is left as
		// it is, but the failure flag is still cleared.
		restoreDefaultProperties(component);
		hadFailed = false;
	}

	/**
	 * Restores the default background/opaque/tooltip properties of
	 * the specified text component and the tooltip delays if they had
	 * previously been saved.
	 * 
	 * @param component
	 *            - the component to restore the properties of.
	 */
	private void restoreDefaultProperties(JTextComponent component) {
		if (originalPropertiesSaved) {
			ConfigTool.getLogger().info(label + " "
					+ "Restoring tooltip and text component properties");
			component.setBackground(originalBackground);
			component.setOpaque(originalOpaque);
			component.setToolTipText(originalTooltipText);
			TOOLTIP_MGR.setDismissDelay(originalDismissDelay);
			TOOLTIP_MGR.setReshowDelay(originalReshowDelay);
			TOOLTIP_MGR.setInitialDelay(originalInitialDelay);
		}
	}

	/**
	 * Sets the specified JComponent to an error state by displaying the
	 * specified message.
	 * 
	 * <p>
	 * Error state is indicated by setting the component's ToolTip text and
	 * background colour.
	 * 
	 * </p>
	 * 
	 * @param component
	 * @param message
	 */
	protected final void showError(JTextComponent component, String message) {
		ConfigTool.getLogger()
				.info(label + " " + "Showing error " + message);
		// Must run before the background and tooltip change, or the error look would be saved and
		// later restored as the original.
		saveDefaultProperties(component);
		component.setBackground(Color.pink);
		showTooltip(component, message);
		Toolkit.getDefaultToolkit().beep();
		hadFailed = true;
	}

	/**
	 * Sets the tooltip text on the component and requests the focus for it
	 * so that the Tooltip is immediately visible to the end user.
	 * 
	 * @param textComponent
	 *            - the component to set the message on.
	 * @param message
	 *            - the message to set as the components tooltip text.
	 */
	private void showTooltip(final JTextComponent textComponent, String message) {
		// The error tooltip never times out, and it reappears with no delay when the pointer
		// returns.
		TOOLTIP_MGR.setDismissDelay(Integer.MAX_VALUE);
		TOOLTIP_MGR.setReshowDelay(0);
		// Turning the manager off hides any tooltip already showing, so the new message is not
		// hidden behind an old one.
		TOOLTIP_MGR.setEnabled(false);
		TOOLTIP_MGR.setEnabled(true);
		textComponent.setToolTipText(message);
		textComponent.requestFocus();

		// Queued behind the focus request, so the key event goes to a component that has had the
		// chance to take focus.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				sendShowTooltipEvent(textComponent);
			}
		});
	}

	/**
	 * sends the 'show tooltip' event to the tooltip manager to display the
	 * tooltip just above the text component
	 * 
	 * @param textComponent
	 */
	private void sendShowTooltipEvent(JTextComponent textComponent) {
		// Ctrl+F1 is the Swing key binding that shows the focused component's tooltip without the
		// mouse.
		textComponent.dispatchEvent(new KeyEvent(textComponent,
				KeyEvent.KEY_PRESSED, 0L, KeyEvent.CTRL_MASK,
				KeyEvent.VK_F1, 'p'));

	}

	/**
	 * If they haven't previously been saved, saves the specified text
	 * component current properties such as background/opaque/tooltip
	 * text, and the current tooltip delays.
	 * 
	 * @param component
	 *            - the component to save the current properties of.
	 */
	private void saveDefaultProperties(JTextComponent component) {
		if (originalPropertiesSaved) {
			return;
		}
		ConfigTool.getLogger().info(label + " "
				+ "Saving tooltip and text component properties");
		originalDismissDelay = TOOLTIP_MGR.getDismissDelay();
		originalReshowDelay = TOOLTIP_MGR.getReshowDelay();
		originalInitialDelay = TOOLTIP_MGR.getInitialDelay();
		originalOpaque = component.isOpaque();
		originalBackground = component.getBackground();
		originalTooltipText = component.getToolTipText();
		originalPropertiesSaved = true;
	}

	protected final String getLabel() {
		return label;
	}

	/**
	 * Verifies the contents of the specified component.
	 * 
	 * <p>
	 * If the contents are valid, true is returned to the caller.
	 * 
	 * </p>
	 * 
	 * <p>
	 * The specified JComponent must be either a JTextComponent or JComboBox
	 * (with a text editor component) otherwise an IllegalArgumentException
	 * will be thrown.
	 * 
	 * </p>
	 * 
	 * @param component
	 *            - the component to be verified.
	 */
	@Override
	public final boolean verify(JComponent component) {
		JTextComponent textComponent;

		// Checked before JTextComponent. The cast assumes the combo box's editor is a text
		// component; any other editor fails with ClassCastException.
		if (component instanceof JComboBox) {
			JComboBox comboBox = (JComboBox) component;
			textComponent = (JTextComponent) comboBox.getEditor()
					.getEditorComponent();
		} else if (component instanceof JTextComponent) {
			textComponent = (JTextComponent) component;
		} else {
			throw new IllegalArgumentException(INCORRECT_COMPONENT_MSG);
		}

		ConfigTool.getLogger().info(label + " " + "verifying");
		boolean valid = verifyText(textComponent);
		ConfigTool.getLogger().info(label + " " + "valid=" + valid);
		return valid;
	}

	public final boolean hadFailed() {
		return hadFailed;
	}

	/**
	 * Decides validity for the text and calls showError or clearError itself; verify() only
	 * unwraps the component and logs.
	 */
	protected abstract boolean verifyText(JTextComponent component);
}
