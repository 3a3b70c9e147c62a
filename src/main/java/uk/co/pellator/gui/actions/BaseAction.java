package uk.co.pellator.gui.actions;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.gui.view.ResourceHelper;
import uk.co.pellator.gui.view.WaitDialog;
import uk.co.pellator.gui.view.WindowHelper;

/**
 * A Swing action run in three steps. performViewAction asks the user what to do and returns false
 * when the user declines; performControllerAction then does the work while a WaitDialog names the
 * operation; finally every listener is told through updateView whether the work succeeded. A
 * failure in either of the first two steps is logged and shown to the user, and the listeners then
 * hear false. The label, tooltip, icon file name, accelerator and mnemonic are the texts the
 * subclasses have already read from the bundle.
 */
@SuppressWarnings("serial")
public abstract class BaseAction<L> extends AbstractAction {

	private static final String ERROR_TITLE = ResourceHelper
			.getString("gui.actions.error.title");

	private static final String ERROR_MSG = ResourceHelper
			.getString("gui.actions.error.msg");

	private final JFrame parentFrame;

	private final String operationName;

	private final List<L> listeners = new ArrayList<L>();

	/**
	 * The accelerator is a KeyStroke string such as "control N", and the mnemonic's first letter
	 * becomes the key, so "n" and "N" both give VK_N. An empty accelerator or mnemonic sets none.
	 */
	protected BaseAction(JFrame frame, String label, String tooltip, String icon,
			String accelerator, String mnemonic, String operationName) {
		super(label, ResourceHelper.getIcon(icon));
		this.parentFrame = frame;
		this.operationName = operationName;
		putValue(SHORT_DESCRIPTION, tooltip);
		KeyStroke keyStroke = KeyStroke.getKeyStroke(accelerator);
		if (keyStroke != null) {
			putValue(ACCELERATOR_KEY, keyStroke);
		}
		if ((mnemonic != null) && (mnemonic.length() > 0)) {
			putValue(MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(mnemonic.charAt(0))));
		}
	}

	/**
	 * Asks the user for what the action needs. False means the user declined, and the work is
	 * skipped.
	 */
	protected abstract boolean performViewAction();

	protected abstract void performControllerAction() throws Exception;

	protected abstract void updateView(L listener, boolean success);

	public void addListener(L listener) {
		listeners.add(listener);
	}

	public JFrame getParentFrame() {
		return parentFrame;
	}

	/**
	 * Runs the action as a click on its button or menu item would.
	 */
	public void doClick() {
		actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, operationName));
	}

	/**
	 * Runs on the calling thread, normally the event dispatch thread, so the listeners are
	 * updated there once the work is done. The wait dialog is not modal, so showing it does not
	 * block; it is painted at once because the thread stays busy until the work ends.
	 */
	public void actionPerformed(ActionEvent event) {
		boolean success = false;
		try {
			if (performViewAction()) {
				WaitDialog waitDialog = showWaitDialog();
				try {
					performControllerAction();
					success = true;
				} finally {
					waitDialog.setVisible(false);
					waitDialog.dispose();
				}
			}
		} catch (Exception e) {
			ConfigTool.getLogger().log(Level.SEVERE, operationName + " failed", e);
			String reason = e.getMessage();
			if (reason == null) {
				reason = e.toString();
			}
			JOptionPane.showMessageDialog(parentFrame,
					MessageFormat.format(ERROR_MSG, operationName, reason), ERROR_TITLE,
					JOptionPane.ERROR_MESSAGE);
		}
		for (L listener : listeners) {
			updateView(listener, success);
		}
	}

	/**
	 * True only when the user answers yes.
	 */
	protected boolean isOkToProceed(String title, String message) {
		int answer = JOptionPane.showConfirmDialog(parentFrame, message, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		return answer == JOptionPane.YES_OPTION;
	}

	/**
	 * Centred on the frame while it is showing, otherwise on the screen.
	 */
	private WaitDialog showWaitDialog() {
		WaitDialog waitDialog = new WaitDialog(parentFrame, operationName);
		if ((parentFrame != null) && parentFrame.isShowing()) {
			WindowHelper.centerDialog(waitDialog);
		} else {
			waitDialog.setLocationRelativeTo(null);
		}
		waitDialog.setVisible(true);
		JComponent content = (JComponent) waitDialog.getContentPane();
		content.paintImmediately(0, 0, content.getWidth(), content.getHeight());
		return waitDialog;
	}
}
