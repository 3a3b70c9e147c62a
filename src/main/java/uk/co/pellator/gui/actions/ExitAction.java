package uk.co.pellator.gui.actions;

import javax.swing.JFrame;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.gui.view.ResourceHelper;

/**
 * Leaves the application. The tool may hold exported RMI objects, which keep the JVM alive, so the
 * exit goes through System.exit rather than just closing the frame.
 */
@SuppressWarnings("serial")
public final class ExitAction extends BaseAction<Object> {

	private static final String LABEL = ResourceHelper.getString("actions.exit.label");
	private static final String TOOLTIP = ResourceHelper.getString("actions.exit.tooltip");
	private static final String ICON = ResourceHelper.getString("actions.exit.icon");
	private static final String OP_NAME = ResourceHelper.getString("actions.exit.operation.name");
	private static final String ACCELERATOR = ResourceHelper.getString("actions.exit.accelerator");
	private static final String MNEMONIC = ResourceHelper.getString("actions.exit.mnemonic");

	public ExitAction(JFrame frame, Runnable beforeExit) {
		super(frame, LABEL, TOOLTIP, ICON, ACCELERATOR, MNEMONIC, OP_NAME);
	}

	@Override
	protected boolean performViewAction() {
		// There is no prompt, so this always returns true.
		return true;
	}

	@Override
	protected void performControllerAction() throws Exception {
		ConfigTool.getLogger().info("User exits");
		System.exit(0);
	}

	@Override
	protected void updateView(Object listener, boolean success) {
	}
}
