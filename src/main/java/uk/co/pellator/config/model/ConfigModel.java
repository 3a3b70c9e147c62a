package uk.co.pellator.config.model;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.actions.EncoderListener;
import uk.co.pellator.config.actions.SageTVListener;
import uk.co.pellator.configdb.ConfigDb;
import uk.co.pellator.configdb.ConfigDbRemote;
import uk.co.pellator.configdb.PropertiesFile;
import uk.co.pellator.configdb.SeedNode;
import uk.co.pellator.configdb.SeedPlugin;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.epgplugin.EpgPluginClient;
import uk.co.pellator.logger.LoggingManager;
import uk.co.pellator.utils.RmiHelper;
import uk.co.pellator.utils.WrapperUtils;
import uk.co.pellator.webepggrabber.Grabber;

import xmltv.Tv;

/**
 * The Class ConfigModel. Provides a Model for the Config utility. Handles all
 * configDb calls, grabbing and launching of the Wrapper and SageTV
 * notification.
 */
public class ConfigModel {

	/** The config db. */
	private ConfigDbRemote configDb;

	/** The channels. */
	private TreeMap<String, WebChannel> channels = new TreeMap<String, WebChannel>();

	/** The lineup. */
	private TreeMap<Integer, WebChannel> lineup = new TreeMap<Integer, WebChannel>();

	private int offset;

	/** The sage tv. */
	private EpgPluginClient sageTv;

	/** The remote host. */
	private static String remoteHost;

	/** The remote port. */
	private static int remotePort;

	/**
	 * Static, shared by all models and set by setConnectionDetails.
	 */
	private static boolean canBeStandalone;

	/**
	 * Static; true while the local database is used in place of the remote encoder.
	 */
	private static boolean isStandalone;

	private Logger logger;

	private ArrayList<EncoderListener> encoderListeners = new ArrayList<EncoderListener>();

	private ArrayList<SageTVListener> sageTvListeners = new ArrayList<SageTVListener>();
	
	/**
	 * Instantiates a new config model.
	 * 
	 * @param logger
	 *            The logger to use
	 * @throws Exception
	 *             if any error occurs
	 */
	public ConfigModel(Logger logger) throws Exception {
		this.logger = logger;
	}

	/**
	 * Adds the channel to lineup.
	 * 
	 * @param channel
	 *            the channel
	 * @return the physical channel number assigned
	 * @throws Exception
	 *             the exception
	 */
	public int addChannelToLineup(WebChannel channel) throws Exception {
		ConfigDbRemote aCnf = getConfigDb();
		// The database assigns the physical number, so the lineup is reloaded rather than updated
		// locally.
		int aPhyChanNo = aCnf.addChannelToLineup(channel);
		lineup = aCnf.getLineup();
		EpgPluginClient aEpg = getSageTv();
		if (aEpg != null) {
			// Channels are sent before the lineup, then an EPG is built and sent for just the new
			// channel.
			aEpg.updateChannels(channels, new TreeMap<String, String>());
			aEpg.updateLineup(offset, lineup);
			Grabber aGrabber = new Grabber(ConfigTool.logger, aCnf);
			aGrabber.sendToSage(aGrabber.buildEpg(aPhyChanNo), aEpg);
		}
		return aPhyChanNo;
	}

	/**
	 * Delete channel from lineup.
	 * 
	 * @param phyChanNo
	 *            the phy chan no
	 * @throws Exception
	 *             the exception
	 */
	public void deleteChannelFromLineup(int phyChanNo) throws Exception {
		ConfigDbRemote aCnf = getConfigDb();
		aCnf.deleteChannelFromLineup(phyChanNo);
		lineup = aCnf.getLineup();
		EpgPluginClient aEpg = getSageTv();
		if (aEpg != null) {
			aEpg.updateChannels(channels, new TreeMap<String, String>());
			aEpg.updateLineup(offset, lineup);
		}
	}

	/**
	 * Move up lineup channel.
	 * 
	 * @param phyChanNo
	 *            the phy chan no
	 * @throws Exception
	 *             the exception
	 */
	public void moveUpLineupChannel(int phyChanNo) throws Exception {
		ConfigDbRemote aCnf = getConfigDb();
		// Only the lineup is resent since moving a channel leaves the channel set unchanged.
		aCnf.moveUpLineup(phyChanNo);
		lineup = aCnf.getLineup();
		EpgPluginClient aEpg = getSageTv();
		if (aEpg != null) {
			aEpg.updateLineup(offset, lineup);
		}
	}

	/**
	 * Move down lineup channel.
	 * 
	 * @param phyChanNo
	 *            the phy chan no
	 * @throws Exception
	 *             the exception
	 */
	public void moveDownLineupChannel(int phyChanNo) throws Exception {
		ConfigDbRemote aCnf = getConfigDb();
		aCnf.moveDownLineup(phyChanNo);
		lineup = aCnf.getLineup();
		EpgPluginClient aEpg = getSageTv();
		if (aEpg != null) {
			aEpg.updateLineup(offset, lineup);
		}
	}

	/**
	 * Adds a Channel.
	 * 
	 * @param channel
	 *            the new channel
	 * @throws Exception
	 *             the exception
	 */
	public void addChannel(WebChannel channel) throws Exception {
		getConfigDb().addChannel(channel);
		channels.put(channel.getCallSign(), channel);
		EpgPluginClient aEpg = getSageTv();
		if (aEpg != null) {
			aEpg.updateChannels(channels, new TreeMap<String, String>());
		}
	}

	/**
	 * Edits the Channel.
	 * 
	 * @param callSign
	 *            the call sign
	 * @param name
	 *            the name
	 * @param channel
	 *            the channel
	 * @throws Exception
	 *             the exception
	 */
	public void editChannel(String callSign, String name, WebChannel channel)
			throws Exception {
		getConfigDb().editChannel(callSign, name, channel);
		// When the call sign changed, the old key is removed so the cache does not hold the
		// channel twice.
		if (!callSign.equals(channel.getCallSign())) {
			channels.remove(callSign);
		}
		channels.put(channel.getCallSign(), channel);
		lineup = getConfigDb().getLineup();
		TreeMap<String, String> aMap = new TreeMap<String, String>();
		// Maps the new call sign to the old one so SageTV can carry over the renamed channel.
		aMap.put(channel.getCallSign(), callSign);
		EpgPluginClient aEpg = getSageTv();
		if (aEpg != null) {
			aEpg.updateChannels(channels, aMap);
		}
	}

	/**
	 * Deletes the channel.
	 * 
	 * @param channel
	 *            the channel
	 * @throws Exception
	 *             the exception
	 */
	public void deleteChannel(WebChannel channel) throws Exception {
		getConfigDb().deleteChannel(channel);
		channels.remove(channel.getCallSign());
		EpgPluginClient aEpg = getSageTv();
		if (aEpg != null) {
			aEpg.updateChannels(channels, new TreeMap<String, String>());
		}
	}

	/**
	 * Gets the number channels.
	 * 
	 * @return the number channels
	 */
	public int getNumberChannels() {
		return channels.size();
	}

	/**
	 * Gets the number lineup channels.
	 * 
	 * @return the number lineup channels
	 */
	public int getNumberLineupChannels() {
		// Returns the highest physical channel number, not the entry count: keys 1, 2 and 5 give
		// 5. An empty lineup gives 0.
		int aNumber = 0;
		Iterator<Integer> aIt = lineup.keySet().iterator();
		while (aIt.hasNext()) {
			int aInt = aIt.next().intValue();
			if (aInt > aNumber) {
				aNumber = aInt;
			}
		}
		return aNumber;
	}

	/**
	 * Gets the channel.
	 * 
	 * @param row
	 *            the row
	 * @return the channel
	 */
	public WebChannel getChannel(int row) {
		// Rows follow call-sign order because channels is a TreeMap, the same order
		// getIndexOfChannel uses.
		ArrayList<WebChannel> aList = new ArrayList<WebChannel>(channels
				.values());
		return aList.get(row);
	}

	/**
	 * Gets the lineup channel.
	 * 
	 * @param row
	 *            the row
	 * @return the lineup channel
	 */
	public WebChannel getLineupChannel(int row) {
		// Lineup keys are physical channel numbers starting at 1, so row 0 looks up channel 1.
		// Returns null when that number has no entry.
		return lineup.get(row + 1);
	}

	/**
	 * Gets the channel index in lineup.
	 * 
	 * @param channel
	 *            the channel
	 * @return the channel index in lineup
	 */
	public int getIndexOfChannelInLineup(WebChannel channel) {
		// Matches by call sign and returns the physical number minus one, the same row numbering
		// as getLineupChannel. Returns -1 if the channel is null or absent.
		int aIndex = -1;
		if (channel != null) {
			Set<Entry<Integer, WebChannel>> aEntries = lineup.entrySet();
			for (Entry<Integer, WebChannel> aEntry : aEntries) {
				WebChannel aChannel = aEntry.getValue();
				int aKey = aEntry.getKey() - 1;
				if (aChannel.getCallSign().equals(channel.getCallSign())) {
					aIndex = aKey;					
					break;
				}
			}
		}
		return aIndex;
	}

	public int getIndexOfChannel(WebChannel channel) {
		List<String> aList = new ArrayList<String>(channels.keySet());
		int aIndex = aList.indexOf(channel.getCallSign());
		return aIndex;
	}

	/**
	 * Gets the channel offset.
	 * 
	 * @return the channel offset
	 */
	public int getChannelOffset() {
		return offset;
	}

	/**
	 * Sets the channel offset.
	 * 
	 * @param offset
	 *            the new channel offset
	 * @throws Exception
	 *             the exception
	 */
	public void setChannelOffset(int offset) throws Exception {
		// The database is written first, so the cached offset only changes if that call succeeds.
		getConfigDb().setChannelOffset(offset);
		this.offset = offset;
	}	

	/**
	 * Max phy chan no of lineup
	 * 
	 * @return the int
	 */
	public int getMaxPhyChanNo() {
		// An empty lineup gives -1 here, unlike getNumberLineupChannels which gives 0.
		int aMax = -1;
		if (lineup.lastEntry() == null) {
			return aMax;
		} else {
			return lineup.lastEntry().getKey();
		}
	}	

	/**
	 * Gets the seed plugin.
	 * 
	 * @param type
	 *            the type
	 * @return the seed plugin, or null if it cannot be located
	 */
	public SeedPlugin getSeedPlugin(String type)  {
		try {
			// Failures are logged and turned into a null result rather than thrown.
			return getConfigDb().getSeedPlugin(type);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to locate seed plugin for type "+type, e);
			return null;
		}
	}

	/**
	 * Gets the seed props.
	 * 
	 * @param seedplugin
	 *            the seedplugin
	 * @param reverse
	 *            the reverse
	 * @return the seed props
	 * @throws Exception
	 *             the exception
	 */
	public PropertiesFile getSeedProps(String seedplugin, String reverse)
			throws Exception {
		return getConfigDb().getSeedProps(seedplugin, reverse);
	}

	/**
	 * Gets the type props.
	 * 
	 * @param type
	 *            the type
	 * @return the type props
	 * @throws Exception
	 *             the exception
	 */
	public PropertiesFile getTypeProps(String type) throws Exception {
		return getConfigDb().getTypeProps(type);
	}

	/**
	 * Gets the channel types.
	 * 
	 * @return the channel types
	 * @throws Exception
	 *             the exception
	 */
	public HashMap<String, String> getChannelTypes() throws Exception {
		return getConfigDb().getChannelTypes();
	}

	/**
	 * Loads the images into the web channel.
	 * 
	 * @param aWebChannel
	 *            the web channel
	 * @throws Exception
	 *             the exception
	 */
	public void getImages(WebChannel aWebChannel) throws Exception {
		aWebChannel.setImages(getConfigDb().getImages(aWebChannel));
	}

	/**
	 * Run grabber.
	 * 
	 * @param value
	 *            the value
	 * @throws Exception
	 *             the exception
	 */
	public void runGrabber(String value) throws Exception {
		EpgPluginClient aEpg = getSageTv();
		if (aEpg != null) {
			// Uses the configDb field as it stands, without the ping and reconnect done by
			// getConfigDb.
			Grabber aGrabber = new Grabber(ConfigTool.logger, configDb);
			Tv aTv;
			// "0" grabs every channel; any other value is parsed as one physical channel number
			// and must be numeric.
			if (value.equals("0")) {
				aTv = aGrabber.buildEpg();
			} else {
				aTv = aGrabber.buildEpg(Integer.parseInt(value));
			}
			aGrabber.sendToSage(aTv, aEpg);
		}

	}

	/**
	 * Send lineup to sage.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void sendLineupToSage() throws Exception {
		EpgPluginClient aEpg = getSageTv();
		if (aEpg != null) {
			aEpg.updateChannels(channels, new TreeMap<String, String>());
			aEpg.updateLineup(offset, lineup);
		}
	}

	/**
	 * Removes the lineup from sage.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void removeLineupFromSage() throws Exception {
		EpgPluginClient aEpg = getSageTv();
		if (aEpg != null) {
			aEpg.removeWebFeedEncoderLineup();
		}
	}

	/**
	 * Launches the Wrapper
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void startEncoder() throws Exception {
		// After the local Wrapper starts or stops, the database is reopened so the model switches
		// between the remote encoder and the local database.
		if (canBeStandalone) {
			WrapperUtils.startEncoder(LoggingManager.getInstallDirectory(),
					remoteHost, remotePort);
			openConfigDb();
		} else {
			EpgPluginClient aEpg = getSageTv();
			if (aEpg != null) {
				aEpg.startEncoder();
			}
		}
	}

	/**
	 * Stops the Wrapper
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void stopEncoder() throws Exception {
		if (canBeStandalone) {
			WrapperUtils.stopEncoder(LoggingManager.getInstallDirectory(),
					remoteHost, remotePort);
			openConfigDb();
		} else {
			EpgPluginClient aEpg = getSageTv();
			if (aEpg != null) {
				aEpg.stopEncoder();
			}
		}
	}

	/**
	 * Checks if is standalone.
	 * 
	 * @return true, if is standalone
	 */
	public boolean isStandalone() {
		return isStandalone;
	}

	/**
	 * Gets the sage tv if available.
	 * 
	 * @return the sage tv
	 */
	private EpgPluginClient getSageTv() {
		// The cached client is pinged before each use; a failed ping forces a fresh connection
		// attempt.
		if (sageTv != null) {
			try {
				sageTv.ping();
			} catch (Exception e) {
				sageTv = null;
			}
		}
		if (sageTv == null) {
			openSageTV();
		}
		return sageTv;
	}

	/**
	 * Open sage tv.
	 */
	private void openSageTV() {
		try {
			// Listeners hear the outcome of every attempt, so they may get repeated stopped events
			// while SageTV stays unreachable.
			sageTv = EpgPluginClient.instance(remoteHost, remotePort);
			notifySageTvListeners(true);
		} catch (Exception e) {
			sageTv = null;
			notifySageTvListeners(false);
		}
	}

	/**
	 * Gets the config db if available.
	 * 
	 * @return the config db
	 * @throws Exception
	 *             the exception
	 */
	private ConfigDbRemote getConfigDb() throws Exception {
		// A remote connection is pinged and dropped on failure so it is reopened below; a
		// standalone local database is not pinged this way.
		if ((configDb != null) && (!isStandalone())) {
			try {
				configDb.ping();
			} catch (Exception e) {
				configDb = null;
			}
		} 
		// When standalone, switch to the remote encoder once it is reachable
		if ((configDb != null) && (isStandalone())) {
			try {
				ConfigDbRemote aCnf = (ConfigDbRemote) RmiHelper.lookup(
						remoteHost, remotePort, "WebFeedEncoder");
				aCnf.ping();
				configDb = null;
			} catch (Exception e) {
				// Encoder not reachable, stay standalone
			}
		} 
		if (configDb == null) {
			openConfigDb();
		}
		return configDb;
	}

	/**
	 * The config database is opened first; if it throws, SageTV is not opened.
	 */
	public void open() throws Exception {
		openConfigDb();	
		openSageTV();
	}
	
	/**
	 * Open config db. Opens the ConfigDb remote interface if the encoder is
	 * reachable. Otherwise, opens the ConfigDb for local use.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	private void openConfigDb() throws Exception {
		// Tells listeners whether the encoder was reached; it stays false when the local database
		// is opened instead.
		boolean aOpenedRemote = false;
		try {
			configDb = (ConfigDbRemote) RmiHelper.lookup(remoteHost,
					remotePort, "WebFeedEncoder");
			configDb.ping();
			isStandalone = false;
			aOpenedRemote = true;
		} catch (Throwable e) {
			logger.info("Failed to connect to web feed encoder at "+remoteHost+":"+remotePort);
			// Falling back to the local database is allowed only when setConnectionDetails found
			// the encoder on this machine.
			if (!canBeStandalone) {
				throw new Exception("Failed to access configuration", e);
			}
			logger.info("Opening standalone");
			configDb = ConfigDb.instance();
			isStandalone = true;
		}
		// Every (re)open replaces the cached channels, lineup and offset, so local edits not
		// written to configDb are lost.
		channels = configDb.getChannels();
		lineup = configDb.getLineup();
		offset = configDb.getChannelOffset();
		notifyEncoderListeners(aOpenedRemote,isStandalone);
	}

	/**
	 * Sets the connection details.
	 * 
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 */
	public static void setConnectionDetails(String host, int port)
			throws UnknownHostException {
		remoteHost = host;
		remotePort = port;
		InetAddress aIpAddress = InetAddress.getLocalHost();
		String aLocalAddress = aIpAddress.getHostAddress();
		String aShortName = aIpAddress.getHostName();
		// canBeStandalone is true only when the host names this machine and the encoder's props
		// file exists.
		canBeStandalone = false;
		if ("localhost".equals(remoteHost) || "127.0.0.1".equals(remoteHost)
				|| aLocalAddress.equals(remoteHost)
				|| aShortName.equals(remoteHost)) {
			File aEncoderFile = new File(LoggingManager.getInstallDirectory()
					+ File.separator + "config" + File.separator
					+ "encoder.props");
			canBeStandalone = aEncoderFile.exists();
		}
	}

	/**
	 * Gets the root.
	 * 
	 * @param type
	 *            the type
	 * @return the root
	 * @throws Exception
	 *             the exception
	 */
	public SeedNode getRoot(String type) throws Exception {
		return getConfigDb().getRoot(type);
	}

	/**
	 * Gets the branches.
	 * 
	 * @param type
	 *            the type
	 * @param parent
	 *            the parent
	 * @return the branches
	 * @throws Exception
	 *             the exception
	 */
	public TreeSet<SeedNode> getBranches(String type, SeedNode parent)
			throws Exception {
		return getConfigDb().getBranches(type, parent);
	}

	public void addEncoderListener(EncoderListener listener) {
		encoderListeners.add(listener);
	}

	public void notifyEncoderListeners(boolean outcome,boolean isStandalone) {
		Iterator<EncoderListener> i = encoderListeners.iterator();
		while(i.hasNext()) {
			EncoderListener which = i.next();
			// True means the encoder was reached, false that the local database is in use.
			if (outcome==true) {
				which.encoderStarted(isStandalone);
			} else {
				which.encoderStopped(isStandalone);
			}
		}
	}

	public void addSageTvListener(SageTVListener listener) {
		sageTvListeners.add(listener);
	}

	public void notifySageTvListeners(boolean outcome) {
		Iterator<SageTVListener> i = sageTvListeners.iterator();
		while(i.hasNext()) {
			SageTVListener which = i.next();
			if (outcome==true) {
				which.sageTvStarted();
			} else {
				which.sageTvStopped();
			}
		}
	}

	public void startTest(WebChannel channel) throws Exception {
		// These test calls use the current configDb field directly, with no reconnect check.
		configDb.startTest(channel);
	}

	public HashMap<String, ArrayList<String>> getTestLog() {
		try {
			return configDb.getTestLog();
		} catch (Exception e) {
			// Any failure yields an empty log so callers can display it unconditionally.
			return new HashMap<String, ArrayList<String>>();
		}
	}
	
	public String getTestResult() {
		try {
			return configDb.getTestResult();
		} catch (Exception e) {
			// Failures are reported as a result string rather than thrown.
			return "Failed to get test result "+e.getMessage();
		}
	}

	public void stopTest() throws Exception {
		configDb.stopTest();
		
	}
}
