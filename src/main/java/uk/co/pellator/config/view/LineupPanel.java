/*
 * Shows the configured lineup as a one-column Swing table and keeps its selection in step with
 * lineup and encoder events. Rows come from a LineupTableModel over the shared ConfigModel, and a
 * fresh DetailsPanel draws each cell. Every selection change, whether made by the user or by an
 * event handler, reaches channelSelected. That method passes the selected physical channel number
 * and channel to each registered selection listener. Handlers for added or edited channels fire a
 * full data change first and only then reselect the row, because the refresh drops the old
 * selection. A right click selects the row under the pointer and opens the popup menu built from
 * actions added earlier.
 */
package uk.co.pellator.config.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.actions.EncoderListener;
import uk.co.pellator.config.actions.LineupChannelListener;
import uk.co.pellator.config.actions.LineupChannelProvider;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.configdb.WebChannel;

/**
 * Acts as the view side of three interfaces: it reacts to encoder start and stop and to lineup
 * changes, and it supplies the current lineup selection on request.
 */
@SuppressWarnings("serial")
public final class LineupPanel extends JPanel implements EncoderListener, LineupChannelProvider, LineupChannelListener
{

    /**
     * Extra pixels added to a column's header text width in fitToData; cell text widths get no
     * padding.
     */
    private static final int WIDTH_PADDING = 8;

    /**
     * Listeners are notified in the order they were added; the initial capacity of 10 is not a
     * limit.
     */
    private final List<LineupChannelSelectionListener> selectLsnrs;

    private final LineupTableModel tableModel;

    private final JTable lineupTable;

    /**
     * Filled by addPopupMenuAction; while it has no items, a right click only selects a row.
     */
    private final JPopupMenu popupMenu = new JPopupMenu();

    public LineupPanel(final ConfigModel model)
    {
        super();
        selectLsnrs = new ArrayList<LineupChannelSelectionListener>(10);
        ConfigTool.getLogger().info("Building lineup panel");

        this.setLayout(new BorderLayout());
        tableModel = new LineupTableModel(model);
        lineupTable = new JTable();
        lineupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lineupTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // Tall rows give the DetailsPanel drawn in each cell room, one channel per row.
        lineupTable.setRowHeight(60);

        // Applies to every cell, since the model reports WebChannel as the class of its only
        // column.
        lineupTable.setDefaultRenderer(WebChannel.class, new TableCellRenderer()
        {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column)
            {
                // A new panel is built on each call, so nothing set for one row carries into the
                // next. The numbers shown are the row plus one and that plus the model's channel
                // offset: row 0 with offset 100 shows 1 and 101.
                DetailsPanel channelDetails = new DetailsPanel();
                channelDetails.setLineupChannel(row + 1, row + 1 + model.getChannelOffset(), (WebChannel) value);
                if (isSelected) {
                    channelDetails.setOpaque(true);
                    channelDetails.setBackground(Color.lightGray);
                } else {
                    // Left transparent so the table's own background shows through unselected
                    // rows.
                    channelDetails.setOpaque(false);
                }
                return channelDetails;
            }

        });

        MouseAdapter mouseAdapter = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent me)
            {
                // Matches only when the right button is the sole modifier, so a right click with
                // Shift or Ctrl held opens no menu.
                if (me.getModifiers() == InputEvent.BUTTON3_MASK) {
                    showPopupMenu(me);
                }
            }
        };

        lineupTable.addMouseListener(mouseAdapter);

        lineupTable.setModel(tableModel);
        ListSelectionModel rowSM = lineupTable.getSelectionModel();
        rowSM.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                channelSelected();
            }
        });
        JScrollPane scrollPane = new JScrollPane(lineupTable);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The single column's name is empty, so the header is dropped from both the table and the
        // scroll pane.
        lineupTable.setTableHeader(null);
        scrollPane.setColumnHeaderView(null);

        add(scrollPane, BorderLayout.CENTER);
        ConfigTool.getLogger().info("Built lineup panel");
    }

    /**
     * Reads the selection back through the same provider methods other classes use, so listeners
     * receive the row index plus one as the physical channel number.
     */
    private void channelSelected()
    {
        int phyChanNo = getLineupPhyChanNo();
        WebChannel channel = getLineupChannel();
        for (LineupChannelSelectionListener lsnr : selectLsnrs) {
            if (phyChanNo != -1) {
                lsnr.lineupChannelSelected(phyChanNo, channel);
            } else {
                lsnr.lineupChannelDeselected();
            }
        }
    }

    /**
     * Moves the selection to the clicked row before showing the menu, so menu actions that act on
     * the lineup selection work on that row. The selection change itself notifies listeners.
     */
    private void showPopupMenu(MouseEvent me)
    {
        Point p = me.getPoint();
        int rowIndex = lineupTable.rowAtPoint(p);
        lineupTable.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);

        if (popupMenu.getComponentCount() > 0) {
            int x = me.getX();
            int y = me.getY();
            popupMenu.show(lineupTable, x, y);
        }
    }

    /**
     * Turns the selected row index into a physical channel number through the table model; row 3
     * gives channel 4.
     */
    @Override
    public int getLineupPhyChanNo()
    {
        int phyChanIndex = lineupTable.getSelectedRow();
        return tableModel.getRow(phyChanIndex);
    }

    @Override
    public WebChannel getLineupChannel()
    {
        int selectedRow = lineupTable.getSelectedRow();
        return tableModel.getChannel(selectedRow);
    }

    /**
     * On a refresh, rebuilds the table, selects the first row if there is one, which notifies
     * selection listeners, and resizes the columns. Focus moves to the table in either case.
     */
    @Override
    public void lineupChannelsDisplayed(boolean refreshLineup)
    {
        ConfigTool.getLogger().info("New search results event");
        if (refreshLineup) {
            tableModel.fireTableDataChanged();
            if (tableModel.getRowCount() > 0) {
                lineupTable.setRowSelectionInterval(0, 0);
            }
            fitToData();
        }
        lineupTable.requestFocus();
    }

    /**
     * Keeps the selected row across a refresh, because firing the event clears it, when the row
     * still exists afterwards.
     */
    public void channelsRefreshed(boolean refreshLineup)
    {
        if (refreshLineup) {
            int lineupRow = lineupTable.getSelectedRow();
            tableModel.fireTableDataChanged();
            if (lineupRow >= 0 && lineupRow < lineupTable.getRowCount()) {
                lineupTable.setRowSelectionInterval(lineupRow, lineupRow);
            }
        }
        lineupTable.requestFocus();
    }

    /**
     * Sets each column's width to the largest of its padded header text width and the unpadded
     * width of each cell's String.valueOf text, measured in the table's font. With an empty header
     * and cells measuring 40 and 120 pixels, the header gives 8 and the column gets 120.
     * sizeColumnsToFit then lets the table's resize mode share out the space.
     */
    private void fitToData()
    {
        Font font = lineupTable.getFont();
        FontMetrics metrics = lineupTable.getFontMetrics(font);
        TableColumnModel columnModel = lineupTable.getColumnModel();
        TableModel dataModel = lineupTable.getModel();

        int nCol = lineupTable.getColumnCount();
        int nRow = lineupTable.getRowCount();
        int[] widths = new int[nCol];
        Object value;
        String text;
        int w;
        for (int col = 0; col < nCol; col++) {
            TableColumn tableColumn = columnModel.getColumn(col);
            // Header values here are the model's empty column names, so this width is normally
            // just the padding.
            text = String.valueOf(tableColumn.getHeaderValue());
            w = metrics.stringWidth(text) + WIDTH_PADDING;
            widths[col] = w;
            for (int row = 0; row < nRow; row++) {
                value = dataModel.getValueAt(row, col);
                text = String.valueOf(value);
                w = metrics.stringWidth(text);
                widths[col] = Math.max(widths[col], w);
            }
            tableColumn.setWidth(widths[col]);
        }

        for (int col = 0; col < nCol; col++) {
            lineupTable.sizeColumnsToFit(col);
        }
    }

    /**
     * Refreshing clears the selection, so the edited channel's row is found again from its
     * physical channel number: channel 5 maps to row 4. phyChanNo must lie between 1 and the row
     * count, or setRowSelectionInterval throws IllegalArgumentException.
     */
    @Override
    public void lineupChannelEdited(boolean refreshLineup, int phyChanNo, WebChannel channel)
    {
        ConfigTool.getLogger().info("channel edited");
        if (refreshLineup) {
            tableModel.fireTableDataChanged();
            int lineupChanIndex = tableModel.getIndexOf(phyChanNo);
            lineupTable.clearSelection();
            lineupTable.setRowSelectionInterval(lineupChanIndex, lineupChanIndex);
        }
        // Notifies listeners even when refreshLineup is false; after a refresh they have already
        // heard of the selection changes, so they may be told more than once.
        channelSelected();
        lineupTable.requestFocus();
    }

    /**
     * Handles an added channel the same way as an edit: refresh, reselect the new channel's row
     * from its physical number, then notify listeners.
     */
    @Override
    public void lineupChannelAdded(boolean refreshLineup, int phyChanNo, WebChannel channel)
    {
        ConfigTool.getLogger().info("channel added");
        if (refreshLineup) {
            tableModel.fireTableDataChanged();
            int lineupChanIndex = tableModel.getIndexOf(phyChanNo);
            lineupTable.clearSelection();
            lineupTable.setRowSelectionInterval(lineupChanIndex, lineupChanIndex);
        }
        channelSelected();
        lineupTable.requestFocus();
    }

    /**
     * No row is reselected after a delete, so a refresh leaves the selection empty.
     */
    @Override
    public void lineupChannelDeleted(boolean refreshLineup, int phyChanNo)
    {
        ConfigTool.getLogger().info("channel deleted");
        if (refreshLineup) {
            tableModel.fireTableDataChanged();
            lineupTable.clearSelection();
        }
        channelSelected();
        lineupTable.requestFocus();
    }

    /**
     * Listeners added here receive every later selection change, including those caused by the
     * event handlers.
     */
    public void addLineupChannelSelectionListener(LineupChannelSelectionListener listener)
    {
        selectLsnrs.add(listener);
    }

    /**
     * Actions appear in the menu in the order they were added.
     */
    public void addPopupMenuAction(Action action)
    {
        popupMenu.add(action);
    }

    /**
     * Both encoder events rebuild the rows and clear the selection, which in turn notifies
     * selection listeners.
     */
    @Override
    public void encoderStarted(boolean standalone)
    {
        tableModel.fireTableDataChanged();
        lineupTable.clearSelection();
    }

    @Override
    public void encoderStopped(boolean standalone)
    {
        tableModel.fireTableDataChanged();
        lineupTable.clearSelection();
    }

}
