/*
 * Unit checks on the grabbers' rules. GrabberGeneric's programme merging and day dates are tested,
 * then the offset written by formatAsTime, then that untar refuses an entry escaping its folder.
 * Fixed dates are built through at() in explicit zones, so results do not depend on today. Tests
 * that change the default zone or the zone of START_STOP_FORMAT restore both in finally, because
 * both are shared static state.
 */
package uk.co.pellator.webepggrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.junit.Test;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.logger.LoggingManager;
import xmltv.ObjectFactory;
import xmltv.Programme;

/**
 * The rules the grabbers rest on: merging and day dates of the generic grabber, the start and
 * stop format, and the archive extraction.
 */
public class GrabberRulesTest {

	private final Logger logger = LoggingManager.getLogger(Grabber.class, "grabber");

	@Test
	public void mergeFillsLengthsFromTheNextStartAndJoinsConsecutiveParts() {
		// The grabbers log through this static logger, so it is set before any of them runs.
		Grabber.setLogger(logger);
		GrabberGeneric grabber = new GrabberGeneric();
		WebChannel channel = GrabberTest.channel("TOKYO", GrabberGeneric.class);
		channel.setTimeZone("Asia/Tokyo");
		channel.setTimeFormat(GrabberTest.list("HH:mm"));
		// This is midnight of day 15 in Tokyo. The HH:mm times below are parsed against it.
		Date day = tokyo(15, 0);
		TreeMap<Date, Programme> programmes = new TreeMap<Date, Programme>();
		// The 10:00 and 11:00 parts are consecutive A shows and merge into one. The 13:00 A
		// follows B, so it stays separate.
		for (String[] show : new String[][] {{"10:00", "A"}, {"11:00", "A"}, {"12:00", "B"}, {"13:00", "A"}}) {
			grabber.addProgramme(new ObjectFactory(), channel, day, show[0], null, show[1], null, programmes);
		}

		// Each part runs to the next start, so the merged A covers 10:00 to 12:00, which is 7200
		// seconds.
		List<Programme> merged = grabber.mergeProgrammes(programmes, channel);

		assertEquals(3, merged.size());
		assertProgramme(grabber, merged.get(0), "A", tokyo(15, 10), tokyo(15, 12));
		assertProgramme(grabber, merged.get(1), "B", tokyo(15, 12), tokyo(15, 13));
		// the last runs to the channel's midnight
		assertProgramme(grabber, merged.get(2), "A", tokyo(15, 13), tokyo(16, 0));
	}

	@Test
	public void dayDatesAreMidnightsInTheChannelZoneFromTodayOrOnTheStartDaysWeekday() {
		GrabberGeneric grabber = new GrabberGeneric();
		WebChannel channel = GrabberTest.channel("AUCKLAND", GrabberGeneric.class);
		TimeZone zone = TimeZone.getTimeZone("Pacific/Auckland");
		channel.setTimeZone(zone.getID());
		Calendar today = GregorianCalendar.getInstance(zone);
		// This is today's midnight in Auckland, which can fall on a different date than the
		// machine's.
		today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
		today.set(Calendar.MILLISECOND, 0);
		for (int index = 0; index < 7; index++) {
			Calendar expected = (Calendar) today.clone();
			expected.add(Calendar.DATE, index);
			assertEquals(expected.getTime(), grabber.getDayDate(channel, index));
		}
		// start day 3 is Wednesday: day 0 is the next Wednesday, day 6 the Tuesday, each within a week
		channel.setStartDay("3");
		for (int index = 0; index < 7; index++) {
			Calendar expected = (Calendar) today.clone();
			// DAY_OF_WEEK counts Sunday as 1. With start day 3, index 0 gives 4, which is
			// Wednesday, and index 4 gives (3 + 4) % 7 + 1 = 1, which is Sunday.
			while (expected.get(Calendar.DAY_OF_WEEK) != (3 + index) % 7 + 1) {
				expected.add(Calendar.DATE, 1);
			}
			assertEquals(expected.getTime(), grabber.getDayDate(channel, index));
		}
	}

	@Test
	public void timesAreWrittenWithoutTheDaylightSaving() {
		// Both the default zone and the format's zone are saved so that finally can put them back.
		TimeZone zone = TimeZone.getDefault(), formatZone = GrabberBase.START_STOP_FORMAT.getTimeZone();
		TimeZone london = TimeZone.getTimeZone("Europe/London");
		TimeZone.setDefault(london);
		GrabberBase.START_STOP_FORMAT.setTimeZone(london);
		try {
			GrabberBase grabber = new GrabberDefault();
			// 19:00 London time in July is summer time, UTC+1, so it is written as 18:00 +0000. In
			// January, 19:00 stays 19:00.
			assertEquals("20300701180000+0000", grabber.formatAsTime(at(london, Calendar.JULY, 1, 19)));
			assertEquals("20300115190000+0000", grabber.formatAsTime(at(london, Calendar.JANUARY, 15, 19)));
		} finally {
			TimeZone.setDefault(zone);
			GrabberBase.START_STOP_FORMAT.setTimeZone(formatZone);
		}
	}

	@Test
	public void untarRefusesAnEntryOutsideTheArchiveFolder() throws Exception {
		Grabber.setLogger(logger);
		File folder = new File(LoggingManager.getInstallDirectory() + "tmp" + File.separator + "untartest");
		folder.mkdirs();
		File archive = new File(folder, "archive.tar");
		// This is where the entry would land if ../ were honoured.
		File outside = new File(folder.getParentFile(), "escaped.xml");
		TarOutputStream tar = new TarOutputStream(new FileOutputStream(archive));
		TarEntry entry = new TarEntry("../escaped.xml");
		entry.setSize(1);
		tar.putNextEntry(entry);
		tar.write('x');
		tar.closeEntry();
		tar.close();
		try {
			// The IOException is expected to name the offending entry.
			new GrabberDefault().untar(archive.getPath());
			fail("extracted an entry outside the folder");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("../escaped.xml"));
		} finally {
			// This runs whether or not the call threw, and it confirms that nothing was written
			// outside the folder.
			assertFalse(outside.exists());
			archive.delete();
			folder.delete();
		}
	}

	private static void assertProgramme(GrabberBase grabber, Programme programme, String title, Date start, Date stop) {
		// Comparing whole lists shows every differing field in one failure. The length is in
		// seconds, so 10:00 to 12:00 gives "7200".
		assertEquals(Arrays.asList(title, grabber.formatAsTime(start), grabber.formatAsTime(stop),
				String.valueOf((stop.getTime() - start.getTime()) / 1000)),
				Arrays.asList(programme.getTitle().get(0).getvalue(), programme.getStart(), programme.getStop(),
						programme.getLength().getvalue()));
	}

	private static Date tokyo(int day, int hour) {
		return at(TimeZone.getTimeZone("Asia/Tokyo"), Calendar.JANUARY, day, hour);
	}

	private static Date at(TimeZone zone, int month, int day, int hour) {
		Calendar calendar = new GregorianCalendar(zone);
		// clear() zeroes every field, milliseconds included, so equal arguments always give equal
		// instants.
		calendar.clear();
		calendar.set(2030, month, day, hour, 0, 0);
		return calendar.getTime();
	}
}
