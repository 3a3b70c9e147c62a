/*
 * Declares the remote calls that EpgPluginClient makes through its stub. Every method declares
 * Exception, which covers the RemoteException that RMI requires for methods of a Remote interface.
 * The arguments include TreeMaps, WebChannel values and arrays, so they must be serializable to
 * cross the connection.
 */
package uk.co.pellator.epgplugin;

import java.rmi.Remote;
import java.util.TreeMap;

import uk.co.pellator.configdb.WebChannel;

public interface EpgPluginRemote extends Remote {

	public void encoderIsAlive() throws Exception;

	public void updateChannels(TreeMap<String, WebChannel> channels,
			TreeMap<String, String> renamedCallSigns) throws Exception;

	/**
	 * The channels here are keyed by Integer, whereas updateChannels takes String keys and a
	 * separate map of renamed call signs.
	 */
	public void updateLineup(int lineupId, TreeMap<Integer, WebChannel> webChannels)
			throws Exception;

	public void removeLineup() throws Exception;

	// Add a show, under the show id that addAiring names

	public boolean addShow(String title, String primeTitle, String episodeName,
			String desc, long duration, String category, String subCategory,
			String[] people, byte[] roles,
			String rated, String[] expandedRatings, String year,
			String parentalRating, String[] bonus, String showId, String language,
			long originalAirDate) throws Exception;

	// Add an airing time for a show

	public boolean addAiring(String showId, String channel, long showtime,
			long length) throws Exception;

	public void startEncoder() throws Exception;

	public void stopEncoder() throws Exception;

	public void ping() throws Exception;

}
