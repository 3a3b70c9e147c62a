// Stand-in: a small replacement of the TV-Anytime parser library, written for this project's
// GrabberBBC. Not the original library.
package bbc.rd.tvanytime.programLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The Schedule elements read from every ProgramLocationTable, in the order read.
 */
public class ProgramLocationTable {

	private final List<Schedule> schedules = new ArrayList<Schedule>();

	public void addSchedule(Schedule schedule) {
		schedules.add(schedule);
	}

	public int getNumSchedules() {
		return schedules.size();
	}

	public Schedule getSchedule(int index) {
		return schedules.get(index);
	}
}
