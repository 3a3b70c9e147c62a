/*
 * Serves one client socket per thread: it reads newline-ended text commands, writes one-line
 * replies, and drives the shared Recorder from those commands. run reads a command and hands it to
 * process, then pauses a second before the next read. process dispatches on the command text:
 * START and SWITCH go through startRecording, STOP through stopRecording and GET_FILE_SIZE through
 * getRecordingSize, and each reply goes out through answer. A static counter tracks open
 * connections across all threads, and when the last one closes a shared timer stops recording ten
 * seconds later unless a connection has opened by then.
 */
package uk.co.pellator.webfeedencoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import uk.co.pellator.configdb.ConfigDb;
import uk.co.pellator.configdb.WebChannel;

class ConnectionThread extends Thread {
    /**
     * Static, so every connection shares it; each new connection rereads it from the config
     * database and falls back to 200 if that fails.
     */
    private static int emptyFileSize = 200;
    /**
     * Raised in the constructor and lowered in the finally block of run, so it counts threads
     * constructed but not yet finished.
     */
    private static final AtomicInteger connectionCount = new AtomicInteger();
    private Socket client;
    private Recorder recordingThread;
    // One daemon timer thread serves every connection
    private static final Timer timer = new Timer(true);

    ConnectionThread(Socket client, Recorder recordingThread) {
        this.client = client;
        this.recordingThread = recordingThread;
        connectionCount.incrementAndGet();
        setName("ClientThread-" + client.hashCode());
        setDaemon(true);
        try {
            emptyFileSize = ConfigDb.instance().getEmptyFileSize();
        } catch (Exception e) {
            emptyFileSize = 200;
        }
    }

    public void run() {
        BufferedWriter out = null;
        BufferedReader in = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
            in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            while (true) {
                String cmd = in.readLine();
                if (cmd == null) {
                    return;
                }
                process(out, cmd.trim());
                // Each command is followed by a one-second pause before the next line is read.
                Thread.sleep(1000);
            }
        } catch (Exception se) {
            Encoder.getLogger().log(Level.SEVERE,"Connection dying",se);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Encoder.getLogger().log(Level.WARNING,"Failed to close connection output stream", e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Encoder.getLogger().log(Level.WARNING,"Failed to close connection input stream", e);
                }
            }
            // Only the connection whose close brings the count to zero schedules the check.
            if (connectionCount.decrementAndGet()==0) {
                Encoder.getLogger().info("SageTV has possibly died");
                TimerTask task = new TimerTask() {
                    public void run() {
                        // Rechecked when the task fires, so a client that reconnects within the
                        // ten seconds keeps the recording going.
                        if (connectionCount.get()==0) {
                            Encoder.getLogger().info("SageTV has died stopping recording");
                            stopRecording();
                        }
                    }
                };
                timer.schedule(task, 10000);
            }
        }
    }

    private void process(BufferedWriter out, String cmd) {
        try {
            Encoder.getLogger().info("Command: " + cmd);
            if (cmd.equals("NOOP")) {
                answer(out, "OK");
            } else if (cmd.equals("VERSION")) {
                answer(out, "2.1");
            } else if (cmd.startsWith("AUTOTUNE")) {
                // For "AUTOTUNE 12" the second space-separated token, 12, is the lineup channel
                // id; only the presence of a tune URL is checked and nothing is recorded here.
                String[] split = cmd.split(" ");
                int chanId = Integer.parseInt(split[1]);
                WebChannel channel = ConfigDb.instance().getChannelInLineup(chanId);
                String url = null;
                if (channel != null) {
                    url = channel.getTuneUrl();
                }
                Encoder.getLogger().info("Auto tuning " + split[1] + " found " + url);
                if (url == null) {
                    answer(out, "ERROR WebChannel " + split[1] + " has no URL");
                } else {
                    answer(out, "OK");
                }
            } else if (cmd.startsWith("START")) {
                try {
                    // Fields are separated by "|": the channel number is field 1 and the URL field
                    // 3, so field 2 is ignored; a missing field or a non-numeric channel lands in
                    // the catch and is answered with ERROR.
                    String[] split = cmd.split("\\|");
                    int channelNumber = Integer.parseInt(split[1]);
                    String url = split[3];
                    Encoder.getLogger().info(Arrays.toString(split));
                    startRecording(channelNumber, url);
                    answer(out, "OK");
                } catch (Exception e) {
                    answer(out, "ERROR " + e.getMessage());
                }
            } else if (cmd.startsWith("SWITCH")) {
                try {
                    // Drops the seven characters of "SWITCH " so the remainder is "channel|url",
                    // with the channel in field 0.
                    cmd = cmd.substring(7);
                    String[] split = cmd.split("\\|");
                    Encoder.getLogger().info(Arrays.toString(split));
                    startRecording(Integer.parseInt(split[0]), split[1]);
                    answer(out, "OK");
                } catch (Exception e) {
                    answer(out, "ERROR " + e.getMessage());
                }
            } else if (cmd.startsWith("GET_FILE_SIZE")) {
                // Offset 14 skips "GET_FILE_SIZE " and the rest is taken as the file path.
                long size = getRecordingSize(cmd.substring(14));
                answer(out, String.valueOf(size));
            } else if (cmd.equals("STOP")) {
                stopRecording();
                answer(out, "OK");
            } else {
                // Unknown commands are only logged; no reply is written for them.
                Encoder.getLogger().warning("Unknown command >" + cmd + "<");
            }
        } catch (Exception e) {
            Encoder.getLogger().log(Level.SEVERE,"Error processing command: >" + cmd + "<",e);
            // The client waits for an answer
            try {
                answer(out, "ERROR " + e.getMessage());
            } catch (IOException ioe) {
                Encoder.getLogger().log(Level.WARNING,"Failed to answer command: >" + cmd + "<", ioe);
            }
        }
    }

    /**
     * A missing file and a zero-length file are both reported as emptyFileSize, so with the
     * default a new, still empty recording reads as 200 rather than 0.
     */
    private long getRecordingSize(String name) {
        long size = 0;
        File file = new File(name);
        if (file.exists()) {
            size = file.length();
        }
        if (size == 0) {
            size = emptyFileSize;
        }
        return size;
    }

    /**
     * Flushed after each line so the client sees the reply at once rather than when the buffer
     * fills.
     */
    private void answer(BufferedWriter out, String string) throws IOException {
        Encoder.getLogger().info("Answer: " + string);
        out.write(string);
        out.newLine();
        out.flush();
    }

    synchronized private void stopRecording() {
        recordingThread.stopRec();
    }

    /**
     * A request for the channel and URL already being recorded is logged and left alone; otherwise
     * the current recording is stopped before the new one starts.
     */
    synchronized private void startRecording(int chanId, String url) throws Exception {
        if (recordingThread.isRecording(chanId,url)) {
            Encoder.getLogger().info("Attempt to restart channel " + chanId + " when already started");
        } else {
            recordingThread.stopRec();
            recordingThread.startRec(chanId,url);
        }
    }

}
