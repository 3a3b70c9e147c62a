package uk.co.pellator.webfeedencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.pellator.webfeedencoder.EncoderTestSupport.installFile;
import static uk.co.pellator.webfeedencoder.EncoderTestSupport.waitFor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Test;

import uk.co.pellator.configdb.ConfigDb;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.logger.LoggingManager;

public class RecordingThreadTest {

	@AfterClass
	public static void deleteChannel() throws Exception {
		EncoderTestSupport.deleteChannels("ENCREC");
	}

	/**
	 * The channel's tune command file runs step by step (Exec, WaitForFileSize), the recording path
	 * stays one argument although it holds a space, and stopping runs the detune file (Delete) and
	 * ends the processes the tune file started.
	 */
	@Test
	public void recordsThroughTheChannelsCommandFiles() throws Exception {
		WebChannel channel = EncoderTestSupport.channel("ENCREC");
		File recording = installFile("tmp/enc rec.mpg");
		File part = installFile("tmp/ENCREC.part");
		recording.delete();
		Set<ProcessHandle> before = EncoderTestSupport.children();
		RecordingThread recorder = new RecordingThread(Encoder.getLogger());
		recorder.start();

		recorder.startRec(channel, recording.getPath());
		assertTrue(waitFor(() -> recording.length() == EncoderTestSupport.SOURCE.length()));
		assertEquals(EncoderTestSupport.SOURCE, new String(Files.readAllBytes(recording.toPath())));
		assertTrue(waitFor(() -> sleeping(before).size() == 1));
		ProcessHandle sleep = sleeping(before).get(0);
		assertTrue(recorder.isRecording(channel, recording.getPath()));

		recorder.stopRec();
		assertTrue(waitFor(() -> !part.exists() && !sleep.isAlive()));
		assertFalse(recorder.isRecording(channel, recording.getPath()));
		recording.delete();
	}

	/**
	 * Two VLC commands to one port each reach it; a program that writes plenty of output runs to
	 * its end; with a space in the install folder, its paths stay one argument each.
	 */
	@Test
	public void sendsVlcCommandsRunsChattyProgramsAndKeepsPathsWhole() throws Exception {
		List<String> received = Collections.synchronizedList(new ArrayList<String>());
		try (ServerSocket vlc = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread rc = new Thread(() -> {
				try {
					for (;;) {
						try (Socket connection = vlc.accept()) {
							received.add(new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine());
						}
					}
				} catch (Exception e) {
					// the port closed at the end of the test
				}
			});
			rc.setDaemon(true);
			rc.start();
			String install = LoggingManager.getInstallDirectory();
			File spaced = installFile("tmp/enc install/");
			new File(spaced, "commands").mkdirs();
			new File(spaced, "tmp").mkdirs();
			File copy = new File(spaced, "tmp/ENCREC.copy"), recording = new File(spaced, "tmp/enc rec.mpg");
			copy.delete();
			recording.delete();
			Files.write(new File(spaced, "commands/encpaths.unix.commands").toPath(), ("VlcCommand " + vlc.getLocalPort()
					+ " first\nVlcCommand " + vlc.getLocalPort() + " second\nExec seq 300000\nExec cp %url% %tmp%/%callsign%.copy\n"
					+ "WaitForFileSize %tmp%/%callsign%.copy 5\nExec cp %tmp%/%callsign%.copy %recording%\n"
					+ "WaitForFileSize %recording% 5\nDelete %tmp%/%callsign%.copy\n").getBytes());
			WebChannel channel = new WebChannel(EncoderTestSupport.channel("ENCREC"));
			channel.setTuneCommand("encpaths");
			Set<ProcessHandle> before = EncoderTestSupport.children();
			RecordingThread recorder = new RecordingThread(Encoder.getLogger());
			recorder.start();
			System.setProperty("user.dir", spaced.getPath());
			try {
				recorder.startRec(channel, recording.getPath());
				assertTrue(waitFor(() -> recording.length() == EncoderTestSupport.SOURCE.length() && !copy.exists()));
			} finally {
				System.setProperty("user.dir", install);
			}
			assertTrue(waitFor(() -> EncoderTestSupport.children().stream().noneMatch(p -> !before.contains(p)
					&& p.info().command().orElse("").endsWith("seq"))));
			assertTrue(waitFor(() -> received.size() == 2));
			assertEquals(Arrays.asList("first", "second"), received);
			recorder.stopRec();
		}
	}

	/** Shutting down, as the encoder does when it stops, ends the recording before it returns. */
	@Test
	public void shutdownEndsTheRecordingFirst() throws Exception {
		EncoderTestSupport.write("commands/encslowoff.unix.commands", "WaitFor 1000\nDelete %tmp%/%callsign%.part\n");
		WebChannel channel = new WebChannel(EncoderTestSupport.channel("ENCREC"));
		channel.setDetuneCommand("encslowoff");
		File recording = installFile("tmp/encshutdown.mpg");
		File part = installFile("tmp/ENCREC.part");
		Set<ProcessHandle> before = EncoderTestSupport.children();
		RecordingThread recorder = new RecordingThread(Encoder.getLogger());
		recorder.start();
		recorder.startRec(channel, recording.getPath());
		assertTrue(waitFor(() -> sleeping(before).size() == 1));
		ProcessHandle sleep = sleeping(before).get(0);

		recorder.shutdown();
		assertFalse(part.exists());
		assertTrue(waitFor(() -> !sleep.isAlive()));
		recording.delete();
	}

	/** The tune file's "sleep 87" that this JVM started since before. */
	private static List<ProcessHandle> sleeping(Set<ProcessHandle> before) {
		return EncoderTestSupport.children().stream().filter(p -> !before.contains(p) && p.isAlive()
				&& Arrays.asList(p.info().arguments().orElse(new String[0])).contains("87"))
				.collect(Collectors.toList());
	}

	/**
	 * %logfile% names logs/<command file><line>.log, a channel's setting falls back to
	 * encoder.props (%port%), an unknown token becomes "null", and quotes are taken off on Linux.
	 */
	@Test
	public void replacesTokensAndTakesQuotesOff() throws Exception {
		EncoderTestSupport.write("commands/enctokens.unix.commands",
				"Exec cp %url% \"%logfile%\"\nExec cp %url% %cache%/%port%-%nosuch%.copy\n");
		WebChannel channel = new WebChannel(EncoderTestSupport.channel("ENCREC"));
		channel.setTuneCommand("enctokens");
		File log = installFile("logs/enctokens1.log");
		File copy = installFile("cache/" + ConfigDb.instance().getPort() + "-null.copy");
		log.delete();
		copy.delete();
		RecordingThread recorder = new RecordingThread(Encoder.getLogger());
		recorder.start();

		recorder.startRec(channel, installFile("tmp/enctokens.mpg").getPath());
		assertTrue(waitFor(() -> log.length() > 0 && copy.length() > 0));
		recorder.stopRec();
		assertEquals(EncoderTestSupport.SOURCE, new String(Files.readAllBytes(log.toPath())));
		log.delete();
		copy.delete();
	}
}
