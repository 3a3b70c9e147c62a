package uk.co.pellator.config.actions;

import uk.co.pellator.configdb.WebChannel;

/**
 * Lineup actions treat -1 from getLineupPhyChanNo as meaning nothing is selected.
 */
public interface LineupChannelProvider {
	
    // Returns the physical channel number of the channel selected by the user
  public int getLineupPhyChanNo();
  
  // Returns the channel selected by the user
  public WebChannel getLineupChannel();
  
}
