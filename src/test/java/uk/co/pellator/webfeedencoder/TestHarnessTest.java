/*
 * Runs TestHarness.main on a daemon thread whose standard input is a pipe the test writes to and
 * whose standard output is captured in a byte buffer, while a ServerSocket on ConfigDb's tuning
 * port stands in for the encoder. Each typed line is checked against the output that appears after
 * it. Each command the harness sends is read by accepting one connection and reading one line from
 * it. System.in and System.out are put back in the finally block whatever happens.
 */
package uk.co.pellator.webfeedencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.pellator.webfeedencoder.EncoderTestSupport.installFile;
import static uk.co.pellator.webfeedencoder.EncoderTestSupport.waitFor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import uk.co.pellator.configdb.ConfigDb;

public class TestHarnessTest {

	/**
	 * The writing end of the pipe the harness reads as its standard input; type writes each line
	 * here and flushes it.
	 */
	private PipedOutputStream keys;
	/**
	 * Everything the harness prints, as the System.out installed before it starts.
	 */
	private ByteArrayOutputStream screen = new ByteArrayOutputStream();

	/**
	 * The harness's commands, typed on its standard input, against a socket listening on the
	 * configured tuning port. quit and the end of input end the JVM, so neither is typed.
	 */
	@Test
	public void sendsStartAndStopAndDeletesRecordings() throws Exception {
		ConfigDb.setLogger(Encoder.getLogger());
		int port = ConfigDb.instance().getPort();
		File recording = installFile("tmp/harness.mpg");
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		keys = new PipedOutputStream();
		Thread harness = new Thread(() -> {
			try {
				TestHarness.main(new String[0]);
			} catch (Exception e) {
				// the encoder's port has gone: the harness ends here
			}
		});
		harness.setDaemon(true);
		// The listening socket must be bound to the configured port before START or STOP is typed,
		// so that the harness has something to connect to.
		try (ServerSocket encoder = new ServerSocket(port, 5, InetAddress.getByName("localhost"))) {
			System.setIn(new PipedInputStream(keys));
			System.setOut(new PrintStream(screen, true));
			harness.start();
			// System.in goes back only after the prompt appears; the typed lines below still reach
			// the harness through the pipe.
			assertTrue(waitFor(() -> screen.toString().contains("> ")));
			System.setIn(stdin);

			type("help", "Start a recording      : start <channelno> <recordingfile>");
			type("start 1", "Usage: start <channelno> <recordingfile>");
			type("start one harness.mpg", "WebChannel number should be an integer");
			type("start 0 harness.mpg", "WebChannel number should be non zero");
			type("del ", "Usage: del <recordingfile>");
			type("record", "Unknown command");

			type("start 3 harness.mpg", "Sending command: START");
			// The bare name harness.mpg typed above arrives as the full path under the install
			// directory's tmp folder.
			assertEquals("START WebRadio TV Tuner|3|2481707117664|" + recording + "|Great", received(encoder));
			type("stop", "Sending command: STOP");
			assertEquals("STOP", received(encoder));

			EncoderTestSupport.write("tmp/harness.mpg", "recording");
			type("del harness.mpg", "File " + recording + " deleted");
			assertFalse(recording.exists());
		} finally {
			System.setOut(stdout);
			System.setIn(stdin);
		}
		// With the port closed, the next command fails and ends the harness's thread
		keys.write("stop\n".getBytes());
		keys.flush();
		// The join is bounded, so the test ends even if the harness thread does not; as a daemon
		// thread, it does not keep the JVM alive.
		harness.join(5000);
	}

	private void type(String line, String answer) throws Exception {
		// Only output after this offset is searched, so an answer printed for an earlier line
		// cannot satisfy this one.
		int from = screen.size();
		keys.write((line + "\n").getBytes());
		keys.flush();
		assertTrue(line, waitFor(() -> screen.toString().substring(from).contains(answer)));
	}

	private static String received(ServerSocket encoder) throws Exception {
		// With this timeout, accept throws after ten seconds rather than blocking the test forever
		// if no command arrives.
		encoder.setSoTimeout(10000);
		try (Socket connection = encoder.accept()) {
			return new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
		}
	}
}
