package xmltv;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The XMLTV audio element: present and stereo child elements, each left out when null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"present", "stereo"})
public class Audio {

	protected String present;
	protected String stereo;

	public void setPresent(String present) {
		this.present = present;
	}

	public void setStereo(String stereo) {
		this.stereo = stereo;
	}
}
