package uk.co.pellator.config.actions;

import uk.co.pellator.configdb.WebChannel;

/**
 * Views which alter lineup channels must implement this interface to be
 * informed when the channel displays are updated
 */
public interface LineupChannelListener {

  // Informs listeners that the lineup channels were displayed
  public void lineupChannelsDisplayed(final boolean result);

  // Informs listeners that a channel was added
  public void lineupChannelAdded(final boolean result,
      final int phyChannelNo, final WebChannel channel);

  // Informs listeners that a channel was edited
  public void lineupChannelEdited(final boolean result,
      final int phyChannelNo, final WebChannel channel);

  // Informs listeners that a channel was removed
  public void lineupChannelDeleted(final boolean result, final int phyChannelNo);

}
