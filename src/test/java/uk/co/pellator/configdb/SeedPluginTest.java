/*
 * Tests of ConfigDb's seed plug-ins for the radiotime and allinternettv types. They run against a
 * local HTTP server that the JVM proxy properties put in front of the sites' addresses. The server
 * looks each request up in pages by host, path and raw query, and answers 404 when it is absent.
 * It also logs every name in requested, so tests can check which pages were or were not fetched.
 * Class setup starts the server, saves and replaces the proxy properties and gets the ConfigDb
 * instance; teardown restores them.
 */
package uk.co.pellator.configdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import uk.co.pellator.logger.LoggingManager;

/**
 * The seed trees as the config tool's channel dialog reaches them through the config database,
 * with the plug-ins registered from channeltypes/*.props. The directory sites' fixed addresses
 * reach a loopback server through the JVM's proxy settings; a page it does not hold answers 404.
 */
public class SeedPluginTest {

	/**
	 * Page keys begin with host and slash, matching the names the handler builds.
	 */
	private static final String RADIOTIME = "opml.radiotime.com/";
	private static final String AITV = "www.allinternettv.com/";

	/** Pages by host, path and query, as the proxy is asked for them. */
	private static final Map<String, String> pages = new ConcurrentHashMap<String, String>();
	/**
	 * Written on the server's thread and cleared by tests, hence the synchronized blocks around
	 * it.
	 */
	private static final List<String> requested = new ArrayList<String>();
	private static HttpServer server;
	private static String oldProxyHost;
	private static String oldProxyPort;
	private static ConfigDb configDb;

	@BeforeClass
	public static void serveAndOpen() throws Exception {
		// Port 0 lets the OS pick the port; backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// A request sent through a proxy carries the absolute URI, so getHost gives the site's
			// host rather than loopback.
			URI uri = exchange.getRequestURI();
			String name = uri.getHost() + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
			synchronized (requested) {
				requested.add(name);
			}
			String page = pages.get(name);
			if (page == null) {
				// Length -1 sends the status with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = page.getBytes(StandardCharsets.UTF_8);
				// The declared length is the UTF-8 byte count, not the string's character count.
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		// Saved so teardown can put back, or clear, what other code in the JVM had set.
		oldProxyHost = System.getProperty("http.proxyHost");
		oldProxyPort = System.getProperty("http.proxyPort");
		// Only the http.* properties are set, so plain HTTP URLs go to the loopback server and
		// others do not.
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		ConfigDb.setLogger(LoggingManager.getLogger(SeedPluginTest.class, "seedtest"));
		configDb = ConfigDb.instance();
	}

	@AfterClass
	public static void stopServing() {
		restore("http.proxyHost", oldProxyHost);
		restore("http.proxyPort", oldProxyPort);
		// Delay 0 stops at once instead of waiting for open exchanges.
		server.stop(0);
	}

	private static void restore(String key, String value) {
		// A property that was unset before is cleared, since System.setProperty rejects a null
		// value.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	@Before
	public void clearPages() {
		// Each test starts with no pages and an empty log, so pages from an earlier test cannot
		// answer.
		pages.clear();
		synchronized (requested) {
			requested.clear();
		}
	}

	private static String outline(String type, String text, String url) {
		// Builds one OPML outline; a null url leaves out the URL attribute, as for the text entry
		// that ends a walk.
		return "<outline type=\"" + type + "\" text=\"" + text + "\"" + (url == null ? "" : " URL=\"" + url + "\"") + "/>\n";
	}

	private static String opml(String... outlines) {
		// With no outlines this yields an empty body, used below as a search without hits.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"1\"><body>\n" + String.join("", outlines) + "</body></opml>\n";
	}

	/**
	 * Arguments come in link, title pairs; each pair becomes a row whose cell has the
	 * views-field-title class.
	 */
	private static String listing(String... linksAndTitles) {
		StringBuilder html = new StringBuilder("<html><body><table>\n");
		for (int i = 0; i < linksAndTitles.length; i += 2) {
			html.append("<tr><td class=\"views-field views-field-title\"><a href=\"").append(linksAndTitles[i])
					.append("\">").append(linksAndTitles[i + 1]).append("</a></td></tr>\n");
		}
		return html.append("</table></body></html>\n").toString();
	}

	/**
	 * Joins names with commas in the TreeSet's order, e.g. "Beta FM,Talk".
	 */
	private static String names(TreeSet<SeedNode> nodes) {
		StringBuilder names = new StringBuilder();
		for (SeedNode node : nodes) {
			names.append(names.length() == 0 ? "" : ",").append(node.getName());
		}
		return names.toString();
	}

	/**
	 * cache/<id>.props under the install directory, where seed properties are kept.
	 */
	private static File cacheFile(String id) {
		return new File(LoggingManager.getInstallDirectory() + "cache", id + ".props");
	}

	/**
	 * Returns the first node with exactly this name, or fails the test and shows the whole set.
	 */
	private static SeedNode branch(TreeSet<SeedNode> nodes, String name) {
		for (SeedNode node : nodes) {
			if (node.getName().equals(name)) {
				return node;
			}
		}
		throw new AssertionError("no branch " + name + " in " + nodes);
	}

	/**
	 * The RadioTime tree is browsed from the fixed root to a station, whose seed properties
	 * come from its describe, search and details pages, are cached in cache/<id>.props and are read
	 * back from there the second time.
	 */
	@Test
	public void radiotimeStationBrowsedAndSeededThroughConfigDb() throws Exception {
		// Removing an earlier run's cache makes the first getSeedProps call read the pages.
		cacheFile("s_901").delete();
		// The root offers three links, but only Music comes back as a branch, as the assertion
		// below shows.
		pages.put(RADIOTIME + "Browse.ashx", opml(outline("link", "Music", "http://opml.radiotime.com/Browse.ashx?c=music"),
				outline("link", "Podcasts", "http://opml.radiotime.com/Browse.ashx?c=podcast"),
				outline("link", "My Presets (2)", "http://opml.radiotime.com/Browse.ashx?c=presets")));
		pages.put(RADIOTIME + "Browse.ashx?c=music", opml(outline("audio", "Alpha Radio (Talk)", "http://opml.radiotime.com/Tune.ashx?id=s901")));
		pages.put(RADIOTIME + "Describe.ashx?id=s901", "<opml><body><outline type=\"object\"><station>\n<name>Alpha Radio</name>\n"
				+ "<call_sign>ALPHA-FM 101.1</call_sign>\n<slogan>Talk all day</slogan>\n<has_schedule>true</has_schedule>\n</station></outline></body></opml>\n");
		pages.put(RADIOTIME + "Search.ashx?query=Alpha%20Radio", opml(
				"<outline type=\"audio\" text=\"Alpha 2\" URL=\"http://opml.radiotime.com/Tune.ashx?id=s902\" guide_id=\"s902\" image=\"http://logos/s902.png\"/>\n",
				"<outline type=\"audio\" text=\"Alpha Radio\" URL=\"http://opml.radiotime.com/Tune.ashx?id=s901\" guide_id=\"s901\" image=\"http://logos/s901.png\"/>\n"));
		// The station page path uses s_901 where the OPML pages use s901. The language is the
		// English name as this JVM displays it, and the seed turns it into en.
		pages.put("radiotime.com/station/s_901/", "<html><ul><li id=\"sd_station_description\"><p>Talk &amp; news.</p></li>\n"
				+ "<li><strong>Language:</strong> " + Locale.ENGLISH.getDisplayLanguage() + "</li></ul></html>\n");

		SeedNode root = configDb.getRoot("radiotime");
		assertEquals("http://opml.radiotime.com/Browse.ashx", root.getUrl());
		TreeSet<SeedNode> folders = configDb.getBranches("radiotime", root);
		assertEquals("Music", names(folders));
		assertFalse(folders.first().isStation());
		SeedNode station = configDb.getBranches("radiotime", folders.first()).first();
		assertTrue(station.isStation());
		// The tune URL's id=s901 comes back as station id s_901.
		assertEquals("s_901", station.getStationId());

		PropertiesFile seed = configDb.getSeedProps("radiotime", station.getStationId());
		assertEquals("s_901", seed.getString("id"));
		assertEquals("Alpha Radio", seed.getString("name"));
		// Call sign ALPHA-FM 101.1 loses its hyphen, spaces and dot, giving ALPHAFM1011.
		assertEquals("ALPHAFM1011", seed.getString("callsign"));
		assertEquals("http://opml.radiotime.com/Tune.ashx?id=s901", seed.getString("url"));
		// The icon comes from the search result for s901, not the first result, s902.
		assertEquals("http://logos/s901.png", seed.getString("icon"));
		// Here the describe page says has_schedule true; the fallback test without a schedule gets
		// GrabberDefault instead.
		assertEquals("uk.co.pellator.webepggrabber.GrabberGeneric", seed.getString("grabber.type"));
		assertEquals("Talk & news.", seed.getString("desc"));
		assertEquals("en", seed.getString("lang"));
		assertEquals(seed, new PropertiesFile(cacheFile("s_901").getPath(), true));

		// with the site gone, the second call answers from the cache
		pages.clear();
		assertEquals(seed, configDb.getSeedProps("radiotime", "s_901"));
		// get(1) is the cache file's second line, which must name the station.
		assertTrue(Files.readAllLines(cacheFile("s_901").toPath()).get(1).endsWith("station: s_901"));
	}

	/**
	 * The outline walk ends at an entry without a URL, a folder whose page is missing fails to
	 * open, and a station without describe page gets no seed properties and no cache file. With no
	 * slogan, schedule, search hit or description, the seed falls back to the templates of
	 * channeltypes/radiotime.props, the name and the default grabber.
	 */
	@Test
	public void radiotimeWalkEndsAtMissingUrlOrPageAndSeedFallsBack() throws Exception {
		// The trailing text entry has no URL and is dropped, leaving Beta FM and Talk.
		pages.put(RADIOTIME + "Browse.ashx", opml(outline("audio", "Beta FM", "http://opml.radiotime.com/Tune.ashx?id=s911"),
				outline("link", "Talk", "http://opml.radiotime.com/Browse.ashx?c=talk"),
				outline("text", "No more stations", null)));
		TreeSet<SeedNode> branches = configDb.getBranches("radiotime", configDb.getRoot("radiotime"));
		assertEquals("Beta FM,Talk", names(branches));
		try {
			// Talk's page is not served, so the server answers 404 and the call throws
			// FileNotFoundException.
			configDb.getBranches("radiotime", branch(branches, "Talk"));
			fail("a missing page opened");
		} catch (FileNotFoundException expected) {
		}

		// No describe page for s912 is served, so seeding must fail and leave no cache file.
		cacheFile("s_912").delete();
		try {
			configDb.getSeedProps("radiotime", "s_912");
			fail("seeded without a describe page");
		} catch (FileNotFoundException expected) {
		}
		assertFalse(cacheFile("s_912").exists());

		cacheFile("s_911").delete();
		// The describe page has only name and call sign. The empty search and a details page
		// without a description push the seed onto its fallbacks.
		pages.put(RADIOTIME + "Describe.ashx?id=s911", "<station><name>Beta FM</name><call_sign>BETA</call_sign></station>\n");
		pages.put(RADIOTIME + "Search.ashx?query=Beta%20FM", opml());
		pages.put("radiotime.com/station/s_911/", "<html><p>No details</p></html>\n");
		PropertiesFile seed = configDb.getSeedProps("radiotime", "s_911");
		assertEquals("BETA", seed.getString("callsign"));
		assertEquals("Beta FM", seed.getString("desc"));
		assertEquals("http://opml.radiotime.com/Tune.ashx?id=s911", seed.getString("url"));
		// With no search hit, the icon follows a template that has s911 placed in it.
		assertEquals("http://radiotime-logos.s3.amazonaws.com/s911q.png", seed.getString("icon"));
		assertEquals("uk.co.pellator.webepggrabber.GrabberDefault", seed.getString("grabber.type"));
		// No lang without a language on the details page, unlike the allinternettv seed's en
		// default below.
		assertNull(seed.getString("lang"));
	}

	/**
	 * Below the fixed category nodes, a listing is read from page=1, page=2 … until a page
	 * repeats; a missing page or one without entries ends the paging with what was read.
	 */
	@Test
	public void allInternetTvListingPagedUntilRepeatOrMissingPage() throws Exception {
		SeedNode root = configDb.getRoot("allinternettv");
		TreeSet<SeedNode> categories = configDb.getBranches("allinternettv", root);
		// The five categories come back while pages is still empty, so they need no fetched page.
		assertEquals("Best Rated,Bit Rates,Countries,Languages,Recent Updates", names(categories));

		// Also served as page 2, so paging stops there as a repeat, and page 3 is never requested;
		// the &amp; in the second link must be decoded.
		String first = listing("http://www.allinternettv.com/content/alpha-tv", "Alpha TV",
				"http://www.allinternettv.com/node/7?a=1&amp;b=2", "About");
		pages.put(AITV + "bestrated_tvchannels", first);
		// Page 1 differs from the first page, so its entry is added.
		pages.put(AITV + "bestrated_tvchannels?page=1", listing("http://www.allinternettv.com/content/gamma", "Gamma"));
		pages.put(AITV + "bestrated_tvchannels?page=2", first);
		pages.put(AITV + "bestrated_tvchannels?page=3", listing("http://www.allinternettv.com/content/delta", "Delta"));
		TreeSet<SeedNode> stations = configDb.getBranches("allinternettv", branch(categories, "Best Rated"));
		// Sorted by name; Delta from page 3 is missing because paging stopped at the repeat.
		assertEquals("About,Alpha TV,Gamma", names(stations));
		assertFalse(requested.contains(AITV + "bestrated_tvchannels?page=3"));
		// The node/7 link is not a station, while content/alpha-tv is one, with alpha-tv as its
		// id.
		assertFalse(branch(stations, "About").isStation());
		assertEquals("http://www.allinternettv.com/node/7?a=1&b=2", branch(stations, "About").getUrl());
		assertEquals("alpha-tv", branch(stations, "Alpha TV").getStationId());

		pages.put(AITV + "tracker_tvchannels", listing("http://www.allinternettv.com/content/epsilon", "Epsilon"));
		// A page without listing rows ends paging, keeping only Epsilon from the first page.
		pages.put(AITV + "tracker_tvchannels?page=1", "<html><body>Nothing updated lately</body></html>");
		assertEquals("Epsilon", names(configDb.getBranches("allinternettv", branch(categories, "Recent Updates"))));

		// Languages leads to language branches, one of them English.
		SeedNode english = branch(configDb.getBranches("allinternettv", branch(categories, "Languages")), "English");
		pages.put(AITV + "tvchannels?field_language_value=English", listing("http://www.allinternettv.com/content/zeta", "Zeta"));
		assertEquals("Zeta", names(configDb.getBranches("allinternettv", english)));
		// This listing URL already has a query, so the page number is added with & rather than ?.
		assertTrue(requested.contains(AITV + "tvchannels?field_language_value=English&page=1"));
	}

	/**
	 * A station page gives name, call sign, description, language and stream URL from its labels;
	 * without them the name is the description, the language is "en" and there is no URL.
	 */
	@Test
	public void allInternetTvStationSeedFromPageLabels() throws Exception {
		// Both cache files are removed so that the station pages are read.
		cacheFile("aitv-full").delete();
		cacheFile("aitv-bare").delete();
		// Labelled fields for description, country, language and stream URL; the padded " English
		// " must come back trimmed.
		pages.put(AITV + "content/aitv-full", "<h2 class=\"title\"><a href=\"/content/aitv-full\">Alpha TV!</a></h2>\n"
				+ "<div class=\"field-label\">Description:</div><div class=\"field-item\"><p>News &amp; weather</p></div>\n"
				+ "<div class=\"field-label\">Country:</div><div class=\"field-item\">UK</div>\n"
				+ "<div class=\"field-label\">Language:</div><div class=\"field-item\"> English </div>\n"
				+ "<div class=\"field-label\">Stream URL:</div><div class=\"field-item\"><a href=\"#\">mms://alpha/live</a></div>\n");
		// The bare page holds only the title.
		pages.put(AITV + "content/aitv-bare", "<h2 class=\"title\"><a href=\"/content/aitv-bare\">Beta News</a></h2>\n");

		PropertiesFile full = configDb.getSeedProps("allinternettv", "aitv-full");
		assertEquals("Alpha TV!", full.getString("name"));
		// AlphaTV is the name Alpha TV! without its space and exclamation mark.
		assertEquals("AlphaTV", full.getString("callsign"));
		assertEquals("News & weather", full.getString("desc"));
		assertEquals("English", full.getString("lang"));
		assertEquals("mms://alpha/live", full.getString("url"));
		assertTrue(cacheFile("aitv-full").exists());

		PropertiesFile bare = configDb.getSeedProps("allinternettv", "aitv-bare");
		// With no description field, the name Beta News becomes the description.
		assertEquals("Beta News", bare.getString("desc"));
		assertEquals("en", bare.getString("lang"));
		assertNull(bare.getString("url"));
	}
}
