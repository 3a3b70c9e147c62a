package uk.co.pellator.config.view;

import java.text.MessageFormat;

import javax.swing.text.JTextComponent;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.view.BaseInputVerifier;
import uk.co.pellator.gui.view.ResourceHelper;

/**
 * An input verifier for the seed station id field. A non-empty id is used to
 * build a new channel from the configured type and seed properties and to
 * prime the channel dialog's fields; an error is shown if this fails.
 * 
 * @see BaseInputVerifier
 */
public final class IdVerifier extends BaseInputVerifier {
	private static final String INCORRECT_ENTRY_MSG = ResourceHelper.getString("gui.inputverifier.mandatory.error.msg");
	private WebChannel channel;
	private ConfigModel configModel;
	private ChannelDialog channelDialog;
	private String type;

	/**
	 * 
	 * @param channel
	 *            channel being edited
	 * @param configModel
	 *            source of the type and seed properties
	 * @param channelDialog
	 *            dialog whose fields are primed from the new channel
	 * @param type
	 *            channel type
	 */
	public IdVerifier(
		WebChannel channel,
		ConfigModel configModel,
		ChannelDialog channelDialog,
		String type) {
		super("seed station id");
		this.channel = channel;
		this.configModel = configModel;
		this.channelDialog = channelDialog;
		this.type = type;
	}

	/**
	 * The <code>verifyText</code> method verifies that the text held by text
	 * component <code>textComp</code> is a non-empty id from which the
	 * channel fields can be primed.
	 * 
	 */
	final protected boolean verifyText(JTextComponent textComp) {
		String text;
		boolean isValid = false;

		// Any exception, including one from the property lookup or from priming the fields, makes
		// the entry invalid.
		try {
			text = textComp.getText();
			ConfigTool.getLogger().info("Verifying " + getLabel() + "'" + text + "' is valid ");
			if (text != null) {
				text = text.trim();
				// Surrounding whitespace is ignored, so a blank entry fails.
				if (text.length() > 0) {
					WebChannel newChannel = new WebChannel();
					// Type properties are set before the seed properties for the trimmed id.
					newChannel.setTypeProps(configModel.getTypeProps(type));
					newChannel.setSeedProps(configModel.getSeedProps(type, text));
					newChannel.setId(text);
					// Replaces only this verifier's reference; the channel passed to the
					// constructor is left unchanged.
					this.channel = newChannel;
					channelDialog.primeFields(newChannel, type);
					isValid = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isValid = false;
		} finally {
			// Runs on every path, so the error is always either cleared or shown.
			if (isValid) {
				clearError(textComp);
			} else {
				showError(textComp, MessageFormat.format(INCORRECT_ENTRY_MSG, getLabel()));
			}
		}
		return isValid;
	}
}
