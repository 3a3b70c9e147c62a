/*
 * Base for the channel grabbers that Grabber creates by class name: each subclass implements
 * getProgrammes and builds its XMLTV programme elements with createProgramme. It also supplies
 * shared date formatting, where start and stop strings are written in UTC with a +0000 suffix so
 * that Grabber can parse them back with its zone-aware format. Helpers fetch a file, gunzip it and
 * extract a tar beside it. The files made by ungzip and untar are registered with the temporary
 * file manager, which main passes to housekeeping at the end of a run.
 */
package uk.co.pellator.webepggrabber;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.utils.HtmlUtils;
import uk.co.pellator.utils.TmpFileManager;

import xmltv.Audio;
import xmltv.Category;
import xmltv.Desc;
import xmltv.Language;
import xmltv.LastChance;
import xmltv.Length;
import xmltv.ObjectFactory;
import xmltv.OrigLanguage;
import xmltv.Premiere;
import xmltv.PreviouslyShown;
import xmltv.Programme;
import xmltv.Title;
import xmltv.Video;

public abstract class GrabberBase {

    /**
     * Has no zone pattern; formatAsTime appends the offset itself.
     */
    public static final SimpleDateFormat START_STOP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final SimpleDateFormat YEAR_ONLY_FORMAT = new SimpleDateFormat("yyyy");
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyyMMdd");
    
    protected String formatAsDay(Date date) {
    	return DAY_FORMAT.format(date);
    }

    protected String formatAsYear(Date date) {
    	return YEAR_ONLY_FORMAT.format(date);
    }

	/**
	 * Formats in UTC, the zone that the "+0000" suffix names, whatever the default zone: 19:00
	 * summer time in London becomes 18:00+0000, and so does 19:00 winter time in Berlin.
	 */
	protected String formatAsTime(Date datetime) {
        // The UTC zone is set on a clone, so the shared format keeps the default zone.
        SimpleDateFormat utc = (SimpleDateFormat) START_STOP_FORMAT.clone();
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(datetime) + "+0000";
    }
	
	/**
	 * Builds one programme element. Every title and description gets the channel's language, and
	 * exactly one category, the channel's default, is added. Optional elements are added only when
	 * their flag is set or their value is non-null.
	 */
	protected final Programme createProgramme(ObjectFactory factory,
			WebChannel channel,
			List<String> title, 
			List<String> desc, 
			String date, 
			String originalLang, 
			long startTimeMillis, 
			long durationMillis,
			boolean premiere, 
			boolean previouslyShown, 
			String previousChannel, 
			String previousStart, 
			boolean lastChance, 
			boolean audio, 
			String audioMode, 
			boolean video, 
			String aspectRatio, 
			String quality, 
			boolean colour) {

		Programme programme = factory.createProgramme();

		List<Title> titleList = programme.getTitle();
		for (int t=0; t<title.size(); t++) {
			String titleString = title.get(t);
			Title titleNode = factory.createTitle();
			titleNode.setLang(channel.getLang());
			titleNode.setvalue(titleString);
			titleList.add(titleNode);
		}
		
		List<Desc> descList = programme.getDesc();
		for (int t=0; t<desc.size(); t++) {
			String descString = desc.get(t);
			Desc descNode = factory.createDesc();
			descNode.setLang(channel.getLang());
			descNode.setvalue(descString);
			descList.add(descNode);
		}
		
		List<Category> catList = programme.getCategory();
		Category catNode = factory.createCategory();
		catNode.setLang(channel.getLang());
		catNode.setvalue(channel.getDefaultCategory());
		catList.add(catNode);
		
		Audio a = factory.createAudio();
		a.setPresent(audio ? "yes" : "no");
		a.setStereo(audioMode);
		programme.setAudio(a);

		programme.setChannel(channel.getCallSign());
		
		if (date != null) {
			programme.setDate(date);
		}

		Language programLang = factory.createLanguage();
		// The value is the language's display name in the JVM's default locale, so a channel
		// language of en gives English under an English default locale.
		Locale locale = new Locale(channel.getLang());
		programLang.setLang(channel.getLang());
		programLang.setvalue(locale.getDisplayLanguage());
		programme.setLanguage(programLang);
		
		Length lengthNode = factory.createLength();
		lengthNode.setUnits("seconds");
		// Integer division truncates, so 90,500 ms becomes 90.
		lengthNode.setvalue(String.valueOf(durationMillis / 1000));
		programme.setLength(lengthNode);

		if (lastChance) {
	        LastChance lc = factory.createLastChance();
	        lc.setLang(channel.getLang());
	        lc.setvalue("Last chance");
	        programme.setLastChance(lc);
	    }
	    
		if (premiere) {
	        Premiere p = factory.createPremiere();
	        p.setLang(channel.getLang());
	        p.setvalue("Premiere");
	        programme.setPremiere(p);
	    }
	    
		if (previouslyShown) {
		    PreviouslyShown p = factory.createPreviouslyShown();
		    p.setChannel(previousChannel);
		    p.setStart(previousStart);
		    programme.setPreviouslyShown(p);
	    }
	    
		// The calendars only wrap the millisecond values. For example, a start at 18:00 UTC with a
		// duration of 3,600,000 ms gives a start ending 180000+0000 and a stop ending 190000+0000.
		Calendar startCal = GregorianCalendar.getInstance();
		startCal.setTime(new Date(startTimeMillis));
		String start = formatAsTime(startCal.getTime());
		programme.setStart(start);

		Calendar stopCal = GregorianCalendar.getInstance();
		stopCal.setTime(new Date(startTimeMillis + durationMillis));
		String stop = formatAsTime(stopCal.getTime());
		programme.setStop(stop);

		Video v = factory.createVideo();
		v.setAspect(aspectRatio);
		v.setColour(colour ? "yes" : "no");
		v.setPresent(video ? "yes" : "no");
		v.setQuality(quality);
		programme.setVideo(v);
		
		// Follows the same display-name rule as the programme language, but the lang attribute is
		// still the channel's language.
		if (originalLang != null) {
			OrigLanguage origLangNode = factory.createOrigLanguage();
			Locale orig = new Locale(originalLang);
			origLangNode.setLang(channel.getLang());
			origLangNode.setvalue(orig.getDisplayLanguage());
			programme.setOrigLanguage(origLangNode);
		}
	    
	    return programme;
	}
	
	protected void downloadFile(URL url, String dest) throws IOException {
		HtmlUtils.downloadFile(url, dest);
	}

	/**
	 * The output path is the input with its final .gz removed, so x.tar.gz becomes x.tar. The
	 * output is registered for temporary file housekeeping.
	 */
	protected void ungzip(String filename) throws IOException {
		Grabber.getLogger().info("Ungzip " + filename);
		FileInputStream in = new FileInputStream(filename);
		String outfilename = filename.replaceAll("\\.gz$", "");
		OutputStream out = null;
		try {
			GZIPInputStream zin = new GZIPInputStream(in);
			out = new FileOutputStream(outfilename);

			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((len = zin.read(buf)) > 0) {
			    out.write(buf, 0, len);
			}
			zin.close();
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
		// Registration happens only after the copy completes; if the copy throws, the partial
		// output is not registered.
		TmpFileManager.addTmpFile(outfilename);
	}

	/**
	 * Each entry is extracted to the tar's directory joined with a separator to the entry name. If an
	 * entry's canonical path leaves that directory, the streams are closed and an IOException is
	 * thrown. The added separator stops a sibling such as dirX from matching dir by prefix. Every
	 * extracted path is registered as a temporary file.
	 */
	protected void untar(String tarFileName) throws IOException {
		Grabber.getLogger().info("Untar " + tarFileName);
		File untarDir = new File(tarFileName);
		
		FileInputStream fin = null;
		TarInputStream fs = null;
		fin = new FileInputStream(tarFileName);
		fs = new TarInputStream(fin);
		TarEntry te = null;
		String outname = null;

		try {
			while ((te = fs.getNextEntry()) != null) {
				// For tmp/D.tar this gives tmp, so entries land beside the archive.
				String tarFileDir = tarFileName.substring(0, tarFileName.lastIndexOf(File.separator));
			    outname = tarFileDir + File.separator + te.getName();
				File outfile = new File(outname);
				String baseDir = new File(tarFileDir).getCanonicalPath();
				String outPath = outfile.getCanonicalPath();
				if (!outPath.equals(baseDir) && !outPath.startsWith(baseDir + File.separator)) {
					fs.close();
					fin.close();
					throw new IOException("Tar entry " + te.getName() + " is outside " + tarFileDir);
				}
				Grabber.getLogger().info("Extracting " + outfile.getAbsoluteFile());
				if (te.isDirectory()) {
			        // Only the entry's own directory is created, so a file entry needs its parent
			        // directory to exist already or to come from an earlier directory entry.
			        outfile.mkdir();
			    } else {
			        FileOutputStream os = new FileOutputStream(outfile);
			        try {
			            byte[] buf = new byte[1024];
			            int read;

			            // Read until End-of-File is encountered:
			            while ((read = fs.read(buf)) > 0) {
			            	os.write(buf,0,read);
			            }
			        } finally {
			            os.close();
			        }
			    }
				// Directories are registered as well as files.
				TmpFileManager.addTmpFile(outname);
			}

			fs.close();
			// Setting the streams to null after a normal close stops the finally block from
			// closing them again; after an exception, that block closes whatever is still open.
			fs = null;
			fin.close();
			fin = null;
		} finally {
			if (fs != null) {
				fs.close();
			}
			if (fin != null) {
				fin.close();
			}
		}
	}

	public abstract List<Programme> getProgrammes(ObjectFactory factory, WebChannel fchannel) throws Exception;
}
