// Stand-in: a small replacement of the TV-Anytime parser library, written for this project's
// GrabberBBC. Not the original library.
package bbc.rd.tvanytime.programInformation;

/**
 * The AVAttributes of a programme; each part is null when the element lacks it.
 */
public class AVAttributes {

	private final AudioAttributes audioAttributes;
	private final VideoAttributes videoAttributes;

	public AVAttributes(AudioAttributes audioAttributes, VideoAttributes videoAttributes) {
		this.audioAttributes = audioAttributes;
		this.videoAttributes = videoAttributes;
	}

	public AudioAttributes getAudioAttributes() {
		return audioAttributes;
	}

	public VideoAttributes getVideoAttributes() {
		return videoAttributes;
	}
}
