/*
 * Builds a week of XMLTV programmes for one web channel by scraping HTML listings. getProgrammes
 * fetches either one week page or one page per day into the install directory's tmp folder. For
 * each of seven days, getDayProgrammes walks the HTML using the channel's configured start and
 * stop tokens and collects fields into a map, and addProgramme turns those fields into Programme
 * objects keyed by start time. Description links can be followed through getNextItemFromUrl, which
 * caches the text per URL. mergeProgrammes then fills in missing lengths from the next start time
 * and joins back-to-back programmes that share a title.
 */
package uk.co.pellator.webepggrabber;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;

import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.logger.LoggingManager;
import uk.co.pellator.utils.HtmlUtils;

import xmltv.ObjectFactory;
import xmltv.Programme;

/**
 * Generic token-driven grabber: all site-specific parsing comes from WebChannel settings such as
 * URLs, tokens, time formats and time zone.
 */
public class GrabberGeneric extends GrabberBase {

	/**
	 * Link-followed descriptions keyed by absolute URL, so a page shared by several listings is
	 * downloaded once per grabber instance; entries are never removed here.
	 */
	private HashMap<String, String> cachedDescriptions = new HashMap<String, String>();
	
	@Override
	public List<Programme>  getProgrammes(ObjectFactory of, WebChannel webChannel) throws Exception {
		
		// Keyed and sorted by start time across all seven days; a programme whose start equals one
		// already stored replaces it.
		TreeMap<Date, Programme> unmergedProgrammes = new TreeMap<Date, Programme>();
		String dayHtml = "";
		
		// if we have a week url then download the week file to a temp file
		String weekUrl = webChannel.getWeekUrl();
		// With a week URL the whole week is read once and the same HTML is handed to every day,
		// which then relies on the day-skip logic in getDayProgrammes to find its own day.
		if ((weekUrl != null) && (!weekUrl.isEmpty())) {
			String tmpDir = LoggingManager.getInstallDirectory() + "tmp";
			String weekFileName = tmpDir + File.separator + "channel." + webChannel.getCallSign() + ".html";
			URL url = new URL(weekUrl);
			downloadFile(url, weekFileName);
			dayHtml = HtmlUtils.getFileString(weekFileName);
		}

		// now loop over 7 days, downloading each day file if there is a day url
		for (int dayIndex=0; dayIndex<7; dayIndex++) {
			// A day URL replaces the week HTML for that day; each day is saved to its own numbered
			// tmp file.
			if (webChannel.getDayUrl() != null) {
				String dayUrl = formatDayUrl(dayIndex, webChannel);
				String tmpDir = LoggingManager.getInstallDirectory() + "tmp";
				String dayFileName = tmpDir + File.separator + "channel." + webChannel.getCallSign() + ".day." + dayIndex + ".html";
				URL url = new URL(dayUrl);
				downloadFile(url, dayFileName);
				dayHtml = HtmlUtils.getFileString(dayFileName);
			}
			// get the schedule html
			Date dayDate = getDayDate(webChannel, dayIndex);
			TreeMap<Date, Programme> dayProgrammes = getDayProgrammes(of, webChannel, dayHtml, dayDate, dayIndex);
			unmergedProgrammes.putAll(dayProgrammes);
		}
		
		List<Programme> mergedProgrammes = mergeProgrammes(unmergedProgrammes, webChannel);
		return mergedProgrammes;
	}

	/**
	 * Returns local midnight, in the channel's time zone, of the dayIndex-th listing day. Without
	 * a start day it is today plus dayIndex. With one, startDay 0 means Sunday, since Calendar
	 * numbers Sunday as 1. For example, startDay 1 and dayIndex 2 give a target of (3 % 7) + 1 =
	 * 4, which is Wednesday, and the date steps forward from today, today included, until it lands
	 * on that weekday.
	 */
	public Date getDayDate(WebChannel webChannel, int dayIndex) {
		String startDaySt = webChannel.getStartDay();
		int startDay = 0;
		if (startDaySt != null && !startDaySt.isEmpty()) {
			startDay = Integer.parseInt(startDaySt);
		}
		TimeZone tz = TimeZone.getTimeZone(webChannel.getTimeZone());
		Calendar currentDateTime = GregorianCalendar.getInstance();
		currentDateTime.setTime(new Date());
		currentDateTime.setTimeZone(tz);
		Calendar dayDate = GregorianCalendar.getInstance();
		dayDate.setTime(currentDateTime.getTime());
		dayDate.setTimeZone(tz);
		if (startDaySt == null || startDaySt.isEmpty()) {
			dayDate.add(Calendar.DAY_OF_MONTH, dayIndex);
		} else {
			while (dayDate.get(Calendar.DAY_OF_WEEK) != (((startDay + dayIndex) % 7) + 1)) {
				dayDate.add(Calendar.DAY_OF_WEEK, 1);
			}
		}
		// Truncate to 00:00:00.000 so getReadTime can set programme times on top of it.
		dayDate.set(dayDate.get(Calendar.YEAR), dayDate.get(Calendar.MONTH), dayDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		dayDate.set(Calendar.MILLISECOND, 0);
		return dayDate.getTime();
	}

	public String formatDayUrl(int dayIndex, WebChannel webChannel) {
		String dayUrl = webChannel.getDayUrl();
		String dateFormat = webChannel.getUrlDateFormat();
		String dayStr = "";
		// "n" appends the 0-based day index and "N" the 1-based one. Any other value is a
		// SimpleDateFormat pattern applied to today plus dayIndex in the channel's time zone.
		if (dateFormat.equals("n")) {
			dayStr = String.valueOf(dayIndex);
		} else if (dateFormat.equals("N")){
			dayStr = String.valueOf(dayIndex + 1);
		} else {
			TimeZone tz = TimeZone.getTimeZone(webChannel.getTimeZone());
			Calendar calendar = Calendar.getInstance(tz);
			calendar.add(Calendar.DAY_OF_MONTH, dayIndex);
			SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
			formatter.setTimeZone(tz);
			dayStr = formatter.format(calendar.getTime());
		}
		dayUrl = dayUrl + dayStr;
		// _ID_ is replaced after the date has been appended, using the channel id; radiotime ids
		// lose a leading s_ first.
		if (dayUrl.contains("_ID_")) {
			String channelId = webChannel.getId();
			if (webChannel.getType().equals("radiotime")) {
				channelId = channelId.replaceAll("^s_","");
			}
			dayUrl = dayUrl.replace("_ID_",channelId);
		}
		return dayUrl;
	}

	/**
	 * Makes two passes over the start-ordered map and returns the surviving programmes in start
	 * order. The map passed in is modified, because merged entries are removed from it.
	 */
	List<Programme> mergeProgrammes(TreeMap<Date, Programme> unmergedList, WebChannel webChannel) {
		TimeZone tz = TimeZone.getTimeZone(webChannel.getTimeZone());
		// if any programme length is zero, then fill in the length as stop-start
		Date lastDate = null;
		Programme lastProgramme = null;
		for (Map.Entry<Date, Programme> entry : unmergedList.entrySet()) {
			Programme programme = entry.getValue();
			// Only programmes whose length is missing or "0" take part. lastProgramme is the
			// previous such programme, so its stop comes from the next length-less programme: one
			// at 18:00 followed by one at 18:30 gets stop 18:30 and length 1800 seconds.
			if ((programme.getLength().getvalue() != null) && !programme.getLength().getvalue().equals("0")) {
				continue;
			}
			Date date = entry.getKey();
			Grabber.getLogger().info(date + " " + programme.getTitle().get(0).getvalue());
			if (lastProgramme != null) {
				lastProgramme.setStop(programme.getStart());
				long length = (date.getTime() - lastDate.getTime())/1000;
				lastProgramme.getLength().setvalue(String.valueOf(length));
			}
			lastProgramme = programme;
			lastDate = date;
		}
		// for the last one, stop at midnight of the following day
		if (lastProgramme != null) {
			Calendar stop = new GregorianCalendar();
			stop.setTime(lastDate);
			stop.setTimeZone(tz);
			stop.add(Calendar.DAY_OF_YEAR, 1);
			stop.set(Calendar.HOUR_OF_DAY, 0);
			stop.set(Calendar.MINUTE, 0);
			stop.set(Calendar.SECOND, 0);
			lastProgramme.setStop(formatAsTime(stop.getTime()));
			long length = (stop.getTime().getTime() - lastDate.getTime())/1000;
			lastProgramme.getLength().setvalue(String.valueOf(length));
		}
		// now loop through joining consecutive programmes with same title
		lastProgramme = null;
 		ArrayList<Date> removeDates = new ArrayList<Date>();
		for (Map.Entry<Date, Programme> entry : unmergedList.entrySet()) {
			Programme currProgramme = entry.getValue();
			Date currDate = entry.getKey();
			// Two programmes merge when their first titles are equal and the earlier stop string
			// equals the later start string. lastProgramme stays the same after a merge, so three
			// back-to-back News slots of 1800 seconds collapse into the first one with length
			// 5400.
			if ((lastProgramme != null) && (lastProgramme.getTitle().get(0).getvalue().equals(currProgramme.getTitle().get(0).getvalue()))) {
					// these can be merged if their time is consecutive
				if (lastProgramme.getStop().equals(currProgramme.getStart())){
					removeDates.add(currDate);
					lastProgramme.setStop(currProgramme.getStop());
					int oldLength = Integer.parseInt(lastProgramme.getLength().getvalue());
					int length = Integer.parseInt(currProgramme.getLength().getvalue());
					lastProgramme.getLength().setvalue(String.valueOf(oldLength + length));
				} else {
					lastProgramme = currProgramme;
				}
			} else {				
				lastProgramme = currProgramme;
			}
		}
 		// remove the programmes that were merged into their predecessor
 		for (Date removeDate : removeDates) {
 			unmergedList.remove(removeDate);
 		}
 		return new ArrayList<Programme>(unmergedList.values());
	}

	/**
	 * Downloads the linked page, moves through the prefix steps and returns the text up to the
	 * postfix with HTML removed. Returns "" when no link was captured and null when the prefixes
	 * or the text are not found. Any exception is logged as a warning and is not rethrown.
	 */
	private String getNextItemFromUrl(WebChannel webChannel, String type, String field, ArrayList<String> prefix, String postfix) {
		String text = "";
		if ((field == null) || (field.equals(""))) {
			return text;
		} 
		field = fixRelativeUrl(webChannel, field);
		try {
			String tmpDir = LoggingManager.getInstallDirectory() + "tmp";
			// All followed links of one type share this file name, so each download overwrites the
			// previous one.
			String fileName = tmpDir + File.separator + "channel." + webChannel.getCallSign() + "." + type;
			text = cachedDescriptions.get(field);
			if (text == null) {
				URL url = new URL(field);
				downloadFile(url, fileName);
				String html = HtmlUtils.getFileString(fileName) ;
				html = moveToInSteps(prefix, html);
				if ((html != null) && (!html.equals(""))) {
					text = extractTo(postfix, html);
					text = HtmlUtils.removeHtml(text);
					cachedDescriptions.put(field, text);
				}
			} else {
				Grabber.getLogger().info("Reusing cached description " + text);
			}
		} 
		catch (Exception ex) {
			Grabber.getLogger().log(Level.WARNING, "Failed to follow link " + field + " for " + type, ex);
		}
		return text;
	}

	/**
	 * A link starting with / is joined to the directory of the week URL, or of the day URL if
	 * there is no week URL; a source of a/b/week.html with /p/1 gives a/b/p/1.
	 */
	public String fixRelativeUrl(WebChannel webChannel, String url) {
		if (url.startsWith("/")) {
			String sourceUrl = webChannel.getWeekUrl();
			if ((sourceUrl == null) || (sourceUrl.isEmpty())) {
				sourceUrl = webChannel.getDayUrl();
			}
			int slashIndex = sourceUrl.lastIndexOf("/");
			String baseUrl = sourceUrl.substring(0, slashIndex);
			url = baseUrl + url;
		}
		return url;
	}

	/**
	 * Returns a two-element list: the HTML after the postfix, then the captured field. Returns
	 * null if the prefixes, the postfix or any text after the postfix is missing, so a field at
	 * the very end of the text is dropped. descriptionurl values skip removeHtml so the link text
	 * survives.
	 */
	private ArrayList<String> getNextItem(String text, String type, ArrayList<String> prefix, String postfix) {
		text = moveToInSteps(prefix, text);
		if ((text == null) || (text.equals(""))) {
			return null;
		}
		String field = extractTo(postfix, text);
		if (field == null) {
			return null;
		}
		if (!type.equals("descriptionurl")) {
			field = HtmlUtils.removeHtml(field);
		}
		text = moveTo(postfix, text);
		if ((text == null) || (text.equals(""))) {
			return null;
		}
		ArrayList<String> result = new ArrayList<String>();
		result.add(text);
		result.add(field);
		return result;
	}

	/**
	 * Tries each configured time format in order and uses the first that parses. The parse and the
	 * GregorianCalendar both use the default zone, so the hour and minute read back match the
	 * text. These are then set on dayDate in the channel zone with seconds zeroed, so "19:30"
	 * gives 19:30 channel time on that day. Returns null if no format matches.
	 */
	private Date getReadTime(WebChannel webChannel, String timeStr, Date dayDate, TimeZone tz) {
		Date parsedDate = null;
		for (String timeFormat : webChannel.getTimeFormat()) {
			SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
			try {
				parsedDate = sdf.parse(timeStr);
				break;
			} catch (ParseException pe) {
				// ignore - try the next format
			}
		}
		if (parsedDate == null) {
			return null;
		}
		Calendar parsedCalendar = new GregorianCalendar();
		parsedCalendar.setTime(parsedDate);
		Calendar dayDateCalendar = new GregorianCalendar(tz);
		dayDateCalendar.setTime(dayDate);
		dayDateCalendar.setTimeZone(tz);
		dayDateCalendar.set(Calendar.HOUR_OF_DAY, parsedCalendar.get(Calendar.HOUR_OF_DAY));
		dayDateCalendar.set(Calendar.MINUTE, parsedCalendar.get(Calendar.MINUTE));
		dayDateCalendar.set(Calendar.SECOND, 0);
		return dayDateCalendar.getTime();
	}
	/**
	 * Walks the HTML one programme at a time. Each pass reads up to five configured tokens in slot
	 * order, each consuming text so the next starts after it, and stores each field under its type
	 * name. When a token is not found, dayHtml becomes null and the day ends. Only starttime,
	 * stoptime, title and description are used to build the programme.
	 */
	private TreeMap<Date, Programme> getDayProgrammes(ObjectFactory of, WebChannel webChannel, String dayHtml, Date dayDate, int dayIndex) throws IOException {
		
		TreeMap<Date, Programme> dayList = new TreeMap<Date, Programme>();
		dayHtml = moveToInSteps(webChannel.getScheduleStart(), dayHtml);
		programmes:
		while ((dayHtml != null) && (!dayHtml.equals(""))) {
			HashMap<String,String> data = new HashMap<String,String>();
			boolean urlSeen = false;
			for (int index=0; index<5; index++) {
				String type = webChannel.getTokenType(index);
				if ((type == null) || (type.isEmpty())){
					continue;
				}
				// urlSeen only covers earlier slots, so a description is fetched from a link only
				// if its descriptionurl token comes before it.
				urlSeen = (urlSeen || type.equals("descriptionurl"));
				ArrayList<String> prefix = webChannel.getTokenStart(index);
				String postFix = webChannel.getTokenStop(index);
				ArrayList<String> result = new ArrayList<String>();
				// skip items to get to correct day for channels
				// that return every days worth of data at once
				if ((webChannel.getDaySkipToken() != null) 
					&& (webChannel.getDaySkipToken().length() > 0) 
					&& (webChannel.getWeekUrl() != null) 
					&& (webChannel.getWeekUrl().length() > 0)
					&& !((type.equals("description")) && (urlSeen))) {
					// Skips dayIndex earlier occurrences of this token to reach the wanted day in
					// a week page. A description followed from a link is not on the page, so
					// nothing is skipped for it.
					for (int dayNum=0; dayNum<dayIndex; dayNum++) {
						// skip this day
						result = getNextItem(dayHtml, type, prefix, postFix);
						// leave html pointing at the day we want; a missing item ends the day below
						dayHtml = (result == null) ? null : result.get(0);
					}
				}
				// A followed description consumes no page text, so the HTML position is passed
				// back unchanged.
				if ((type.equals("description")) && (urlSeen)){
					String descriptionUrl = data.get("descriptionurl");
					String descriptionFollowedUrl = getNextItemFromUrl(webChannel, type, descriptionUrl, prefix, postFix);
					result.add(dayHtml);
					result.add(descriptionFollowedUrl);
				} else {
					result = getNextItem(dayHtml, type, prefix, postFix);
				}
				if (result == null) {
					dayHtml = null;
					continue programmes;
				}
				dayHtml = result.get(0);
				if (dayHtml == null) {
					continue programmes;
				}
				String rawField = result.get(1);
				data.put(type, rawField);
			}
			String startTimeStr = data.get("starttime");
			String endTimeStr = data.get("stoptime");
			String title = data.get("title");
			String description = data.get("description");
			addProgramme(of, webChannel, dayDate, startTimeStr, endTimeStr, title, description, dayList);
		}
		return dayList;
	}

	/**
	 * Builds one Programme and puts it in dayList keyed by its start time, replacing any programme
	 * already stored at that time. A start or stop that fails to parse drops the programme
	 * silently. With no stop text the length stays 0, for mergeProgrammes to fill in.
	 */
	public void addProgramme(ObjectFactory of, WebChannel webChannel, Date dayDate, String startTimeStr, String endTimeStr, String title,
			String desc, TreeMap<Date, Programme> dayList) {
		TimeZone tz = TimeZone.getTimeZone(webChannel.getTimeZone());
		String lang = webChannel.getLang();
		if (desc == null) {
			desc = "";
		}
		String previousChannel = "unknown";
		boolean premiere = false;
		String previousStart = "unknown";
		boolean lastChance = false;
		boolean audio = true;
		String audioMode = "stereo";
		boolean video =  false;

		Date startDate = getReadTime(webChannel, startTimeStr, dayDate, tz);
		if (startDate == null) {
			return;
		}
		long timeLength = 0;
		if (endTimeStr != null) {
			Date endDate = getReadTime(webChannel, endTimeStr, dayDate, tz);
			if (endDate == null) {
				return;
			}
			timeLength = (endDate.getTime()-startDate.getTime());
			// A stop earlier than the start crosses midnight: 23:30 to 00:30 gives -23 hours, and
			// adding 24 hours makes it 3600000 ms.
			if (timeLength < 0) {
				timeLength += 24 * 60 * 60 * 1000;
			}
		}
		List<String> titleList = new ArrayList<String>();
		titleList.add(title);
		List<String> descList = new ArrayList<String>();
		descList.add(desc);
		Programme newProgramme = createProgramme(
				of, 
				webChannel,
				titleList, 
				descList, 
				formatAsYear(new Date()), 
				lang, 
				startDate.getTime(), 
				timeLength,
				premiere, 
				false, 
				previousChannel, 
				previousStart, 
				lastChance, 
				audio, 
				audioMode, 
				video,
				null,
				null,
				false);
		dayList.put(startDate, newProgramme);
	}
	/**
	 * Applies each prefix in order, each search starting where the last one ended. Returns null as
	 * soon as one prefix is not found, and the text unchanged for an empty list.
	 */
	public String moveToInSteps(ArrayList<String> prefix, String text) {
		for (String prefixStr : prefix) {
			text = moveTo(prefixStr, text);
			if (text == null) {
				return null;
			}
		}
		return text;
	}

	/**
	 * Protected wrappers over HtmlUtils; all text searching in this class goes through extractTo
	 * and moveTo, so a subclass can override them.
	 */
	protected String extractTo(String field, String text) {
		return HtmlUtils.extractTo(field, text);
	}

	protected String moveTo(String field, String fieldText) {
		return HtmlUtils.moveTo(field, fieldText);
	}

}
