/*
 * Grabs seven days of schedule for one channel from a TV-Anytime archive published at the
 * configured backstage URL. getProgrammes first calls download, which fetches today's tar.gz and
 * gunzips and untars it under the install tmp directory, unless a directory named for today
 * already exists there. It then calls getDayProgrammes for day offsets 0 to 6. Each call parses
 * that day's program information, location and content reference files, keeps the schedule events
 * whose service id equals the channel's EPG id, orders them by start and turns each matching
 * program information entry into an XMLTV programme through createProgramme.
 */
package uk.co.pellator.webepggrabber;

import bbc.rd.tvanytime.BasicDescription;
import bbc.rd.tvanytime.TVAnytimeException;
import bbc.rd.tvanytime.programInformation.AVAttributes;
import bbc.rd.tvanytime.programInformation.AudioAttributes;
import bbc.rd.tvanytime.programInformation.ProgramInformation;
import bbc.rd.tvanytime.programInformation.ProgramInformationTable;
import bbc.rd.tvanytime.programInformation.VideoAttributes;
import bbc.rd.tvanytime.programLocation.ProgramLocationTable;
import bbc.rd.tvanytime.programLocation.Schedule;
import bbc.rd.tvanytime.programLocation.ScheduleEvent;
import bbc.rd.tvanytime.xml.NonFatalXMLException;
import bbc.rd.tvanytime.xml.SAXXMLParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.logger.LoggingManager;

import xmltv.ObjectFactory;
import xmltv.Programme;

public class GrabberBBC extends GrabberBase {

    /**
     * With D as today in yyyyMMdd form, the files are tmp/D.tar.gz and tmp/D.tar and the directory
     * checked is tmp/D; the URL gets /D.tar.gz appended. Because the only check is whether tmp/D
     * exists, later calls on the same day skip the fetch and reuse what is already there.
     */
    private void download(String url) throws Exception {
    	try {
			String tmpdir = LoggingManager.getInstallDirectory() + "tmp";
			String forDay = formatAsDay(new Date());
			String gzipFile = tmpdir + File.separator + forDay + ".tar.gz";
			String tarFile = tmpdir + File.separator + forDay + ".tar";
			String extractDir = tmpdir + File.separator + forDay;
			File dir = new File(extractDir);
			if (!dir.exists()) {
	    		url += "/" + forDay + ".tar.gz";
	    		downloadFile(new URL(url), gzipFile);
	    		ungzip(gzipFile);
	    		untar(tarFile);
			}
    	} catch (Exception e) {
    		throw e;
    	}
    }

	/**
	 * All three files go to one parser, so their tables build up in it, and the caller reads the
	 * tables afterwards. A non-fatal XML error in one file is logged as a warning and parsing
	 * moves on to the next file; other exceptions propagate.
	 */
	private SAXXMLParser parseXML(String base) throws TVAnytimeException, IOException {
		SAXXMLParser p = new SAXXMLParser();
		p.setParseProfile(2);
		
	    try {      
	      p.parse(new File(base+"_pi.xml"));
	    } catch( NonFatalXMLException e ) {
	    	Grabber.getLogger().log(Level.WARNING, "Exception reading program information file " + base+"_pi.xml", e);
	    }
	    try {      
	      p.parse(new File(base+"_pl.xml"));
	    } catch( NonFatalXMLException e ) {
	    	Grabber.getLogger().log(Level.WARNING, "Exception reading program location file " + base + "_pl.xml", e);
	    }
	    try {      
	      p.parse(new File(base+"_cr.xml"));
	    } catch( NonFatalXMLException e ) {
	    	Grabber.getLogger().log(Level.WARNING, "Exception reading content reference file " + base + "_cr.xml", e);
	    }
	    
	    return p;
	}
   
	/**
	 * The directory is named for today but the file base for today plus day, so day 2 reads files
	 * named with the date two days ahead followed by the EPG id, inside today's directory.
	 */
	private List<Programme> getDayProgrammes(ObjectFactory factory, WebChannel fchannel, int day) throws IOException, TVAnytimeException {
		String epgId = fchannel.getEpgId();
		List<Programme> programmes = new ArrayList<Programme>();
        ProgramLocationTable plt = null;
        ProgramInformationTable pit = null;
        Calendar datecal = GregorianCalendar.getInstance(); // creates a new calendar instance
        datecal.setTime(new Date());   // assigns calendar to given date 
	    
		String installPath = LoggingManager.getInstallDirectory();
    	String tmpdir = installPath + "tmp";
		String currentDay = formatAsDay(datecal.getTime());
		String forBaseDir = tmpdir + File.separator + currentDay;
		// The day is added only after today's string has been taken, so it moves the file date and
		// not the directory.
		datecal.add(Calendar.DATE, day);
		String forDay = formatAsDay(datecal.getTime());
		String base = forBaseDir + File.separator + forDay + epgId;

        SAXXMLParser p = parseXML(base);
        
        plt = p.getProgramLocationTable();
        pit = p.getProgramInformationTable();
        p.getContentReferencingTable();
        p.getServiceInformationTable();
        
        // collect the schedule events for this service
        List<ScheduleEvent> programs = new ArrayList<ScheduleEvent>();
        // Events from every schedule with this channel's service id are merged into one list.
        for( int i=0; i<plt.getNumSchedules(); i++ ) {
          Schedule sched = plt.getSchedule( i );
          if (sched.getServiceID().equals(epgId)) {
              for( int j=0; j<sched.getNumScheduleEvents(); j++ ) {
            	ScheduleEvent se = sched.getScheduleEvent(j);
                programs.add(se);
              }
          }
        }
        // Orders the events by published start time, earliest first, so programmes come out in
        // airing order.
        Collections.sort(programs, new Comparator() {
                      public int compare(Object o1, Object o2) {
                          ScheduleEvent e1 = (ScheduleEvent) o1;
                          ScheduleEvent e2 = (ScheduleEvent) o2;
                          return (int) (e1.getPublishedStartTime().getTime() - e2.getPublishedStartTime().getTime());
                      }
                });

        for( int j=0; j<programs.size(); j++ ) {
          ScheduleEvent s = programs.get(j);

          long duration = s.getPublishedDuration().getDurationInMsec();
          Date start = s.getPublishedStartTime();
          Date end = s.getPublishedEndTime();
          if( end == null )
            // work out end time from its start and duration    
            end = new Date( start.getTime() + duration - 1 );
          
		  // A failure in one event is logged, and only that event is lost; the rest of the day is
		  // still processed.
		  try {
	          // now retrieve the programinformation
	          Vector<ProgramInformation> prgVec = pit.getProgramInformation(programs.get(j).getCRID());
	        		  
	          // Each program information entry that shares the event's CRID yields its own
	          // programme for the same slot.
	          for(int i=0;i<prgVec.size();i++) {
	        	  ProgramInformation prg = prgVec.elementAt(i);
	        	  BasicDescription basic = prg.getBasicDescription();

	        	  List<String> titles = new ArrayList<String>();
	        	  for( int t=0; t<basic.getNumTitles(); t++ ) {
	        		  titles.add(basic.getTitle(t).getText());
	        	  }
	 
	        	  List<String> synopsis = new ArrayList<String>();
	        	  for( int s2=0; s2<basic.getNumSynopses(); s2++ ) {
	        		  synopsis.add(basic.getSynopsis(s2).getText());
	        	  }
	 
	        	  AVAttributes av = prg.getAVAttributes();

	        	  String audMode = null;
	        	  boolean audio = false;
	        	  // AV attributes are optional; without them there is no audio or video detail
	        	  AudioAttributes aa = (av == null) ? null : av.getAudioAttributes();
	        	  if (aa != null) {
	        	  	  // A missing channel count is read as zero; 1 gives mono, 2 gives stereo, and
	        	  	  // 3 or more give surround.
	        	  	  int numChannels = aa.getNumOfChannels() == null ? 0 : aa.getNumOfChannels().intValue();
	        		  audio = (numChannels > 0);
		        	  if ( numChannels == 1) {
		        		  audMode = "mono";
		        	  } else if ( numChannels == 2) {
		        		  audMode = "stereo";
		        	  } else {
		        		  audMode = "surround";
		        	  }
	        	  }
	        	  
	        	  VideoAttributes va = (av == null) ? null : av.getVideoAttributes();
	        	  boolean video = false;
	        	  String aspect = null;
	        	  // Video is marked present only when an aspect ratio is given, and only the first
	        	  // ratio is used; the same flag is also passed as colour.
	        	  if (va != null) {
	        	  	  int numRatios = va.getNumAspectRatios();
	        	  	  if (numRatios > 0) {
	        		  video = true;
		        	  aspect = va.getAspectRatio(0).getAspectRatio();
	        	  	  }
	        	  }
	        	  // Start and duration come from the published event; no date, original language
	        	  // or quality is known here, and the previous channel and start are passed as
	        	  // unknown.
	        	  programmes.add(createProgramme(factory, 
						fchannel,
						titles, 
						synopsis, 
						null, 
						null, // original language
						s.getPublishedStartTime().getTime(), 
						s.getPublishedDuration().getDurationInMsec(),
						s.isFirstShowing() == null ? false : s.isFirstShowing().booleanValue(), 
						s.isRepeat() == null ? false : s.isRepeat().booleanValue(), 
						"unknown",
						"unknown",
						s.isLastShowing() == null ? false : s.isLastShowing().booleanValue(),
						audio, 
						audMode, 
						video, 
						aspect, 
						null, 
	  					video));

	          } 
          
	  		} catch (Exception e) {
	  			Grabber.getLogger().log(Level.WARNING, "Failed to process EPG event " + s,  e);
	  		}
        }

        return programmes;
	}

	/**
	 * Offsets 0 to 6 cover today and the next six days. An exception on any day propagates, so
	 * Grabber logs it and drops the whole channel.
	 */
	public List<Programme> getProgrammes(ObjectFactory factory, WebChannel fchannel) throws Exception {
		String bbcUrl = Grabber.getConfigDb().getBBCbackstageUrl();
		download(bbcUrl);
		List<Programme> programmes = new ArrayList<Programme>();
		for (int i=0; i<7; i++) {
			programmes.addAll(getDayProgrammes(factory, fchannel, i));
		}
	    return programmes;
	}
	
}
