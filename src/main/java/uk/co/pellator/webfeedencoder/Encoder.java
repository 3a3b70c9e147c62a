/*
 * Entry point of the encoder process: it sets up logging, optionally loads a native DirectShow
 * library, starts the config server and the tuning and EPG grabber threads, and then tells the
 * plugin on the local machine that the encoder is up.
 */
package uk.co.pellator.webfeedencoder;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.pellator.configdb.ConfigDb;
import uk.co.pellator.epgplugin.EpgPluginClient;
import uk.co.pellator.logger.LoggingManager;
import uk.co.pellator.utils.Version;

public class Encoder {

    private static Logger logger = LoggingManager.getLogger(
            Encoder.class,
            "encoder");

    public static Logger getLogger() {
        return logger;
    }

    public static void main(String[] args) {
        try {
            if (args.length>0) {
                // Passing -console as the first argument also sends log output to the console.
                if (args[0].equals("-console")) {
                    LoggingManager.addConsole(logger);
                }
            }
            logger.info("Web feed network encoder starting");
            logger.info("Version: "+Version.version());

            // The DirectShow library is only loaded on Windows
            if (File.separatorChar=='\\') {
                try {
                    // A load failure only disables device listing; startup carries on.
                    System.load(LoggingManager.getInstallDirectory()+"libs"+File.separator+"dsj.dll");
                } catch (Exception | UnsatisfiedLinkError e) {
                    logger.warning("Direct show device listing will not work - cannot load dsj.dll");
                }
            }
            ConfigDb.setLogger(logger);
            ConfigDb.instance().startServer();
            new TuningThread().start();
            new GrabberThread().start();
            wakeupSageTv();
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Web feed network encoder died",e);
        }
    }

    private static void wakeupSageTv() {
        try {
            // Any failure to reach the plugin on localhost port 1099 is logged as a warning and
            // does not stop the encoder.
            EpgPluginClient sage = EpgPluginClient.instance("localhost",1099);
            sage.encoderIsAlive();
        } catch (Exception e) {
            logger.log(Level.WARNING,"WebFeedEncoder failed to wake up SageTV",e);
        }
    }
}
