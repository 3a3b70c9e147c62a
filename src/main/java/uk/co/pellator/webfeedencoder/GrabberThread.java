/*
 * Runs the EPG grab on a schedule: first at a time of day read from the config database, then
 * every configured number of minutes. Each cycle builds the guide with Grabber and pushes it to
 * the plugin on localhost port 1099. A failed push is retried hourly while the retry still falls
 * before the next grab, and temporary files are housekept whether or not the cycle succeeded.
 */
package uk.co.pellator.webfeedencoder;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.pellator.configdb.ConfigDb;
import uk.co.pellator.epgplugin.EpgPluginClient;
import uk.co.pellator.utils.TmpFileManager;
import uk.co.pellator.webepggrabber.Grabber;

import xmltv.Tv;

public class GrabberThread extends Thread {
    private Logger logger;

    GrabberThread() throws Exception {
        setName("GrabberThread");
        // Not a daemon, so the JVM keeps running while this loop does.
        setDaemon(false);
    }

    public void run() {
        logger = Encoder.getLogger();
        logger.info("Starting EPG grabber thread");
        // The defaults, 01:00 and a 1440-minute period, stay in place for any setting that cannot
        // be read.
        int startHour = 1;
        int startMin = 0;
        int perMin = 1440;
        try {
            startHour = ConfigDb.instance().getEpgStartHour();
        } catch (Exception e) {
            logger.log(Level.WARNING,"Cannot read EPG grab hour of day",e);
        }
        try {
            startMin = ConfigDb.instance().getEpgStartMinutes();
        } catch (Exception e) {
            logger.log(Level.WARNING,"Cannot read EPG grab minutes in hour",e);
        }
        try {
            perMin = ConfigDb.instance().getEpgPeriodMinutes();
        } catch (Exception e) {
            logger.log(Level.WARNING,"Cannot read EPG period in hour",e);
        }
        Calendar nextGrab = GregorianCalendar.getInstance();
        nextGrab.set(Calendar.HOUR_OF_DAY,startHour);
        nextGrab.set(Calendar.MINUTE,startMin);
        nextGrab.set(Calendar.SECOND,0);
        // Starts from today at the start time and steps forward by the period until that time lies
        // in the future; at 14:00 with a 01:00 start and 1440 minutes, today's 01:00 has passed,
        // so the first grab is tomorrow at 01:00.
        while (nextGrab.getTimeInMillis()<System.currentTimeMillis()) {
            nextGrab.add(Calendar.MINUTE,perMin);
        }

        while (true) {
            logger.info("Waiting for next EPG grab at "+nextGrab.getTime());
            sleepUntilTime(nextGrab.getTimeInMillis());
            // Advanced before grabbing, so the schedule stays tied to the start time however long
            // the grab takes.
            nextGrab.add(Calendar.MINUTE,perMin);
            try {
                logger.info("EPG grab starting");
                Grabber grabber = new Grabber(logger, ConfigDb.instance());
                Tv tv = grabber.buildEpg();
                logger.info("EPG got " + tv.getChannel().size() + " channels " + tv.getProgramme().size() + " programmes");
                while (true) {
                    try {
                        grabber.sendToSage(tv,EpgPluginClient.instance("localhost",1099));
                        break;
                    } catch (Exception e) {
                        logger.log(Level.WARNING,"EPG grabber failed to update SageTV - trying later",e);
                        long nextAttempt = System.currentTimeMillis()+ (60*60*1000);
                        // A retry that would land after the next scheduled grab is dropped, and
                        // this grab's data is then never sent.
                        if (nextAttempt>nextGrab.getTimeInMillis()) {
                            break;
                        }
                        logger.info("Waiting for next SageTV update attempt at "+new java.util.Date(nextAttempt));
                        sleepUntilTime(nextAttempt);
                    }
                }
                logger.info("EPG grabber stopping");
            } catch (Exception e) {
                logger.log(Level.SEVERE,"EPG grabber failed",e);
            } finally {
                TmpFileManager.housekeep(logger,false);
            }
        }
    }

    /**
     * Recomputes the remaining time after each sleep and returns at once if the time has already
     * passed; an interrupt ends the wait early.
     */
    private void sleepUntilTime(long time) {
        long sleep = time-System.currentTimeMillis();
        while (sleep>0) {
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                logger.info("Interrupt received");
                break;
            }
            sleep = time-System.currentTimeMillis();
        }
    }
}
