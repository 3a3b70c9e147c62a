/*
 * Round-trip tests of WebChannel.commit and PropertiesFile, run in a JUnit temporary folder that
 * is removed after each test. The first test checks that a committed shorter sequence replaces a
 * longer one. It also checks that an empty sequence drops the override so the type's value shows
 * again. The second test checks the lineup file's key order and its header comments.
 */
package uk.co.pellator.configdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Loads the committed file as the fourth of load's four property layers, with typeProps as the
	 * second and empty properties for the others.
	 */
	private WebChannel reload(String fileName, PropertiesFile typeProps) throws Exception {
		WebChannel channel = new WebChannel();
		channel.load(new PropertiesFile(), typeProps, new PropertiesFile(), new PropertiesFile(fileName, true));
		return channel;
	}

	@Test
	public void shorterSequenceReplacesLongerAndEmptyFallsBackToType() throws Exception {
		String fileName = new File(folder.getRoot(), "R1.props").getPath();
		PropertiesFile typeProps = new PropertiesFile();
		typeProps.setPropertySequence("nowplaying.start", new ArrayList<String>(Arrays.asList("<div id=\"now\">")));
		WebChannel channel = new WebChannel();
		channel.setTypeProps(typeProps);
		channel.setCallSign("R1");
		channel.setTimeFormat(new ArrayList<String>(Arrays.asList("a", "b", "c")));
		channel.setNowPlayingStart(new ArrayList<String>(Arrays.asList("x", "y", "z")));
		// A one-item list after a three-item one; the reload must show only HHmm, with nothing
		// left from a, b and c.
		channel.setTimeFormat(new ArrayList<String>(Arrays.asList("HHmm")));
		// An empty list: after reloading, the channel shows the type's value and its override
		// holds no nowplaying.start.
		channel.setNowPlayingStart(new ArrayList<String>());
		channel.commit(fileName, new ChannelPropertiesLayout("R1"));

		WebChannel loaded = reload(fileName, typeProps);
		assertEquals(Arrays.asList("HHmm"), loaded.getTimeFormat());
		assertEquals(Arrays.asList("<div id=\"now\">"), loaded.getNowPlayingStart());
		assertNull(loaded.getOverrideProps().getPropertySequence("nowplaying.start"));
	}

	@Test
	public void lineupCommittedInNumericOrderWithCommentsKeptOutOfTheValues() throws Exception {
		String fileName = new File(folder.getRoot(), "lineup.props").getPath();
		// The file does not exist yet in the fresh folder, so the properties start empty.
		PropertiesFile lineup = new PropertiesFile(fileName, false);
		assertTrue(lineup.isEmpty());
		// Set as 12, then 2, then offset, so the committed order shows that commit sorts the keys
		// itself.
		lineup.setProperty("channel.12.id", "BBC4");
		lineup.setProperty("channel.2.id", "BBC2");
		lineup.setProperty("channel.offset", "900");
		lineup.commit(fileName, new LineupPropertiesLayout());

		PropertiesFile loaded = new PropertiesFile(fileName, true);
		// Three entries: two channel ids and the offset; the commented example line adds none.
		assertEquals(3, loaded.size());
		assertEquals(900, loaded.getInt("channel.offset", 0));
		assertEquals("BBC2", loaded.getString("channel.2.id"));
		// the post comment's example line "channel.1.id=BBCR1" stays a comment
		assertNull(loaded.getString("channel.1.id"));
		String text = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("#Format is channel.<lineup position>.id=<channel callsign>"));
		// Offset first, then channel numbers compared as numbers: 2 before 12, although "12" sorts
		// before "2" as text.
		assertTrue(text.indexOf("channel.offset=") < text.indexOf("channel.2.id="));
		assertTrue(text.indexOf("channel.2.id=") < text.indexOf("channel.12.id="));
	}
}
