/*
 * Removes the lineup via removeLineupFromSage on the shared ConfigModel, subject to a confirmation
 * check. performViewAction returns the result of the inherited isOkToProceed for this action's
 * title and message. performControllerAction logs and calls the model, and updateView does nothing
 * with the ChannelListener.
 */
package uk.co.pellator.config.actions;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.gui.actions.BaseAction;
import uk.co.pellator.gui.view.ResourceHelper;

public class RemoveLineupAction extends BaseAction<ChannelListener>
{
	/**
	 * Resource strings are read once at class initialization; CONFIRM_TITLE and CONFIRM_MSG feed
	 * the confirmation check below.
	 */
	private static final String	LABEL				= ResourceHelper.getString("actions.removelineup.label");

	private static final String	TOOLTIP				= ResourceHelper.getString("actions.removelineup.tooltip");

	private static final String ICON = ResourceHelper.getString("actions.removelineup.icon");

	private static final String	NULL_MODEL_MSG		= ResourceHelper.getString("actions.removelineup.nullmodel.msg");

	private static final String	CONFIRM_MSG			= ResourceHelper.getString("actions.removelineup.confirm.msg");

	private static final String	CONFIRM_TITLE		= ResourceHelper.getString("actions.removelineup.confirm.title");

	private static final String	OP_NAME				= ResourceHelper.getString("actions.removelineup.operation.name");

	private static final String	ACCELERATOR			= ResourceHelper.getString("actions.removelineup.accelerator");

	private static final String	MNEMONIC			= ResourceHelper.getString("actions.removelineup.mnemonic");

	private final ConfigModel	model;

	public RemoveLineupAction(ConfigFrame frame, ConfigModel model)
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
		// removing, unlike the open and send actions which always return true.
		return isOkToProceed(CONFIRM_TITLE, CONFIRM_MSG);
	}

	@Override
	protected void performControllerAction() throws Exception
	{
		ConfigTool.getLogger().info("User confirmed channel add");
		// Any exception from the model propagates out of this method, as its throws clause allows.
		model.removeLineupFromSage();
	}

	@Override
	protected void updateView(ChannelListener listener, boolean success)
	{
	}
}
