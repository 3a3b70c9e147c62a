/*
 * Adapts the shared ConfigModel to a one-column table whose rows are the model's lineup channels.
 * Each cell holds a WebChannel, so the table picks the WebChannel renderer. Row indexes and
 * physical channel numbers differ by one: getRow adds it and getIndexOf removes it. The model
 * keeps no data of its own, so callers must fire a data change after the ConfigModel changes.
 */
package uk.co.pellator.config.view;

import javax.swing.table.AbstractTableModel;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.view.ResourceHelper;

@SuppressWarnings("serial")
final class LineupTableModel extends AbstractTableModel
{
    private static final int NUMBER_OF_COLUMNS = 1;

    private static final String NO_SUCH_COL_MSG = ResourceHelper
        .getString("config.gui.channel.table.nosuchcolumn.msg");

    private static final String NO_SUCH_ROW_MSG = ResourceHelper.getString("config.gui.channel.table.nosuchrow.msg");

    private final ConfigModel model;

    LineupTableModel(final ConfigModel model)
    {
        super();
        this.model = model;
    }

    @Override
    public int getRowCount()
    {
        return model.getNumberLineupChannels();
    }

    @Override
    public int getColumnCount()
    {
        return NUMBER_OF_COLUMNS;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return WebChannel.class;
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        return "";
    }

    /**
     * Rejects rows outside 0 to row count minus one with a logged IllegalArgumentException before
     * reading the channel.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        confirmValidRowIndex(rowIndex);
        return getChannel(rowIndex);
    }

    private void confirmValidRowIndex(int rowIndex)
    {
        if (rowIndex < 0 || rowIndex >= getRowCount()) {
            ConfigTool.getLogger().severe(NO_SUCH_ROW_MSG);
            throw new IllegalArgumentException(NO_SUCH_ROW_MSG);
        }
    }

    /**
     * Maps a zero-based row to a one-based physical channel number: row 0 gives 1, and the
     * no-selection index -1 gives 0.
     */
    public int getRow(int index)
    {
        return index + 1;
    }

    public int getIndexOf(int phyChanNo)
    {
        return phyChanNo - 1;
    }

    /**
     * Unlike getValueAt, passes the index straight to the ConfigModel without a range check.
     */
    public WebChannel getChannel(int index)
    {
        return model.getLineupChannel(index);
    }
}
