package uk.co.pellator.gui.actions;

import javax.swing.JFrame;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.gui.view.HelpFrame;
import uk.co.pellator.gui.view.ResourceHelper;

/**
 * Shows the user guide in a HelpFrame. The frame is built on first use and shown again on later
 * clicks, since closing it only hides it.
 */
@SuppressWarnings("serial")
public final class HelpAction extends BaseAction<Object> {

	private static final String LABEL = ResourceHelper.getString("actions.help.label");
	private static final String TOOLTIP = ResourceHelper.getString("actions.help.tooltip");
	private static final String ICON = ResourceHelper.getString("actions.help.icon");
	private static final String OP_NAME = ResourceHelper.getString("actions.help.operation.name");
	private static final String ACCELERATOR = ResourceHelper.getString("actions.help.accelerator");
	private static final String MNEMONIC = ResourceHelper.getString("actions.help.mnemonic");

	private final String applicationName;

	private final String helpFile;

	private HelpFrame helpFrame;

	/**
	 * @param helpFile
	 *            the guide's file name in the docs folder beside the program
	 */
	public HelpAction(JFrame frame, String applicationName, String helpFile) {
		super(frame, LABEL, TOOLTIP, ICON, ACCELERATOR, MNEMONIC, OP_NAME);
		this.applicationName = applicationName;
		this.helpFile = helpFile;
	}

	@Override
	protected boolean performViewAction() {
		// There is no prompt, so this always returns true.
		return true;
	}

	/**
	 * A guide that cannot be read throws here, so the user is told and the next click tries again.
	 */
	@Override
	protected void performControllerAction() throws Exception {
		ConfigTool.getLogger().info("User opens help " + helpFile);
		if (helpFrame == null) {
			helpFrame = new HelpFrame(getParentFrame(), applicationName, helpFile);
		}
		helpFrame.setVisible(true);
	}

	@Override
	protected void updateView(Object listener, boolean success) {
	}
}
