package uk.co.pellator.webfeedencoder;

import static org.junit.Assert.assertTrue;
import static uk.co.pellator.webfeedencoder.EncoderTestSupport.installFile;
import static uk.co.pellator.webfeedencoder.EncoderTestSupport.waitFor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import uk.co.pellator.configdb.WebChannel;

/**
 * Now playing while recording: the command file starts it on two VLC rc ports, one that names the
 * stream being played and one that takes the title, and stopping the recording stops it. The
 * stations' streams never end; each counts the listeners it still has.
 */
public class NowPlayingThreadTest {

	private final List<String> written = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger titledListeners = new AtomicInteger(), titledRequests = new AtomicInteger();
	private final AtomicInteger untitledListeners = new AtomicInteger(), untitledRequests = new AtomicInteger();
	private HttpServer radio;
	private ServerSocket streamPort, videoPort;

	@Before
	public void startRadioAndVlc() throws Exception {
		radio = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		radio.createContext("/titled", exchange -> {
			titledRequests.incrementAndGet();
			exchange.getResponseHeaders().add("icy-metaint", "16");
			byte[] title = "StreamTitle='Artist - Song';".getBytes(StandardCharsets.US_ASCII);
			byte[] block = new byte[16 + 1 + 32];
			block[16] = 2;
			System.arraycopy(title, 0, block, 17, title.length);
			exchange.sendResponseHeaders(200, 0);
			play(exchange.getResponseBody(), block, titledListeners);
			exchange.close();
		});
		radio.createContext("/untitled", exchange -> {
			untitledRequests.incrementAndGet();
			exchange.sendResponseHeaders(200, 0);
			play(exchange.getResponseBody(), new byte[64], untitledListeners);
			exchange.close();
		});
		radio.setExecutor(Executors.newCachedThreadPool());
		radio.start();
		streamPort = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		videoPort = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	/** Sends the stream until the listener goes away. */
	private void play(OutputStream body, byte[] block, AtomicInteger listeners) {
		listeners.incrementAndGet();
		try {
			for (;;) {
				body.write(block);
				body.flush();
				Thread.sleep(1);
			}
		} catch (Exception e) {
			// the listener has gone
		} finally {
			listeners.decrementAndGet();
		}
	}

	@After
	public void stop() throws Exception {
		radio.stop(0);
		streamPort.close();
		videoPort.close();
	}

	/** The stream's title reaches VLC, and each poll lets go of the stream it listened to. */
	@Test
	public void writesTheStreamsTitleToVlc() throws Exception {
		RecordingThread recorder = record("/titled");
		try {
			assertTrue(waitFor(() -> written.contains("marq-marquee Artist - Song")));
			// by the second poll, the first has let go of its stream
			assertTrue(waitFor(() -> titledRequests.get() >= 2));
			assertTrue(titledListeners.get() <= 1);
		} finally {
			recorder.stopRec();
		}
	}

	/** Now playing ends on a stream that has no metadata, and lets go of it. */
	@Test
	public void aStreamWithoutMetadataIsLetGo() throws Exception {
		RecordingThread recorder = record("/untitled");
		assertTrue(waitFor(() -> untitledRequests.get() == 1));
		recorder.stopRec();
		assertTrue(waitFor(() -> untitledListeners.get() == 0));
	}

	/** Records a channel whose VLC plays the station at this path of the radio. */
	private RecordingThread record(String station) throws Exception {
		String stream = "http://127.0.0.1:" + radio.getAddress().getPort() + station;
		serve(streamPort, (line, out) -> out.write(("status change: ( new input: " + stream + " )\r\n").getBytes()));
		serve(videoPort, (line, out) -> written.add(line));
		EncoderTestSupport.write("commands/encnow.unix.commands",
				"StartNowPlaying " + streamPort.getLocalPort() + " " + videoPort.getLocalPort() + "\n");
		EncoderTestSupport.write("commands/encnowoff.unix.commands", "StopNowPlaying\n");
		WebChannel channel = new WebChannel(EncoderTestSupport.channel("ENCREC"));
		channel.setTuneCommand("encnow");
		channel.setDetuneCommand("encnowoff");
		channel.setNowPlayingType("stream");
		channel.setProperty("nowplaying.refreshRate", "100");
		channel.setProperty("nowplaying.command.text", "marq-marquee");
		RecordingThread recorder = new RecordingThread(Encoder.getLogger());
		recorder.start();
		recorder.startRec(channel, installFile("tmp/encnow.mpg").getPath());
		return recorder;
	}

	private interface Answer {
		void to(String line, OutputStream out) throws Exception;
	}

	/** A VLC rc port: each line it is sent gets the answer. */
	private static void serve(ServerSocket port, Answer answer) {
		Thread rc = new Thread(() -> {
			try (Socket connection = port.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				for (String line; (line = in.readLine()) != null;) {
					answer.to(line, connection.getOutputStream());
				}
			} catch (Exception e) {
				// the port closed at the end of the test
			}
		});
		rc.setDaemon(true);
		rc.start();
	}
}
