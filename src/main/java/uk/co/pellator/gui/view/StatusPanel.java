/*
 * A status bar line that shows a small coloured light in a lowered bevel border next to an italic
 * 12-point message, with the font family taken from the resource bundle.
 */
package uk.co.pellator.gui.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.pellator.config.ConfigTool;

public final class StatusPanel extends JPanel {
	private static final String STATUS_FONT_FAMILY = ResourceHelper
			.getString("gui.statuspanel.font.familiy");

	private static final Font MESSAGE_FONT = new Font(STATUS_FONT_FAMILY,
			Font.ITALIC, 12);

	private final JLabel statusLabel = new JLabel();
	/**
	 * The light has no content of its own; its background colour is the signal.
	 */
	private final JPanel statusLight = new JPanel();

	public StatusPanel() {
		super();
		ConfigTool.getLogger().info("Constructing status panel");
		setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));

		JPanel border = new JPanel(new BorderLayout(0, 0));
		border.setBorder(BorderFactory.createLoweredBevelBorder());
		border.add(statusLight, BorderLayout.CENTER);
		add(border);

		statusLabel.setFont(MESSAGE_FONT);
		add(statusLabel);
		ConfigTool.getLogger().info("Constructed status panel");
	}

	public void setMessage(String message, Color colour) {
		ConfigTool.getLogger().info("Showing colour message " + message);
		// The light is made opaque so that its background colour is actually painted; each call
		// replaces both the colour and the message.
		statusLight.setOpaque(true);
		statusLight.setBackground(colour);
		statusLabel.setText(message);
	}
}
