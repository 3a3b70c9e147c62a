package uk.co.pellator.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Remembers the temporary files a grab writes, so that they can be deleted once it is over.
 */
public class TmpFileManager {

	private static ArrayList<String> tmpFiles = new ArrayList<String>();

	public static synchronized void addTmpFile(String fileName) {
		tmpFiles.add(fileName);
	}

	/**
	 * Deletes the registered files, newest first so that an extracted folder is emptied before it
	 * is deleted itself, and forgets them. verbose logs each file deleted; failures are always
	 * logged.
	 */
	public static synchronized void housekeep(Logger logger, boolean verbose) {
		for (int i = tmpFiles.size() - 1; i >= 0; i--) {
			File file = new File(tmpFiles.get(i));
			if (file.exists() && !file.delete()) {
				logger.warning("Cannot delete temporary file " + file);
			} else if (verbose) {
				logger.info("Deleted temporary file " + file);
			}
		}
		tmpFiles.clear();
	}
}
