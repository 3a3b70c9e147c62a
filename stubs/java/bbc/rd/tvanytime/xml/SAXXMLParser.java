// Stand-in: a small replacement of the TV-Anytime parser library, written for this project's
// GrabberBBC. Not the original library.
package bbc.rd.tvanytime.xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import bbc.rd.tvanytime.BasicDescription;
import bbc.rd.tvanytime.TVAnytimeException;
import bbc.rd.tvanytime.programInformation.AVAttributes;
import bbc.rd.tvanytime.programInformation.AudioAttributes;
import bbc.rd.tvanytime.programInformation.ProgramInformation;
import bbc.rd.tvanytime.programInformation.ProgramInformationTable;
import bbc.rd.tvanytime.programInformation.VideoAttributes;
import bbc.rd.tvanytime.programLocation.ProgramLocationTable;
import bbc.rd.tvanytime.programLocation.Schedule;
import bbc.rd.tvanytime.programLocation.ScheduleEvent;

/**
 * Reads TV-Anytime metadata files into four tables that grow with every file parsed: program
 * information (ProgramInformation with BasicDescription Title and Synopsis, AVAttributes
 * NumOfChannels and AspectRatio), program location (Schedule serviceIDRef with ScheduleEvent
 * Program crid, PublishedStartTime, PublishedEndTime, PublishedDuration and the FirstShowing,
 * Repeat and LastShowing flags), content referencing (Result CRID to its Crid and Locator values)
 * and service information (ServiceInformation serviceId to Name). Elements are matched by local
 * name, so any TV-Anytime namespace version is read.
 */
public class SAXXMLParser {

	private final ProgramInformationTable programInformationTable = new ProgramInformationTable();
	private final ProgramLocationTable programLocationTable = new ProgramLocationTable();
	private final Map<String, List<String>> contentReferencingTable = new LinkedHashMap<String, List<String>>();
	private final Map<String, String> serviceInformationTable = new LinkedHashMap<String, String>();
	private DatatypeFactory datatypes;

	/**
	 * Accepted for the callers' sake; this stand-in reads the same parts under every profile.
	 */
	public void setParseProfile(int profile) {
	}

	/**
	 * Adds the file's tables to this parser's. A file that is not well-formed XML throws
	 * TVAnytimeException and adds nothing. Values that cannot be read (a dateTime, duration, flag
	 * or channel count) leave out the event or value holding them; the rest of the file is kept
	 * and NonFatalXMLException names what was left out.
	 */
	public void parse(File file) throws TVAnytimeException, IOException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			root = builder.parse(file).getDocumentElement();
			datatypes = DatatypeFactory.newInstance();
		} catch (SAXException | ParserConfigurationException | DatatypeConfigurationException e) {
			throw new TVAnytimeException("Cannot parse " + file + ": " + e.getMessage(), e);
		}
		List<String> problems = new ArrayList<String>();
		for (Element information : descendants(root, "ProgramInformation")) {
			readProgramInformation(information, problems);
		}
		for (Element schedule : descendants(root, "Schedule")) {
			readSchedule(schedule, problems);
		}
		for (Element result : descendants(root, "Result")) {
			List<String> targets = new ArrayList<String>();
			for (Element crid : descendants(result, "Crid")) {
				targets.add(crid.getTextContent().trim());
			}
			for (Element locator : descendants(result, "Locator")) {
				targets.add(locator.getTextContent().trim());
			}
			contentReferencingTable.put(result.getAttribute("CRID"), targets);
		}
		for (Element service : descendants(root, "ServiceInformation")) {
			serviceInformationTable.put(service.getAttribute("serviceId"), text(service, "Name"));
		}
		if (!problems.isEmpty()) {
			throw new NonFatalXMLException(file + ": " + String.join("; ", problems));
		}
	}

	public ProgramInformationTable getProgramInformationTable() {
		return programInformationTable;
	}

	public ProgramLocationTable getProgramLocationTable() {
		return programLocationTable;
	}

	/** Each resolved CRID with the CRIDs and locators it resolves to. */
	public Map<String, List<String>> getContentReferencingTable() {
		return Collections.unmodifiableMap(contentReferencingTable);
	}

	/** Each service id with its name. */
	public Map<String, String> getServiceInformationTable() {
		return Collections.unmodifiableMap(serviceInformationTable);
	}

	private void readProgramInformation(Element information, List<String> problems) {
		String crid = information.getAttribute("programId");
		BasicDescription basic = new BasicDescription();
		for (Element description : children(information, "BasicDescription")) {
			for (Element title : children(description, "Title")) {
				basic.addTitle(title.getTextContent().trim());
			}
			for (Element synopsis : children(description, "Synopsis")) {
				basic.addSynopsis(synopsis.getTextContent().trim());
			}
		}
		AVAttributes av = null;
		Element avElement = child(information, "AVAttributes");
		if (avElement != null) {
			AudioAttributes audio = null;
			Element audioElement = child(avElement, "AudioAttributes");
			if (audioElement != null) {
				Integer channels = null;
				String count = text(audioElement, "NumOfChannels");
				try {
					channels = count == null ? null : Integer.valueOf(count);
				} catch (NumberFormatException e) {
					problems.add(crid + " NumOfChannels " + count);
				}
				audio = new AudioAttributes(channels);
			}
			VideoAttributes video = null;
			Element videoElement = child(avElement, "VideoAttributes");
			if (videoElement != null) {
				video = new VideoAttributes();
				for (Element ratio : children(videoElement, "AspectRatio")) {
					video.addAspectRatio(ratio.getTextContent().trim());
				}
			}
			av = new AVAttributes(audio, video);
		}
		programInformationTable.addProgramInformation(new ProgramInformation(crid, basic, av));
	}

	private void readSchedule(Element scheduleElement, List<String> problems) {
		Schedule schedule = new Schedule(scheduleElement.getAttribute("serviceIDRef"));
		for (Element event : children(scheduleElement, "ScheduleEvent")) {
			Element program = child(event, "Program");
			String crid = program == null ? null : program.getAttribute("crid");
			try {
				Date start = dateTime(text(event, "PublishedStartTime"));
				String duration = text(event, "PublishedDuration");
				// A duration in months or years is measured from the start it follows.
				ScheduleEvent.Duration published = duration == null ? null : new ScheduleEvent.Duration(
						datatypes.newDuration(duration).getTimeInMillis(start == null ? new Date(0) : start));
				schedule.addScheduleEvent(new ScheduleEvent(crid, start, dateTime(text(event, "PublishedEndTime")),
						published, flag(event, "FirstShowing"), flag(event, "Repeat"), flag(event, "LastShowing")));
			} catch (IllegalArgumentException e) {
				problems.add(schedule.getServiceID() + " event " + crid + ": " + e.getMessage());
			}
		}
		programLocationTable.addSchedule(schedule);
	}

	private Date dateTime(String value) {
		return value == null ? null : datatypes.newXMLGregorianCalendar(value).toGregorianCalendar().getTime();
	}

	/** A TV-Anytime flag element: absent is null, its value attribute defaults to true. */
	private static Boolean flag(Element parent, String name) {
		Element flag = child(parent, name);
		if (flag == null) {
			return null;
		}
		String value = flag.getAttribute("value").trim();
		if (value.isEmpty() || value.equals("true") || value.equals("1")) {
			return Boolean.TRUE;
		}
		if (value.equals("false") || value.equals("0")) {
			return Boolean.FALSE;
		}
		throw new IllegalArgumentException(name + " value " + value);
	}

	private static List<Element> descendants(Element parent, String localName) {
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		List<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> elements = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && localName.equals(node.getLocalName())) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	private static Element child(Element parent, String localName) {
		List<Element> elements = children(parent, localName);
		return elements.isEmpty() ? null : elements.get(0);
	}

	/** The trimmed text of the first child element with this name, null when there is none. */
	private static String text(Element parent, String localName) {
		Element element = child(parent, localName);
		return element == null ? null : element.getTextContent().trim();
	}
}
