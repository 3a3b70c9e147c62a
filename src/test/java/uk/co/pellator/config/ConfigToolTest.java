/*
 * Drives the configuration GUI end to end through its menu items and dialogs, checking the effects
 * in ConfigDb, in files under the install folder and in the calls recorded by a fake SageTV
 * plugin. One frame and one RMI registry serve all tests; they are created in openTool and torn
 * down in closeTool, so state builds up across tests and the helpers find channels by call sign,
 * not by position. Swing work goes through onEdt; menu actions are queued with invokeLater and
 * followed by sync, so their effects are in place before the asserts. Queuing also leaves this
 * thread free to find and answer any dialog or option pane an action opens.
 */
package uk.co.pellator.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.pellator.config.ToolTestSupport.answerOptionPane;
import static uk.co.pellator.config.ToolTestSupport.button;
import static uk.co.pellator.config.ToolTestSupport.find;
import static uk.co.pellator.config.ToolTestSupport.installFile;
import static uk.co.pellator.config.ToolTestSupport.labelled;
import static uk.co.pellator.config.ToolTestSupport.onEdt;
import static uk.co.pellator.config.ToolTestSupport.waitForWindow;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.pellator.config.ToolTestSupport.RecordingSageTv;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ChannelDialog;
import uk.co.pellator.config.view.ChannelPanel;
import uk.co.pellator.config.view.ChannelTestDialog;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.config.view.GrabberTestDialog;
import uk.co.pellator.config.view.GrabberTestTableModel;
import uk.co.pellator.config.view.LineupPanel;
import uk.co.pellator.config.view.NowPlayingTestDialog;
import uk.co.pellator.configdb.ConfigDb;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.view.HelpFrame;
import uk.co.pellator.gui.view.MetaDataComboBox;
import uk.co.pellator.gui.view.ResourceHelper;
import uk.co.pellator.webfeedencoder.EncoderTestSupport;
import xmltv.ObjectFactory;
import xmltv.Programme;

/**
 * The config tool's jobs, run as ConfigTool.main joins it: connection details, then a ConfigFrame
 * made visible, which opens the configuration. No encoder is bound, so it works standalone on the
 * test install folder; a recording SageTV is bound in a registry of its own.
 */
public class ConfigToolTest {

	/**
	 * Every call sign a test may create; for each one, closeTool removes any lineup entries and
	 * the channel itself, so a rerun starts without them.
	 */
	private static final String[] CALL_SIGNS = { "CFGT1", "CFGT2", "CFGTA", "CFGTB", "CFGTC", "CFGTR" };

	/**
	 * Lives on a free loopback port; ConfigModel is pointed at it, so the tool's EpgPlugin and
	 * WebFeedEncoder lookups reach this test.
	 */
	private static Registry registry;

	/**
	 * Fake SageTV plugin whose calls list holds one text entry per RMI call, e.g. "addAiring
	 * CFGTC" or an updateLineup carrying its number=call-sign pairs; tests clear it and read its
	 * last entry.
	 */
	private static RecordingSageTv sageTv;

	/**
	 * The one frame opened before any test; the tab, table and menu helpers below all search it.
	 */
	private static ConfigFrame frame;

	/**
	 * A fresh folder for each test, used for fake web pages and a scratch install folder.
	 */
	@Rule
	public TemporaryFolder web = new TemporaryFolder();

	@BeforeClass
	public static void openTool() throws Exception {
		// Skips the whole class on a headless JVM, since every test needs real windows.
		Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
		ToolTestSupport.init();
		int port = ToolTestSupport.freePort();
		// The null client factory keeps the default; LOOPBACK is used as the server socket
		// factory.
		registry = LocateRegistry.createRegistry(port, null, ToolTestSupport.LOOPBACK);
		sageTv = new RecordingSageTv();
		registry.rebind("EpgPlugin", sageTv);
		// The registry, its EpgPlugin binding and the connection details must all be in place
		// before the frame opens, because a frame's state is fixed at opening, as the standalone
		// test shows by opening a second frame after binding an encoder.
		ConfigModel.setConnectionDetails("localhost", port);
		frame = openFrame();
	}

	private static ConfigFrame openFrame() throws Exception {
		// Built and shown on the event thread, as Swing requires; onEdt waits for the task and
		// hands back the frame.
		return onEdt(() -> {
			ConfigFrame configFrame = new ConfigFrame();
			configFrame.setVisible(true);
			return configFrame;
		});
	}

	@AfterClass
	public static void closeTool() throws Exception {
		// frame and registry stay null if openTool stopped before creating them, so each teardown
		// step is guarded.
		if (frame != null) {
			onEdt(() -> frame.dispose());
		}
		if (registry != null) {
			// force=true unexports even with calls in flight, which frees the port and the RMI
			// listener threads.
			UnicastRemoteObject.unexportObject(sageTv, true);
			UnicastRemoteObject.unexportObject(registry, true);
		}
		ConfigDb db = ConfigDb.instance();
		// Call signs no test created are harmless: the lineup scan finds nothing and the null
		// check skips the delete.
		for (String callSign : CALL_SIGNS) {
			for (Map.Entry<Integer, WebChannel> entry : db.getLineup().entrySet()) {
				if (callSign.equals(entry.getValue().getCallSign())) {
					db.deleteChannelFromLineup(entry.getKey());
				}
			}
			WebChannel channel = db.getChannels().get(callSign);
			if (channel != null) {
				db.deleteChannel(channel);
			}
		}
		ToolTestSupport.init();
	}

	@Test
	public void opensStandaloneWithoutAnEncoderAndOverRmiWithOne() throws Exception {
		// The frame from openTool found no WebFeedEncoder binding, hence the STANDALONE suffix and
		// the not-running label.
		assertTrue(frame.getTitle().endsWith(" - STANDALONE"));
		assertNotNull(label(frame, "Web Feed Encoder not running"));
		assertNotNull(label(frame, "SageTV running"));

		// Binding ConfigDb under that name stands in for a running encoder; only a frame opened
		// afterwards sees it, so a second frame is opened.
		registry.rebind("WebFeedEncoder", ConfigDb.instance());
		try {
			ConfigFrame remote = openFrame();
			assertFalse(remote.getTitle().endsWith("STANDALONE"));
			assertNotNull(label(remote, "Web Feed Encoder running"));
			onEdt(() -> remote.dispose());
		} finally {
			// Unbound in finally, so the binding never outlives this test even when an assert
			// fails.
			registry.unbind("WebFeedEncoder");
		}
	}

	@Test
	public void lineupAddMoveUpMoveDownAndDeleteReachSageTv() throws Exception {
		addChannel("CFGTA");
		addChannel("CFGTB");
		addToLineup("CFGTA");
		int a = lineupNumber("CFGTA");
		addToLineup("CFGTB");
		int b = lineupNumber("CFGTB");
		// New lineup entries take consecutive numbers, so b is a + 1; the move checks below depend
		// on that.
		assertEquals(a + 1, b);

		selectTab(0);
		selectLineupRow(a);
		run("actions.moveuplineupchannel.label");
		assertEquals(b, lineupNumber("CFGTA"));
		// Moving CFGTA up swaps the two numbers: with a = 3 and b = 4, the last SageTV call holds
		// "3=CFGTB, 4=CFGTA".
		assertTrue(lastCall().contains(a + "=CFGTB, " + b + "=CFGTA"));
		selectLineupRow(b);
		run("actions.movedownlineupchannel.label");
		assertEquals(a, lineupNumber("CFGTA"));

		selectLineupRow(a);
		// The confirmation text is returned so the test can check it names the channel.
		String question = runAndAnswer("actions.dellineupchannel.label", JOptionPane.YES_OPTION);
		assertTrue(question.contains("CFGTA"));
		// -1 is lineupNumber's value when no entry has the call sign.
		assertEquals(-1, lineupNumber("CFGTA"));
		assertTrue(lastCall().startsWith("updateLineup") && !lastCall().contains("CFGTA"));
	}

	@Test
	public void channelAddRefusesAnEmptyCallSignThenEditRenamesInTheLineupAndDeleteRemoves() throws Exception {
		selectTab(1);
		// Queued without waiting, so this thread can go on to find and fill the dialog the click
		// opens.
		SwingUtilities.invokeLater(() -> menuItem("actions.addchannel.label").doClick());
		ChannelDialog dialog = waitForWindow(ChannelDialog.class);
		onEdt(() -> ((MetaDataComboBox) labelled(dialog, "config.gui.channel.type.label")).setSelectedCode("tv"));
		// Clicking add with an empty call sign must leave the dialog open and flag the field.
		onEdt(() -> button(dialog, ResourceHelper.getString("config.gui.channeldialog.add.button.label")).doClick());
		assertTrue(dialog.isShowing());
		JTextComponent callSign = labelled(dialog, "config.gui.channel.callsign.label");
		// The expected tooltip is the mandatory-field message formatted with the call sign label's
		// text.
		assertEquals(MessageFormat.format(ResourceHelper.getString("gui.inputverifier.mandatory.error.msg"),
				ResourceHelper.getString("config.gui.channel.callsign.label")), callSign.getToolTipText());
		fillAndOk(dialog, "CFGT1", "config.gui.channeldialog.add.button.label");
		// Saving writes channels/<call sign>.props under the install folder and sends the channel
		// list to SageTV.
		assertTrue(installFile("channels/CFGT1.props").isFile());
		assertTrue(lastCall().startsWith("updateChannels") && lastCall().contains("CFGT1"));
		addToLineup("CFGT1");
		int number = lineupNumber("CFGT1");

		selectChannel("CFGT1");
		// Delete stays disabled while the channel is in the lineup, which is why the lineup entry
		// is removed first at the end.
		assertFalse(menuItem("actions.delchannel.label").isEnabled());
		SwingUtilities.invokeLater(() -> menuItem("actions.editchannel.label").doClick());
		ChannelDialog edit = waitForWindow(ChannelDialog.class);
		onEdt(() -> ((JTextComponent) labelled(edit, "config.gui.channel.callsign.label")).setText("CFGT2"));
		onEdt(() -> button(edit, ResourceHelper.getString("config.gui.channeldialog.edit.button.label")).doClick());
		sync();
		assertTrue(installFile("channels/CFGT2.props").isFile());
		assertFalse(installFile("channels/CFGT1.props").exists());
		// A rename reaches SageTV as a new-to-old map, here {CFGT2=CFGT1}; the channel keeps its
		// lineup number and lineup.props is rewritten with the new call sign.
		assertTrue(lastCall().endsWith("{CFGT2=CFGT1}"));
		assertEquals(number, lineupNumber("CFGT2"));
		assertTrue(new String(Files.readAllBytes(installFile("config/lineup.props").toPath())).contains("=CFGT2"));

		selectTab(0);
		selectLineupRow(number);
		// With the lineup entry gone, the channel delete action becomes usable.
		assertTrue(runAndAnswer("actions.dellineupchannel.label", JOptionPane.YES_OPTION).contains("CFGT2"));
		selectTab(1);
		selectChannel("CFGT2");
		assertTrue(runAndAnswer("actions.delchannel.label", JOptionPane.YES_OPTION).contains("CFGT2"));
		assertFalse(installFile("channels/CFGT2.props").exists());
	}

	/**
	 * A test from a second test window ends the first one's; closing a window stops its test and
	 * shows the result and the logs.
	 */
	@Test
	public void channelTestRecordsAndStopsWhenItsWindowCloses() throws Exception {
		// Its test recording runs a "sleep 87" child process, which sleeping picks out by that
		// argument.
		WebChannel channel = EncoderTestSupport.channel("CFGTR");
		// A separate ConfigModel, opened here, backs the test dialogs instead of the frame's.
		ConfigModel model = new ConfigModel(ConfigTool.getLogger());
		model.open();
		// Child processes that existed before the test, so only the ones it starts are counted.
		Set<ProcessHandle> before = EncoderTestSupport.children();
		// Both test dialogs share this visible owner, which is disposed in finally along with
		// them.
		JDialog owner = onEdt(() -> {
			JDialog ownerDialog = new JDialog(frame);
			ownerDialog.setVisible(true);
			return ownerDialog;
		});
		try {
			ChannelTestDialog first = onEdt(() -> new ChannelTestDialog(owner, channel, model));
			onEdt(() -> button(first, "Start").doClick());
			assertTrue(EncoderTestSupport.waitFor(() -> sleeping(before).size() == 1));
			ProcessHandle firstSleep = sleeping(before).get(0);
			ChannelTestDialog second = onEdt(() -> new ChannelTestDialog(owner, channel, model));
			onEdt(() -> button(second, "Start").doClick());
			// Starting the second test must end the first sleep and leave exactly one new one
			// running.
			assertTrue(EncoderTestSupport.waitFor(() -> !firstSleep.isAlive() && sleeping(before).size() == 1));
			ProcessHandle secondSleep = sleeping(before).get(0);

			// The same event as the window's close button, which must stop the running test.
			onEdt(() -> second.dispatchEvent(new WindowEvent(second, WindowEvent.WINDOW_CLOSING)));
			assertTrue(EncoderTestSupport.waitFor(() -> !secondSleep.isAlive()));
			// After stopping, the dialog shows a file size starting with the length of
			// EncoderTestSupport.SOURCE, and its log area includes the spawn command.
			assertNotNull(find(second, JLabel.class, l -> l.getText().startsWith("File size: " + EncoderTestSupport.SOURCE.length())));
			assertTrue(find(second, JTextArea.class, a -> true).getText().contains("Spawn command"));
		} finally {
			onEdt(() -> owner.dispose());
		}
	}

	/** The test recording's "sleep 87" that this JVM started since before. */
	private static List<ProcessHandle> sleeping(Set<ProcessHandle> before) {
		// A process whose arguments cannot be read gives an empty array through orElse and so
		// never matches.
		return EncoderTestSupport.children().stream().filter(p -> !before.contains(p) && p.isAlive()
				&& Arrays.asList(p.info().arguments().orElse(new String[0])).contains("87"))
				.collect(Collectors.toList());
	}

	@Test
	public void grabberTestStepsAndRunsAndNowPlayingTestRuns() throws Exception {
		// Seven pages, day1 to day7, each with programmes at 06:00 and 18:00; dayUrl ends in "day"
		// and the N date format must complete each file name.
		for (int day = 1; day <= 7; day++) {
			Files.write(web.newFile("day" + day).toPath(), ("<table><tr><td class=\"t\">06:00</td><td class=\"n\">Morning "
					+ day + "</td></tr><tr><td class=\"t\">18:00</td><td class=\"n\">Evening " + day + "</td></tr></table>").getBytes());
		}
		Files.write(web.newFile("now.html").toPath(), "<div class=\"now\">An Artist - <b>A Song</b></div>".getBytes());
		WebChannel channel = new WebChannel();
		channel.setTypeProps(ConfigDb.instance().getTypeProps("tv"));
		// The nanoTime suffix makes the call sign unique, so the finally block deletes only the
		// cached files this run left.
		channel.setCallSign("CFGTG" + System.nanoTime());
		channel.setTimeZone("Etc/UTC");
		channel.setDayUrl(web.getRoot().toURI() + "day");
		channel.setUrlDateFormat("N");
		channel.setWeekUrl("");
		channel.setScheduleStart(new ArrayList<String>(Arrays.asList("<table>")));
		channel.setTimeFormat(new ArrayList<String>(Arrays.asList("HH:mm")));
		// Token 0 takes the start time from the t cells and token 1 the title from the n cells,
		// each ending at </td>.
		channel.setTokenType(0, "starttime");
		channel.setTokenStart(0, new ArrayList<String>(Arrays.asList("<td class=\"t\">")));
		channel.setTokenStop(0, "</td>");
		channel.setTokenType(1, "title");
		channel.setTokenStart(1, new ArrayList<String>(Arrays.asList("<td class=\"n\">")));
		channel.setTokenStop(1, "</td>");
		channel.setNowPlayingUrl(web.getRoot().toURI() + "now.html");
		channel.setNowPlayingStart(new ArrayList<String>(Arrays.asList("<div class=\"now\">")));
		channel.setNowPlayingStop("</div>");
		channel.setNowPlayingSeparator(" - ");
		JDialog owner = onEdt(() -> {
			JDialog ownerDialog = new JDialog(frame);
			ownerDialog.setVisible(true);
			return ownerDialog;
		});
		try {
			GrabberTestDialog grabber = onEdt(() -> new GrabberTestDialog(owner, channel));
			JTable programmes = find(grabber, JTable.class, t -> true);
			// start of schedule, then move, extract and stop for the time and the title, then repeat
			for (int i = 0; i < 8; i++) {
				// Eight steps run exactly through the first programme.
				onEdt(() -> button(grabber, "Step").doClick());
			}
			// After those eight steps one programme is complete, hence a single row.
			assertEquals(1, programmes.getRowCount());
			onEdt(() -> button(grabber, "Run").doClick());
			// Run parses all seven days: 7 days × 2 programmes = 14 rows.
			assertEquals(14, programmes.getRowCount());
			// a programme without a description shows an empty cell
			Programme bare = new ObjectFactory().createProgramme();
			// The title has no text and the desc list is never touched, so column 4, the
			// description, must read null.
			bare.getTitle().add(new ObjectFactory().createTitle());
			bare.setStart("20301201060000+0000");
			bare.setStop("20301201070000+0000");
			// Replaces the table's rows with just this programme, on the event thread.
			onEdt(() -> ((GrabberTestTableModel) programmes.getModel()).setProgrammes(Arrays.asList(bare)));
			assertNull(programmes.getValueAt(0, 4));

			NowPlayingTestDialog nowPlaying = onEdt(() -> new NowPlayingTestDialog(owner, channel));
			onEdt(() -> button(nowPlaying, "Run").doClick());
			assertNotNull(label(nowPlaying, "An Artist - A Song"));
		} finally {
			onEdt(() -> owner.dispose());
			// Removes files the grabber cached in the temp directory under the channel's call
			// sign.
			for (File cached : new File(System.getProperty("java.io.tmpdir")).listFiles()) {
				if (cached.getName().startsWith(channel.getCallSign())) {
					cached.delete();
				}
			}
		}
	}

	/** Stop runs the wrapper, also from an install folder whose path holds a space. */
	@Test
	public void stopRunsTheWrapperFromAFolderWithASpace() throws Exception {
		// The space in the folder name checks that the wrapper script path survives as one
		// argument.
		File install = web.newFolder("enc install");
		new File(install, "wrapper").mkdirs();
		new File(install, "tmp").mkdirs();
		Files.copy(installFile("wrapper/WebFeedEncoder.sh").toPath(), new File(install, "wrapper/WebFeedEncoder.sh").toPath());
		// A sleep 60 process stands in for the running encoder; its pid goes into
		// tmp/WebFeedEncoder.pid in the scratch folder.
		Process encoder = new ProcessBuilder("sleep", "60").start();
		Files.write(new File(install, "tmp/WebFeedEncoder.pid").toPath(), String.valueOf(encoder.pid()).getBytes());
		ConfigModel model = new ConfigModel(ConfigTool.getLogger());
		model.open();
		String installDirectory = System.getProperty("user.dir");
		// stopEncoder works from the folder in user.dir, so it is pointed at the scratch folder
		// and restored in finally.
		System.setProperty("user.dir", install.getPath());
		try {
			model.stopEncoder();
		} finally {
			System.setProperty("user.dir", installDirectory);
		}
		// true only if the sleep ended within 10 seconds, i.e. the wrapper stopped it.
		assertTrue(encoder.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	public void sendLineupUpdateEpgAndRemoveLineupReachSageTv() throws Exception {
		addChannel("CFGTC");
		addToLineup("CFGTC");
		selectTab(0);
		// Cleared before each action so each check sees only that action's calls.
		sageTv.calls.clear();
		run("actions.sendlineup.label");
		assertTrue(sageTv.calls.toString().contains("=CFGTC"));

		sageTv.calls.clear();
		selectLineupRow(lineupNumber("CFGTC"));
		run("actions.updateepg.label");
		assertTrue(sageTv.calls.contains("addAiring CFGTC"));

		sageTv.calls.clear();
		run("actions.updateallepg.label");
		assertTrue(sageTv.calls.contains("addAiring CFGTC"));

		runAndAnswer("actions.removelineup.label", JOptionPane.YES_OPTION);
		// removeLineup must be the last call SageTV received.
		assertEquals("removeLineup", lastCall());
	}

	@Test
	public void helpShowsTheUserGuide() throws Exception {
		run("actions.help.label");
		HelpFrame help = waitForWindow(HelpFrame.class);
		JEditorPane page = find(help, JEditorPane.class, p -> true);
		// The page shown must be the user guide named by the config.userguide resource.
		assertTrue(page.getPage().toString().endsWith(ResourceHelper.getString("config.userguide")));
		onEdt(() -> help.dispose());
	}

	private static JLabel label(java.awt.Container root, String text) {
		// Matches the exact label text anywhere under root.
		return find(root, JLabel.class, l -> text.equals(l.getText()));
	}

	private static JMenuItem menuItem(String labelKey) {
		// Items are found by their displayed text, looked up from the resource key, so tests
		// follow the localized labels.
		String text = ResourceHelper.getString(labelKey);
		return find(frame.getJMenuBar(), JMenuItem.class, item -> text.equals(item.getText()));
	}

	/** Runs after everything queued on the event thread before it, such as an action. */
	private static void sync() throws Exception {
		// The body is empty; only the wait inside onEdt matters.
		onEdt(() -> {
		});
	}

	private static void run(String labelKey) throws Exception {
		JMenuItem item = menuItem(labelKey);
		// Fails with the key as message if the action is disabled, since doClick on a disabled
		// item fires nothing.
		assertTrue(labelKey, item.isEnabled());
		// Queued rather than awaited, so a dialog the action opens cannot block this thread.
		SwingUtilities.invokeLater(() -> item.doClick());
		sync();
	}

	private static String runAndAnswer(String labelKey, int answer) throws Exception {
		SwingUtilities.invokeLater(() -> menuItem(labelKey).doClick());
		// Waits for the confirmation pane, picks the given option and returns its message text.
		String message = answerOptionPane(answer);
		sync();
		return message;
	}

	private static void fillAndOk(ChannelDialog dialog, String callSign, String okKey) throws Exception {
		// All five fields are filled and the button clicked in one event-thread task, so the
		// dialog never sees a half-filled form.
		onEdt(() -> {
			((JTextComponent) labelled(dialog, "config.gui.channel.callsign.label")).setText(callSign);
			((JTextComponent) labelled(dialog, "config.gui.channel.name.label")).setText(callSign + " name");
			((JTextComponent) labelled(dialog, "config.gui.channel.desc.label")).setText(callSign + " desc");
			((JTextComponent) labelled(dialog, "config.gui.channel.url.label")).setText("http://localhost:1/tv.ts");
			((JTextComponent) labelled(dialog, "config.gui.channel.icon.label")).setText("http://localhost:1/logo.png");
			// The button is found by its resource text, so the same helper serves both add and
			// edit.
			button(dialog, ResourceHelper.getString(okKey)).doClick();
		});
		sync();
	}

	private static void addChannel(String callSign) throws Exception {
		selectTab(1);
		SwingUtilities.invokeLater(() -> menuItem("actions.addchannel.label").doClick());
		ChannelDialog dialog = waitForWindow(ChannelDialog.class);
		// Every channel added by these tests uses the tv type code.
		onEdt(() -> ((MetaDataComboBox) labelled(dialog, "config.gui.channel.type.label")).setSelectedCode("tv"));
		fillAndOk(dialog, callSign, "config.gui.channeldialog.add.button.label");
	}

	private static void addToLineup(String callSign) throws Exception {
		selectTab(1);
		// run asserts the add-to-lineup action is enabled, which needs this selection on the
		// channel tab.
		selectChannel(callSign);
		run("actions.addlineupchannel.label");
	}

	private static String lastCall() {
		// Throws IndexOutOfBoundsException when no call has been recorded yet.
		return sageTv.calls.get(sageTv.calls.size() - 1);
	}

	private static int lineupNumber(String callSign) throws Exception {
		// Reads ConfigDb rather than the table; returns the key of the first entry with this call
		// sign.
		for (Map.Entry<Integer, WebChannel> entry : ConfigDb.instance().getLineup().entrySet()) {
			if (callSign.equals(entry.getValue().getCallSign())) {
				return entry.getKey();
			}
		}
		return -1;
	}

	private static void selectTab(int index) throws Exception {
		// Index 0 is the lineup tab and 1 the channel tab, as the tests use them.
		onEdt(() -> find(frame.getContentPane(), JTabbedPane.class, t -> true).setSelectedIndex(index));
	}

	private static void selectChannel(String callSign) throws Exception {
		JTable table = find(find(frame.getContentPane(), ChannelPanel.class, p -> true), JTable.class, t -> true);
		onEdt(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				// Column 0 holds the WebChannel itself; if several rows match, the last one stays
				// selected.
				if (callSign.equals(((WebChannel) table.getValueAt(row, 0)).getCallSign())) {
					table.setRowSelectionInterval(row, row);
				}
			}
		});
	}

	private static void selectLineupRow(int lineupNumber) throws Exception {
		JTable table = find(find(frame.getContentPane(), LineupPanel.class, p -> true), JTable.class, t -> true);
		// Lineup number n maps to row n - 1, which holds only while the table lists entries by
		// number from 1 with no gaps.
		onEdt(() -> table.setRowSelectionInterval(lineupNumber - 1, lineupNumber - 1));
	}
}
