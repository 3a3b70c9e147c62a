/*
 * Produces a filler schedule for a channel: seven programmes, one for each day from today. Each
 * runs from local midnight to the next local midnight, with the channel's own name as title and
 * its description as description.
 */
package uk.co.pellator.webepggrabber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import uk.co.pellator.configdb.WebChannel;

import xmltv.ObjectFactory;
import xmltv.Programme;

public class GrabberDefault extends GrabberBase {

	public List<Programme> getProgrammes(ObjectFactory factory, WebChannel channel) throws Exception {

		String lang = channel.getLang();
		String channelName = channel.getName();
		String channelDesc = channel.getDescription();

		List<Programme> programmes = new ArrayList<Programme>();
		Calendar from = GregorianCalendar.getInstance();
		from.setTime(new Date());
		
		for (int i=0; i<7; i++) {
			List<String> titles = new ArrayList<String>();
			titles.add(channelName);
			List<String> descs = new ArrayList<String>();
			descs.add(channelDesc);

	        // The date passed is the current year and the channel language is passed as the
	        // original language; every day is flagged with stereo audio, no video and no colour.
	        String year = formatAsYear(new Date());
	        
			Calendar dayStart = GregorianCalendar.getInstance();
			dayStart.setTime(from.getTime());
			dayStart.add( Calendar.DATE, i);
			// set clears hours, minutes and seconds but keeps the milliseconds taken from now;
			// both ends carry the same milliseconds, so the duration is still whole days.
			dayStart.set(dayStart.get(Calendar.YEAR), dayStart.get(Calendar.MONTH), dayStart.get(Calendar.DATE), 0, 0, 0);
			Calendar nextDayStart = GregorianCalendar.getInstance();
			nextDayStart.setTime(from.getTime());
			nextDayStart.add( Calendar.DATE, i+1);
			nextDayStart.set(nextDayStart.get(Calendar.YEAR), nextDayStart.get(Calendar.MONTH), nextDayStart.get(Calendar.DATE), 0, 0, 0);
			// Measured between local midnights, so a day with a daylight saving change lasts 23 or
			// 25 hours, for example 82,800,000 ms, giving a length of 82800.
			long duration = nextDayStart.getTimeInMillis() - dayStart.getTimeInMillis();
			Programme programme = createProgramme(
					factory, 
					channel,
					titles, 
					descs, 
					year, lang, 
					dayStart.getTime().getTime(), duration, 
					false, false, 
					"unknown", "unknown",
					false,
					true, "stereo", false, 
					null, null, 
					false);
			programmes.add(programme);
		}
		return programmes;
	}
}
