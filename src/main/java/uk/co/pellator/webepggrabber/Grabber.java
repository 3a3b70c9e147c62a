/*
 * Builds an XMLTV guide for the configured channel lineup and writes it as a formatted XML file,
 * and can also push a guide's programmes to an EPG plugin client as shows and airings. main
 * creates the logger, builds the guide for lineup slots 1 to 200, writes it, then runs temporary
 * file housekeeping. For each slot with a non-empty name and grabber type, buildChannels adds a
 * channel element, and buildProgrammes creates the class named by the grabber type and appends the
 * programmes it returns. The logger and config database are static, set by the constructor and
 * read by the grabber classes through the static getters, so a Grabber must exist before any
 * grabber runs.
 */
package uk.co.pellator.webepggrabber;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import uk.co.pellator.configdb.ConfigDb;
import uk.co.pellator.configdb.ConfigDbRemote;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.epgplugin.EpgPluginClient;
import uk.co.pellator.logger.LoggingManager;
import uk.co.pellator.utils.TmpFileManager;
import uk.co.pellator.utils.Version;

import xmltv.Channel;
import xmltv.DisplayName;
import xmltv.ObjectFactory;
import xmltv.Programme;
import xmltv.Tv;

public class Grabber {

    private static Logger logger;
    private static ConfigDbRemote configDb;

    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyyMMdd");
    /**
     * Public so that the plugin path can parse start strings; the Z pattern reads the numeric
     * offset that GrabberBase.formatAsTime appends, such as +0000.
     */
    public static final SimpleDateFormat START_STOP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssZ");
   
    public Grabber(Logger logger, ConfigDbRemote configDb) {
    	// Assigns the shared static fields, so each new Grabber replaces the logger and config
    	// database that every grabber class sees.
    	this.logger = logger;
    	this.configDb = configDb;
    }

    public static Logger getLogger() {
    	return logger;
    }
    
    public static void setLogger(Logger logger) {
    	Grabber.logger = logger;
    }
    
    public static ConfigDbRemote getConfigDb() {
    	return configDb;
    }
    
    public void writeEpg(Tv tv) throws Exception {
    	// The output is webfeed_epg.xml in the guidedata directory under the install directory,
    	// and an existing file is overwritten; the stream is closed even when marshalling fails.
    	String guidedata = LoggingManager.getInstallDirectory() + "guidedata";
        JAXBContext jc = JAXBContext.newInstance("xmltv");

        // create a Marshaller
        Marshaller m = jc.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));

        FileOutputStream out = new FileOutputStream(guidedata + File.separator + "webfeed_epg.xml");
        try {
            m.marshal(tv, out);
        } finally {
            out.close();
        }
    }
    
    /**
     * Each programme needs at least one title and category, because only the first of each is
     * read and an empty list throws; a programme without a description is sent with an empty one.
     * The show id is the title plus the start string, so two airings with the same title and start
     * share one id.
     */
    public void sendToSage(Tv tv , EpgPluginClient sageTv) throws Exception {
		List<Programme> programmes = tv.getProgramme();
		for (Programme programme : programmes) {
			String title = programme.getTitle().get(0).getvalue();
			String showId = title + programme.getStart();
			// Fields that XMLTV does not supply are passed as empty strings, empty arrays or zero;
			// the language passed is the display name that createProgramme stored, not a language
			// code.
			sageTv.addShow(
					title, "", "", firstDescription(programme), 0, programme.getCategory().get(0).getvalue(), "", new String[0], new byte[0], "", new String[0],
					"", "", new String[0], showId, programme.getLanguage().getvalue(), 0);
			// The start string ends in "+0000", which the format reads, so the time is UTC.
			Date airTime = Grabber.START_STOP_FORMAT.parse(programme.getStart());
			logger.info(showId + " starts " + programme.getStart() + "=" + airTime);
			long utcMillis = airTime.getTime();
			logger.info(showId + " UTC millis = " + utcMillis);
			// Length holds whole seconds, so 1800 becomes an airing of 1,800,000 milliseconds; the
			// channel is the call sign that createProgramme stored.
			sageTv.addAiring(showId, programme.getChannel(), 
					utcMillis, 1000*Integer.parseInt(programme.getLength().getvalue()));
		}
    }

    /**
     * The first description, or an empty one for a programme that has none.
     */
    private static String firstDescription(Programme programme) {
        return programme.getDesc().isEmpty() ? "" : programme.getDesc().get(0).getvalue();
    }

    /**
     * Covers lineup slots 1 to 200 inclusive; main uses this form.
     */
    public Tv buildEpg() throws Exception {
		ObjectFactory factory = new ObjectFactory();
		Tv tv = buildTv(factory);
		buildChannels(factory, tv, 1, 200);
		buildProgrammes(factory, tv, 1, 200);
		return tv;
    }
    
    /**
     * Restricts both passes to the one given slot, so 5 builds the channel and programmes for slot
     * 5 only.
     */
    public Tv buildEpg(int genChannelNumber) throws Exception {
		ObjectFactory factory = new ObjectFactory();
		Tv tv = buildTv(factory);
		buildChannels(factory, tv, genChannelNumber, genChannelNumber);
		buildProgrammes(factory, tv, genChannelNumber, genChannelNumber);
		return tv;
    }
    
    private Tv buildTv(ObjectFactory factory) {
        // create the root element
        Tv tv = factory.createTv();
		// The root's date attribute is today in yyyyMMdd form, in the default time zone.
		tv.setDate(DAY_FORMAT.format(new Date()));
		tv.setGeneratorInfoName("uk.co.pellator.webepggrabber.Grabber");
		return tv;
	}
    
    /**
     * Walks the slots from first to last inclusive; a slot with no channel, an empty name or an
     * empty grabber type adds no channel element. The id is the call sign, the same value that
     * createProgramme puts on each programme, which links programmes to their channel.
     */
    private void buildChannels(ObjectFactory factory, Tv tv, int first, int last) throws Exception {
		List<Channel> channels = tv.getChannel();
    	for (int i=first; i<last+1; i++) {
    		WebChannel fchannel = getConfigDb().getChannelInLineup(i);
    		if (fchannel != null) {
    			String name = fchannel.getName();
    			if (name != null && !name.equals("")) {
	    			logger.info("Adding channel " + i + " " + name);
	    			String grabberType = fchannel.getGrabberType();
	    			if (grabberType != null && !grabberType.equals("")) {
						Channel channel = factory.createChannel();
						channel.setId(fchannel.getCallSign());
						channels.add(channel);
						DisplayName displayName = factory.createDisplayName();
						displayName.setLang(fchannel.getLang());
						displayName.setvalue(name);
						channel.getDisplayName().add(displayName);
	    			}
    			}
    		}
    	} 
    }

    /**
     * Applies the same filter as buildChannels, so programmes appear only for channels that were
     * listed.
     */
    private void buildProgrammes(ObjectFactory factory, Tv tv, int first, int last) throws Exception {
		List<Programme> programmes = tv.getProgramme();
    	for (int i=first; i<last+1; i++) {
    		WebChannel fchannel = getConfigDb().getChannelInLineup(i);
    		if (fchannel != null) {
    			String name = fchannel.getName();
    			if (name != null && !name.equals("")) {
        			logger.info("Processing channel " + i + " " + name);
        			String grabberType = fchannel.getGrabberType();
        			if (grabberType != null && !grabberType.equals("")) {
        				// Programmes are collected in a separate list and added only after the
        				// whole grab and its logging succeed. A channel whose grabber throws
        				// therefore contributes nothing, while the remaining slots still run.
        				List<Programme> chprogrammes = new ArrayList<Programme>();
        				try {
                			// The grabber type must be the fully qualified name of a GrabberBase
                			// subclass with a public no-argument constructor; a new instance is
                			// made for each channel.
                			GrabberBase grabber = (GrabberBase)Class.forName(grabberType).newInstance();
                			List<Programme> grabbedProgrammes = grabber.getProgrammes(factory, fchannel);
                			for (Programme programme : grabbedProgrammes) {
                				// Length is in seconds, so 5400 is logged as 1.5hrs.
                				getLogger().info(programme.getStart() + "\t" + programme.getStop() + "\t" + 
                						Integer.parseInt(programme.getLength().getvalue())/3600.0 +"hrs\t" + programme.getTitle().get(0).getvalue() + "\t" + firstDescription(programme));
                			}
    	        			chprogrammes.addAll(grabbedProgrammes);
	        			} catch(Exception e) {
	    	        		getLogger().log(Level.SEVERE, "Cannot grab epg for channel " + name,  e);
	        			}
		    			programmes.addAll(chprogrammes);
        			}
    			}
    		}
    	}
    }
    
    public static void main(String[] args) {
        // Assigned directly so that the catch block's getLogger has a logger even if building the
        // Grabber fails.
        logger = LoggingManager.getLogger(Grabber.class, "grabber");
        try {
        	if (args.length > 0) {
        		// When the first argument is -console, the log also goes to the console; other
        		// arguments are ignored.
        		if (args[0].equals("-console")) {
        			LoggingManager.addConsole(logger);
        		}
        	}
        	
        	logger.info("EPG grabber starting");
        	logger.info("Version: " + Version.version());
        	
			ConfigDb.setLogger(logger);
			Grabber grabber = new Grabber(logger, ConfigDb.instance());
			Tv tv = grabber.buildEpg();
			grabber.writeEpg(tv);

        	logger.info("EPG grabber stopping");
        } catch (Exception e) {
    		getLogger().log(Level.SEVERE, "EPG grabber failed",  e);
    	} finally {
    		// Runs after both success and failure, so the files registered by ungzip and untar
    		// reach housekeeping even after a failed run.
    		TmpFileManager.housekeep(logger, false);
    	}
    	// ConfigDb.instance() exported the config database over RMI, which keeps the JVM alive.
    	System.exit(0);
    }
}
