/*
 * Drives Grabber.buildEpg over lineups served by a ConfigDbRemote proxy. A loopback HTTP server
 * answers page requests from the pages map by path, which lets GrabberGeneric's day and week pages
 * and description links be checked, alongside GrabberDefault's all-day programmes. The last test
 * hands a grab to sendToSage through a local RMI registry, where a recording EpgPluginRemote
 * captures each call. The static helpers channel and list are also used by GrabberRulesTest.
 */
package uk.co.pellator.webepggrabber;

import static org.junit.Assert.assertEquals;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import uk.co.pellator.configdb.ConfigDbRemote;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.epgplugin.EpgPluginClient;
import uk.co.pellator.epgplugin.EpgPluginRemote;
import uk.co.pellator.logger.LoggingManager;
import uk.co.pellator.utils.TmpFileManager;
import xmltv.Programme;
import xmltv.Tv;

/**
 * The EPG grab of a lineup through Grabber: listing pages from a loopback web server for the
 * generic grabber, the default grabber's all-day programmes, and the result sent to SageTV.
 */
public class GrabberTest {

	private final Logger logger = LoggingManager.getLogger(Grabber.class, "grabber");
	/**
	 * Keys are request paths without the query, so one entry answers every ?d= date of a day URL.
	 */
	private final Map<String, String> pages = new HashMap<String, String>();
	/**
	 * This instance is used only to format expected start and stop times.
	 */
	private final GrabberBase base = new GrabberDefault();
	private HttpServer web;
	private String site;

	@Before
	public void startWeb() throws Exception {
		new java.io.File(LoggingManager.getInstallDirectory() + "tmp").mkdirs();
		web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The context at / catches every path. A path missing from pages gets a 404 with length
		// -1, which means no body.
		web.createContext("/", exchange -> {
			String page = pages.get(exchange.getRequestURI().getPath());
			byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		web.start();
		// Channel URLs and absolute links are built from this prefix.
		site = "http://127.0.0.1:" + web.getAddress().getPort();
	}

	@After
	public void stopWeb() {
		web.stop(0);
		TmpFileManager.housekeep(logger, false);
	}

	@Test
	public void grabsDayPagesAndDefaultChannelsOfTheLineup() throws Exception {
		// every day's page is the same: a link per programme, times in two formats, New York time
		pages.put("/tv/day", "<h1>Guide</h1><ul><li><i>06:00</i><b>News</b><a href=\"/show/news\">more</a></li>"
				+ "<li><i>20h00</i><b>Film</b><a href=\"" + site + "/tv/show/film\">more</a></li>"
				+ "<li><i>21:00</i><b>Film</b><a href=\"/show/film\">more</a></li></ul><p>end</p>");
		// The &amp; entity is expected back as &.
		pages.put("/tv/show/news", "<h2>News</h2><p class=\"syn\">Headlines &amp; weather</p>");
		// The inner i tags are expected to be stripped, leaving "A feature film".
		pages.put("/tv/show/film", "<p class=\"syn\">A <i>feature</i> film</p>");
		WebChannel day = channel("DAYTV", GrabberGeneric.class);
		// The date is appended after d=. The server ignores the query, so every day gets the same
		// page.
		day.setDayUrl(site + "/tv/day?d=");
		day.setUrlDateFormat("d.MM.yyyy");
		day.setTimeZone("America/New_York");
		// 20h00 only parses with the second format.
		day.setTimeFormat(list("HH:mm", "H'h'mm"));
		// Parsing starts at the ul, so the h1 heading is not read as a programme.
		day.setScheduleStart(list("<ul>"));
		token(day, 0, "starttime", "<li><i>", "</i>");
		token(day, 1, "title", "<b>", "</b>");
		token(day, 2, "descriptionurl", "<a href=\"", "\"");
		token(day, 3, "description", "<p class=\"syn\">", "</p>");
		WebChannel all = channel("ALLDAY", GrabberDefault.class);
		// A GrabberDefault channel gives one midnight-to-midnight programme per day. Its title is
		// the channel name, here the call sign, and its desc is this description.
		all.setDescription("Music all day");

		Tv tv = new Grabber(logger, lineup(day, all)).buildEpg();

		assertEquals(2, tv.getChannel().size());
		List<Programme> programmes = tv.getProgramme();
		// DAYTV gives 7 days × 2 programmes, News and the joined Film, and ALLDAY adds 7.
		assertEquals(14 + 7, programmes.size());
		for (int i = 0; i < 7; i++) {
			Programme news = programmes.get(2 * i), film = programmes.get(2 * i + 1);
			// News runs from 06:00 until the film's first part starts at 20:00.
			assertProgramme(news, "DAYTV", "News", "Headlines & weather", newYork(i, 6), newYork(i, 20));
			// the two parts of the film are one programme, running to the next morning's news
			// or, on the last day, to midnight
			assertProgramme(film, "DAYTV", "Film", "A feature film", newYork(i, 20), newYork(i + 1, i < 6 ? 6 : 0));
		}
		for (int i = 0; i < 7; i++) {
			Programme programme = programmes.get(14 + i);
			// midnight uses the default zone, since ALLDAY's programmes start and stop at the
			// machine's midnights.
			assertEquals(base.formatAsTime(midnight(i)), programme.getStart());
			assertEquals(base.formatAsTime(midnight(i + 1)), programme.getStop());
			assertEquals(Arrays.asList("ALLDAY", "ALLDAY", "Music all day"), Arrays.asList(programme.getChannel(),
					programme.getTitle().get(0).getvalue(), programme.getDesc().get(0).getvalue()));
		}
	}

	@Test
	public void asksForEachDayPageByTheChannelsDate() throws Exception {
		// the two zones are 26 hours apart, so one of them is always on another date than this machine
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// This is the machine's date in the default zone.
		String machineToday = format.format(new Date());
		// Kiritimati is UTC+14 and Etc/GMT+12 is UTC−12, so their dates never agree. If the first
		// matches the machine's date, the second differs from it.
		format.setTimeZone(TimeZone.getTimeZone("Pacific/Kiritimati"));
		if (format.format(new Date()).equals(machineToday)) {
			format.setTimeZone(TimeZone.getTimeZone("Etc/GMT+12"));
		}
		Calendar day = GregorianCalendar.getInstance(format.getTimeZone());
		// This is 06:30 today in the chosen zone, the first expected start.
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 6, 30, 0);
		day.set(Calendar.MILLISECOND, 0);
		List<List<String>> expected = new ArrayList<List<String>>();
		for (int i = 0; i < 7; i++) {
			String date = format.format(day.getTime());
			// Each page's title carries its date, so a page fetched for the wrong date shows up in
			// the titles.
			pages.put("/gend/day-" + date, "<ul><li><i>06:30</i><b>News " + date + "</b></li></ul>");
			expected.add(Arrays.asList("News " + date, base.formatAsTime(day.getTime())));
			day.add(Calendar.DATE, 1);
		}
		WebChannel gend = channel("GEND", GrabberGeneric.class);
		gend.setDayUrl(site + "/gend/day-");
		gend.setUrlDateFormat("yyyyMMdd");
		gend.setTimeZone(format.getTimeZone().getID());
		gend.setTimeFormat(list("HH:mm"));
		token(gend, 0, "starttime", "<li><i>", "</i>");
		token(gend, 1, "title", "<b>", "</b>");

		List<List<String>> grabbed = new ArrayList<List<String>>();
		for (Programme programme : new Grabber(logger, lineup(gend)).buildEpg().getProgramme()) {
			grabbed.add(Arrays.asList(programme.getTitle().get(0).getvalue(), programme.getStart()));
		}
		// Equal lists mean each of the seven pages was fetched under its date in the channel's
		// zone, in order.
		assertEquals(expected, grabbed);
	}

	@Test
	public void grabsEachDayOfAWeekPage() throws Exception {
		// a grid from Monday to Sunday, with a row of starts, of stops, of titles and of links to the
		// descriptions per slot
		String[] days = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
		StringBuilder page = new StringBuilder("<table>");
		// There are two slots, breakfast and late, and each adds four rows: starts, stops, titles
		// and links.
		for (String[] slot : new String[][] {{"07:00", "09:00", "Breakfast "}, {"23:00", "01:00", "Late "}}) {
			for (int row = 0; row < 4; row++) {
				page.append("<tr>");
				for (String day : days) {
					String link = "/radio/show/" + slot[2].trim() + day;
					pages.put(link, "<p>About " + slot[2] + day + "</p>");
					// Rows 0 and 1 hold the slot's start and stop. Row 2 holds the title plus the
					// weekday, and row 3 links to that title's description page.
					page.append("<td class=\"c" + row + "\">" + (row < 2 ? slot[row] : row == 2 ? slot[2] + day
							: "<a href=\"" + site + link + "\">more</a>") + "</td>");
				}
				page.append("</tr>");
			}
		}
		pages.put("/radio/week.html", page.append("</table><p>end</p>").toString());
		WebChannel week = channel("WEEK", GrabberGeneric.class);
		week.setWeekUrl(site + "/radio/week.html");
		week.setDaySkipToken("starttime");
		// Start day 1 makes the first column Monday, just as start day 3 is Wednesday in
		// GrabberRulesTest.
		week.setStartDay("1");
		// With UTC as the channel zone, every expected time is UTC midnight plus a number of
		// hours.
		week.setTimeZone("UTC");
		week.setTimeFormat(list("HH:mm"));
		token(week, 0, "starttime", "<td class=\"c0\">", "</td>");
		token(week, 1, "stoptime", "<td class=\"c1\">", "</td>");
		token(week, 2, "title", "<td class=\"c2\">", "</td>");
		token(week, 3, "descriptionurl", "<td class=\"c3\"><a href=\"", "\"");
		token(week, 4, "description", "<p>", "</p>");

		List<Programme> programmes = new Grabber(logger, lineup(week)).buildEpg().getProgramme();

		// That is 7 days × 2 slots.
		assertEquals(14, programmes.size());
		Calendar date = utcMidnight();
		for (int i = 0; i < 7; i++) {
			// the day's column is the one of its weekday, from today on
			String day = days[(date.get(Calendar.DAY_OF_WEEK) + 5) % 7];
			Date breakfast = new Date(date.getTimeInMillis() + 7 * 3600000L);
			Date late = new Date(date.getTimeInMillis() + 23 * 3600000L);
			// 07:00 to 09:00 is 7200000 ms.
			assertProgramme(programmes.get(2 * i), "WEEK", "Breakfast " + day, "About Breakfast " + day, breakfast, new Date(breakfast.getTime() + 7200000));
			// a stop before the start is on the next day
			assertProgramme(programmes.get(2 * i + 1), "WEEK", "Late " + day, "About Late " + day, late, new Date(late.getTime() + 7200000));
			date.add(Calendar.DATE, 1);
		}
	}

	/** On a host in Berlin, whose zone the date formats take when their classes load. */
	@Test
	public void sendsEachProgrammeToSageAsAShowAndAnAiring() throws Exception {
		TimeZone zone = TimeZone.getDefault(), berlin = TimeZone.getTimeZone("Europe/Berlin");
		// Both zones are saved for restoring: GrabberBase's format writes times and Grabber's
		// format reads them back.
		TimeZone formatZone = GrabberBase.START_STOP_FORMAT.getTimeZone(), parseZone = Grabber.START_STOP_FORMAT.getTimeZone();
		TimeZone.setDefault(berlin);
		GrabberBase.START_STOP_FORMAT.setTimeZone(berlin);
		Grabber.START_STOP_FORMAT.setTimeZone(berlin);
		try {
			sendsToSage();
		} finally {
			TimeZone.setDefault(zone);
			GrabberBase.START_STOP_FORMAT.setTimeZone(formatZone);
			Grabber.START_STOP_FORMAT.setTimeZone(parseZone);
		}
	}

	private void sendsToSage() throws Exception {
		WebChannel all = channel("ALLDAY", GrabberDefault.class);
		all.setDescription("Music all day");
		Grabber grabber = new Grabber(logger, lineup(all));
		Tv tv = grabber.buildEpg(1);
		// The list is synchronized because the plug-in calls arrive on RMI threads, not on the
		// test thread.
		List<List<Object>> calls = Collections.synchronizedList(new ArrayList<List<Object>>());
		Sage sage = new Sage(calls);
		Loopback loopback = new Loopback();
		int port;
		// A free loopback port is found by briefly opening a ServerSocket. The registry then takes
		// that port once the socket is closed.
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// No client socket factory is given, so only the server side is bound to loopback.
		Registry registry = LocateRegistry.createRegistry(port, null, loopback);
		try {
			// Port 0 exports on any free port, using the same loopback factories.
			registry.bind("EpgPlugin", UnicastRemoteObject.exportObject(sage, 0, loopback, loopback));

			grabber.sendToSage(tv, new EpgPluginClient("localhost", port));
		} finally {
			// A forced unexport frees the ports even if sendToSage failed.
			UnicastRemoteObject.unexportObject(sage, true);
			UnicastRemoteObject.unexportObject(registry, true);
		}

		// Each of the 7 programmes yields an addShow followed by an addAiring.
		assertEquals(14, calls.size());
		for (int i = 0; i < 7; i++) {
			Programme programme = tv.getProgramme().get(i);
			// The show id is the call sign followed by the programme's start string.
			String showId = "ALLDAY" + programme.getStart();
			// title, description, category, show id and language take their places in addShow
			assertEquals(Arrays.asList("addShow", "ALLDAY", "Music all day", "Other", showId, new Locale("en").getDisplayLanguage()), calls.get(2 * i));
			// the start is written in UTC, the airing starts at Berlin's midnight, to the second,
			// and the length turns into milliseconds
			SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			assertEquals(utc.format(midnight(i)) + "+0000", programme.getStart());
			// midnight keeps the clock's milliseconds, so the showtime is truncated to whole
			// seconds. The length is in seconds and is multiplied by 1000.
			assertEquals(Arrays.asList("addAiring", showId, "ALLDAY", midnight(i).getTime() / 1000 * 1000,
					1000L * Integer.parseInt(programme.getLength().getvalue())), calls.get(2 * i + 1));
		}
	}

	private void assertProgramme(Programme programme, String channel, String title, String desc, Date start, Date stop) {
		// Comparing whole lists shows every differing field at once. The length is in seconds.
		assertEquals(Arrays.asList(channel, title, desc, base.formatAsTime(start), base.formatAsTime(stop),
				String.valueOf((stop.getTime() - start.getTime()) / 1000)),
				Arrays.asList(programme.getChannel(), programme.getTitle().get(0).getvalue(),
						programme.getDesc().get(0).getvalue(), programme.getStart(), programme.getStop(),
						programme.getLength().getvalue()));
	}

	private static Date newYork(int day, int hour) {
		// This takes today's date in New York, moves it by day and sets hour:00:00.000. For
		// example, newYork(7, 0) is the midnight ending the last day.
		Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("America/New_York"));
		calendar.add(Calendar.DATE, day);
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), hour, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	private static Date midnight(int day) {
		// This is midnight in the default zone. Milliseconds stay as the clock's, so comparisons
		// go through formatted seconds or /1000*1000.
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.add(Calendar.DATE, day);
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
		return calendar.getTime();
	}

	private static Calendar utcMidnight() {
		// The calendar is returned rather than a Date, so the caller can step it one day at a
		// time.
		Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	static ArrayList<String> list(String... values) {
		// The list is mutable and package-visible because GrabberRulesTest uses it too.
		return new ArrayList<String>(Arrays.asList(values));
	}

	private static void token(WebChannel channel, int index, String type, String start, String stop) {
		// Each token at an index has a type, one start marker and a stop marker.
		channel.setTokenType(index, type);
		channel.setTokenStart(index, list(start));
		channel.setTokenStop(index, stop);
	}

	static WebChannel channel(String callSign, Class<? extends GrabberBase> grabber) {
		WebChannel channel = new WebChannel();
		channel.setCallSign(callSign);
		// The name is the call sign itself, which becomes the title of GrabberDefault's
		// programmes.
		channel.setName(callSign);
		channel.setLang("en");
		channel.setGrabberType(grabber.getName());
		return channel;
	}

	/** The lineup the grabber reads from the config database. */
	private ConfigDbRemote lineup(WebChannel... channels) {
		// Only getChannelInLineup is answered, 1-based, with null past the last channel. Any other
		// call throws.
		return (ConfigDbRemote) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ConfigDbRemote.class},
				(proxy, method, args) -> {
					if (method.getName().equals("getChannelInLineup")) {
						int position = (Integer) args[0];
						return position <= channels.length ? channels[position - 1] : null;
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	/** SageTV's EPG plug-in, noting what each show and airing carried. */
	private static class Sage implements EpgPluginRemote {
		private final List<List<Object>> calls;

		Sage(List<List<Object>> calls) {
			this.calls = calls;
		}

		public boolean addShow(String title, String primeTitle, String episodeName, String desc, long duration, String category,
				String subCategory, String[] people, byte[] roles, String rated, String[] expandedRatings,
				String year, String parentalRating, String[] bonus, String showId, String language, long originalAirDate) {
			// Only title, desc, category, showId and language are recorded, in that order, to
			// match the expected lists.
			calls.add(Arrays.asList("addShow", title, desc, category, showId, language));
			// Returning true reports each show as accepted.
			return true;
		}

		public boolean addAiring(String showId, String channel, long showtime, long length) {
			// The showtime and length are recorded as passed, in milliseconds.
			calls.add(Arrays.asList("addAiring", showId, channel, showtime, length));
			return true;
		}

		/**
		 * The remaining plug-in calls do nothing.
		 */
		public void encoderIsAlive() {}
		public void updateChannels(TreeMap<String, WebChannel> channels, TreeMap<String, String> renamedCallSigns) {}
		public void updateLineup(int lineupId, TreeMap<Integer, WebChannel> webChannels) {}
		public void removeLineup() {}
		public void startEncoder() {}
		public void stopEncoder() {}
		public void ping() {}
	}

	/** RMI sockets on the loopback address only. */
	private static class Loopback implements RMIServerSocketFactory, RMIClientSocketFactory, Serializable {
		public ServerSocket createServerSocket(int port) throws java.io.IOException {
			// The backlog of 0 takes the default, and the socket is bound to the loopback address
			// only.
			return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		}

		public Socket createSocket(String host, int port) throws java.io.IOException {
			// The host is ignored, so every connection goes to the loopback address.
			return new Socket(InetAddress.getLoopbackAddress(), port);
		}

		/**
		 * Every Loopback equals every other, so RMI can treat the registry's and the exported
		 * object's factories as the same.
		 */
		public boolean equals(Object other) {
			return other instanceof Loopback;
		}

		public int hashCode() {
			return 1;
		}
	}
}
