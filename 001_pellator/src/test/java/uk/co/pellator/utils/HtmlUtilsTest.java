package uk.co.pellator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String PAGE = "<table><tr><td class=\"time\">06:00</td><td class=\"title\"><b>News &amp; Weather</b></td></tr>"
			+ "<tr><td class=\"time\">07:30</td><td class=\"title\">Caf&eacute; &#8211; &lt;Live&gt;</td></tr></table>";

	@Test
	public void walksScheduleEntriesUntilATokenIsMissing() {
		String[] timeStart = {"<tr>", "<td class=\"time\">"};
		String text = HtmlUtils.moveToInSteps(timeStart, PAGE);
		assertEquals("06:00", HtmlUtils.extractTo("</td>", text));
		text = HtmlUtils.moveTo("<td class=\"title\">", text);
		assertEquals("News & Weather", HtmlUtils.removeHtml(HtmlUtils.extractTo("</td>", text)));
		text = HtmlUtils.moveTo("</td>", text);

		text = HtmlUtils.moveToInSteps(timeStart, text);
		assertEquals("07:30", HtmlUtils.extractTo("</td>", text));
		text = HtmlUtils.moveTo("<td class=\"title\">", text);
		assertEquals("Caf\u00e9 \u2013 <Live>", HtmlUtils.removeHtml(HtmlUtils.extractTo("</td>", text)));
		text = HtmlUtils.moveTo("</td>", text);

		assertNull(HtmlUtils.moveToInSteps(timeStart, text));
	}

	@Test
	public void missingTokenOrNullTextGivesNull() {
		assertNull(HtmlUtils.moveTo("<h2>", PAGE));
		assertNull(HtmlUtils.extractTo("<h2>", PAGE));
		assertNull(HtmlUtils.moveTo("<tr>", null));
		assertNull(HtmlUtils.extractTo("</td>", null));
		assertNull(HtmlUtils.moveToInSteps(new String[] {"<tr>"}, null));
		assertNull(HtmlUtils.removeHtml(null));
		assertEquals(PAGE, HtmlUtils.moveToInSteps(new String[0], PAGE));
	}

	@Test
	public void fileLineHoldingToken() throws Exception {
		File file = folder.newFile("s1234.search");
		Files.write(file.toPath(), ("<outline text=\"Other\" guide_id=\"s99\"/>\n"
				+ "<outline URL=\"http://stream/s1234\" guide_id=\"s1234\" image=\"http://logo/s1234.png\"/>\n")
				.getBytes(StandardCharsets.UTF_8));
		String line = HtmlUtils.getFileString(file.getPath(), "guide_id=\"s1234\"");
		assertEquals("http://stream/s1234", HtmlUtils.extractTo("\"", HtmlUtils.moveTo("URL=\"", line)));
		assertNull(HtmlUtils.getFileString(file.getPath(), "guide_id=\"s5\""));
	}
}
