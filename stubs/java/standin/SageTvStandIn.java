/*
 * Stand-in for SageTV, the host program whose EPG plug-in the encoder and the config tool reach
 * over RMI. It binds an EpgPluginRemote as "EpgPlugin" in the RMI registry (starting the registry,
 * or joining the one the encoder already started) and prints every call it gets with what it
 * carried. It carries no logic of the programs themselves and keeps no guide data.
 *
 * Usage: java standin.SageTvStandIn [port]   (registry port, default 1099)
 * It runs until it is stopped (Ctrl-C).
 */
package standin;

import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.epgplugin.EpgPluginRemote;
import uk.co.pellator.utils.RmiHelper;

public class SageTvStandIn extends UnicastRemoteObject implements EpgPluginRemote {

	public SageTvStandIn() throws Exception {
		super();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
		RmiHelper.startupLocalRmiRegistry(port);
		RmiHelper.rebind("localhost", port, "EpgPlugin", new SageTvStandIn());
		print("SageTV stand-in bound as EpgPlugin in the RMI registry on port " + port);
		// The exported object keeps the JVM running until it is stopped.
	}

	private static synchronized void print(String text) {
		System.out.println(new Date() + " " + text);
	}

	public void encoderIsAlive() {
		print("encoderIsAlive");
	}

	public void updateChannels(TreeMap<String, WebChannel> channels,
			TreeMap<String, String> renamedCallSigns) {
		StringBuilder callSigns = new StringBuilder();
		for (WebChannel channel : channels.values()) {
			callSigns.append(callSigns.length() == 0 ? "" : ", ").append(channel.getCallSign());
		}
		print("updateChannels: call signs [" + callSigns + "], second map (new call sign=old call sign) "
				+ renamedCallSigns);
	}

	public void updateLineup(int lineupId, TreeMap<Integer, WebChannel> webChannels) {
		StringBuilder text = new StringBuilder("updateLineup: lineup " + lineupId);
		for (Map.Entry<Integer, WebChannel> entry : webChannels.entrySet()) {
			text.append("\n    ").append(entry.getKey()).append(" ")
					.append(entry.getValue().getCallSign());
		}
		print(text.toString());
	}

	public void removeLineup() {
		print("removeLineup");
	}

	public boolean addShow(String title, String primeTitle, String episodeName,
			String desc, long duration, String category, String subCategory,
			String[] people, byte[] roles,
			String rated, String[] expandedRatings, String year,
			String parentalRating, String[] bonus, String showId, String language,
			long originalAirDate) {
		print("addShow: showId=" + showId + " title=" + title + " primeTitle=" + primeTitle
				+ " episodeName=" + episodeName
				+ "\n    desc=" + desc
				+ "\n    duration=" + duration + " category=" + category + " subCategory=" + subCategory
				+ " people=" + Arrays.toString(people)
				+ " roles=" + (roles == null ? null : roles.length + " bytes")
				+ " rated=" + rated + " expandedRatings=" + Arrays.toString(expandedRatings)
				+ "\n    year=" + year + " parentalRating=" + parentalRating + " bonus=" + Arrays.toString(bonus)
				+ " language=" + language + " originalAirDate=" + originalAirDate);
		// SageTV answers true when it has taken the show.
		return true;
	}

	public boolean addAiring(String showId, String channel, long showtime, long length) {
		print("addAiring: showId=" + showId + " channel=" + channel + " start=" + new Date(showtime)
				+ " (" + showtime + ") length=" + length + " ms");
		return true;
	}

	public void startEncoder() {
		print("startEncoder");
	}

	public void stopEncoder() {
		print("stopEncoder");
	}

	public void ping() {
		print("ping");
	}
}
