// Stand-in: a plain replacement of the DirectShow device query, written for this project's
// DeviceSeedPlugin. Not the original library.
package de.humatic.dsj;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists this machine's capture devices. On Linux the video capture devices are the entries of
 * /sys/class/video4linux, each named by its name file; elsewhere, or with none, the list is empty.
 */
public class DSCapture {

	private static final File VIDEO4LINUX = new File("/sys/class/video4linux");

	/**
	 * The devices grouped by kind; the first group holds the video capture filters. The flags
	 * choose nothing here: every video capture device is listed.
	 */
	public static DSFilterInfo[][] queryDevices(int flags) {
		List<DSFilterInfo> video = new ArrayList<DSFilterInfo>();
		File[] devices = VIDEO4LINUX.listFiles();
		if (devices != null) {
			Arrays.sort(devices);
			for (File device : devices) {
				try {
					String name = new String(Files.readAllBytes(new File(device, "name").toPath()),
							StandardCharsets.UTF_8).trim();
					video.add(new DSFilterInfo(name.isEmpty() ? device.getName() : name, "Video"));
				} catch (IOException e) {
					// an entry without a readable name is not a device this query can offer
				}
			}
		}
		return new DSFilterInfo[][] { video.toArray(new DSFilterInfo[0]) };
	}
}
