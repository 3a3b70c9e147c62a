package xmltv;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The XMLTV length element: the programme length as text, with its units attribute (seconds,
 * minutes or hours).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Length {

	@XmlAttribute(name = "units", required = true)
	protected String units;
	@XmlValue
	protected String value;

	public void setUnits(String units) {
		this.units = units;
	}

	public String getvalue() {
		return value;
	}

	public void setvalue(String value) {
		this.value = value;
	}
}
