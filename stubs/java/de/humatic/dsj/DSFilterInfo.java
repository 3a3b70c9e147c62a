// Stand-in: a plain replacement of the DirectShow device query, written for this project's
// DeviceSeedPlugin. Not the original library.
package de.humatic.dsj;

/**
 * One capture filter found on this machine: its device name and what kind of filter it is.
 */
public class DSFilterInfo {

	private final String name;
	private final String kind;

	public DSFilterInfo(String name, String kind) {
		this.name = name;
		this.kind = kind;
	}

	public String getName() {
		return name;
	}

	/** The kind and the name, such as "Video capture filter: Integrated Camera". */
	public String toString() {
		return kind + " capture filter: " + name;
	}
}
