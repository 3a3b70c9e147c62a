/*
 * Sends the lineup via sendLineupToSage on the shared ConfigModel with no confirmation step.
 * performViewAction always returns true, performControllerAction logs and delegates, and
 * updateView ignores both the ChannelListener and the success flag. The only state kept is the
 * model reference, checked for null at construction.
 */
package uk.co.pellator.config.actions;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.gui.actions.BaseAction;
import uk.co.pellator.gui.view.ResourceHelper;

public class SendLineupAction extends BaseAction<ChannelListener>
{
	private static final String	LABEL				= ResourceHelper.getString("actions.sendlineup.label");
	private static final String	TOOLTIP				= ResourceHelper.getString("actions.sendlineup.tooltip");
	private static final String	ICON				= ResourceHelper.getString("actions.sendlineup.icon");
	private static final String	NULL_MODEL_MSG		= ResourceHelper.getString("actions.sendlineup.nullmodel.msg");
	private static final String	OP_NAME				= ResourceHelper.getString("actions.sendlineup.operation.name");
	private static final String	ACCELERATOR			= ResourceHelper.getString("actions.sendlineup.accelerator");
	private static final String	MNEMONIC			= ResourceHelper.getString("actions.sendlineup.mnemonic");

	private final ConfigModel	model;

	public SendLineupAction(ConfigFrame frame, ConfigModel model)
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
		// Sending needs neither a selection nor a confirmation, so this never declines.
		return true;
	}

	@Override
	protected void performControllerAction() throws Exception
	{
		ConfigTool.getLogger().info("User confirmed channel add");
		// The model call may throw; the method declares Exception so a failure goes back to the
		// caller unchanged.
		model.sendLineupToSage();
	}

	@Override
	protected void updateView(ChannelListener listener, boolean success)
	{
	}
}
