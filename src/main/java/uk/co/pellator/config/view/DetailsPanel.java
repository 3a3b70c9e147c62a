/*
 * Shows the details of one channel: its logo, its name in bold, its type, and either its
 * description or, when the status is not OK, the status on a pink background, with its lineup
 * number at the right. The constructor lays out the labels on a grid and applies the starting
 * fonts and logo size. setLineupChannel then fills the labels from a channel and calls setLogo,
 * which scales the channel's logo and sets the number text.
 */
package uk.co.pellator.config.view;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.view.ResourceHelper;
import uk.co.pellator.gui.view.WindowHelper;

public final class DetailsPanel extends JPanel {
	/**
	 * Starting values: a logo 50 pixels square, a name font of 14 points, detail fonts 2 points
	 * smaller, and fonts capped at 26.
	 */
	private static final int INITIAL_LOGO_SIZE = 50;
	private static final int INITIAL_FONT_SIZE = 14;
	private static final int MAXIMUM_FONT_SIZE = 26;
	private static final int DETAILS_FONT_SIZE_DIFF = 2;
	private static final String FONT_FAMILY = ResourceHelper
			.getString("config.gui.details.fontfamily"); //$NON-NLS-1$

	private final JLabel typeLabel;
	private final JLabel nameLabel;
	private final JLabel callsignLabel;
	private final JLabel descriptionLabel;
	private final JLabel urlLabel;
	private JLabel iconLabel;
	private JLabel posLabel;
	private int logoSize;
	/**
	 * Last channel shown; setLogo reads its logo, and while it is null no icon is drawn.
	 */
	private WebChannel channel;

	/**
	 * Builds the channel details panel.
	 */
	public DetailsPanel() {
		ConfigTool.getLogger().info("Building channel panel");
		setLayout(new GridBagLayout());

		typeLabel = new JLabel();
		nameLabel = new JLabel();
		callsignLabel = new JLabel();
		descriptionLabel = new JLabel();
		urlLabel = new JLabel();
		posLabel = new JLabel();
		posLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		// The name and the type share one left-flowing row, with a transparent spacer panel
		// between them.
		JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		namePanel.add(nameLabel);
		JPanel gapPanel = new JPanel();
		gapPanel.setOpaque(false);
		namePanel.add(gapPanel);
		namePanel.add(typeLabel);
		namePanel.setOpaque(false);

		// Logo panel
		final Insets insets1 = WindowHelper.createLabelInsets();
		GridBagConstraints gridBagConstraints;
		// The logo spans two grid rows in column 0, beside the name row and the description row.
		gridBagConstraints = new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets1,
				0, 0);
		iconLabel = new JLabel();
		// GridBagConstraints keeps a reference to insets1 and add copies the constraints, so this
		// extra bottom margin still applies to the logo.
		insets1.bottom += 6;
		add(iconLabel, gridBagConstraints);

		// DetailsPanel
		final Insets insets2 = WindowHelper.createLabelInsets();
		final GridBagConstraints gridBagConstraints1 = new GridBagConstraints(
				1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets2, 0, 0);

		// Column 2 holds the name row; column 3, filled horizontally, holds the right-aligned
		// position label.
		gridBagConstraints1.gridx = 2;
		gridBagConstraints1.gridheight = 1;
		add(namePanel, gridBagConstraints1);

		gridBagConstraints1.gridx++;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		add(posLabel, gridBagConstraints1);

		// The description goes on row 1 across columns 2 and 3 with no top gap; gridx is set to 2
		// explicitly after the decrement.
		insets2.top = 0;
		gridBagConstraints1.gridx--;
		gridBagConstraints1.gridy++;
		gridBagConstraints1.gridwidth = 2;
		gridBagConstraints1.weightx = 0.0;
		gridBagConstraints1.gridx = 2;
		add(descriptionLabel, gridBagConstraints1);

		// These calls need the labels to exist. setLogoSize also clears the icon and the position
		// text, because no channel is set yet.
		setFontSizes(INITIAL_FONT_SIZE);
		setLogoSize(INITIAL_LOGO_SIZE);
		ConfigTool.getLogger().info("Built detail panel");
	}

	/**
	 * Clamps the size to 26, then uses bold italic at that size and plain two points smaller. For
	 * example, 30 gives 26 and 24, and 14 gives 14 and 12.
	 */
	private void setFontSizes(int fontSize) {
		fontSize = Math.min(MAXIMUM_FONT_SIZE, fontSize);


		final Font normalFont = new Font(FONT_FAMILY, Font.PLAIN, fontSize
				- DETAILS_FONT_SIZE_DIFF);
		final Font boldFont = new Font(FONT_FAMILY, Font.BOLD
				+ Font.ITALIC, fontSize);

		nameLabel.setFont(boldFont);
		callsignLabel.setFont(boldFont);
		descriptionLabel.setFont(normalFont);
		typeLabel.setFont(normalFont);
		urlLabel.setFont(normalFont);
		iconLabel.setFont(boldFont);
		posLabel.setFont(boldFont);
	}

	private void setLogoSize(int logoSize) {
		this.logoSize = logoSize;
		setLogo(null);
	}

	/**
	 * A null channel returns at once and leaves the previous details on screen. A channelNumber of
	 * -1 means no position, so the position label is cleared.
	 */
	public void setLineupChannel(int channelNumber, int index, WebChannel channel) {
		ConfigTool.getLogger().info("Selection event");

		if (channel == null) {
			return;
		}

		final String type = channel.getType();
		final String callSign = channel.getCallSign();
		final String name = channel.getName();
		final String description = channel.getDescription();
		final String tuneUrl = channel.getTuneUrl();
		final String status = channel.getStatus();

		typeLabel.setText("(" + type + ")");
		callsignLabel.setText(callSign);
		nameLabel.setText(name);
		// A status of OK shows the description on the normal background; any other status replaces
		// it with the status text on pink.
		if (status.equals("OK")) {
			descriptionLabel.setOpaque(false);
			descriptionLabel.setText(description);
		} else {
			descriptionLabel.setOpaque(true);
			descriptionLabel.setBackground(Color.PINK);
			descriptionLabel.setText(status);
		}
		urlLabel.setText(tuneUrl);

		this.channel = channel;
		
		String number = null;
		if (channelNumber != -1) {
			number = String.valueOf(channelNumber);
		}
		setLogo(number);
	}

	/**
	 * The text goes to the position label, and null clears it.
	 */
	private void setLogo(String text){
		if (channel != null) {
			Image logo = null;
			try {
				// Scales the logo to a logoSize square with area averaging. Any exception, such as
				// a channel with no logo, leaves logo null and clears the icon.
				logo = channel.getLogo().getImage().getScaledInstance(logoSize, logoSize, Image.SCALE_AREA_AVERAGING);
			} catch (Exception e) {
				// no usable logo, show none
			}
			if (logo != null) {
				ImageIcon icon = new ImageIcon(logo, "logo");
				iconLabel.setIcon(icon);	
			} else {
				iconLabel.setIcon(null);	
			}			
			
		} else {
			iconLabel.setIcon(null);
		}
		iconLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		iconLabel.setText(null);
		iconLabel.setIconTextGap(6);
		iconLabel.setHorizontalAlignment(SwingConstants.LEFT);
		posLabel.setText(text);
	}
}
