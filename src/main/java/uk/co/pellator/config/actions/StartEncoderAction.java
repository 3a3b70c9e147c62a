/*
 * Starts the encoder through the shared ConfigModel and reports it to an EncoderListener.
 * performViewAction always returns true, performControllerAction logs and calls startEncoder, and
 * updateView notifies the listener only when success is true, passing the model's standalone flag.
 */
package uk.co.pellator.config.actions;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.gui.actions.BaseAction;
import uk.co.pellator.gui.view.ResourceHelper;

public class StartEncoderAction extends BaseAction<EncoderListener>
{
	private static final String	LABEL				= ResourceHelper.getString("actions.startencoder.label");
	private static final String	TOOLTIP				= ResourceHelper.getString("actions.startencoder.tooltip");
	private static final String	ICON				= ResourceHelper.getString("actions.startencoder.icon");
	private static final String	NULL_MODEL_MSG		= ResourceHelper.getString("actions.startencoder.nullmodel.msg");
	private static final String	OP_NAME				= ResourceHelper.getString("actions.startencoder.operation.name");
	private static final String	ACCELERATOR			= ResourceHelper.getString("actions.startencoder.accelerator");
	private static final String	MNEMONIC			= ResourceHelper.getString("actions.startencoder.mnemonic");

	private final ConfigModel	model;

	public StartEncoderAction(ConfigFrame frame, ConfigModel model)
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
		// Unlike stopping, starting is not confirmed first, so this step never declines.
		return true;
	}

	@Override
	protected void performControllerAction() throws Exception
	{
		ConfigTool.getLogger().info("User confirmed encoder start");
		model.startEncoder();
	}

	@Override
	protected void updateView(EncoderListener listener, boolean success)
	{
		// On failure no callback is made at all, so listeners receive neither a started nor any
		// other notice.
		if (success)
		{
			// isStandalone is read at notification time, after startEncoder has run, so the
			// listener gets the model's flag as it stands then.
			listener.encoderStarted(model.isStandalone());
		}
	}
}
