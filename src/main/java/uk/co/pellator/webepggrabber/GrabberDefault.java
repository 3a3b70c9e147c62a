package uk.co.pellator.webepggrabber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import uk.co.pellator.configdb.WebChannel;

import xmltv.ObjectFactory;
import xmltv.Programme;

/**
 * Fallback grabber that produces one all-day programme per day for seven days. Each is titled with
 * the channel name and described with the channel description.
 */
public class GrabberDefault extends GrabberBase {

	public List<Programme> getProgrammes(ObjectFactory factory, WebChannel channel) throws Exception {

		String lang = channel.getLang();
		String channelName = channel.getName();
		String channelDesc = channel.getDescription();

		List<Programme> programmes = new ArrayList<Programme>();
		Calendar from = GregorianCalendar.getInstance();
		from.setTime(new Date());
		
		for (int i=0; i<7; i++) {
			List<String> title2 = new ArrayList<String>();
			title2.add(channelName);
			List<String> desc2 = new ArrayList<String>();
			desc2.add(channelDesc);

	        // The year comes from today, not from the day being built.
	        String year = formatAsYear(new Date());
	        
			Calendar cal5 = GregorianCalendar.getInstance();
			cal5.setTime(from.getTime());
			cal5.add( Calendar.DATE, i);
			// set leaves milliseconds untouched, but both calendars keep the same remainder, so
			// the duration is whole days. That is normally 86,400,000 ms, and 23 or 25 hours
			// across a DST change.
			cal5.set(cal5.get(Calendar.YEAR), cal5.get(Calendar.MONTH), cal5.get(Calendar.DATE), 0, 0, 0);
			Calendar cal6 = GregorianCalendar.getInstance();
			cal6.setTime(from.getTime());
			cal6.add( Calendar.DATE, i+1);
			cal6.set(cal6.get(Calendar.YEAR), cal6.get(Calendar.MONTH), cal6.get(Calendar.DATE), 0, 0, 0);
			long duration = cal6.getTimeInMillis() - cal5.getTimeInMillis();
			Programme programme2 = createProgramme(
					factory, 
					channel,
					title2, 
					desc2, 
					year, lang, 
					cal5.getTime().getTime(), duration, 
					false, false, 
					"unknown", "unknown",
					false,
					true, "stereo", false, 
					null, null, 
					false);
			programmes.add(programme2);
		}
		return programmes;
	}
}
