/*
 * Shared helpers for the config tool's Swing tests. init sets the static loggers and clears the
 * plug-in client singleton. freePort and LOOPBACK keep network use on loopback, and the rest find
 * and drive components. Swing work goes through onEdt, which runs it on the event dispatch thread
 * and waits. waitForWindow, answerOptionPane and waitUntil poll from the test thread every 100 ms
 * for about ten seconds. RecordingSageTv is an RMI object exported on a loopback socket; its calls
 * list shows which plug-in calls arrived and in what order.
 */
package uk.co.pellator.config;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import uk.co.pellator.configdb.ConfigDb;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.epgplugin.EpgPluginClient;
import uk.co.pellator.epgplugin.EpgPluginRemote;
import uk.co.pellator.gui.view.ResourceHelper;
import uk.co.pellator.logger.LoggingManager;

/** What the config tool's tests share: set-up as ConfigTool.main does it, and finding and driving Swing parts. */
public final class ToolTestSupport {

	/**
	 * Private, so the class is used only through its static members.
	 */
	private ToolTestSupport() {
	}

	/** ConfigTool.main's loggers; and no SageTV client left over from another test class in this JVM. */
	public static void init() throws Exception {
		// Set only when null, so a logger left by an earlier test class in the same JVM is kept,
		// and ConfigDb gets that same logger.
		if (ConfigTool.logger == null) {
			ConfigTool.logger = LoggingManager.getLogger(ConfigTool.class, "configtool");
			ConfigDb.setLogger(ConfigTool.logger);
		}
		// Reflection clears EpgPluginClient's private static field; the name must match its
		// declaration or getDeclaredField throws NoSuchFieldException.
		Field instance = EpgPluginClient.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Port 0 lets the OS pick a free loopback port. The socket closes before returning, so the
	 * port is only likely, not certain, to be free when the caller uses it.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** Server sockets of the tests' own RMI objects listen on loopback only. */
	public static final RMIServerSocketFactory LOOPBACK = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

	/**
	 * Plain concatenation, so the install directory string must end with a separator for a path
	 * such as tmp/x.png to land inside it.
	 */
	public static File installFile(String path) {
		return new File(LoggingManager.getInstallDirectory() + path);
	}

	/**
	 * Runs the task on the event dispatch thread, waits, then rethrows on the calling thread any
	 * Exception the task threw. invokeAndWait refuses to run when called from the dispatch thread
	 * itself.
	 */
	public static <T> T onEdt(Callable<T> task) throws Exception {
		// The AtomicReferences carry the result and the failure out of the lambda and across
		// threads.
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/**
	 * Without a result; a RuntimeException from the task reaches the caller wrapped by
	 * invokeAndWait in InvocationTargetException.
	 */
	public static void onEdt(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
	}

	/**
	 * Depth-first: each child is tested before its own children, and the first match in that order
	 * is returned, or null. A JMenu's items live in its popup menu, not among its components, so
	 * that popup is searched last.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component component : root.getComponents()) {
			// The isInstance check comes first, so the predicate only ever sees components of the
			// requested type.
			if (type.isInstance(component) && test.test((T) component)) {
				return (T) component;
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		if (root instanceof javax.swing.JMenu) {
			return find(((javax.swing.JMenu) root).getPopupMenu(), type, test);
		}
		return null;
	}

	/** The control a label names, found by the label's bundle text. */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T labelled(Container root, String labelKey) {
		// Matches the bundle text exactly and skips labels without setLabelFor; when nothing
		// matches, find gives null and the next line throws NullPointerException.
		String text = ResourceHelper.getString(labelKey);
		JLabel label = find(root, JLabel.class, l -> text.equals(l.getText()) && l.getLabelFor() != null);
		// T is chosen by the caller, so a wrong type shows up as ClassCastException where the
		// result is assigned.
		return (T) label.getLabelFor();
	}

	/**
	 * Compares the shown button text exactly, so callers pass displayed text, not a bundle key.
	 */
	public static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** Waits up to ten seconds for a showing window of this type. */
	@SuppressWarnings("unchecked")
	public static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
		// 100 rounds with a 100 ms sleep give the ten seconds; each round rescans every window.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					return (T) window;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " showed");
	}

	/** Answers the next option pane with this value and returns its message. */
	public static String answerOptionPane(Object value) throws Exception {
		// Searches every showing window for an option pane. The message is read on the test
		// thread, but setValue, which makes the pane's dialog close, runs on the event dispatch
		// thread.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window.isShowing()) {
					JOptionPane pane = find(window, JOptionPane.class, p -> true);
					if (pane != null) {
						// String.valueOf turns a null message into "null" instead of throwing.
						String message = String.valueOf(pane.getMessage());
						SwingUtilities.invokeAndWait(() -> pane.setValue(value));
						return message;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no option pane showed");
	}

	/**
	 * Polls up to 100 times, 100 ms apart, and on timeout returns quietly, unlike waitForWindow,
	 * so callers must assert the condition afterwards.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
	}

	/** A SageTV EPG plug-in that keeps a line for each call it gets. */
	public static final class RecordingSageTv extends UnicastRemoteObject implements EpgPluginRemote {
		private static final long serialVersionUID = 1L;

		/**
		 * Synchronized because RMI calls arrive on RMI threads while the test reads the list from
		 * its own thread.
		 */
		public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		public RecordingSageTv() throws RemoteException {
			// Exported on an anonymous port (0), with the default client socket factory (null) and
			// the loopback server socket factory.
			super(0, null, LOOPBACK);
		}

		public void encoderIsAlive() {
			calls.add("encoderIsAlive");
		}

		public void updateChannels(TreeMap<String, WebChannel> channels, TreeMap<String, String> renamed) {
			// Keys and renamed map print in TreeMap order, so recorded lines compare predictably.
			calls.add("updateChannels " + channels.keySet() + " " + renamed);
		}

		public void updateLineup(int offset, TreeMap<Integer, WebChannel> lineup) {
			List<String> entries = new ArrayList<String>();
			// Each entry becomes number=callsign, in ascending lineup number.
			lineup.forEach((number, channel) -> entries.add(number + "=" + channel.getCallSign()));
			calls.add("updateLineup " + entries);
		}

		public void removeLineup() {
			calls.add("removeLineup");
		}

		public boolean addShow(String title, String primeTitle, String episodeName, String desc, long duration,
				String category, String subCategory, String[] people, byte[] roles,
				String rated, String[] expandedRatings, String year, String parentalRating,
				String[] bonus, String showId, String language, long originalAirDate) {
			// Accepted but not recorded in calls.
			return true;
		}

		public boolean addAiring(String showId, String channel, long showtime, long length) {
			calls.add("addAiring " + channel);
			return true;
		}

		public void startEncoder() {
			calls.add("startEncoder");
		}

		public void stopEncoder() {
			calls.add("stopEncoder");
		}

		public void ping() {
		}
	}
}
