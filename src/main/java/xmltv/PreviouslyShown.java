/*
 * Marks a programme as a repeat for JAXB: the element has no content, only two optional string
 * attributes.
 */
package xmltv;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The XMLTV previously-shown element: empty, with optional start and channel attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class PreviouslyShown {

	/**
	 * Passed through unchecked, so callers supply it already in XMLTV time form.
	 */
	@XmlAttribute(name = "start")
	protected String start;
	/**
	 * A channel id; null drops the attribute from the element.
	 */
	@XmlAttribute(name = "channel")
	protected String channel;

	public void setStart(String start) {
		this.start = start;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}
}
