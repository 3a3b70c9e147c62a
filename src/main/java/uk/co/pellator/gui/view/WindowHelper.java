/*
 * Static helpers for placing frames and dialogs and for building toolbar and button panels, plus
 * fixed gap sizes and inset builders for grid layouts.
 */
package uk.co.pellator.gui.view;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

public final class WindowHelper
{
    private WindowHelper()
    {
    }

    public static void centerFrame(JFrame frame)
    {
        // Integer division drops half pixels: a 1920x1080 screen and an 800x600 frame give x = 960
        // - 400 = 560 and y = 540 - 300 = 240. A frame larger than the screen gets negative
        // coordinates.
        Dimension screenSize = frame.getToolkit().getScreenSize();
        Double dx = screenSize.getWidth() / 2;
        Double dy = screenSize.getHeight() / 2;
        int x = dx.intValue() - (frame.getWidth() / 2);
        int y = dy.intValue() - (frame.getHeight() / 2);
        frame.setLocation(x, y);
    }

    public static void centerDialog(JDialog dialog)
    {
        // The parent must already be showing on screen, because getLocationOnScreen throws
        // otherwise. An owner at (100, 50) sized 600x400 with a 200x100 dialog puts the dialog at
        // (300, 200).
        Container owner = dialog.getParent();
        Point p = owner.getLocationOnScreen();
        Double dx = p.getX() + (owner.getWidth() / 2.0);
        Double dy = p.getY() + (owner.getHeight() / 2.0);
        int x = dx.intValue() - (dialog.getWidth() / 2);
        int y = dy.intValue() - (dialog.getHeight() / 2);
        dialog.setLocation(x, y);
    }

    public static JPanel createToolbarPanel(JToolBar toolBar)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        Insets insets = new Insets(MENU_TOOLBAR_GAP, 0, 0, 0);
        // The toolbar sits in one cell that fills the width and keeps a small gap above it.
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0);
        panel.add(toolBar, constraints);
        return panel;
    }

    public static JPanel createButtonPanel(JButton... buttons)
    {
        FlowLayout flow = new FlowLayout(FlowLayout.RIGHT, 5, 10);
        JPanel buttonPanel = new JPanel(flow);
        // A null entry adds a horizontal separator in place of a button, so callers can split
        // buttons into groups.
        for (JButton next : buttons)
        {
            if (next != null)
            {
                buttonPanel.add(next);
            }
            else
            {
                buttonPanel.add(new JSeparator(JSeparator.HORIZONTAL));
            }
        }
        // A trailing separator is always added after the last entry, even when no buttons are
        // passed.
        buttonPanel.add(new JSeparator(JSeparator.HORIZONTAL));
        return buttonPanel;
    }

    /**
     * Insets take the order top, left, bottom, right, and the builders below mix these two sizes.
     */
    public static final int GAP_WITH_SHADOW = 5;

    public static final int GAP_NO_SHADOW = 6;

    public static final Dimension TOOLBAR_BUTTON_SPACE = new Dimension(2, 1);

    public static final Dimension TOOLBAR_GROUP_SPACE = new Dimension(11, 1);

    private static final int MENU_TOOLBAR_GAP = 2;

    public static Insets createLabelInsets()
    {
        return new Insets(GAP_NO_SHADOW, GAP_NO_SHADOW, 0, GAP_NO_SHADOW);
    }

    public static Insets createTopFieldInsets()
    {
        return new Insets(GAP_NO_SHADOW, GAP_NO_SHADOW, 0, GAP_WITH_SHADOW);
    }

    public static Insets createBottomFieldInsets()
    {
        return new Insets(GAP_WITH_SHADOW, GAP_NO_SHADOW, GAP_WITH_SHADOW, GAP_WITH_SHADOW);
    }

    public static Insets createFieldInsets()
    {
        return new Insets(GAP_WITH_SHADOW, GAP_NO_SHADOW, 0, GAP_WITH_SHADOW);
    }

    public static Insets createCenterInsets()
    {
        return new Insets(GAP_NO_SHADOW, GAP_NO_SHADOW, GAP_NO_SHADOW, GAP_NO_SHADOW);
    }
}
