package uk.co.pellator.configdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import uk.co.pellator.webfeedencoder.EncoderTestSupport;

public class ConfigDbLineupTest {

	/**
	 * A channel takes the first free number; deleting leaves a gap that keeps the later numbers and
	 * that the next channel fills; moving up swaps with the next number, moving down back.
	 */
	@Test
	public void numbersFillsGapsAndMovesTheLineup() throws Exception {
		WebChannel first = EncoderTestSupport.channel("ENCLINE1");
		WebChannel second = EncoderTestSupport.channel("ENCLINE2");
		WebChannel third = EncoderTestSupport.channel("ENCLINE3");
		ConfigDb db = ConfigDb.instance();
		int a = db.addChannelToLineup(first);
		int b = db.addChannelToLineup(second);
		int c = 0;
		try {
			assertTrue(b > a);
			db.deleteChannelFromLineup(a);
			assertNull(db.getChannelInLineup(a));
			assertSame(second, db.getChannelInLineup(b));

			c = db.addChannelToLineup(third);
			assertEquals(a, c);

			WebChannel next = db.getChannelInLineup(c + 1);
			db.moveUpLineup(c);
			assertSame(third, db.getChannelInLineup(c + 1));
			assertSame(next, db.getChannelInLineup(c));
			db.moveDownLineup(c + 1);
			assertSame(third, db.getChannelInLineup(c));
			assertSame(next, db.getChannelInLineup(c + 1));
		} finally {
			db.deleteChannelFromLineup(b);
			if (c != 0) {
				db.deleteChannelFromLineup(c);
			}
			EncoderTestSupport.deleteChannels("ENCLINE1", "ENCLINE2", "ENCLINE3");
		}
	}
}
