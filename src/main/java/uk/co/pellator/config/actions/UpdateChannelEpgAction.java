/*
 * Runs the EPG grabber for the one lineup channel currently selected. performViewAction copies the
 * selected physical channel number and channel from the LineupChannelProvider into fields and
 * throws if the number is -1. performControllerAction then turns the stored number into a string
 * for runGrabber, and updateView does nothing with the LineupChannelListener.
 */
package uk.co.pellator.config.actions;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.actions.BaseAction;
import uk.co.pellator.gui.view.ResourceHelper;

public class UpdateChannelEpgAction extends BaseAction<LineupChannelListener>
{
	private static final String	LABEL				= ResourceHelper.getString("actions.updateepg.label");
	private static final String	TOOLTIP				= ResourceHelper.getString("actions.updateepg.tooltip");
	private static final String	ICON				= ResourceHelper.getString("actions.updateepg.icon");
	private static final String	NULL_PROVIDER_MSG	= ResourceHelper.getString("actions.updateepg.nullprovider.msg");
	private static final String	NULL_MODEL_MSG		= ResourceHelper.getString("actions.updateepg.nullmodel.msg");
	private static final String	OP_NAME				= ResourceHelper.getString("actions.updateepg.operation.name");
	private static final String	ACCELERATOR			= ResourceHelper.getString("actions.updateepg.accelerator");
	private static final String	MNEMONIC			= ResourceHelper.getString("actions.updateepg.mnemonic");
	private static final String	NOT_SELECTED_MSG	= ResourceHelper.getString("actions.updateepg.notselected.msg");

	/**
	 * Selection state shared between the hooks; phyChanNo stays -1 until performViewAction has
	 * captured a selection.
	 */
	private LineupChannelProvider				channelProvider;
	private final ConfigModel					model;
	private int									phyChanNo;
	private WebChannel							channel;

	public UpdateChannelEpgAction(ConfigFrame frame, ConfigModel model, LineupChannelProvider channelProvider)
	{
		super(frame, LABEL, TOOLTIP, ICON, ACCELERATOR, MNEMONIC, OP_NAME);
		if (channelProvider == null)
		{
			throw new IllegalArgumentException(NULL_PROVIDER_MSG);
		}
		if (model == null)
		{
			throw new IllegalArgumentException(NULL_MODEL_MSG);
		}
		this.model = model;
		this.channelProvider = channelProvider;
		phyChanNo = -1;
		channel = null;
	}

	@Override
	protected boolean performViewAction()
	{
		phyChanNo = channelProvider.getLineupPhyChanNo();
		channel = channelProvider.getLineupChannel();
		// -1 means nothing is selected; throwing rather than returning false carries
		// NOT_SELECTED_MSG with the exception instead of a bare false result.
		if (phyChanNo != -1)
		{
			return true;
		}
		throw new IllegalStateException(NOT_SELECTED_MSG);
	}

	@Override
	protected void performControllerAction() throws Exception
	{
		ConfigTool.getLogger().info("User requests send EPG for channel "+phyChanNo);
		// The grabber takes the channel as text, so physical channel 7 is passed as "7"; -1 cannot
		// reach here through a successful view step.
		model.runGrabber(String.valueOf(phyChanNo));
	}

	@Override
	protected void updateView(LineupChannelListener listener, boolean success)
	{
	}
}
