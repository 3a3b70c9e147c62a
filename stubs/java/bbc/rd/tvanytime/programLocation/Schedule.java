// Stand-in: a small replacement of the TV-Anytime parser library, written for this project's
// GrabberBBC. Not the original library.
package bbc.rd.tvanytime.programLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * One Schedule element: the service it is for (its serviceIDRef) and its events in document order.
 */
public class Schedule {

	private final String serviceID;
	private final List<ScheduleEvent> events = new ArrayList<ScheduleEvent>();

	public Schedule(String serviceID) {
		this.serviceID = serviceID;
	}

	public void addScheduleEvent(ScheduleEvent event) {
		events.add(event);
	}

	public String getServiceID() {
		return serviceID;
	}

	public int getNumScheduleEvents() {
		return events.size();
	}

	public ScheduleEvent getScheduleEvent(int index) {
		return events.get(index);
	}
}
