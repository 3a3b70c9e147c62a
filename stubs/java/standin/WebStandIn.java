/*
 * Stand-in for the web sources the programs read: the RadioTime and AllInternetTV directories,
 * the BBC TV-Anytime feed, listing and now-playing pages, channel logos and internet radio
 * streams. It is a plain HTTP server over a folder of files that the user fills; it carries no
 * logic of the programs themselves.
 *
 * Usage: java standin.WebStandIn [port [folder [bytesPerSecond]]]
 *   port            default 8080 (listens on the loopback address only)
 *   folder          default "web" in the working directory
 *   bytesPerSecond  pace of radio streams, default 16000 (128 kbit/s)
 *
 * Which file answers a request (names taken as written in the URL, nothing decoded):
 *   - through it as an HTTP proxy (java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT, or
 *     curl -x localhost:PORT), http://host[:port]/path?query answers folder/host/path?query,
 *     folder/host/path when there is no query (the port is not part of the name);
 *   - a plain request http://localhost:PORT/path?query (also through the proxy) answers folder/path?query, folder/path
 *     when there is no query;
 *   - a name that is a folder answers the index.html in it;
 *   - a missing file answers 404.
 * A file with a file NAME.title beside it is a radio stream: it is sent over and over at
 * bytesPerSecond until the client goes away, and when the request carries "Icy-MetaData: 1" the
 * answer has an icy-metaint header and, every that many bytes, a metadata block
 * StreamTitle='...'; holding the text of NAME.title (read again for every block, so editing it
 * changes the title on air). Any other file is sent once, as it is.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebStandIn {

	private static final int METAINT = 8192;

	private final File folder;
	private final int bytesPerSecond;

	public WebStandIn(File folder, int bytesPerSecond) {
		this.folder = folder;
		this.bytesPerSecond = bytesPerSecond;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = new File(args.length > 1 ? args[1] : "web");
		int rate = args.length > 2 ? Integer.parseInt(args[2]) : 16000;
		final WebStandIn standIn = new WebStandIn(folder, rate);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> standIn.handle(exchange));
		// A radio stream holds its thread while the client listens, so each request gets one.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Web stand-in on http://localhost:" + port + "/ serving "
				+ folder.getAbsolutePath() + " (streams at " + rate + " bytes/s)");
	}

	private void handle(HttpExchange exchange) {
		URI uri = exchange.getRequestURI();
		String name = uri.getRawPath();
		// a request for this server itself, even through it as a proxy, is a plain request
		if (uri.getHost() != null && !uri.getHost().equals("localhost")) {
			name = uri.getHost() + name;
		}
		if (uri.getRawQuery() != null) {
			name = name + "?" + uri.getRawQuery();
		}
		File file = new File(folder, name);
		if (file.isDirectory()) {
			file = new File(file, "index.html");
		}
		String request = new Date() + " " + exchange.getRequestMethod() + " " + uri;
		try {
			if (!file.isFile()) {
				System.out.println(request + " -> 404 (no file " + file.getPath() + ")");
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String contentType = URLConnection.guessContentTypeFromName(file.getName());
			if (contentType != null) {
				exchange.getResponseHeaders().set("Content-Type", contentType);
			}
			File titleFile = new File(file.getPath() + ".title");
			if (!titleFile.isFile()) {
				System.out.println(request + " -> " + file.getPath());
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
				return;
			}
			boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
			System.out.println(request + " -> radio stream " + file.getPath()
					+ (icy ? " with titles from " + titleFile.getPath() : ""));
			if (icy) {
				exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
			}
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				stream(file, titleFile, icy, out);
			}
		} catch (IOException e) {
			// A listener hanging up ends its stream.
			System.out.println(request + " ended: " + e.getMessage());
		} finally {
			exchange.close();
		}
	}

	/**
	 * Sends the file over and over, paced at bytesPerSecond, with a metadata block after every
	 * METAINT bytes when icy is set. Returns only by an exception, when the client has gone.
	 */
	private void stream(File file, File titleFile, boolean icy, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[4096];
		long start = System.currentTimeMillis();
		long sent = 0;
		int untilMeta = METAINT;
		while (true) {
			try (InputStream in = new FileInputStream(file)) {
				int n;
				while ((n = in.read(buffer, 0, icy ? Math.min(buffer.length, untilMeta)
						: buffer.length)) > 0) {
					out.write(buffer, 0, n);
					sent += n;
					untilMeta -= n;
					if (icy && untilMeta == 0) {
						out.write(metadata(titleFile));
						untilMeta = METAINT;
					}
					out.flush();
					long due = start + sent * 1000 / bytesPerSecond;
					long wait = due - System.currentTimeMillis();
					if (wait > 0) {
						try {
							Thread.sleep(wait);
						} catch (InterruptedException e) {
							throw new IOException("interrupted");
						}
					}
				}
			}
			if (sent == 0) {
				throw new IOException("empty stream file " + file.getPath());
			}
		}
	}

	/**
	 * One metadata block: a length byte counting 16-byte units, then StreamTitle='...'; padded with
	 * zero bytes.
	 */
	private static byte[] metadata(File titleFile) {
		String title = "";
		try {
			title = new String(Files.readAllBytes(titleFile.toPath()), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			// The title file went away: the block carries an empty title.
		}
		byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.ISO_8859_1);
		int units = Math.min(255, (text.length + 15) / 16);
		byte[] block = new byte[1 + units * 16];
		block[0] = (byte) units;
		System.arraycopy(text, 0, block, 1, Math.min(text.length, units * 16));
		return block;
	}
}
