/*
 * Turns a window's close request into a click on the exit action, so closing the window and
 * choosing exit follow one path.
 */
package uk.co.pellator.gui.view;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import uk.co.pellator.gui.actions.BaseAction;

public final class WindowClosingListener extends WindowAdapter
{
    private final BaseAction exitAction;

    public WindowClosingListener(BaseAction action)
    {
        this.exitAction = action;
    }

    public void windowClosing(WindowEvent e)
    {
        this.exitAction.doClick();
    }
}
