package uk.co.pellator.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads pages and walks their text token by token. A walk that passes a missing token gives
 * null, and every step passes a null text on as null, so a caller checks once at the end.
 * Downloads go through java.net.URL, so the JVM's proxy settings apply. Text is read as UTF-8.
 */
public class HtmlUtils {

	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z0-9]+);");

	private static final HashMap<String, Integer> ENTITIES = new HashMap<String, Integer>();

	static {
		ENTITIES.put("quot", 34);
		ENTITIES.put("amp", 38);
		ENTITIES.put("apos", 39);
		ENTITIES.put("lt", 60);
		ENTITIES.put("gt", 62);
	}

	/**
	 * Saves what the URL serves in the file, replacing it.
	 */
	public static void downloadFile(URL url, String fileName) throws IOException {
		InputStream in = url.openStream();
		try {
			OutputStream out = new FileOutputStream(fileName);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static String downloadFileString(String url) throws IOException {
		return readString(new URL(url).openStream());
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
	}

	public static String getFileString(String fileName) throws IOException {
		return readString(new FileInputStream(fileName));
	}

	private static String readString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/**
	 * The first line of the file that holds the token, or null when none does.
	 */
	public static String getFileString(String fileName, String token) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains(token)) {
					return line;
				}
			}
			return null;
		} finally {
			reader.close();
		}
	}

	public static boolean hasToken(String token, String text) {
		return (text != null) && (token != null) && text.contains(token);
	}

	/**
	 * The text after the first token, or null when the text is null or lacks the token.
	 */
	public static String moveTo(String token, String text) {
		if (!hasToken(token, text)) {
			return null;
		}
		return text.substring(text.indexOf(token) + token.length());
	}

	/**
	 * Moves past each token in turn; null as soon as one is missing.
	 */
	public static String moveToInSteps(String[] tokens, String text) {
		for (String token : tokens) {
			text = moveTo(token, text);
			if (text == null) {
				return null;
			}
		}
		return text;
	}

	/**
	 * The text before the first token, or null when the text is null or lacks the token.
	 */
	public static String extractTo(String token, String text) {
		if (!hasToken(token, text)) {
			return null;
		}
		return text.substring(0, text.indexOf(token));
	}

	/**
	 * Drops the tags, decodes the character entities and trims the result. Null stays null.
	 */
	public static String removeHtml(String text) {
		if (text == null) {
			return null;
		}
		String plain = text.replaceAll("(?s)<!--.*?-->", "").replaceAll("<[^>]*>", "");
		Matcher matcher = ENTITY.matcher(plain);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(result, Matcher.quoteReplacement(decodeEntity(matcher.group(1), matcher.group())));
		}
		matcher.appendTail(result);
		return result.toString().trim();
	}

	/**
	 * Numeric entities and &amp; &lt; &gt; &quot; &apos; are decoded, with &nbsp; as a plain space;
	 * any other is left as it was.
	 */
	private static String decodeEntity(String entity, String original) {
		try {
			if (entity.startsWith("#x") || entity.startsWith("#X")) {
				return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
			} else if (entity.startsWith("#")) {
				return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
			}
		} catch (IllegalArgumentException e) {
			return original;
		}
		if (entity.equals("nbsp")) {
			return " ";
		}
		Integer codePoint = ENTITIES.get(entity);
		return codePoint == null ? original : new String(Character.toChars(codePoint));
	}
}
