/*
 * Builds empty XMLTV element objects, one method per class, each only calling that class's
 * constructor, so an object made here is the same as one made with new.
 */
package xmltv;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the XMLTV element objects. JAXBContext.newInstance("xmltv") finds the package's types
 * through this registry.
 */
@XmlRegistry
public class ObjectFactory {

	public Tv createTv() {
		return new Tv();
	}

	public Channel createChannel() {
		return new Channel();
	}

	public DisplayName createDisplayName() {
		return new DisplayName();
	}

	/**
	 * Programme creates its lists on first access, so a new one can be filled with
	 * getTitle().add(...) at once, as the config tool test does.
	 */
	public Programme createProgramme() {
		return new Programme();
	}

	public Title createTitle() {
		return new Title();
	}

	public Desc createDesc() {
		return new Desc();
	}

	public Category createCategory() {
		return new Category();
	}

	public Language createLanguage() {
		return new Language();
	}

	public OrigLanguage createOrigLanguage() {
		return new OrigLanguage();
	}

	public Length createLength() {
		return new Length();
	}

	public Video createVideo() {
		return new Video();
	}

	public Audio createAudio() {
		return new Audio();
	}

	public PreviouslyShown createPreviouslyShown() {
		return new PreviouslyShown();
	}

	public Premiere createPremiere() {
		return new Premiere();
	}

	public LastChance createLastChance() {
		return new LastChance();
	}
}
