package uk.co.pellator.logger;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The programs run from the install folder, so it is the working directory, and each logger
 * writes its own file logs/<name>.log there.
 */
public class LoggingManager {

	/**
	 * The working directory, ending in a separator so that callers can append names directly.
	 */
	public static String getInstallDirectory() {
		String directory = System.getProperty("user.dir");
		if (!directory.endsWith(File.separator)) {
			directory = directory + File.separator;
		}
		return directory;
	}

	/**
	 * Gives the logger a new handler writing logs/<name>.log afresh, replacing the handlers of an
	 * earlier call, which may have been closed since (ConfigDb closes them after each channel
	 * test). Records do not go on to the parent's console handler.
	 */
	public static synchronized Logger getLogger(Class clazz, String name) {
		Logger logger = Logger.getLogger(clazz.getName() + "." + name);
		logger.setUseParentHandlers(false);
		for (Handler handler : logger.getHandlers()) {
			logger.removeHandler(handler);
			handler.close();
		}
		File logsDirectory = new File(getInstallDirectory() + "logs");
		logsDirectory.mkdirs();
		String pattern = new File(logsDirectory, name + ".log").getPath();
		try {
			FileHandler handler = new FileHandler(pattern, false);
			handler.setFormatter(new SimpleFormatter());
			logger.addHandler(handler);
		} catch (IOException e) {
			System.err.println("Cannot write log file " + pattern + ": " + e);
		}
		return logger;
	}

	/**
	 * Also shows the logger's records on the console.
	 */
	public static void addConsole(Logger logger) {
		ConsoleHandler handler = new ConsoleHandler();
		handler.setFormatter(new SimpleFormatter());
		logger.addHandler(handler);
	}
}
