package uk.co.pellator.config.view;

import javax.swing.table.AbstractTableModel;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.view.ResourceHelper;

/**
 * Defines the table model to display the channel data in.
 * 
 */
final class ChannelTableModel extends AbstractTableModel {

    /** The number of columns in the channel table. */
    private static final int NUMBER_OF_COLUMNS = 1;

    /** The message displayed when an invalid column is requested. */
    private static final String NO_SUCH_COL_MSG =
            ResourceHelper.getString("config.gui.channel.table.nosuchcolumn.msg");

    /** The message displayed when an invalid row is requested. */
    private static final String NO_SUCH_ROW_MSG =
            ResourceHelper.getString("config.gui.channel.table.nosuchrow.msg");

    /** The channels model to retrieve the channel rows from. */
    private final ConfigModel model;

    /**
     * Construct the channel table model a model. The model provides access to the struct that
     * gives access to displayed channel data.
     * 
     * @param model
     *            the channels model to retrieve the channel rows from.
     */
    ChannelTableModel(final ConfigModel model) {
        this.model = model;
    }

    /*
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
        // The row count is read live from the ConfigModel. The panel must fire a data change after
        // the model's channels change, or the table shows stale rows.
        return model.getNumberChannels();
    }

    /*
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        return NUMBER_OF_COLUMNS;
    }

    /*
     * @see javax.swing.table.DefaultTableModel#getColumnClass(int)
     */
    public Class<?> getColumnClass(int columnIndex) {
        // Every column reports WebChannel, which makes the table use the WebChannel renderer set
        // in ChannelPanel.
        return WebChannel.class;
    }

    /*
     * @see javax.swing.table.DefaultTableModel#getColumnName(int)
     */
    public String getColumnName(final int col) {
        // The name is empty. With the header removed in ChannelPanel, width fitting counts only
        // padding for the header.
        return "";
    }

    /*
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(final int row, final int col) {
        // The column index is not checked since there is one column. An out-of-range row is logged
        // as severe and throws IllegalArgumentException.
        confirmValidRowIndex(row);
        return getChannel(row);
    }

    /**
     * Gets the channel rep for the given row index.
     * 
     * @param index
     *            the row index, must be >= 0 and less than the row count.
     * @return the channel rep for the given row index.
     */
    private WebChannel getChannel(final int index) {
        return getRow(index);
    }

    /**
     * Confirms that the given index is a valid row index.
     * 
     * @param index
     *            the row index to check.
     * @throws IllegalArgumentException
     *             if the given index is not a valid row index.
     */
    private void confirmValidRowIndex(final int index)
            throws IllegalArgumentException {
        if ((index < 0) || (index >= getRowCount())) {
            ConfigTool.getLogger().severe(NO_SUCH_ROW_MSG);
            throw new IllegalArgumentException(NO_SUCH_ROW_MSG);
        }
    }

    /**
     * Gets the channel representation for a given channel in the table.
     * 
     * @param rowIndex
     *            the index of the channel to lookup.
     * @return the channel representation for the given channel at the given index in the table, or
     *         <code>null</code> if there is no channel at the given index.
     */
    public WebChannel getRow(final int rowIndex) {
        // There is no bounds check here, unlike getValueAt; out-of-range handling is left to the
        // ConfigModel.
        return model.getChannel(rowIndex);
    }

    /**
     * Returns the index of the given channel in the table.
     * 
     * @param channel
     *            the channel to lookup.
     * @return the index of the given channel in the table, or -1 if none.
     */
    public int getIndexOf(final WebChannel channel) {
        // Returns a model index, not a view index.
        return model.getIndexOfChannel(channel);
    }

}
