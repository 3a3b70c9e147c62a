// Stand-in: a small replacement of the TV-Anytime parser library, written for this project's
// GrabberBBC. Not the original library.
package bbc.rd.tvanytime.programInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * The VideoAttributes of a programme: its AspectRatio elements in document order.
 */
public class VideoAttributes {

	/** One AspectRatio element, such as 16:9. */
	public static class AspectRatio {
		private final String aspectRatio;

		public AspectRatio(String aspectRatio) {
			this.aspectRatio = aspectRatio;
		}

		public String getAspectRatio() {
			return aspectRatio;
		}
	}

	private final List<AspectRatio> aspectRatios = new ArrayList<AspectRatio>();

	public void addAspectRatio(String aspectRatio) {
		aspectRatios.add(new AspectRatio(aspectRatio));
	}

	public int getNumAspectRatios() {
		return aspectRatios.size();
	}

	public AspectRatio getAspectRatio(int index) {
		return aspectRatios.get(index);
	}
}
