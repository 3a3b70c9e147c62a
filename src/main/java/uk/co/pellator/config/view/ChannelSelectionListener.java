package uk.co.pellator.config.view;

import uk.co.pellator.configdb.WebChannel;

/**
 * The listener interface for receiving channelSelection events. The class that is interested in
 * processing a channelSelection event implements this interface. When the channel selection event
 * occurs, that object's appropriate method is invoked.
 */
public interface ChannelSelectionListener {

    /**
     * Invoked when the user selects a new channel to act on or when a table changes row selections.
     * 
     * @param channelRep
     *            the selected channel.
     */
    void channelSelected(WebChannel channelRep);

    /** Invoked when no channel is selected any more. */
    void channelDeselected();

}
