/*
 * Opens a lineup by calling open on the shared ConfigModel. The view hook needs no input and
 * always returns true, the controller hook logs and delegates to the model, and updateView leaves
 * the EncoderListener untouched whatever the outcome.
 */
package uk.co.pellator.config.actions;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.gui.actions.BaseAction;
import uk.co.pellator.gui.view.ResourceHelper;

public class OpenLineupAction extends BaseAction<EncoderListener>
{
	private static final String	LABEL				= ResourceHelper.getString("actions.openlineup.label");
	private static final String	TOOLTIP				= ResourceHelper.getString("actions.openlineup.tooltip");
	private static final String	ICON				= ResourceHelper.getString("actions.openlineup.icon");
	private static final String	NULL_MODEL_MSG		= ResourceHelper.getString("actions.openlineup.nullmodel.msg");
	private static final String	OP_NAME				= ResourceHelper.getString("actions.openlineup.operation.name");
	private static final String	ACCELERATOR			= ResourceHelper.getString("actions.openlineup.accelerator");
	private static final String	MNEMONIC			= ResourceHelper.getString("actions.openlineup.mnemonic");

	private final ConfigModel	model;

	/**
	 * A null model is rejected here with a resource message, so the controller hook can call it
	 * without a check.
	 */
	public OpenLineupAction(ConfigFrame frame, ConfigModel model)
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
		// Opening needs no confirmation or selection, so this step never declines the action.
		return true;
	}

	@Override
	protected void performControllerAction() throws Exception
	{
		ConfigTool.getLogger().info("User confirmed open");
		model.open();
	}

	/**
	 * No listener callback is made after opening, whether or not it succeeded.
	 */
	@Override
	protected void updateView(EncoderListener listener, boolean success)
	{
	}
}
