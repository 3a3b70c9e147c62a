/*
 * Keeps one shared client for each process that forwards calls to a remote EpgPluginRemote object
 * obtained through RmiHelper under the name "EpgPlugin". Either factory method creates the client
 * lazily on its first call, and every later call returns that same object. Each public method
 * passes its arguments to the remote stub unchanged and returns or throws what the stub does. The
 * methods cover channels and lineups, shows and airings, and the encoder's lifecycle.
 */
package uk.co.pellator.epgplugin;

import java.util.TreeMap;

import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.utils.RmiHelper;

public class EpgPluginClient {
	
	/**
	 * Both factory methods share this field, so the first call fixes the host and port. A later
	 * call with different arguments still gets the existing client.
	 */
	private static EpgPluginClient instance = null;
	
	private EpgPluginRemote sageTv;

    /**
     * Synchronized so that two threads can't both see null and build two clients. If the lookup
     * throws, the field stays null and the next call tries again.
     */
    public static synchronized EpgPluginClient instance(String host, int port)
	    throws Exception {
		if (instance == null) {
			instance = new EpgPluginClient(host, port);
		}		
		return instance;
	}
	
	public static synchronized EpgPluginClient instance() throws Exception {
		if (instance == null) {
			instance = new EpgPluginClient();
		}		
		return instance;
	}
	
	/**
	 * Same as the two-argument constructor with host localhost and port 1099.
	 */
	public EpgPluginClient() throws Exception {
		sageTv = (EpgPluginRemote) RmiHelper.lookup("localhost", 1099,
				"EpgPlugin");
	}
	
	public EpgPluginClient(String host, int port) throws Exception {
		sageTv = (EpgPluginRemote) RmiHelper.lookup(host, port,
				"EpgPlugin");
	}

	public void encoderIsAlive() throws Exception {
		sageTv.encoderIsAlive();		
	}

	public void updateChannels(TreeMap<String, WebChannel> channels, 
			TreeMap<String, String> renamedCallSigns) throws Exception {
		sageTv.updateChannels(channels, renamedCallSigns);
	}

	public void updateLineup(int lineupId, TreeMap<Integer, WebChannel> channels)
			throws Exception {
		sageTv.updateLineup(lineupId, channels);
	}

	/**
	 * Forwards to removeLineup, which takes no lineup id.
	 */
	public void removeWebFeedEncoderLineup() throws Exception {
		sageTv.removeLineup();
	}

	/**
	 * Every argument goes through as given, including the parallel people and roles arrays. The
	 * boolean result comes from the remote side.
	 */
	public boolean addShow(String title, String primeTitle, String episodeName,
			String desc, long duration, String category, String subCategory,
			String[] people, byte[] roles,
			String rated, String[] expandedRatings, String year,
			String parentalRating, String[] bonus, String showId, String language,
			long originalAirDate) throws Exception {
		return sageTv.addShow(title, primeTitle, episodeName, desc, duration, category, subCategory,
				people, roles, rated, expandedRatings, year,
				parentalRating, bonus, showId, language, originalAirDate);
	}

	public boolean addAiring(String showId, String channel, long showtime,
			long length) throws Exception {
		return sageTv.addAiring(showId, channel, showtime, length);
	}

	public void startEncoder() throws Exception {
		sageTv.startEncoder();
	}

	public void stopEncoder() throws Exception {
		sageTv.stopEncoder();		
	}

    public void ping() throws Exception {
		sageTv.ping();		
	}

}
