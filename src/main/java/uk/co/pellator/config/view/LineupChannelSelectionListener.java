package uk.co.pellator.config.view;

import uk.co.pellator.configdb.WebChannel;

/**
 * Interface representing a listener for lineup channel selection events.
 */
public interface LineupChannelSelectionListener {
	/**
	 * Called when the user selects a channel from the lineup.
	 */
	public void lineupChannelSelected(int lineupChannelNumber, WebChannel selectedChannel);

	/**
	 * Called when the user deselects a channel from the lineup.
	 */
	public void lineupChannelDeselected();
}
//end LineupChannelSelectionListener
