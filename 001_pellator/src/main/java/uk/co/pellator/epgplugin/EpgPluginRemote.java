package uk.co.pellator.epgplugin;

import java.rmi.Remote;
import java.util.TreeMap;

import uk.co.pellator.configdb.WebChannel;

/**
 * This is an RMI interface, so arguments and results are serialized. WebChannel and the map
 * contents must therefore be serializable. Declaring Exception covers the RemoteException that
 * every remote method must allow.
 */
public interface EpgPluginRemote extends Remote {

	public void encoderIsAlive() throws Exception;

	public void updateChannels(TreeMap<String, WebChannel> channels,
			TreeMap<String, String> logoUrls) throws Exception;

	public void updateLineup(int lineupId, TreeMap<Integer, WebChannel> webChannels)
			throws Exception;

	public void removeLineup() throws Exception;

	// Add a show

	public boolean addShow(String id, String title, String subtitle,
			String desc, long length, String rating, String category,
			String[] expandedCategories, byte[] imagePngBytes,
			String imagePngFile, String[] actor, String director,
			String producer, String[] producerRoles, String channel, String network,
			long showtime) throws Exception;

	// Add an airing time for a show

	public boolean addAiring(String showId, String channel, long showtime,
			long length) throws Exception;

	public void startEncoder() throws Exception;

	public void stopEncoder() throws Exception;

	public void ping() throws Exception;

}
