/*
 * Stops the encoder through the shared ConfigModel, subject to a confirmation check.
 * performViewAction returns the inherited isOkToProceed result for this action's title and
 * message. performControllerAction logs and calls stopEncoder, and updateView calls encoderStopped
 * with the model's standalone flag only when success is true.
 */
package uk.co.pellator.config.actions;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.gui.actions.BaseAction;
import uk.co.pellator.gui.view.ResourceHelper;

public class StopEncoderAction extends BaseAction<EncoderListener>
{
	private static final String	LABEL				= ResourceHelper.getString("actions.stopencoder.label");
	private static final String	TOOLTIP				= ResourceHelper.getString("actions.stopencoder.tooltip");
	private static final String	ICON				= ResourceHelper.getString("actions.stopencoder.icon");
	private static final String	NULL_MODEL_MSG		= ResourceHelper.getString("actions.stopencoder.nullmodel.msg");
	private static final String	CONFIRM_MSG			= ResourceHelper.getString("actions.stopencoder.confirm.msg");
	private static final String	CONFIRM_TITLE		= ResourceHelper.getString("actions.stopencoder.confirm.title");
	private static final String	OP_NAME				= ResourceHelper.getString("actions.stopencoder.operation.name");
	private static final String	ACCELERATOR			= ResourceHelper.getString("actions.stopencoder.accelerator");
	private static final String	MNEMONIC			= ResourceHelper.getString("actions.stopencoder.mnemonic");

	private final ConfigModel	model;

	public StopEncoderAction(ConfigFrame frame, ConfigModel model)
	{
		super(frame, LABEL, TOOLTIP, ICON, ACCELERATOR, MNEMONIC, OP_NAME);
		if (model == null)
		{
			throw new IllegalArgumentException(NULL_MODEL_MSG);
		}
		this.model = model;
	}

	@Override
	protected boolean performViewAction()
	{
		// The check's boolean is returned as is; this class adds no other condition before
		// stopping.
		return isOkToProceed(CONFIRM_TITLE, CONFIRM_MSG);
	}

	@Override
	protected void performControllerAction() throws Exception
	{
		ConfigTool.getLogger().info("User confirmed channel add");
		model.stopEncoder();
	}

	@Override
	protected void updateView(EncoderListener listener, boolean success)
	{
		// A listener hears about a stop only when the flag passed in is true; otherwise no
		// callback is made.
		if (success)
		{
			// The standalone flag is read after stopEncoder, so it reflects the model at
			// notification time.
			listener.encoderStopped(model.isStandalone());
		}
	}
}
