package uk.co.pellator.config.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.ToolTestSupport;
import uk.co.pellator.config.actions.EncoderListener;
import uk.co.pellator.configdb.WebChannel;

/** The rules the lineup and the opening of the tool rest on. */
public class ConfigModelTest {

	private final List<String> heard = new ArrayList<String>();

	private ConfigModel model;

	/** No encoder and no SageTV at the port: the model opens standalone on the install folder. */
	@Before
	public void openWithNothingListening() throws Exception {
		ToolTestSupport.init();
		ConfigModel.setConnectionDetails("localhost", ToolTestSupport.freePort());
		model = new ConfigModel(ConfigTool.getLogger());
		model.addEncoderListener(new EncoderListener() {
			public void encoderStarted(boolean standalone) {
				heard.add("started " + standalone);
			}

			public void encoderStopped(boolean standalone) {
				heard.add("stopped " + standalone);
			}
		});
		model.open();
	}

	@Test
	public void opensStandaloneOnTheLocalConfigWhenNoEncoderAnswers() throws Exception {
		assertTrue(model.isStandalone());
		assertEquals("[stopped true]", heard.toString());
		assertEquals(900, model.getChannelOffset());
		assertFalse(model.getChannelTypes().isEmpty());
	}

	@Test
	public void lineupNumbersAreRowsPlusOneAndADeletedNumberIsReused() throws Exception {
		WebChannel first = channel("CFGLA");
		WebChannel second = channel("CFGLB");
		try {
			int a = model.addChannelToLineup(first);
			int b = model.addChannelToLineup(second);
			assertEquals(a + 1, b);
			assertEquals(b, model.getMaxPhyChanNo());
			assertEquals(b, model.getNumberLineupChannels());
			assertEquals("CFGLA", model.getLineupChannel(a - 1).getCallSign());
			assertEquals(b - 1, model.getIndexOfChannelInLineup(second));

			// up is the higher number: the two swap
			model.moveUpLineupChannel(a);
			assertEquals("CFGLB", model.getLineupChannel(a - 1).getCallSign());
			assertEquals("CFGLA", model.getLineupChannel(b - 1).getCallSign());
			model.moveDownLineupChannel(b);
			assertEquals("CFGLA", model.getLineupChannel(a - 1).getCallSign());

			// deleting leaves a gap, which the next channel added fills; the count is the highest number
			model.deleteChannelFromLineup(a);
			assertNull(model.getLineupChannel(a - 1));
			assertEquals(-1, model.getIndexOfChannelInLineup(first));
			assertEquals(b, model.getNumberLineupChannels());
			assertEquals(a, model.addChannelToLineup(first));
		} finally {
			for (WebChannel channel : new WebChannel[] { first, second }) {
				int index = model.getIndexOfChannelInLineup(channel);
				if (index >= 0) {
					model.deleteChannelFromLineup(index + 1);
				}
				model.deleteChannel(channel);
			}
		}
	}

	private WebChannel channel(String callSign) throws Exception {
		WebChannel channel = new WebChannel();
		channel.setTypeProps(model.getTypeProps("tv"));
		channel.setType("tv");
		channel.setId(callSign);
		channel.setCallSign(callSign);
		channel.setName(callSign);
		channel.setDescription(callSign);
		channel.setTuneUrl("http://localhost:1/" + callSign);
		model.addChannel(channel);
		return channel;
	}
}
