/*
 * Polls a channel's now-playing title and overlays it on the video by writing text commands to a
 * socket. Every refreshRate milliseconds, run fetches the title: it is scraped from a web page,
 * or, for type "stream", read from the ICY metadata of the stream whose URL is asked for over
 * streamSocket. A changed title is written through the configured commands on videoSocket, and a
 * title unchanged for longer than keepFor is cleared by writing an empty one. close sets a flag
 * that run, writeNowPlaying and the stream read all check, and a stream without metadata ends the
 * thread.
 */
package uk.co.pellator.webfeedencoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javazoom.spi.mpeg.sampled.file.tag.IcyInputStream;
import javazoom.spi.mpeg.sampled.file.tag.TagParseEvent;
import javazoom.spi.mpeg.sampled.file.tag.TagParseListener;

import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.utils.HtmlUtils;

public class NowPlayingThread extends Thread {
    private Logger logger;
    /**
     * Volatile so that close, called from another thread, is seen by the loops here.
     */
    private volatile boolean keepRunning = true;
    private String type;
    private String source;
    private WebChannel channel;
    private Socket streamSocket;
    private Socket videoSocket;
    private String lastNowPlaying = "";
    private long lastNowPlayingUpdate = 0;
    /**
     * Millisecond defaults, both replaced from the channel in initialise.
     */
    private int keepFor = 300000;
    private int refreshRate = 10000;
    private String prefix = "";
    private String suffix = "";
    /**
     * Holds the position, colour, size and text commands in that order; writeNowPlaying sends them
     * all on each update.
     */
    final ArrayList<String> metaCommands = new ArrayList<String>();

    private static class NotIcyStreamException extends Exception {
        public NotIcyStreamException (String s) {
            super(s);
        }
    }

    public NowPlayingThread(Logger logger, WebChannel channel, Socket streamSocket, Socket videoSocket) {
        this.logger = logger;
        setName("NowPlayingThread-" + hashCode());
        setDaemon(true);
        this.channel = channel;
        this.streamSocket = streamSocket;
        this.videoSocket = videoSocket;

        initialise(channel);
    }

    void initialise(WebChannel channel) {
        type = channel.getNowPlayingType();
        source = channel.getNowPlayingUrl();
        refreshRate = channel.getNowPlayingRefreshRate();
        keepFor = channel.getNowPlayingDisplayFor();
        prefix = channel.getNowPlayingPrefix();
        suffix = channel.getNowPlayingSuffix();

        String nowPlayingPositionCommand = channel.getNowPlayingPositionCommand();
        metaCommands.add(nowPlayingPositionCommand);

        String nowPlayingColorCommand = channel.getNowPlayingColorCommand();
        metaCommands.add(nowPlayingColorCommand);

        String nowPlayingSizeCommand = channel.getNowPlayingSizeCommand();
        metaCommands.add(nowPlayingSizeCommand);

        String nowPlayingTextCommand = channel.getNowPlayingTextCommand();
        // Only the text command gets the _METADATA_ placeholder appended, which writeNowPlaying
        // replaces with the title.
        metaCommands.add(nowPlayingTextCommand+" _METADATA_");
    }

    public void run() {
        logger.info("Start now playing thread for channel " + channel +" ("+type+"/"+source+")");
        while (keepRunning) {
            try {
                try {
                    // The wait also comes before the first fetch, so nothing is shown until one
                    // refresh period has passed.
                    Thread.sleep(refreshRate);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String current = "";
                // Any type other than "stream" is treated as a web page.
                if (!type.equals("stream")) {
                    current = getWebNowPlaying();
                } else {
                    current = getIcyNowPlaying();
                }
                // The stream path returns null when no StreamTitle tag was seen; that is treated
                // as an empty title.
                if (current==null) {
                    current = "";
                }
                if (!lastNowPlaying.equals(current)) {
                    writeNowPlaying(current);
                    lastNowPlaying = current;
                    lastNowPlayingUpdate = System.currentTimeMillis();
                } else {
                    // After keepFor of an unchanged title the overlay is cleared and the timer
                    // reset, so the clear repeats every keepFor until the title changes.
                    if ((System.currentTimeMillis()-lastNowPlayingUpdate)>keepFor) {
                        writeNowPlaying("");
                        lastNowPlayingUpdate = System.currentTimeMillis();
                    }
                }
            } catch (NotIcyStreamException e) {
                // Missing metadata ends the loop for good; other failures are logged and retried
                // on the next cycle.
                logger.log(Level.WARNING,"Cannot find meta data in stream for channel "+channel+" terminating now playing",e);
                break;
            } catch (Exception e) {
                logger.log(Level.WARNING,"Failed to check now playing for channel "+channel,e);
            }
        }
        logger.info("Stopped now playing task");
    }

    private String getWebNowPlaying() throws Exception {
        return getWebNowPlaying(channel);
    }

    /**
     * Downloads the page, moves past each start marker in turn, then cuts the text at the stop
     * marker. The first match of the separator, used as a regular expression by replaceFirst,
     * becomes a caret before removeHtml, and every caret left afterwards becomes " - ". With
     * separator "/", the text "Artist/Song" becomes "Artist^Song", and any caret that survives
     * removeHtml turns into " - ".
     */
    public static String getWebNowPlaying(WebChannel channel) throws Exception {
        String url = channel.getNowPlayingUrl();
        ArrayList<String> start = channel.getNowPlayingStart();
        String stop= channel.getNowPlayingStop();
        String separator = channel.getNowPlayingSeparator();

        String html = HtmlUtils.downloadFileString(url);
        String playing = HtmlUtils.moveToInSteps(start.toArray(new String[start.size()]),html);
        playing = HtmlUtils.extractTo(stop,playing);
        if (separator!=null && !separator.equals("")) {
            playing = playing.replaceFirst(separator,"^");
        }
        playing = HtmlUtils.removeHtml(playing);
        playing = playing.replace("^"," - ");
        return playing;
    }

    private void writeNowPlaying(String nowPlaying) throws IOException {
        // Without a video socket nothing is written.
        if (videoSocket==null) {
            return;
        }
        logger.info("Now playing "+nowPlaying);

        OutputStream videoOutputStream = videoSocket.getOutputStream();
        for (String c : metaCommands) {
            // Checked before each command so that close stops a half-written set.
            if (!keepRunning) {
                return;
            }
            String replaced = c.replace("_METADATA_",prefix+nowPlaying+suffix);
            logger.info("Writing "+replaced);
            // Each command goes out newline-terminated, encoded with the platform default charset.
            videoOutputStream.write((replaced+"\n").getBytes());
        }
    }

    void close() {
        logger.info("Stopping now playing task");
        keepRunning = false;
    }

    /**
     * Sends "status" to the stream socket and reads reply lines until one contains "new input"; a
     * line ending "new input: U )" yields U. Returns "" when there is no socket or the reply ends
     * without such a line, and the read blocks until one of these happens.
     */
    public String getIcyNowPlaying() throws Exception {
        if (streamSocket==null) {
            return "";
        }
        streamSocket.getOutputStream().write("status\n".getBytes());
        InputStream in = streamSocket.getInputStream();
        BufferedReader inRd = new BufferedReader(new InputStreamReader(in));
        String s;
        String url = null;
        while ((s = inRd.readLine()) != null) {
            if (s.indexOf("new input")>=0) {
                url = s.replaceAll("^.* new input: ","").replaceAll(" \\)","");
                break;
            }
        }
        if (url!=null) {
            return getIcyNowPlaying(url);
        }
        return "";
    }

    /**
     * Asks the server for in-stream metadata and reads the metadata interval from the icy-metaint
     * header; a response without that header is rejected with NotIcyStreamException.
     */
    public String getIcyNowPlaying(String webRadioStation) throws Exception {
        try {
            InputStream streamOut;
            URL url = new URL(webRadioStation);
            URLConnection con = url.openConnection();
            con.setRequestProperty("Icy-MetaData", "1");
            con.setRequestProperty("User-Agent", "WinampMPEG/5.09");
            streamOut = con.getInputStream();
            final String metaInt = con.getHeaderField("icy-metaint");
            IcyInputStream in = null;

            if (metaInt != null) {
                in = new IcyInputStream(streamOut, metaInt);
            }
            else {
                // Without a metadata interval the stream carries no titles, and the headers that
                // IcyInputStream would look for in it have already been read
                streamOut.close();
                throw new NotIcyStreamException("Cannot get stream meta data from "+webRadioStation+" - it has no metadata interval");
            }
            // Filled by the listener as IcyInputStream parses metadata blocks during the reads
            // below.
            final HashMap tags = new HashMap<String, String>();
            in.addTagParseListener(new TagParseListener() {
                public void tagParsed(TagParseEvent tpe) {
                    logger.info("Tag Update " + tpe.getTag().getName() + " " + tpe.getTag().getValue());
                    // Populate our map with stuff from the stream meta data
                    tags.put(tpe.getTag().getName(), tpe.getTag().getValue().toString());
                }
            });

            long pollStart = System.currentTimeMillis();
            try {
                // A stream whose metadata holds no tags gives none, so reading ends when now
                // playing stops
                while (keepRunning && in.read() != -1) {
                    // Reading stops only once a tag has arrived and two seconds have passed since
                    // pollStart. A tag at 0.5 s still means reading on to 2 s, so later tags in
                    // that window overwrite earlier ones.
                    if (tags.size() == 0 || (System.currentTimeMillis() - pollStart < 2000)) {
                        continue;
                    } else {
                        break;
                    }
                }
            } finally {
                in.close();
            }
            // Null when no StreamTitle tag arrived.
            return (String)tags.get("StreamTitle");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new NotIcyStreamException("Cannot get stream meta data from "+webRadioStation+" - not an mp3 stream");
        } catch (MalformedURLException e) {
            throw new NotIcyStreamException("Cannot get stream meta data from "+webRadioStation+" - not an mp3 stream");
        }
    }
}
