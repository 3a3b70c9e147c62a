// Stand-in: a small replacement of the TV-Anytime parser library, written for this project's
// GrabberBBC. Not the original library.
package bbc.rd.tvanytime.programInformation;

import bbc.rd.tvanytime.BasicDescription;

/**
 * One ProgramInformation element: the programme's CRID (its programId), its BasicDescription and
 * its AVAttributes (null when the element has none).
 */
public class ProgramInformation {

	private final String programId;
	private final BasicDescription basicDescription;
	private final AVAttributes avAttributes;

	public ProgramInformation(String programId, BasicDescription basicDescription, AVAttributes avAttributes) {
		this.programId = programId;
		this.basicDescription = basicDescription;
		this.avAttributes = avAttributes;
	}

	public String getProgramId() {
		return programId;
	}

	public BasicDescription getBasicDescription() {
		return basicDescription;
	}

	public AVAttributes getAVAttributes() {
		return avAttributes;
	}
}
