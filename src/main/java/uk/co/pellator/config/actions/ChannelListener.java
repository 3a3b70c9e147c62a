package uk.co.pellator.config.actions;

import uk.co.pellator.configdb.WebChannel;

/**
 * Views which alter channels must implement this interface to be informed when
 * the channel displays are updated
 */
public interface ChannelListener {

  // Informs listener that the channels were displayed
  public void channelsDisplayed(final boolean result);

  // Informs listener that a channel was added
  public void channelAdded(final boolean result, final WebChannel channel);

  // Informs listener that a channel was edited
  public void channelEdited(final boolean result, final WebChannel channel);

  // Informs listener that a channel was removed
  public void channelDeleted(final boolean result, final WebChannel channel);

}
