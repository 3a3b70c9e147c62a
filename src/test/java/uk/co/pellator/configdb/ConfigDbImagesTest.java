/*
 * Tests of ConfigDb.getImages. Each writes a small generated icon under the install directory's
 * tmp folder and points a test channel's icon URL at it as a file URI. The returned images are
 * then checked by key. Each test deletes its channel and icon in finally, so later runs start
 * clean.
 */
package uk.co.pellator.configdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.Test;

import uk.co.pellator.webfeedencoder.EncoderTestSupport;

public class ConfigDbImagesTest {

	/** An icon with an alpha channel becomes the scaled logo and the video image. */
	@Test
	public void rgbaIconBecomesScaledLogoAndVideoImage() throws Exception {
		File icon = EncoderTestSupport.installFile("tmp/rgba-icon.png");
		// A blank 40x30 image with alpha; the logo read back must have ConfigDb's icon width and
		// height, not 40x30.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", icon);
		WebChannel channel = EncoderTestSupport.channel("ENCLOGO");
		ConfigDb db = ConfigDb.instance();
		try {
			channel.setIconUrl(icon.toURI().toString());
			HashMap<String, byte[]> images = db.getImages(channel);

			BufferedImage logo = ImageIO.read(new ByteArrayInputStream(images.get("logo")));
			assertEquals(db.getIconWidth(), logo.getWidth());
			assertEquals(db.getIconHeight(), logo.getHeight());
			assertTrue(images.containsKey("video"));
		} finally {
			EncoderTestSupport.deleteChannels("ENCLOGO");
			icon.delete();
		}
	}

	/** An icon named .jpeg is kept as the .jpg logo that the next start looks for. */
	@Test
	public void jpegIconIsKeptAsTheJpgLogo() throws Exception {
		File icon = EncoderTestSupport.installFile("tmp/icon.jpeg");
		// JPEG data under a .jpeg name; afterwards the logo must exist under the install directory
		// as logos/ENCJPEG.jpg.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", icon);
		WebChannel channel = EncoderTestSupport.channel("ENCJPEG");
		try {
			channel.setIconUrl(icon.toURI().toString());
			assertTrue(ConfigDb.instance().getImages(channel).containsKey("logo"));
			assertTrue(EncoderTestSupport.installFile("logos/ENCJPEG.jpg").isFile());
		} finally {
			EncoderTestSupport.deleteChannels("ENCJPEG");
			icon.delete();
		}
	}
}
