/*
 * Works on image files on disk: it downloads from a URL, converts to JPEG, scales in place, draws
 * a text placeholder, centres an image on a canvas, and reads raw bytes. Each method stands alone
 * and communicates only through file paths. downloadImage returns a path that keeps the URL's
 * extension, and convertToJpg turns such a path into a .jpg one. Every image written goes through
 * ImageIO as JPEG onto a TYPE_INT_RGB canvas. Logging goes to Encoder's logger.
 */
package uk.co.pellator.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import uk.co.pellator.webfeedencoder.Encoder;

public class ImageUtils {

	/**
	 * Rewrites the file as a JPEG of exactly width by height without keeping the aspect ratio. For
	 * example, 400x300 scaled to 200x200 scales x by 0.5 and y by about 0.667. A file already at
	 * that size is left untouched.
	 */
	static public void scaleImage(String file, int width, int height)
			throws IOException {
		BufferedImage bi = ImageIO.read(new File(file));
		int currentWidth = bi.getWidth();
		int currentHeight = bi.getHeight();
		if ((width != currentWidth) || (height != currentHeight)) {
			File oldFile = new File(file);
			File backupFile = new File(file + ".old");
			try {
				// the rename can fail occasionally; give it a few retries
				boolean success = false;
				// Makes up to five attempts and sleeps 100 ms after each one, including the one
				// that succeeds. An interrupt during the sleep is ignored.
				for (int i = 0; !success && (i < 5); i++) {
					success = oldFile.renameTo(backupFile);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				if (!success) {
					throw new IOException("Failed to rename " + oldFile + " to "
							+ backupFile);
				}
				// Reads from the backup so that the original is still on disk if writing the
				// scaled file fails.
				bi = ImageIO.read(new File(file + ".old"));
				BufferedImage scaledBI = new BufferedImage(width, height,
						BufferedImage.TYPE_INT_RGB);
				Graphics2D g = scaledBI.createGraphics();
				g.drawRenderedImage(bi, AffineTransform.getScaleInstance(
						(double) width / bi.getWidth(), (double) height
								/ bi.getHeight()));
				ImageIO.write(scaledBI, "jpg", new File(file));
				backupFile.delete();
			} catch (IOException e) {
				// Only IOExceptions inside the try are handled here, and the caller never sees
				// them. A failure of the first ImageIO.read, before the try, still propagates.
				Encoder.getLogger().log(Level.WARNING, "Exception scaling image", e);
				// restore the original image from the backup
				if (backupFile.exists()) {
					oldFile.delete();
					backupFile.renameTo(oldFile);
				}
			}
		}
	}

	static public String downloadImage(String url, String withoutExtension)
			throws IOException {
		String extension = url.substring(url.lastIndexOf(".") + 1)
				.toLowerCase();
		String file = withoutExtension + "." + extension;
		File imageFile = new File(file);
		if (imageFile.exists()) {
			imageFile.delete();
		}
		URLConnection connection = new URL(url).openConnection();
		String contentType = connection.getContentType();
		int contentLength = connection.getContentLength();
		Encoder.getLogger().info(
				"Downloading " + url + " content type " + contentType
						+ " of len=" + contentLength);
		InputStream raw = connection.getInputStream();
		InputStream in = new BufferedInputStream(raw);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int bytesRead = 0;
		int offset = 0;
		try {
			// With an unknown length (-1), this reads until the end of the stream. Otherwise each
			// read is capped so that exactly contentLength bytes are taken. For 10000 bytes that
			// is 8192, then 1808.
			while (contentLength < 0 || offset < contentLength) {
				int toRead = contentLength < 0 ? buffer.length : Math.min(
						buffer.length, contentLength - offset);
				bytesRead = in.read(buffer, 0, toRead);
				if (bytesRead == -1)
					break;
				data.write(buffer, 0, bytesRead);
				offset += bytesRead;
			}
		} finally {
			in.close();
		}

		// A short body throws before anything is written, and because any old file was deleted
		// earlier, no file is left at the path.
		if (contentLength >= 0 && offset != contentLength) {
			throw new IOException("Only read " + offset
					+ " bytes; Expected " + contentLength + " bytes");
		}

		FileOutputStream out = new FileOutputStream(imageFile);
		try {
			out.write(data.toByteArray());
			out.flush();
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * Returns the whole file as an array sized from File.length cast to int. It throws if the
	 * stream ends before the array is full.
	 */
	static public byte[] getBytesFromFile(String file) throws IOException {
		File f = new File(file);
		InputStream is = new FileInputStream(f);

		// Get the size of the file
		long length = f.length();

		// You cannot create an array using a long type.
		// It needs to be an int type.

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		try {
			// A single read may return fewer bytes than asked for, so this loops until the array
			// is full or read returns -1.
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}

			// Ensure all the bytes have been read in
			if (offset < bytes.length) {
				throw new IOException("Could not completely read file "
						+ f.getName());
			}
		} finally {
			// Close the input stream, also when reading fails
			is.close();
		}
		return bytes;
	}

	/**
	 * Re-encodes anything whose extension is not jpg as JPEG under the same name with a .jpg
	 * extension, and deletes the source.
	 */
	static public String convertToJpg(String file) throws IOException {
		File imageFile = new File(file);
		String extension = file.substring(file.lastIndexOf(".") + 1)
				.toLowerCase();
		String jpg = null;
		if (!extension.equalsIgnoreCase("jpg")) {
			Encoder.getLogger().info("Converting " + extension + " to jpg");
			BufferedImage read = ImageIO.read(imageFile);
			// the JPEG writer takes no alpha or 16-bit samples, so draw into plain RGB first
			BufferedImage bi = new BufferedImage(read.getWidth(), read.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			bi.createGraphics().drawRenderedImage(read, new AffineTransform());
			// The new name keeps everything before the last dot, so "a.PNG" becomes "a.jpg". A
			// name ending in "jpeg" is also re-encoded, because only "jpg" is skipped.
			jpg = file.substring(0, file.lastIndexOf(".")) + ".jpg";
			ImageIO.write(bi, "jpg", new File(jpg));
			imageFile.delete();
		} else {
			jpg = file;
		}
		return jpg;
	}

	/**
	 * Draws the title in white on a black canvas half the maximum size, one space-separated word
	 * per line, each line centred. Maximums of 200 by 150 give a 100x75 canvas. Consecutive spaces
	 * yield empty lines.
	 */
	static public String createDefaultImage(String title, String file,
			int maxWidth, int maxHeight) throws Exception {
		int width = maxWidth / 2;
		int height = maxHeight / 2;
		String[] stringLines = title.split(" ");
		File imageFile = new File(file);
		if (imageFile.exists()) {
			imageFile.delete();
		}
		BufferedImage bi = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = bi.createGraphics();
		Font font = null;
		int fontSize = 8;
		boolean rescale = false;
		int maxLen = 0;
		// Finds the longest word, which decides the width test. On a tie the earliest word is
		// kept.
		for (int i = 0; i < stringLines.length; i++) {
			if (stringLines[i].length() > stringLines[maxLen].length()) {
				maxLen = i;
			}
		}
		// Size 7 is the fallback when even size 8 fails the fit test.
		font = new Font("Dialog", Font.PLAIN, 7);
		// grow the font until it no longer fits, keeping the last one that did
		do {
			Font nextFont = new Font("Dialog", Font.PLAIN, fontSize);
			FontMetrics fm = g2d.getFontMetrics(nextFont);
			Rectangle2D rect = fm.getStringBounds(stringLines[maxLen], g2d);
			// A size fits when the number of lines times the longest word's height is less than
			// the canvas height and that word's width is less than the canvas width.
			if ((stringLines.length * rect.getHeight()) < height
					&& (rect.getWidth() < width)) {
				font = nextFont;
				fontSize = fontSize + 1;
			} else {
				rescale = true;
			}
		} while (!rescale);

		FontMetrics fm = g2d.getFontMetrics(font);
		Rectangle2D rect = fm.getStringBounds(stringLines[maxLen], g2d);
		g2d.setColor(Color.white);
		g2d.setFont(font);
		Rectangle2D rect2;
		int lineNo = 1;
		for (String line : stringLines) {
			rect2 = fm.getStringBounds(line, g2d);
			// Each baseline sits at the line number times the longest word's height, raised by a
			// quarter of this line's own height.
			g2d.drawString(line, (int) (width - rect2.getWidth()) / 2,
					(int) rect.getHeight() * (lineNo++) - (int) (rect2.getHeight() / 4.0));
		}
		ImageIO.write(bi, "jpg", imageFile);
		return file;
	}

	/**
	 * Centres the source on a black canvas of width by height and saves it as a JPEG. For example,
	 * a 300-wide source on a 400-wide canvas is offset by 50. A larger source gets a negative
	 * offset and loses an equal amount on each side.
	 */
	static public void overlay(String sourceFile, String destFile, int width,
			int height) throws IOException {
		File destImageFile = new File(destFile);
		if (destImageFile.exists()) {
			destImageFile.delete();
		}
		BufferedImage srcImage = ImageIO.read(new File(sourceFile));
		int widthOverlap = (width - srcImage.getWidth()) / 2;
		int heightOverlap = (height - srcImage.getHeight()) / 2;
		BufferedImage destinationImage = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = destinationImage.createGraphics();
		g.drawRenderedImage(srcImage, AffineTransform
				.getTranslateInstance(widthOverlap, heightOverlap));
		ImageIO.write(destinationImage, "jpg", new File(destFile));
	}

}
