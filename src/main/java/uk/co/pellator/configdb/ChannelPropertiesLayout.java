/*
 * Supplies the header, footer and key order used when writing one channel's properties file,
 * labelled with the callsign given to the constructor. The head and tail comments are rule lines
 * joined with the platform line separator. No per-property comments are given. Keys sort
 * alphabetically, except that grabber and nowplaying keys are moved to the end.
 */
package uk.co.pellator.configdb;

import java.util.Comparator;
import java.util.HashMap;

public class ChannelPropertiesLayout extends PropertiesFileLayout {

	private String callsign;
	
	public ChannelPropertiesLayout(String callsign) {
		this.callsign = callsign;
	}
	
	@Override
	public String getHeadComment() {
		String NL = System.getProperty("line.separator");
	    String comment = "";
	    comment += "======================================================================"+NL;
	    comment += "Channel properties: " + callsign+NL;
	    comment += "======================================================================";
	    return comment;
	}

	@Override
	public String getTailComment() {
		String NL = System.getProperty("line.separator");
	    String comment = "";
	    comment += "======================================================================"+NL;
	    comment += "End of channel properties: " + callsign+NL;
	    comment += "======================================================================";
	    return comment;
	}

	@Override
	public HashMap<String, String> getPrePropComments() {
		// No comments are placed before individual properties: null is returned rather than an
		// empty map.
		return null;
	}

	@Override
	public HashMap<String, String> getPostPropComments() {
		return null;
	}

	/**
	 * Keys are cast to String, so any other key type throws ClassCastException. The replacements
	 * apply wherever the text occurs, not only at the start. For example, "nowplaying.url"
	 * compares as "yyy.url" and "grabber.url" as "zzz.url", so these come after ordinary keys,
	 * with nowplaying before grabber.
	 */
	@Override
	public Comparator getComparator() {
		return new Comparator() {

		    @Override
		    public int compare(Object o1, Object o2) {
		        String o1str = (String)o1;
		        String o2str = (String)o2;
		        // sort grabber and nowplaying properties after the others
		        o1str = o1str.replace("grabber.", "zzz.");
		        o2str = o2str.replace("grabber.", "zzz.");
		        o1str = o1str.replace("nowplaying.", "yyy.");
		        o2str = o2str.replace("nowplaying.", "yyy.");
		        return o1str.compareTo(o2str);
		      }

		    };
	}


}
