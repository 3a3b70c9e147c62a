/*
 * A key listener that treats Escape as a click on the given button, so each component it is added
 * to can cancel a dialog with one key.
 */
package uk.co.pellator.gui.view;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

public final class EscapeKeyListener
extends KeyAdapter {
	private final JButton cancelButton;

	public EscapeKeyListener(JButton button) {
		this.cancelButton = button;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			cancelButton.doClick();
		}
	}
}
