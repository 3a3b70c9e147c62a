/*
 * Shows an HTML help page in a resizable, always-on-top window that closes on Escape. The
 * constructor resolves the file through ResourceHelper.getHelpFile, loads it into a read-only
 * JEditorPane inside a scroll pane, and routes link clicks to in-page scrolling. Because the
 * editor pane is not focusable, setVisible moves focus to the scroll pane so that Escape key
 * presses reach a listener.
 */
package uk.co.pellator.gui.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkEvent.EventType;
import javax.swing.event.HyperlinkListener;

import uk.co.pellator.config.ConfigTool;

public final class HelpFrame
extends JFrame {
	private final static int INITIAL_HELP_DIALOG_WIDTH = 500;

	private final static int INITIAL_HELP_DIALOG_HEIGHT = 500;

	private final static String TITLE = ResourceHelper
			.getString("gui.helpdialog.title");

	private final JScrollPane scrollPane;

	/**
	 * Constructs a new dialog displaying the contents of the specified html
	 * file. The loaded html file must contain '#' anchors for the help to be
	 * scrolled to.
	 * 
	 * @param parent
	 *            - the parent frame for the help dialog
	 * @param name
	 * @param helpFileName
	 * @throws IOException
	 */
	public HelpFrame(JFrame parent, String name, String helpFileName)
			throws IOException {
		ConfigTool.getLogger().info("Constructing help dialog");
		scrollPane = new JScrollPane();
		setTitle(MessageFormat.format(TITLE, name));
		// The parent is used here only for its icon, and it must not be null.
		setIconImage(parent.getIconImage());
		setResizable(true);
		setSize(new Dimension(INITIAL_HELP_DIALOG_WIDTH,
				INITIAL_HELP_DIALOG_HEIGHT));

		URL fileURL = ResourceHelper.getHelpFile(helpFileName);

		final JEditorPane textPane = new JEditorPane();
		// setPage throws IOException if the page cannot be loaded, and the constructor passes it
		// on to its caller.
		textPane.setPage(fileURL);
		textPane.setEditable(false);
		textPane.setFocusable(false);
		textPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				hyperlinkUpdated(e, textPane);
			}
		});
		scrollPane.getViewport().add(textPane);
		add(scrollPane, BorderLayout.CENTER);

		KeyAdapter escapeHandler = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent keyEvent) {
				if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
					setVisible(false);
				}
			}
		};

		// The same handler goes on the frame, the scroll pane and the editor pane, because key
		// events are delivered to whichever of them has focus.
		addKeyListener(escapeHandler);
		scrollPane.addKeyListener(escapeHandler);
		textPane.addKeyListener(escapeHandler);

		setAlwaysOnTop(true);
		WindowHelper.centerFrame(this);
		ConfigTool.getLogger().info("Constructed help dialog");
	}

	private void hyperlinkUpdated(HyperlinkEvent e, JEditorPane editorPane) {
		EventType eventType = e.getEventType();

		if (EventType.ACTIVATED.equals(eventType)) {
			// Links are treated as in-page anchors: the leading character, normally '#', is
			// dropped, so "#install" scrolls to the anchor named "install".
			String reference = e.getDescription().substring(1);
			editorPane.scrollToReference(reference);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		scrollPane.requestFocus();
	}
}
