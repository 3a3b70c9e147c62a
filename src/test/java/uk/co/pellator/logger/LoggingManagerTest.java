/*
 * Checks that a logger from LoggingManager still writes its file after all of its handlers have
 * been closed. The test fetches the logger, logs, closes every handler so the file is flushed, and
 * reads the file back. It then fetches the logger again and repeats the same steps.
 */
package uk.co.pellator.logger;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.Test;

public class LoggingManagerTest {

	/**
	 * ConfigDb closes the handlers of a channel test's logger; the next test of the channel must
	 * log again.
	 */
	@Test
	public void loggerLogsAgainAfterItsHandlersWereClosed() throws Exception {
		// The file that the LMTEST_test logger writes to. It is deleted at the end so that a later
		// run starts from an empty file.
		File log = new File(LoggingManager.getInstallDirectory() + "logs" + File.separator + "LMTEST_test.log");
		Logger logger = LoggingManager.getLogger(getClass(), "LMTEST_test");
		logger.info("first run");
		for (Handler handler : logger.getHandlers()) {
			handler.close();
		}
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("first run"));

		// The logger is fetched again with the same name. The second check only passes if this
		// call gives it a working handler again.
		logger = LoggingManager.getLogger(getClass(), "LMTEST_test");
		logger.info("second run");
		for (Handler handler : logger.getHandlers()) {
			handler.close();
		}
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("second run"));
		log.delete();
	}
}
