// Stand-in: a small replacement of the TV-Anytime parser library, written for this project's
// GrabberBBC. Not the original library.
package bbc.rd.tvanytime;

import java.util.ArrayList;
import java.util.List;

/**
 * The BasicDescription of a programme: its Title and Synopsis elements in document order.
 */
public class BasicDescription {

	/** The text of one Title or Synopsis element. */
	public static class Text {
		private final String text;

		public Text(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}

	private final List<Text> titles = new ArrayList<Text>();
	private final List<Text> synopses = new ArrayList<Text>();

	public void addTitle(String title) {
		titles.add(new Text(title));
	}

	public void addSynopsis(String synopsis) {
		synopses.add(new Text(synopsis));
	}

	public int getNumTitles() {
		return titles.size();
	}

	public Text getTitle(int index) {
		return titles.get(index);
	}

	public int getNumSynopses() {
		return synopses.size();
	}

	public Text getSynopsis(int index) {
		return synopses.get(index);
	}
}
