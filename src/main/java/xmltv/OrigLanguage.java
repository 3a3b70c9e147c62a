/*
 * Carries a programme's original language for JAXB; with setters only, field access is how its
 * text and lang attribute are marshalled.
 */
package xmltv;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The XMLTV orig-language element: text content with an optional lang attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class OrigLanguage {

	@XmlAttribute(name = "lang")
	protected String lang;
	@XmlValue
	protected String value;

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setvalue(String value) {
		this.value = value;
	}
}
