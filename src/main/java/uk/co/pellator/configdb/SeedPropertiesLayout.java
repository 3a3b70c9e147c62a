/*
 * Builds the banner comments written around a seed's cached properties file, naming the station
 * passed to the constructor, and supplies no per-property comments.
 */
package uk.co.pellator.configdb;

import java.util.HashMap;

public class SeedPropertiesLayout extends PropertiesFileLayout {
	private String callsign;

	public SeedPropertiesLayout(String callsign) {
		this.callsign = callsign;
	}

	@Override
	public String getHeadComment() {
		// The three lines are joined by the platform line separator, with none after the closing
		// rule line.
		String comment = "";
		String newline = System.getProperty("line.separator");
		comment += "======================================================================" + newline;
		comment += "Default channel properties for radiotime station: " + callsign + newline;
		comment += "======================================================================";
		return comment;
	}

	@Override
	public String getTailComment() {
		String comment = "";
		String newline = System.getProperty("line.separator");
		comment += "======================================================================" + newline;
		comment += "End of default channel properties for radiotime station: " + callsign + newline;
		comment += "======================================================================";
		return comment;
	}

	@Override
	public HashMap<String, String> getPrePropComments() {
		// Returns null rather than an empty map, as getPostPropComments does too.
		return null;
	}

	@Override
	public HashMap<String, String> getPostPropComments() {
		return null;
	}
}
