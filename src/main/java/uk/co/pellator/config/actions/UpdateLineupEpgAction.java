/*
 * Runs the EPG grabber for the whole lineup rather than one channel. It needs no selection, so
 * performViewAction always returns true. performControllerAction logs and calls runGrabber with
 * the fixed string "0", and updateView leaves the LineupChannelListener untouched.
 */
package uk.co.pellator.config.actions;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.gui.actions.BaseAction;
import uk.co.pellator.gui.view.ResourceHelper;

public class UpdateLineupEpgAction extends BaseAction<LineupChannelListener>
{
	private static final String	LABEL				= ResourceHelper.getString("actions.updateallepg.label");
	private static final String	TOOLTIP				= ResourceHelper.getString("actions.updateallepg.tooltip");
	private static final String	ICON				= ResourceHelper.getString("actions.updateallepg.icon");
	private static final String	NULL_MODEL_MSG		= ResourceHelper.getString("actions.updateallepg.nullmodel.msg");
	private static final String	OP_NAME				= ResourceHelper.getString("actions.updateallepg.operation.name");
	private static final String	ACCELERATOR			= ResourceHelper.getString("actions.updateallepg.accelerator");
	private static final String	MNEMONIC			= ResourceHelper.getString("actions.updateallepg.mnemonic");

	private final ConfigModel					model;

	public UpdateLineupEpgAction(ConfigFrame frame, ConfigModel model)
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
		// With no provider to query there is nothing to check, so this step never declines.
		return true;
	}

	@Override
	protected void performControllerAction() throws Exception
	{
		ConfigTool.getLogger().info("User requests send EPG for all channels");
		// Same runGrabber entry point as the single-channel action; only the argument differs, a
		// fixed "0" in place of a physical channel number.
		model.runGrabber("0");
	}

	/**
	 * Nothing is reported to the listener whether or not the grabber run succeeded.
	 */
	@Override
	protected void updateView(LineupChannelListener listener, boolean success)
	{
	}
}
