package xmltv;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The XMLTV channel element: one or more display names, identified by the id attribute that
 * programmes name in their channel attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"displayName"})
public class Channel {

	@XmlAttribute(name = "id", required = true)
	protected String id;
	@XmlElement(name = "display-name", required = true)
	protected List<DisplayName> displayName;

	public void setId(String id) {
		this.id = id;
	}

	/** The live list of display names: add to it to add a name. */
	public List<DisplayName> getDisplayName() {
		if (displayName == null) {
			displayName = new ArrayList<DisplayName>();
		}
		return displayName;
	}
}
