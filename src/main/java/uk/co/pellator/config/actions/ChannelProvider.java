package uk.co.pellator.config.actions;

import uk.co.pellator.configdb.WebChannel;

/**
 * If an action is acting on user channel selection then it should implement
 * this interface in order to provide the handler with the user selected
 * channel.
 */
public interface ChannelProvider {

  // Returns the channel selected by the user
  public WebChannel getChannel();

}
