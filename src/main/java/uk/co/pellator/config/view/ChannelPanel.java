/*
 * Shows the channels of a ConfigModel as a one-column table with no header, where each cell is
 * drawn by a new DetailsPanel. Row selection is turned into channelSelected or channelDeselected
 * calls on the registered ChannelSelectionListener objects. Channel and encoder events from
 * elsewhere call the listener methods here, which fire a data change on the table model and then
 * restore, move or clear the selection. A row sorter sits between view and model, so getChannel
 * converts the selected view row before reading the model. A right click selects the clicked row
 * and shows a popup menu built up through addPopupMenuAction and addPopupMenuSeparator.
 */
package uk.co.pellator.config.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.actions.ChannelListener;
import uk.co.pellator.config.actions.ChannelProvider;
import uk.co.pellator.config.actions.EncoderListener;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.configdb.WebChannel;

/**
 * This panel displays the table of channels. 
 * 
 */
public final class ChannelPanel
    extends JPanel
    implements EncoderListener, ChannelProvider, ChannelListener
   {

    /** The popup menu to display for the channels table. */
    private final JPopupMenu popupMenu = new JPopupMenu();

    /** The GUI that holds all the channel data for display. */
    private final ChannelTableModel tableModel;

    /** The channels table. */
    private final JTable channelTable;

    /** The left table column width's padding in pixels. */
    private static final int WIDTH_PADDING = 8;

    /** Channel selection listeners. */
    private final List<ChannelSelectionListener> selectLsnrs =
            new ArrayList<ChannelSelectionListener>(10);

    /**
     * Maps between view rows and model rows; getChannel relies on it to read the right channel
     * when the view order differs from the model's.
     */
    private final TableRowSorter<ChannelTableModel> tableSorter;

 
    /**
     * Constructs with the given model.
     */
    public ChannelPanel(final ConfigModel model) {
        ConfigTool.getLogger().info("Building results panel");

        setLayout(new BorderLayout());

        // The table model reads its rows from the shared ConfigModel each time it is asked, so a
        // data change must be fired after the ConfigModel changes for the table to redraw.
        this.tableModel = new ChannelTableModel(model);
        tableSorter = new TableRowSorter<ChannelTableModel>(tableModel);
        channelTable = new JTable();
        // Single selection keeps getSelectedRow meaningful as the one chosen channel.
        channelTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        channelTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        channelTable.setRowSorter(tableSorter);
        // Every cell is drawn 60 pixels tall, and that is the height each DetailsPanel gets.
        channelTable.setRowHeight(60);
        // Every value in the single column is a WebChannel, so this renderer draws all cells; a
        // new DetailsPanel is made on each call rather than reused.
        channelTable.setDefaultRenderer(WebChannel.class, new TableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int column) {
                DetailsPanel panel = new DetailsPanel();
                int i = -1;
                int n = -1;
                WebChannel channel = (WebChannel)value;
                // The lineup index is -1 when the channel is not in the lineup, so after adding
                // one, i is 0 for that case. For index 4 and a channel offset of 100, i is 5 and n
                // is 105; for index -1 the panel gets -1 and -1 instead.
                i = model.getIndexOfChannelInLineup(channel);
                i = i+1; // display starting from 1
                n = i+model.getChannelOffset();
                if (i!=0) {
                    panel.setLineupChannel(i, n, channel);
                }
                else {
                    panel.setLineupChannel(-1, -1, channel);
                }
                // Selected rows get an opaque light grey background; others are left non-opaque so
                // the table's own background shows.
                if (isSelected) {
                    panel.setOpaque(true);
                    panel.setBackground(Color.lightGray);
                }
                else {
                    panel.setOpaque(false);
                }
                return panel;
            }
        });

        //
        // Listens for mouse clicks. Right mouse click causes popup menu.
        //
        MouseAdapter mouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The equality holds only when the right button mask is the whole modifier set, so
                // a right click with Shift or Ctrl held does not open the menu.
                if (e.getModifiers() == MouseEvent.BUTTON3_MASK) {
                    showPopupMenu(e);
                }
            }
        };
        channelTable.addMouseListener(mouseListener);

        channelTable.setModel(tableModel);

        // Fires on every change to the selection model, including the clears and sets made by the
        // event methods below, so listeners hear about those changes as well as user clicks.
        channelTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                channelSelected();
            }
        });

        final JScrollPane scrollPane = new JScrollPane(channelTable);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Removing both the table header and the scroll pane's header view leaves no title row
        // above the lone column.
        channelTable.setTableHeader(null);
        scrollPane.setColumnHeaderView(null);
        add(scrollPane, BorderLayout.CENTER);

        ConfigTool.getLogger().info("Built results panel");
    }

    /**
     * Sends each listener the channel when a row is selected, or channelDeselected when none is;
     * with no listeners registered nothing happens.
     */
    private void channelSelected() {
        WebChannel selectedChannel = getChannel();
        for (ChannelSelectionListener listener : selectLsnrs) {
            if (selectedChannel != null) {
                listener.channelSelected(selectedChannel);
            } else {
                listener.channelDeselected();
            }
        }
    }

    private void showPopupMenu(MouseEvent event) {
        //
        // Select channel that user clicked on.
        //
        Point p = event.getPoint();
        // rowAtPoint gives the view row under the click, and it is selected first so menu actions
        // act on that channel through getChannel.
        int row = channelTable.rowAtPoint(p);
        channelTable.getSelectionModel().setSelectionInterval(row, row);
        //
        // Display popup menu, if non-empty.
        //
        if (popupMenu.getComponentCount() > 0) {
            int x = event.getX();
            int y = event.getY();
            popupMenu.show(channelTable, x, y);
        }
    }

    /**
     * Returns the selected channel, or null if none.
     * 
     * @return the selected channel rep, or null if none.
     */
    public WebChannel getChannel() {
        // The selected row is a view index, where -1 means nothing is selected; it is converted
        // through the sorter before the model lookup.
        int selectedViewRow = channelTable.getSelectedRow();
        if (selectedViewRow >= 0) {
            int rowIx = tableSorter.convertRowIndexToModel(selectedViewRow);
            return tableModel.getRow(rowIx);
        }
        return null;
    }

    /**
     * @see uk.co.pellator.config.actions.ChannelProvider#channelsDisplayed(boolean)
     */
    public void channelsDisplayed(final boolean hasResults) {
        ConfigTool.getLogger().info("New search results event");
        // The table is refreshed, its first row selected and its columns sized only when there are
        // results; focus moves to the table either way.
        if (hasResults) {
            tableModel.fireTableDataChanged();
            if (tableModel.getRowCount() > 0) {
                channelTable.setRowSelectionInterval(0, 0);
            }
            fitToData();
        }
        channelTable.requestFocus();
    }

    /**
     * Refreshes the table, keeping the selected row.
     */
    public void channelsRefreshed(final boolean hasResults) {
        if (hasResults) {
            // Firing a data change drops the selection, so the view row is saved first and
            // restored afterwards, when it still exists.
            int row = channelTable.getSelectedRow();
            tableModel.fireTableDataChanged();
            if (row >= 0 && row < channelTable.getRowCount()) {
                channelTable.setRowSelectionInterval(row, row);
            }
        }
        channelTable.requestFocus();
    }

    /**
     * Sets each column to the larger of its header text width plus WIDTH_PADDING and its widest
     * cell text, measured with the table font, then lets the table fit the columns to its space.
     * Cell text is the value's toString, and the padding is not added to it. With the empty column
     * name the header part is 8 pixels, so a widest cell of 120 pixels gives a width of 120.
     */
    private void fitToData() {
        Font font = channelTable.getFont();
        FontMetrics fontMetrics = channelTable.getFontMetrics(font);

        TableColumnModel colModel = channelTable.getColumnModel();
        TableModel dataModel = channelTable.getModel();

        int columns = channelTable.getColumnCount();
        int rows = channelTable.getRowCount();

        int[] widths = new int[columns];
        for (int col = 0; col < columns; ++col) {
            TableColumn column = colModel.getColumn(col);
            widths[col] =
                    fontMetrics.stringWidth(String.valueOf(column.getHeaderValue()))
                            + WIDTH_PADDING;
            for (int row = 0; row < rows; ++row) {
                String data = String.valueOf(dataModel.getValueAt(row, col));
                int cellWidth = fontMetrics.stringWidth(data);
                widths[col] = Math.max(widths[col], cellWidth);
            }

            column.setWidth(widths[col]);
        }

        // One sizeColumnsToFit call is made per column once all measured widths are set.
        for (int col = 0; col < columns; ++col) {
            channelTable.sizeColumnsToFit(col);
        }
    }

    /**
     * @see uk.co.pellator.config.actions.ChannelListener#channelEdited(boolean,
     *      uk.co.pellator.configdb.WebChannel)
     */
    public void channelEdited(final boolean tableChanged,
                              final WebChannel channelRep) {
        ConfigTool.getLogger().info("channel edited");
        // The channel's model index is the row that gets selected. The selection listener fires
        // for that change, and channelSelected is called again below so listeners are also told
        // when tableChanged is false.
        if (tableChanged) {
            tableModel.fireTableDataChanged();
            int row = tableModel.getIndexOf(channelRep);
            // Clearing first means a change is fired even when the channel lands on the row that
            // was already selected.
            channelTable.clearSelection();
            channelTable.setRowSelectionInterval(row, row);
        }
        channelSelected();
        channelTable.requestFocus();
    }

    /**
     * @see uk.co.pellator.config.actions.ChannelListener#channelAdded(boolean,
     *      uk.co.pellator.configdb.WebChannel)
     */
    public void channelAdded(final boolean tableChanged,
                             final WebChannel channelRep) {
        ConfigTool.getLogger().info("channel added");

        // Refreshes the table and selects the added channel the same way channelEdited does.
        if (tableChanged) {
            tableModel.fireTableDataChanged();
            int row = tableModel.getIndexOf(channelRep);
            channelTable.clearSelection();
            channelTable.setRowSelectionInterval(row, row);
        }
        channelSelected();
        channelTable.requestFocus();
    }

    /**
     * @see uk.co.pellator.config.actions.ChannelListener#channelDeleted(boolean,
     *      uk.co.pellator.configdb.WebChannel)
     */
    public void channelDeleted(final boolean tableChanged,
                               final WebChannel channelRep) {
        ConfigTool.getLogger().info("channel deleted");
        if (tableChanged) {
            // When a row was selected, clearing it already sends channelDeselected through the
            // selection listener. The call below repeats that, and when tableChanged is false it
            // reports whatever is still selected.
            tableModel.fireTableDataChanged();
            channelTable.clearSelection();
        }
        channelSelected();
        channelTable.requestFocus();
    }

    /**
     * Register a channel selection listener with this panel.
     * 
     * @param lsnr
     *            the channel selection listener to add.
     */
    public void addChannelSelectionListener(ChannelSelectionListener lsnr) {
        // Listeners are called in the order they were added; a listener added twice is called
        // twice.
        selectLsnrs.add(lsnr);
    }

    /**
     * Add the specified menu item to the popup menu.
     * 
     * @param action
     *            the menu item action to add.
     */
    public void addPopupMenuAction(Action action) {
        // Items appear in the popup in the order they are added, after any earlier items and
        // separators.
        popupMenu.add(action);
    }

    /** Add a separator line to the popup menu. */
    public void addPopupMenuSeparator() {
        popupMenu.addSeparator();
    }

    /**
     * @see uk.co.pellator.config.actions.EncoderListener#encoderStarted(boolean)
     */
    public void encoderStarted(boolean standalone) {
        // The standalone flag is not used: rows are redrawn and the selection cleared either way.
        tableModel.fireTableDataChanged();
        // When a row was selected, clearing it makes every listener receive channelDeselected.
        channelTable.clearSelection();
    }

    /**
     * @see uk.co.pellator.config.actions.EncoderListener#encoderStopped(boolean)
     */
    public void encoderStopped(boolean standalone) {
        // The standalone flag is not used here either.
        tableModel.fireTableDataChanged();
        // Clears the selection as encoderStarted does, so listeners get channelDeselected when a
        // row was selected.
        channelTable.clearSelection();
    }

}
