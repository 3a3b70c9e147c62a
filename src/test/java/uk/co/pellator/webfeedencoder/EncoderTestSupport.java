package uk.co.pellator.webfeedencoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import uk.co.pellator.configdb.ConfigDb;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.logger.LoggingManager;

/**
 * What the encoder's tests share: test-only command files that run plain programs in place of VLC,
 * and channels saved through ConfigDb (the JVM's one ConfigDb, which other test classes share).
 */
public final class EncoderTestSupport {

	/** What a test channel's url names; the test tune command copies it into the recording. */
	public static final String SOURCE = "recorded stream\n";

	private EncoderTestSupport() {
	}

	public static File installFile(String path) {
		return new File(LoggingManager.getInstallDirectory() + path);
	}

	/**
	 * The tune command "enctest" copies the url into a part file, waits for it and copies it into
	 * the recording, then runs sleep in place of the long-running recorder; "enctestoff" deletes
	 * the part file.
	 */
	public static void writeCommandFiles() throws Exception {
		write("commands/enctest.unix.commands", "# test-only tune command\n"
				+ "Exec cp %url% %tmp%/%callsign%.part\n"
				+ "WaitForFileSize %tmp%/%callsign%.part 5\n"
				+ "Exec cp %tmp%/%callsign%.part %recording%\n"
				+ "Exec sleep 87\n");
		write("commands/enctestoff.unix.commands", "Delete %tmp%/%callsign%.part\n");
		write("tmp/enctest.source", SOURCE);
	}

	public static void write(String path, String text) throws Exception {
		Files.write(installFile(path).toPath(), text.getBytes());
	}

	/** The channel with this call sign, saved and loaded through ConfigDb when it is not there yet. */
	public static WebChannel channel(String callSign) throws Exception {
		ConfigDb.setLogger(Encoder.getLogger());
		writeCommandFiles();
		ConfigDb db = ConfigDb.instance();
		if (!db.getChannels().containsKey(callSign)) {
			WebChannel channel = new WebChannel();
			channel.setCallSign(callSign);
			channel.setType("tv");
			channel.setName(callSign);
			channel.setTuneUrl(installFile("tmp/enctest.source").getPath());
			channel.setTuneCommand("enctest");
			channel.setDetuneCommand("enctestoff");
			db.addChannel(channel);
		}
		return db.getChannels().get(callSign);
	}

	/** Deletes these channels through ConfigDb, so that the other test classes do not see them. */
	public static void deleteChannels(String... callSigns) throws Exception {
		for (String callSign : callSigns) {
			WebChannel channel = ConfigDb.instance().getChannels().get(callSign);
			if (channel != null) {
				ConfigDb.instance().deleteChannel(channel);
			}
		}
	}

	public static Set<ProcessHandle> children() {
		return ProcessHandle.current().children().collect(Collectors.toSet());
	}

	/** Waits up to ten seconds for the condition. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return condition.call();
	}
}
