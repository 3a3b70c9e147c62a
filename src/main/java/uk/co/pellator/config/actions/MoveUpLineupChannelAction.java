/*
 * Moves the selected lineup channel up one place through the shared ConfigModel. performViewAction
 * copies the selection from the LineupChannelProvider into two fields and throws if the physical
 * channel number is -1. performControllerAction passes that stored number to the model, and
 * updateView reports the outcome with the same number and channel object to a
 * LineupChannelListener. The later two hooks read fields set by the first, so they see the
 * constructor's -1 and null unless performViewAction has run before them.
 */
package uk.co.pellator.config.actions;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.actions.BaseAction;
import uk.co.pellator.gui.view.ResourceHelper;

public class MoveUpLineupChannelAction extends BaseAction<LineupChannelListener>
{
	/**
	 * All text, icon and key settings are looked up once by resource key when the class is
	 * initialized, so changing them means editing the resources, not this class.
	 */
	private static final String					LABEL				= ResourceHelper.getString("actions.moveuplineupchannel.label");
	private static final String					TOOLTIP				= ResourceHelper.getString("actions.moveuplineupchannel.tooltip");
	private static final String					ICON				= ResourceHelper.getString("actions.moveuplineupchannel.icon");
	private static final String					NULL_PROVIDER_MSG	= ResourceHelper.getString("actions.moveuplineupchannel.nullprovider.msg");
	private static final String					NULL_MODEL_MSG		= ResourceHelper.getString("actions.moveuplineupchannel.nullmodel.msg");
	private static final String					OP_NAME				= ResourceHelper.getString("actions.moveuplineupchannel.operation.name");
	private static final String					ACCELERATOR			= ResourceHelper.getString("actions.moveuplineupchannel.accelerator");
	private static final String					MNEMONIC			= ResourceHelper.getString("actions.moveuplineupchannel.mnemonic");
	private static final String					NOT_SELECTED_MSG	= ResourceHelper.getString("actions.moveuplineupchannel.notselected.msg");

	private LineupChannelProvider				channelProvider;
	private final ConfigModel					model;
	/**
	 * Selection shared between the hooks; -1 and null mean nothing has been captured yet.
	 */
	private int									chanPhyNo;
	private WebChannel							channel;

	public MoveUpLineupChannelAction(ConfigFrame frame, ConfigModel model, LineupChannelProvider channelProvider)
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
		chanPhyNo = -1;
		channel = null;
	}

	@Override
	protected boolean performViewAction()
	{
		chanPhyNo = channelProvider.getLineupPhyChanNo();
		channel = channelProvider.getLineupChannel();
		// Only -1 is treated as no selection; any other number, including 0, counts as selected,
		// and the channel object is kept even if it is null.
		if (chanPhyNo != -1)
		{
			return true;
		}
		throw new IllegalStateException(NOT_SELECTED_MSG);
	}

	@Override
	protected void performControllerAction() throws Exception
	{
		ConfigTool.getLogger().info("User deleted channel");
		model.moveUpLineupChannel(chanPhyNo);
	}

	@Override
	protected void updateView(LineupChannelListener listener, boolean success)
	{
		// The listener gets the success flag with the number and channel captured before the move,
		// not values read again after it.
		listener.lineupChannelEdited(success, chanPhyNo, channel);
	}
}
