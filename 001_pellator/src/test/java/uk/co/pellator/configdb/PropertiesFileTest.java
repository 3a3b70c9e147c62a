package uk.co.pellator.configdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private WebChannel reload(String fileName, PropertiesFile typeProps) throws Exception {
		WebChannel channel = new WebChannel();
		channel.load(new PropertiesFile(), typeProps, new PropertiesFile(), new PropertiesFile(fileName, true));
		return channel;
	}

	@Test
	public void channelFileCommittedAndReadBack() throws Exception {
		String fileName = new File(folder.getRoot(), "BBC1.props").getPath();
		WebChannel channel = new WebChannel();
		channel.setCallSign("BBC1");
		channel.setName(" BBC One: news = #1! \\ caf\u00e9 \u20ac");
		channel.setGrabberType("uk.co.pellator.webepggrabber.GrabberGeneric");
		channel.setNowPlayingUrl("http://example.com/now?a=1&b=2");
		ArrayList<String> starts = new ArrayList<String>();
		for (int i = 1; i <= 11; i++) {
			starts.add("<td class=\"time" + i + "\">");
		}
		starts.set(1, "line\tone\nline two");
		channel.setScheduleStart(starts);
		channel.setTokenStart(0, new ArrayList<String>(Arrays.asList("<h3>", "<a href=\"")));
		channel.commit(fileName, new ChannelPropertiesLayout("BBC1"));

		WebChannel loaded = reload(fileName, new PropertiesFile());
		assertEquals(" BBC One: news = #1! \\ caf\u00e9 \u20ac", loaded.getName());
		assertEquals("http://example.com/now?a=1&b=2", loaded.getNowPlayingUrl());
		assertEquals(starts, loaded.getScheduleStart());
		assertEquals(Arrays.asList("<h3>", "<a href=\""), loaded.getTokenStart(0));
		assertEquals(new ArrayList<String>(), loaded.getTokenStart(1));

		// head comment first, then plain keys, now playing keys and grabber keys, then the tail
		List<String> lines = Files.readAllLines(new File(fileName).toPath(), StandardCharsets.ISO_8859_1);
		assertEquals("#Channel properties: BBC1", lines.get(1));
		assertTrue(lines.get(3).startsWith("callsign="));
		assertTrue(lines.get(5).startsWith("nowplaying.url="));
		assertTrue(lines.get(6).startsWith("grabber.epg.start."));
		assertEquals("#End of channel properties: BBC1", lines.get(lines.size() - 2));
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
		channel.setTimeFormat(new ArrayList<String>(Arrays.asList("HHmm")));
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
		PropertiesFile lineup = new PropertiesFile(fileName, false);
		assertTrue(lineup.isEmpty());
		lineup.setProperty("channel.12.id", "BBC4");
		lineup.setProperty("channel.2.id", "BBC2");
		lineup.setProperty("channel.offset", "900");
		lineup.commit(fileName, new LineupPropertiesLayout());

		PropertiesFile loaded = new PropertiesFile(fileName, true);
		assertEquals(3, loaded.size());
		assertEquals(900, loaded.getInt("channel.offset", 0));
		assertEquals("BBC2", loaded.getString("channel.2.id"));
		// the post comment's example line "channel.1.id=BBCR1" stays a comment
		assertNull(loaded.getString("channel.1.id"));
		String text = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("#Format is channel.<lineup position>.id=<channel callsign>"));
		assertTrue(text.indexOf("channel.offset=") < text.indexOf("channel.2.id="));
		assertTrue(text.indexOf("channel.2.id=") < text.indexOf("channel.12.id="));
	}

	@Test(expected = FileNotFoundException.class)
	public void missingFileThatMustExistFails() throws Exception {
		new PropertiesFile(new File(folder.getRoot(), "none.props").getPath(), true);
	}
}
