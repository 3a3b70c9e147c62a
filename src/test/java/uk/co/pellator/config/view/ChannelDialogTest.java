/*
 * JUnit tests that open a ChannelDialog on a fixed tv channel, choose a grabber and type a new EPG
 * id and URLs. Each test then checks which of those values getChannel writes back. Class setup
 * needs a real display, prepares the tool's loggers, points ConfigModel at a free loopback port,
 * opens the model and shows an empty owner frame, which is disposed afterwards. Controls are found
 * through their labels' bundle keys, and the dialog is built and edited on the event dispatch
 * thread.
 */
package uk.co.pellator.config.view;

import static org.junit.Assert.assertEquals;
import static uk.co.pellator.config.ToolTestSupport.labelled;
import static uk.co.pellator.config.ToolTestSupport.onEdt;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.ToolTestSupport;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.view.MetaDataComboBox;

/** What the channel dialog writes into the channel for each grabber mode. */
public class ChannelDialogTest {

	/**
	 * The plain code is used for day-per-page, and the same code with a trailing space for
	 * week-per-page, which getChannel stores without the space.
	 */
	private static final String GENERIC = "uk.co.pellator.webepggrabber.GrabberGeneric";

	private static ConfigModel model;

	/** The dialog centres itself on its owner, which must be showing. */
	private static JFrame owner;

	@BeforeClass
	public static void openStandalone() throws Exception {
		// On a headless JVM this skips the whole class instead of failing it.
		Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
		ToolTestSupport.init();
		// The connection details point at a loopback port chosen by freePort before the model is
		// opened.
		ConfigModel.setConnectionDetails("localhost", ToolTestSupport.freePort());
		model = new ConfigModel(ConfigTool.getLogger());
		model.open();
		// The frame is created and shown on the event dispatch thread and kept as the owner for
		// every dialog in the class.
		owner = onEdt(() -> {
			JFrame frame = new JFrame();
			frame.setVisible(true);
			return frame;
		});
	}

	@AfterClass
	public static void closeOwner() throws Exception {
		// owner stays null when setup stopped early, for example on a headless JVM.
		if (owner != null) {
			onEdt(() -> owner.dispose());
		}
	}

	/** An edit dialog on a tv channel that has an EPG id, a week URL and a day URL. */
	private ChannelDialog dialog(String grabberCode) throws Exception {
		// A fresh channel per call, so no test sees another test's edits; it starts with format n,
		// EPG id old-epg and the old week and day URLs.
		WebChannel channel = new WebChannel();
		channel.setTypeProps(model.getTypeProps("tv"));
		channel.setType("tv");
		channel.setCallSign("CFGD");
		channel.setName("Dialog");
		channel.setEpgId("old-epg");
		channel.setWeekUrl("http://old/week");
		channel.setDayUrl("http://old/day");
		channel.setUrlDateFormat("n");
		// The grabber is chosen before the fields are filled; the tests expect only the fields
		// that the chosen mode uses to reach the channel.
		return onEdt(() -> {
			ChannelDialog dialog = new ChannelDialog(owner, channel, true, model);
			MetaDataComboBox grabber = labelled(dialog, "config.gui.channel.grabber.label");
			grabber.setSelectedCode(grabberCode);
			text(dialog, "config.gui.channel.epgid.label", "new-epg");
			text(dialog, "config.gui.channel.weekurl.label", "http://new/week");
			text(dialog, "config.gui.channel.dayurl.label", "http://new/day=");
			return dialog;
		});
	}

	/**
	 * Casts the labelled control to a text component; it is only called inside an onEdt task.
	 */
	private static void text(ChannelDialog dialog, String labelKey, String value) {
		((JTextComponent) labelled(dialog, labelKey)).setText(value);
	}

	@Test
	public void oneProgrammeADayKeepsThePagesAndTheEpgIdAndTakesTheCallSignAsId() throws Exception {
		// With GrabberDefault, the typed EPG id and URLs are all ignored, and the id becomes the
		// call sign CFGD.
		WebChannel channel = dialog("uk.co.pellator.webepggrabber.GrabberDefault").getChannel();
		assertEquals("uk.co.pellator.webepggrabber.GrabberDefault", channel.getGrabberType());
		assertEquals("old-epg", channel.getEpgId());
		assertEquals("http://old/week", channel.getWeekUrl());
		assertEquals("http://old/day", channel.getDayUrl());
		assertEquals("CFGD", channel.getId());
	}

	@Test
	public void bbcWritesTheEpgId() throws Exception {
		WebChannel channel = dialog("uk.co.pellator.webepggrabber.GrabberBBC").getChannel();
		assertEquals("uk.co.pellator.webepggrabber.GrabberBBC", channel.getGrabberType());
		assertEquals("new-epg", channel.getEpgId());
		assertEquals("http://old/week", channel.getWeekUrl());
	}

	/** It keeps its old week URL, and opens on BBC when edited again. */
	@Test
	public void aChannelMovedFromWeekPerPageToBbcOpensOnBbc() throws Exception {
		WebChannel channel = dialog("uk.co.pellator.webepggrabber.GrabberBBC").getChannel();
		// Reopening the dialog on the returned channel shows which grabber getChannel stored.
		ChannelDialog edit = onEdt(() -> new ChannelDialog(owner, channel, true, model));
		MetaDataComboBox grabber = labelled(edit, "config.gui.channel.grabber.label");
		assertEquals("uk.co.pellator.webepggrabber.GrabberBBC", grabber.getSelectedCode());
	}

	@Test
	public void dayPerPageWritesTheDayUrlAndClearsTheWeekUrl() throws Exception {
		ChannelDialog dialog = dialog(GENERIC);
		MetaDataComboBox format = labelled(dialog, "config.gui.channel.dayurltype.label");
		// The format changes from the channel's n to N on the event dispatch thread, before
		// getChannel reads it.
		onEdt(() -> format.setSelectedCode("N"));
		WebChannel channel = dialog.getChannel();
		assertEquals(GENERIC, channel.getGrabberType());
		assertEquals("http://new/day=", channel.getDayUrl());
		assertEquals("", channel.getWeekUrl());
		assertEquals("N", channel.getUrlDateFormat());
		assertEquals("old-epg", channel.getEpgId());
	}

	@Test
	public void weekPerPageWritesTheWeekUrlClearsTheDayUrlAndStoresThePlainClassName() throws Exception {
		// The trailing space selects the second entry for the same class, yet the stored grabber
		// type carries no space.
		WebChannel channel = dialog(GENERIC + " ").getChannel();
		assertEquals(GENERIC, channel.getGrabberType());
		assertEquals("http://new/week", channel.getWeekUrl());
		assertEquals("", channel.getDayUrl());
	}
}
