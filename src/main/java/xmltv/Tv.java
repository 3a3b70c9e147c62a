package xmltv;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The XMLTV root element tv: all channels, then all programmes, with the date and
 * generator-info-name attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"channel", "programme"})
@XmlRootElement(name = "tv")
public class Tv {

	@XmlAttribute(name = "date")
	protected String date;
	@XmlAttribute(name = "generator-info-name")
	protected String generatorInfoName;
	protected List<Channel> channel;
	protected List<Programme> programme;

	public void setDate(String date) {
		this.date = date;
	}

	public void setGeneratorInfoName(String generatorInfoName) {
		this.generatorInfoName = generatorInfoName;
	}

	/** The live list of channels: add to it to add a channel. */
	public List<Channel> getChannel() {
		if (channel == null) {
			channel = new ArrayList<Channel>();
		}
		return channel;
	}

	/** The live list of programmes: add to it to add a programme. */
	public List<Programme> getProgramme() {
		if (programme == null) {
			programme = new ArrayList<Programme>();
		}
		return programme;
	}
}
