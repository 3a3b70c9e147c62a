// Stand-in: a small replacement of the TV-Anytime parser library, written for this project's
// GrabberBBC. Not the original library.
package bbc.rd.tvanytime.programLocation;

import java.util.Date;

/**
 * One ScheduleEvent of a Schedule: the programme's CRID, its published start, end and duration,
 * and its FirstShowing, Repeat and LastShowing flags. A value the element lacks is null.
 */
public class ScheduleEvent {

	/** A PublishedDuration, such as PT30M. */
	public static class Duration {
		private final long millis;

		public Duration(long millis) {
			this.millis = millis;
		}

		public long getDurationInMsec() {
			return millis;
		}
	}

	private final String crid;
	private final Date publishedStartTime;
	private final Date publishedEndTime;
	private final Duration publishedDuration;
	private final Boolean firstShowing;
	private final Boolean repeat;
	private final Boolean lastShowing;

	public ScheduleEvent(String crid, Date publishedStartTime, Date publishedEndTime, Duration publishedDuration,
			Boolean firstShowing, Boolean repeat, Boolean lastShowing) {
		this.crid = crid;
		this.publishedStartTime = publishedStartTime;
		this.publishedEndTime = publishedEndTime;
		this.publishedDuration = publishedDuration;
		this.firstShowing = firstShowing;
		this.repeat = repeat;
		this.lastShowing = lastShowing;
	}

	public String getCRID() {
		return crid;
	}

	public Date getPublishedStartTime() {
		return publishedStartTime;
	}

	public Date getPublishedEndTime() {
		return publishedEndTime;
	}

	public Duration getPublishedDuration() {
		return publishedDuration;
	}

	public Boolean isFirstShowing() {
		return firstShowing;
	}

	public Boolean isRepeat() {
		return repeat;
	}

	public Boolean isLastShowing() {
		return lastShowing;
	}

	public String toString() {
		return "ScheduleEvent " + crid + " at " + publishedStartTime;
	}
}
