/*
 * Starts the configuration GUI: main creates the logger that the actions reach through getLogger
 * and passes it to ConfigDb. On Windows it loads a native library, then reads host and port from
 * the arguments and hands them to ConfigModel. Finally it shows ConfigFrame on the Swing event
 * thread.
 */
package uk.co.pellator.config;

import java.io.File;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.configdb.ConfigDb;
import uk.co.pellator.logger.LoggingManager;

public final class ConfigTool {

	public static Logger logger;

	private ConfigTool() {
	}

	public static Logger getLogger() {
		return logger;
	}

	public static void main(String[] args) {
		// getLogger returns null until this assignment runs, so main must run before any action
		// logs.
		logger = LoggingManager.getLogger(ConfigTool.class, "configtool");

		ConfigDb.setLogger(logger);

		// A backslash separator is taken to mean Windows; if the library fails to load, the
		// failure is only logged and the tool still starts.
		if (File.separatorChar == '\\') {
			try {
				System.load(LoggingManager.getInstallDirectory() + "libs"
						+ File.separator + "dsj.dll");
			} catch (Exception | UnsatisfiedLinkError e) {
				logger
						.warning("Direct show device listing will not work - cannot load dsj.dll");
			}
		}

		String host = "localhost";
		int port = 1099;
		// The first argument replaces the host and the second the port, so args {"myhost", "2000"}
		// gives myhost:2000. A port that is not a number makes parseInt throw, and main stops
		// before the GUI opens.
		if (args.length > 0) {
			host = args[0];
			if (args.length > 1) {
				port = Integer.parseInt(args[1]);
			}
		}
		logger.info("Starting config application");
		try {
			ConfigModel.setConnectionDetails(host, port);
		} catch (UnknownHostException e1) {
			// An unknown host is only logged; the frame is still shown.
			logger.log(Level.SEVERE, "Failed to connect to web feed encoder", e1);
		}
		// The frame is built on the event dispatch thread as Swing requires, and any Throwable
		// thrown there is logged rather than left to end that thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					new ConfigFrame().setVisible(true);
				} catch (Throwable t) {
					logger.log(Level.SEVERE, "Unable to start config application",
							t);
				}
			}
		});
	}
}
