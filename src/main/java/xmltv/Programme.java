package xmltv;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The XMLTV programme element. Child elements follow the order the XMLTV DTD gives them; the
 * start, stop and channel attributes hold XMLTV times and the channel id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"title", "desc", "date", "category", "language", "origLanguage",
		"length", "video", "audio", "previouslyShown", "premiere", "lastChance"})
public class Programme {

	@XmlAttribute(name = "start", required = true)
	protected String start;
	@XmlAttribute(name = "stop")
	protected String stop;
	@XmlAttribute(name = "channel", required = true)
	protected String channel;
	@XmlElement(required = true)
	protected List<Title> title;
	protected List<Desc> desc;
	protected String date;
	protected List<Category> category;
	protected Language language;
	@XmlElement(name = "orig-language")
	protected OrigLanguage origLanguage;
	protected Length length;
	protected Video video;
	protected Audio audio;
	@XmlElement(name = "previously-shown")
	protected PreviouslyShown previouslyShown;
	protected Premiere premiere;
	@XmlElement(name = "last-chance")
	protected LastChance lastChance;

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getStop() {
		return stop;
	}

	public void setStop(String stop) {
		this.stop = stop;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	/** The live list of titles: add to it to add a title. */
	public List<Title> getTitle() {
		if (title == null) {
			title = new ArrayList<Title>();
		}
		return title;
	}

	/** The live list of descriptions: add to it to add a description. */
	public List<Desc> getDesc() {
		if (desc == null) {
			desc = new ArrayList<Desc>();
		}
		return desc;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/** The live list of categories: add to it to add a category. */
	public List<Category> getCategory() {
		if (category == null) {
			category = new ArrayList<Category>();
		}
		return category;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public void setOrigLanguage(OrigLanguage origLanguage) {
		this.origLanguage = origLanguage;
	}

	public Length getLength() {
		return length;
	}

	public void setLength(Length length) {
		this.length = length;
	}

	public void setVideo(Video video) {
		this.video = video;
	}

	public void setAudio(Audio audio) {
		this.audio = audio;
	}

	public void setPreviouslyShown(PreviouslyShown previouslyShown) {
		this.previouslyShown = previouslyShown;
	}

	public void setPremiere(Premiere premiere) {
		this.premiere = premiere;
	}

	public void setLastChance(LastChance lastChance) {
		this.lastChance = lastChance;
	}
}
