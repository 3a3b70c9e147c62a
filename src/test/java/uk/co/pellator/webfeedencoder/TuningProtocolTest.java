/*
 * Plays SageTV's side of the tuning protocol over a loopback socket pair. The accepted end goes to
 * a ConnectionThread that shares one RecordingThread, and ask writes one command line and reads
 * one reply line. A ConfigDb channel is put in the lineup and recorded through the test tune
 * command. The channel, its lineup entry and the recording are removed in finally.
 */
package uk.co.pellator.webfeedencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.pellator.webfeedencoder.EncoderTestSupport.installFile;
import static uk.co.pellator.webfeedencoder.EncoderTestSupport.waitFor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import uk.co.pellator.configdb.ConfigDb;
import uk.co.pellator.configdb.WebChannel;

public class TuningProtocolTest {

	private BufferedReader in;
	private Writer out;

	/** SageTV's commands over a socket to the encoder's connection thread and recording thread. */
	@Test
	public void answersSageTvAndRecordsTheLineupChannel() throws Exception {
		WebChannel channel = EncoderTestSupport.channel("ENCTUNE");
		ConfigDb db = ConfigDb.instance();
		// The lineup number that AUTOTUNE and START use to name the channel.
		int number = db.addChannelToLineup(channel);
		File recording = installFile("tmp/enctune.mpg");
		recording.delete();
		RecordingThread recorder = new RecordingThread(Encoder.getLogger());
		recorder.start();
		// The client socket below connects before accept is called; the backlog of 1 holds that
		// pending connection until then.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket sage = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			new ConnectionThread(server.accept(), recorder).start();
			in = new BufferedReader(new InputStreamReader(sage.getInputStream()));
			out = new OutputStreamWriter(sage.getOutputStream());

			assertEquals("OK", ask("NOOP"));
			assertEquals("2.1", ask("VERSION"));
			assertEquals("OK", ask("AUTOTUNE " + number));
			assertEquals("ERROR WebChannel 0 has no URL", ask("AUTOTUNE 0"));
			// emptyFileSize of config/encoder.props while there is no recording yet
			assertEquals("200", ask("GET_FILE_SIZE " + recording));

			// START's pipe-separated fields carry the lineup number second and the recording path
			// fourth.
			assertEquals("OK", ask("START WebFeed Encoder|" + number + "|2481707117664|" + recording + "|Great"));
			assertTrue(waitFor(() -> recording.length() == EncoderTestSupport.SOURCE.length()));
			assertTrue(recorder.isRecording(number, recording.getPath()));
			// Once the file exists, the reported size is its real length rather than the
			// configured empty size.
			assertEquals(String.valueOf(recording.length()), ask("GET_FILE_SIZE " + recording));
			assertEquals("OK", ask("STOP"));
			// Checked without waiting, so STOP's OK must come only after the recording has ended.
			assertFalse(recorder.isRecording(number, recording.getPath()));

			// further connections start no timer threads of their own
			long timers = timerThreads();
			for (int i = 0; i < 3; i++) {
				// Each extra client closes as soon as its ConnectionThread has started.
				try (Socket other = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
					new ConnectionThread(server.accept(), recorder).start();
				}
			}
			assertEquals(timers, timerThreads());
		} finally {
			db.deleteChannelFromLineup(number);
			EncoderTestSupport.deleteChannels("ENCTUNE");
			recording.delete();
		}
	}

	private static long timerThreads() {
		// java.util.Timer names its threads "Timer-" followed by a number by default, so this
		// counts the Timer threads in the JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	private String ask(String command) throws Exception {
		out.write(command + "\n");
		out.flush();
		// Blocks until the reply line arrives; it is null if the connection closed.
		return in.readLine();
	}
}
