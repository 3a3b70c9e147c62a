/*
 * Static helpers that read from the "resources.bundle" resource bundle and locate resources: icons
 * and logging property files on the class path, and HTML help files in a "docs/" directory next to
 * the jar or under the working directory.
 */
package uk.co.pellator.gui.view;

import java.awt.Image;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

public final class ResourceHelper {

	private static final String HELP_DIR = "docs/";

	private static final String RESOURCE_PACKAGE = "resources/";

	private static final String BUNDLE_NAME = "resources.bundle";

	private static final String LOGGING_PROPERTIES_FILE_SUFFIX =
			getString("logging.properties.suffix");

	private static final String FILE_PROTOCOL = "file://";
	private static final String WORKING_DIR_JAVA_PROPERTY = "user.dir";

	private ResourceHelper() {
	}

	public static ImageIcon getIcon(String fileName) {
		// Returns null when no such resource is on the class path.
		URL image =
			ResourceHelper.class.getClassLoader().getResource(RESOURCE_PACKAGE + fileName);
		if (image != null) {
			Image iconImage = new ImageIcon(image).getImage();
			return new ImageIcon(iconImage);
		}
		return null;
	}

	public static String getString(String key) {
		String string = ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		if (string == null) {
			return key;
		}
		return string;
	}

	public static int getMnemonic(String key) {
		String mnemonic = ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		if (mnemonic == null) {
			return KeyEvent.VK_UNDEFINED;
		}
		if (mnemonic.length() == 0) {
			return KeyEvent.VK_UNDEFINED;
		}
		// The first character of the value is used as the key code, so a value of "F" gives 70,
		// the code of VK_F; an empty value gives VK_UNDEFINED.
		return mnemonic.charAt(0);
	}

	public static byte getByte(String key) {
		String byteValueString = ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		if (byteValueString == null) {
			return KeyEvent.VK_UNDEFINED;
		}
		if (byteValueString.length() == 0) {
			return KeyEvent.VK_UNDEFINED;
		}
		byte value;
		try {
			// Values that are not a number or fall outside -128 to 127, such as "200", give
			// VK_UNDEFINED, which is 0.
			value = Byte.valueOf(byteValueString).byteValue();
		} catch (NumberFormatException e) {
			value = KeyEvent.VK_UNDEFINED;
		}
		return value;
	}

	public static URL getHelpFile(String helpFileName) throws MalformedURLException {
		CodeSource codeSource = ResourceHelper.class.getProtectionDomain().getCodeSource();
		String codeSourcePath = codeSource.getLocation().getPath();
		String workingDirUrl;
		if (codeSourcePath.endsWith(".jar")) {
			//running in a jar
			codeSourcePath = codeSourcePath.substring(0, codeSourcePath.lastIndexOf('/') + 1);
			workingDirUrl = codeSourcePath;
		} else {
			//running in dev tool
			String property = System.getProperty(WORKING_DIR_JAVA_PROPERTY);
			property = property.replace('\\', '/');
			// Backslash separators become slashes and a slash is put in front, so a working
			// directory of "C:\work" becomes "/C:/work/".
			workingDirUrl = '/' + property + '/';
		}
		String helpUrlString = FILE_PROTOCOL + workingDirUrl + HELP_DIR + helpFileName;
		return new URL(helpUrlString);
	}

	public static URL getLoggerProperties(String propertiesFileName) {
		String loggingPropertiesFileResource =
			RESOURCE_PACKAGE + propertiesFileName + LOGGING_PROPERTIES_FILE_SUFFIX;
		// Returns null when the resource is not found.
		return ResourceHelper.class.getClassLoader().getResource(loggingPropertiesFileResource);
	}

}
