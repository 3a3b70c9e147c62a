// Stand-in: a small replacement of the TV-Anytime parser library, written for this project's
// GrabberBBC. Not the original library.
package bbc.rd.tvanytime.programInformation;

/**
 * The AudioAttributes of a programme: its NumOfChannels, null when not given.
 */
public class AudioAttributes {

	private final Integer numOfChannels;

	public AudioAttributes(Integer numOfChannels) {
		this.numOfChannels = numOfChannels;
	}

	public Integer getNumOfChannels() {
		return numOfChannels;
	}
}
