package xmltv;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The XMLTV video element: present, colour, aspect and quality child elements, each left out when
 * null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"present", "colour", "aspect", "quality"})
public class Video {

	protected String present;
	protected String colour;
	protected String aspect;
	protected String quality;

	public void setPresent(String present) {
		this.present = present;
	}

	public void setColour(String colour) {
		this.colour = colour;
	}

	public void setAspect(String aspect) {
		this.aspect = aspect;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}
}
