/*
 * Runs a full BBC grab against a loopback HTTP feed. Each test first fills the files map through
 * addDay. The feed's handler then packs that map into a gzipped tar each time the grabber requests
 * today's archive, so every file must be added before buildEpg runs. Grabber reaches the feed
 * address and the lineup only through the ConfigDbRemote proxy from configDb. The @After method
 * stops the feed and clears tmp, including the downloaded archive.
 */
package uk.co.pellator.webepggrabber;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;
import com.sun.net.httpserver.HttpServer;

import uk.co.pellator.configdb.ConfigDbRemote;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.logger.LoggingManager;
import uk.co.pellator.utils.TmpFileManager;
import xmltv.Tv;

/**
 * The EPG grab of a BBC channel: today's TV-Anytime archive is fetched from a loopback feed,
 * extracted to tmp, read for seven days and written as guidedata/webfeed_epg.xml.
 */
public class GrabberBBCTest {

	/**
	 * This prefix is joined directly with folder names such as tmp and guidedata.
	 */
	private final String install = LoggingManager.getInstallDirectory();
	private final Logger logger = LoggingManager.getLogger(Grabber.class, "grabber");
	/**
	 * Today's date in the default zone, as yyyyMMdd. It names the archive path and the folder
	 * inside the archive, and it is the expected date attribute of the written tv element.
	 */
	private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
	/**
	 * Maps each file name to its XML text. A LinkedHashMap keeps insertion order, so the tar
	 * entries come out in the order addDay put them.
	 */
	private final Map<String, String> files = new LinkedHashMap<String, String>();
	private HttpServer feed;
	private String feedUrl;

	@Before
	public void startFeed() throws IOException {
		// The grabber downloads and extracts into tmp and writes its output into guidedata, so
		// both folders must exist first.
		new File(install + "tmp").mkdirs();
		new File(install + "guidedata").mkdirs();
		// Port 0 lets the system pick a free port. The backlog of 0 takes the system default.
		feed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only this exact path serves the archive. The archive is built again on each request, so
		// it always reflects the current files map.
		feed.createContext("/feeds/" + today + ".tar.gz", exchange -> {
			byte[] archive = archive();
			exchange.sendResponseHeaders(200, archive.length);
			exchange.getResponseBody().write(archive);
			exchange.close();
		});
		feed.start();
		// The address carries the picked port and has no trailing slash. The grabber gets it
		// through getBBCbackstageUrl, and only a request for /feeds/today.tar.gz reaches the
		// archive.
		feedUrl = "http://127.0.0.1:" + feed.getAddress().getPort() + "/feeds";
	}

	@After
	public void stopFeed() {
		feed.stop(0);
		// housekeep clears the tmp folder. The downloaded archive is then deleted by name, which
		// keeps tmp empty for the next test.
		TmpFileManager.housekeep(logger, false);
		new File(install + "tmp" + File.separator + today + ".tar.gz").delete();
	}

	@Test
	public void writesTheWeekOfABbcChannelAsXmltv() throws Exception {
		// These are 20:00 and 21:00 today and 20:00 tomorrow, in the default zone, with
		// milliseconds set to zero.
		Date first = at(0, 20), second = at(0, 21), tomorrow = at(1, 20);
		// Casualty's event is listed before Panorama's even though it starts an hour later. The
		// expected order therefore comes from the start times. The bbctwo schedule in bbcone's
		// file holds a third event.
		addDay(0, "bbcone", programme("crid://bbc.co.uk/1", "Panorama", "Current affairs.",
						"<AudioAttributes><NumOfChannels>2</NumOfChannels></AudioAttributes>"
						+ "<VideoAttributes><AspectRatio>16:9</AspectRatio></VideoAttributes>")
				+ programme("crid://bbc.co.uk/2", "Casualty", "Hospital drama.",
						"<AudioAttributes><NumOfChannels>1</NumOfChannels></AudioAttributes>"),
				schedule("bbcone", event("crid://bbc.co.uk/2", second, "PT50M", "<Repeat/><LastShowing value=\"true\"/>")
						+ event("crid://bbc.co.uk/1", first, "PT1H", "<FirstShowing/>"))
				+ schedule("bbctwo", event("crid://bbc.co.uk/1", at(0, 23), "PT1H", "")));
		// tomorrow's programme information has neither a synopsis nor AV attributes
		addDay(1, "bbcone", programme("crid://bbc.co.uk/1", "Panorama", null, null),
				schedule("bbcone", event("crid://bbc.co.uk/1", tomorrow, "PT1H", "<Repeat value=\"false\"/>")));
		// Days 2 to 6 get files with empty tables, so each of the seven days has all three files.
		for (int day = 2; day < 7; day++) {
			addDay(day, "bbcone", "", "");
		}

		// The epg id bbcone matches the service part of the file names and the serviceIDRef of the
		// wanted schedule.
		Grabber grabber = new Grabber(logger, configDb(channel("BBCONE", "BBC One", "bbcone")));
		grabber.writeEpg(grabber.buildEpg());

		File written = new File(install + "guidedata" + File.separator + "webfeed_epg.xml");
		Element tv = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(written).getDocumentElement();
		assertEquals("tv", tv.getTagName());
		assertEquals(today, tv.getAttribute("date"));
		assertEquals(Grabber.class.getName(), tv.getAttribute("generator-info-name"));
		// One channel and three programmes are expected: Panorama, Casualty and tomorrow's
		// Panorama. The bbctwo event is not among them.
		assertEquals(Arrays.asList("channel", "programme", "programme", "programme"), childNames(tv));
		Element channel = child(tv, "channel", 0);
		assertEquals("BBCONE", channel.getAttribute("id"));
		assertEquals("en", child(channel, "display-name", 0).getAttribute("lang"));
		assertEquals("BBC One", child(channel, "display-name", 0).getTextContent());

		// in air order, only the channel's own service, the next day from its own file
		GrabberBBC bbc = new GrabberBBC();
		Element panorama = child(tv, "programme", 0);
		assertEquals(bbc.formatAsTime(first), panorama.getAttribute("start"));
		// PT1H adds 3600000 ms to the start time.
		assertEquals(bbc.formatAsTime(new Date(first.getTime() + 3600000)), panorama.getAttribute("stop"));
		assertEquals("BBCONE", panorama.getAttribute("channel"));
		assertEquals("Panorama", child(panorama, "title", 0).getTextContent());
		assertEquals("en", child(panorama, "title", 0).getAttribute("lang"));
		assertEquals("Current affairs.", child(panorama, "desc", 0).getTextContent());
		assertEquals("seconds", child(panorama, "length", 0).getAttribute("units"));
		assertEquals("3600", child(panorama, "length", 0).getTextContent());
		// No aspect is given for Casualty, so only Panorama's video element has an aspect.
		// NumOfChannels 2 is written as stereo.
		assertEquals(Arrays.asList("present", "colour", "aspect"), childNames(child(panorama, "video", 0)));
		assertEquals("16:9", child(child(panorama, "video", 0), "aspect", 0).getTextContent());
		assertEquals("stereo", child(child(panorama, "audio", 0), "stereo", 0).getTextContent());
		// its first showing is a premiere
		assertEquals("Premiere", child(panorama, "premiere", 0).getTextContent());

		Element casualty = child(tv, "programme", 1);
		assertEquals(bbc.formatAsTime(second), casualty.getAttribute("start"));
		// Repeat turns into previously-shown and LastShowing turns into last-chance. Unlike
		// Panorama, Casualty has no premiere.
		assertEquals(Arrays.asList("title", "desc", "category", "language", "length", "video", "audio",
				"previously-shown", "last-chance"), childNames(casualty));
		// Casualty has no VideoAttributes, which gives present "no". NumOfChannels 1 gives mono.
		assertEquals("no", child(child(casualty, "video", 0), "present", 0).getTextContent());
		assertEquals("mono", child(child(casualty, "audio", 0), "stereo", 0).getTextContent());
		assertEquals(bbc.formatAsTime(tomorrow), child(tv, "programme", 2).getAttribute("start"));
		// Repeat with value="false" produces no previously-shown element.
		assertEquals(0, child(tv, "programme", 2).getElementsByTagName("previously-shown").getLength());

		// Reading the file back through JAXB for the xmltv package checks that it fits the
		// generated classes. PT50M becomes 50 × 60 = 3000 seconds.
		Tv reread = (Tv) JAXBContext.newInstance("xmltv").createUnmarshaller().unmarshal(written);
		assertEquals(1, reread.getChannel().size());
		assertEquals("Casualty", reread.getProgramme().get(1).getTitle().get(0).getvalue());
		assertEquals("3000", reread.getProgramme().get(1).getLength().getvalue());
	}

	@Test
	public void aChannelWithAnUnreadableFileGetsNoProgrammesAndTheNextStillRuns() throws Exception {
		// bbctwo has only a day 0 entry, and its programme file holds an unterminated tag that
		// cannot be parsed as XML.
		addDay(0, "bbctwo", "<ProgramInformation", "");
		addDay(0, "bbcone", programme("crid://bbc.co.uk/1", "Panorama", "Current affairs.", ""),
				schedule("bbcone", event("crid://bbc.co.uk/1", at(0, 20), "PT1H", "")));
		for (int day = 1; day < 7; day++) {
			addDay(day, "bbcone", "", "");
		}

		// BBCTWO comes first in the lineup, so BBCONE is grabbed after BBCTWO's parse failure.
		Grabber grabber = new Grabber(logger, configDb(channel("BBCTWO", "BBC Two", "bbctwo"),
				channel("BBCONE", "BBC One", "bbcone")));
		Tv tv = grabber.buildEpg();

		// Both channels stay listed, but only BBCONE contributes a programme.
		assertEquals(2, tv.getChannel().size());
		assertEquals(1, tv.getProgramme().size());
		assertEquals("BBCONE", tv.getProgramme().get(0).getChannel());
	}

	private Date at(int day, int hour) {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.add(Calendar.DATE, day);
		// This keeps the shifted date and sets the time to hour:00:00. For example, at(1, 20) is
		// tomorrow at 20:00.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), hour, 0, 0);
		// set(y, m, d, h, min, s) leaves milliseconds untouched. They are cleared here so the
		// result equals start times parsed from the feed.
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/** The three files of one day of a service, named by that day, in today's archive folder. */
	private void addDay(int day, String service, String programmes, String schedules) {
		// The base name is the day's yyyyMMdd date followed by the service, with _pi, _pl and _cr
		// appended.
		String base = new SimpleDateFormat("yyyyMMdd").format(at(day, 0)) + service;
		files.put(base + "_pi.xml", tva("<ProgramInformationTable>" + programmes + "</ProgramInformationTable>"));
		files.put(base + "_pl.xml", tva("<ProgramLocationTable>" + schedules + "</ProgramLocationTable>"));
		// Every day gets the same empty content referencing table.
		files.put(base + "_cr.xml", "<ContentReferencingTable xmlns=\"urn:tva:ContentReferencing:2002\" version=\"1.0\"/>");
	}

	private static String tva(String tables) {
		// This wraps the tables in a TVAMain element in the TV-Anytime metadata namespace, with
		// English as xml:lang.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TVAMain xmlns=\"urn:tva:metadata:2002\" xml:lang=\"en\">"
				+ "<ProgramDescription>" + tables + "</ProgramDescription></TVAMain>";
	}

	/** A null synopsis or AV attributes leaves that element out. */
	private static String programme(String crid, String title, String synopsis, String avAttributes) {
		// The programId carries the crid that an event's Program element refers to. This is how
		// schedules join to titles and synopses.
		return "<ProgramInformation programId=\"" + crid + "\"><BasicDescription><Title type=\"main\">" + title
				+ "</Title>" + (synopsis == null ? "" : "<Synopsis length=\"short\">" + synopsis + "</Synopsis>")
				+ "</BasicDescription>" + (avAttributes == null ? "" : "<AVAttributes>" + avAttributes + "</AVAttributes>")
				+ "</ProgramInformation>";
	}

	private static String schedule(String service, String events) {
		return "<Schedule serviceIDRef=\"" + service + "\">" + events + "</Schedule>";
	}

	private static String event(String crid, Date start, String duration, String flags) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(start);
		try {
			// The start is written as an xs:dateTime with the default zone's offset. The duration
			// is an ISO 8601 string such as PT50M, and the flags follow unchanged.
			return "<ScheduleEvent><Program crid=\"" + crid + "\"/><PublishedStartTime>"
					+ DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar).toXMLFormat()
					+ "</PublishedStartTime><PublishedDuration>" + duration + "</PublishedDuration>" + flags
					+ "</ScheduleEvent>";
		} catch (Exception e) {
			// DatatypeFactory.newInstance throws a checked exception, which is wrapped so that
			// event can be used inside string building.
			throw new RuntimeException(e);
		}
	}

	/** Today's archive as the feed serves it: a folder named by today holding the files. */
	private byte[] archive() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The tar stream writes into gzip, which writes into memory. The result is the .tar.gz the
		// URL names.
		TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(bytes));
		// A directory entry named after today comes first, and every file sits below it.
		tar.putNextEntry(new TarEntry(today + "/"));
		tar.closeEntry();
		for (Map.Entry<String, String> file : files.entrySet()) {
			byte[] content = file.getValue().getBytes(StandardCharsets.UTF_8);
			TarEntry entry = new TarEntry(today + "/" + file.getKey());
			// The size must be set before putNextEntry so that the header records the right
			// length.
			entry.setSize(content.length);
			tar.putNextEntry(entry);
			tar.write(content);
			tar.closeEntry();
		}
		// Closing the tar stream also closes the gzip stream, which writes the gzip trailer before
		// the bytes are taken.
		tar.close();
		return bytes.toByteArray();
	}

	private static WebChannel channel(String callSign, String name, String epgId) {
		WebChannel channel = new WebChannel();
		channel.setCallSign(callSign);
		channel.setName(name);
		channel.setEpgId(epgId);
		channel.setLang("en");
		// Grabber picks GrabberBBC from this class name.
		channel.setGrabberType(GrabberBBC.class.getName());
		return channel;
	}

	/** The lineup and feed address the grabber reads from the config database. */
	private ConfigDbRemote configDb(WebChannel... lineup) {
		// The dynamic proxy answers only the two calls the grab needs. Any other method throws,
		// which makes the test fail.
		return (ConfigDbRemote) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ConfigDbRemote.class},
				(proxy, method, args) -> {
					if (method.getName().equals("getBBCbackstageUrl")) {
						return feedUrl;
					}
					if (method.getName().equals("getChannelInLineup")) {
						int position = (Integer) args[0];
						// Positions start at 1. Any position past the last channel gets null.
						return position <= lineup.length ? lineup[position - 1] : null;
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	private static List<String> childNames(Element parent) {
		List<String> names = new ArrayList<String>();
		// Only element children are collected, so text nodes between tags are skipped.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				names.add(node.getNodeName());
			}
		}
		return names;
	}

	private static Element child(Element parent, String name, int index) {
		// getElementsByTagName searches all descendants in document order, so the index counts
		// nested matches too. item returns null past the end.
		NodeList nodes = parent.getElementsByTagName(name);
		return (Element) nodes.item(index);
	}
}
