/*
 * Builds a small non-modal, borderless dialog that shows an icon beside a message naming the
 * operation in progress, with the icon and texts read from resource keys. The constructor logs
 * before and after building, then packs the dialog to fit the label but does not show it, so the
 * caller makes it visible and later disposes of it.
 */
package uk.co.pellator.gui.view;

import java.awt.Color;
import java.awt.FlowLayout;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import uk.co.pellator.config.ConfigTool;

public final class WaitDialog extends JDialog
{
    /**
     * Resource key values are read once, when the class loads, and are shared by every dialog.
     */
    private static final String WAIT_ICON = ResourceHelper.getString("wait.dialog.msg.icon");

    private static final String WAIT_MSG = ResourceHelper.getString("gui.waitdialog.wait.msg");

    private static final String TITLE = ResourceHelper.getString("wait.dialog.title");

    public WaitDialog(JFrame parent, String operationName)
    {
        // The false argument makes the dialog non-modal, so it does not block input to the parent
        // frame while it is open.
        super(parent, TITLE, false);
        ConfigTool.getLogger().info("Constructing wait dialog for " + operationName);
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // With no decorations, the title passed to the superclass is never drawn on screen.
        setUndecorated(true);
        ImageIcon icon = ResourceHelper.getIcon(WAIT_ICON);
        // The operation name fills the first placeholder of the resource pattern; MessageFormat
        // treats single quotes in that pattern as escapes.
        String labelText = MessageFormat.format(WAIT_MSG, operationName);
        JLabel label = new JLabel(labelText, icon, SwingConstants.LEFT);
        JPanel panel = new JPanel();
        panel.add(label);
        panel.setBorder(BorderFactory.createEtchedBorder());
        panel.setBackground(Color.white);
        add(panel);
        setResizable(false);
        // Packing sizes the dialog to the label, and resizing is off so that size stays fixed.
        pack();
        ConfigTool.getLogger().info("Constructed wait dialog for " + operationName);
    }
}
