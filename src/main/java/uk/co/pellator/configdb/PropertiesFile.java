package uk.co.pellator.configdb;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A properties file whose multi-valued items are kept as numbered keys counting from 1, e.g.
 * grabber.epg.start.1, grabber.epg.start.2, in the way the lineup numbers channel.1.id,
 * channel.2.id. commit writes it back with the comments and key order of a layout, in the
 * ISO 8859-1 form that load(InputStream) reads.
 */
public class PropertiesFile extends java.util.Properties {

	public PropertiesFile() {
		super();
	}

	/**
	 * Loads the file. When mustExist is false a missing file gives empty properties; otherwise it
	 * throws FileNotFoundException.
	 */
	public PropertiesFile(String fileName, boolean mustExist) throws IOException {
		super();
		File file = new File(fileName);
		if (!mustExist && !file.exists()) {
			return;
		}
		FileInputStream in = new FileInputStream(file);
		try {
			load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Null when the key is unset.
	 */
	public String getString(String key) {
		return getProperty(key);
	}

	public String getString(String key, String defaultValue) {
		return getProperty(key, defaultValue);
	}

	/**
	 * Throws NumberFormatException when the key is unset or not a whole number.
	 */
	public int getInt(String key) {
		return Integer.parseInt(getProperty(key).trim());
	}

	public int getInt(String key, int defaultValue) {
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		return Integer.parseInt(value.trim());
	}

	public void clearProperty(String key) {
		remove(key);
	}

	/**
	 * The values of item.1, item.2 ... up to the first missing number, or null when item.1 is
	 * unset.
	 */
	public ArrayList<String> getPropertySequence(String item) {
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 1; getProperty(item + "." + i) != null; i++) {
			values.add(getProperty(item + "." + i));
		}
		if (values.isEmpty()) {
			return null;
		}
		return values;
	}

	/**
	 * Replaces every numbered key of the item with the values in order. An empty or null list
	 * leaves the item unset.
	 */
	public void setPropertySequence(String item, ArrayList<String> values) {
		Pattern numbered = Pattern.compile(Pattern.quote(item) + "\\.[0-9]+");
		for (String key : stringPropertyNames()) {
			if (numbered.matcher(key).matches()) {
				remove(key);
			}
		}
		if (values == null) {
			return;
		}
		for (int i = 0; i < values.size(); i++) {
			setProperty(item + "." + (i + 1), values.get(i));
		}
	}

	/**
	 * Writes the head comment, then each property in the layout's key order between its pre and
	 * post comments, then the tail comment.
	 */
	public void commit(String fileName, PropertiesFileLayout layout) throws IOException {
		TreeMap<String, String> sorted = new TreeMap<String, String>(layout.getComparator());
		for (String key : stringPropertyNames()) {
			sorted.put(key, getProperty(key));
		}
		HashMap<String, String> preComments = layout.getPrePropComments();
		HashMap<String, String> postComments = layout.getPostPropComments();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "ISO-8859-1"));
		try {
			writeComment(writer, layout.getHeadComment());
			for (Map.Entry<String, String> entry : sorted.entrySet()) {
				if (preComments != null) {
					writeComment(writer, preComments.get(entry.getKey()));
				}
				writer.write(escape(entry.getKey(), true) + "=" + escape(entry.getValue(), false));
				writer.newLine();
				if (postComments != null) {
					writeComment(writer, postComments.get(entry.getKey()));
				}
			}
			writeComment(writer, layout.getTailComment());
		} finally {
			writer.close();
		}
	}

	/**
	 * Each line of the comment becomes a line starting with '#'; a final line break adds no empty
	 * line.
	 */
	private void writeComment(BufferedWriter writer, String comment) throws IOException {
		if (comment == null) {
			return;
		}
		String[] lines = comment.split("\r\n|\r|\n", -1);
		int count = lines.length;
		if (count > 1 && lines[count - 1].isEmpty()) {
			count--;
		}
		for (int i = 0; i < count; i++) {
			writer.write("#" + escape(lines[i], false, 0));
			writer.newLine();
		}
	}

	private String escape(String text, boolean isKey) {
		return escape(text, isKey, 1);
	}

	/**
	 * The escaping load(InputStream) undoes. Characters outside printable ASCII become \\uXXXX;
	 * level 0 escapes only those, as comments need nothing else.
	 */
	private String escape(String text, boolean isKey, int level) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x20 || c > 0x7e) {
				if (level > 0 && "\t\n\r\f".indexOf(c) >= 0) {
					result.append('\\').append("tnrf".charAt("\t\n\r\f".indexOf(c)));
				} else {
					result.append(String.format("\\u%04X", (int)c));
				}
			} else if (level > 0 && ("\\=:#!".indexOf(c) >= 0 || (c == ' ' && (isKey || i == 0)))) {
				result.append('\\').append(c);
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
