// Stand-in: a small replacement of the TV-Anytime parser library, written for this project's
// GrabberBBC. Not the original library.
package bbc.rd.tvanytime.programInformation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * The programmes read from every ProgramInformationTable, by CRID. CRIDs are compared without
 * regard to case, as TV-Anytime defines them.
 */
public class ProgramInformationTable {

	private final Map<String, Vector<ProgramInformation>> byCrid = new HashMap<String, Vector<ProgramInformation>>();

	public void addProgramInformation(ProgramInformation information) {
		String key = information.getProgramId().toLowerCase(Locale.ROOT);
		Vector<ProgramInformation> list = byCrid.get(key);
		if (list == null) {
			list = new Vector<ProgramInformation>();
			byCrid.put(key, list);
		}
		list.add(information);
	}

	/** The programmes with this CRID, in the order read; empty when there are none. */
	public Vector<ProgramInformation> getProgramInformation(String crid) {
		Vector<ProgramInformation> list = crid == null ? null : byCrid.get(crid.toLowerCase(Locale.ROOT));
		return list == null ? new Vector<ProgramInformation>() : new Vector<ProgramInformation>(list);
	}
}
