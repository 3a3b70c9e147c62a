/*
 * Runs the tuning and detuning scripts of a network encoder on one worker thread. Callers queue a
 * request with startRec; run takes it, reads the channel's tune command file line by line and
 * hands each line to processCommand, which expands %name% tokens and then sends lines to VLC over
 * a local socket, waits, deletes files, starts a now-playing thread or spawns a process. The
 * worker then idles until stopRec sets the shared volatile stop flag and moves the recording into
 * terminating. run then executes the detune file and destroys the processes that Exec lines
 * spawned. Tuning steps check stop and unwind with StopException, while detune steps pass forStop
 * and ignore it.
 */
package uk.co.pellator.webfeedencoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.pellator.configdb.ConfigDb;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.logger.LoggingManager;

public class RecordingThread extends Thread implements Recorder
{
    private Logger logger;
    /**
     * Set by stopRec and read by the worker, by the VLC response threads and by each wait loop;
     * volatile so those threads see the change without a lock.
     */
    private volatile boolean stop = false;
    private NowPlayingThread nowPlayingThread;
    /**
     * The request the worker has taken; stopRec moves it into terminating, and isRecording
     * compares against it.
     */
    private Recording current = null;
    /**
     * Recording still to be detuned: set by stopRec, cleared by run after the detune commands, and
     * polled by shutdown to learn when that is done.
     */
    private volatile Recording terminating = null;
    /**
     * Connections kept per port for the now-playing thread, so two StartNowPlaying lines with the
     * same port share one socket; the map is emptied when a recording stops.
     */
    private HashMap<Integer, Socket> sockets = new HashMap<Integer, Socket>();
    /**
     * Pending requests, at most 10; when it is full, startRec's offer drops the new request.
     */
    private BlockingQueue<Recording> queue = new ArrayBlockingQueue<Recording>(10);
    /**
     * Processes started by Exec lines, destroyed when the recording stops.
     */
    private ArrayList<Process> processes = new ArrayList<Process>();
    /**
     * Lock the idle worker waits on, so stopRec can wake it at once instead of after the
     * one-second poll.
     */
    private Object stopSignal = new Object();

    /**
     * A queued request: the channel to tune and the file to record into.
     */
    private class Recording
    {
        public WebChannel channel;

        public String filePath;
    }

    /**
     * Thrown by command steps when stop is set, to abandon the remaining tune commands.
     */
    @SuppressWarnings("serial")
    private class StopException extends Exception
    {
        public StopException()
        {
            super("Stop requested");
        }
    }

    /**
     * Creates the recording thread as a daemon thread.
     * 
     * @param logger
     *            logger used for all recording activity
     */
    public RecordingThread(final Logger logger)
    {
        this.logger = logger;
        setName("RecordingThread");
        setDaemon(true);
    }

    @Override
    public void run()
    {
        try
        {
            for (;;)
            {
                try
                {
                    // Blocks until a request is queued; an interrupt yields null and the loop
                    // simply waits again.
                    current = queue.take();
                }
                catch (InterruptedException e)
                {
                    current = null;
                }
                if (current != null)
                {
                    try
                    {
                        try
                        {
                            // Runs every tune command, then keeps the worker here until stopRec
                            // sets stop; because the wait is timed, a stop whose notify is missed
                            // still ends the loop within about a second.
                            startRecording(current.channel, current.filePath);
                            while (!stop)
                            {
                                synchronized (stopSignal)
                                {
                                    try
                                    {
                                        stopSignal.wait(1000);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        // ignore
                                    }
                                }
                            }
                        }
                        catch (StopException e)
                        {
                            logger.log(Level.WARNING, "Abandoning recording!", e);
                        }
                        catch (Exception e)
                        {
                            logger.log(Level.SEVERE, "Recording failed to start", e);
                        }
                    }
                    finally
                    {
                        try
                        {
                            // terminating is set only by stopRec, so detuning happens here only
                            // after a stop request; while the worker waits for the next request,
                            // current still holds a recording whose start failed, so a stopRec in
                            // that time still runs its detune commands.
                            if (terminating != null)
                            {
                                stopRecording(terminating.channel, terminating.filePath);
                                terminating = null;
                            }
                        }
                        catch (StopException e)
                        {
                            logger.log(Level.SEVERE, "Stop exception thrown while stopping", e);
                        }
                        catch (Exception e)
                        {
                            logger.log(Level.SEVERE, "Failed to stop", e);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Recording thread terminating with exception", e);
        }
        finally
        {
            logger.info("Recording thread terminating");
        }
    }

    /**
     * Looks up the channel by its lineup number, then queues it; a lookup failure is thrown to the
     * caller and nothing is queued.
     */
    @Override
    public synchronized void startRec(int channelNo, String filePath) throws Exception
    {
        WebChannel channel = ConfigDb.instance().getChannelInLineup(channelNo);
        startRec(channel, filePath);
    }

    public void startRec(WebChannel channel, String filePath)
    {
        logger.info("Request recording channel=" + channel + " file=" + filePath);
        Recording recording = new Recording();
        recording.channel = channel;
        recording.filePath = filePath;
        // offer does not block: with 10 requests already waiting, this one is not queued, although
        // the log line above still shows it.
        queue.offer(recording);
    }

    @Override
    public synchronized void stopRec()
    {
        // a recording that the worker has not taken up yet never starts
        queue.clear();
        // Only a recording the worker has taken can be stopped; moving it to terminating lets run
        // detune it once the idle loop or the abandoned tune steps end.
        if (current != null)
        {
            logger.info("Request stop");
            terminating = current;
            current = null;
            stop = true;
            synchronized (stopSignal)
            {
                stopSignal.notify();
            }
        }
    }

    @Override
    public synchronized boolean isRecording(int channelNo, String filePath)
    {
        try
        {
            // A RemoteException from the channel lookup is reported as not recording.
            WebChannel channel = ConfigDb.instance().getChannelInLineup(channelNo);
            return isRecording(channel, filePath);
        }
        catch (RemoteException e)
        {
            return false;
        }
    }

    public synchronized boolean isRecording(WebChannel channel, String filePath)
    {
        // The channel must be the same object as the current one (==), and the path must match
        // exactly.
        return current != null && current.channel == channel && current.filePath.equals(filePath);
    }

    private void startRecording(final WebChannel channel, String filePath)
            throws IOException, StopException
    {
        logger.info("Starting recording channel=" + channel + " file=" + filePath);
        // Clears the flag left set by the previous stop; otherwise the first check below would
        // abandon this start.
        stop = false;
        String tuneCommand = channel.getTuneCommand();
        String fileName;
        // A '/' separator selects the unix file. Example: tune command radio reads
        // commands/radio.unix.commands under the install directory, and its non-empty lines,
        // comment lines included, are named radio1, radio2 and so on, which also name their
        // %logfile%, such as logs/radio1.log.
        if (File.separator.equals("/"))
        {
            fileName = LoggingManager.getInstallDirectory() + "commands" + File.separator
                    + tuneCommand + ".unix.commands";
        }
        else
        {
            fileName = LoggingManager.getInstallDirectory() + "commands" + File.separator
                    + tuneCommand + ".windows.commands";
        }
        // A missing command file throws here, before any step runs, and run logs it as a failure
        // to start.
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        try
        {
            String line = "";
            int counter = 1;
            while ((line = reader.readLine()) != null)
            {
                if (line.length() != 0)
                {
                    processCommand(tuneCommand + counter, line, channel, filePath, false);
                    // Checked after each line, so a stop request abandons the remaining lines;
                    // processCommand logs and swallows step failures, so only stop ends the loop
                    // early.
                    if (stop)
                    {
                        throw new StopException();
                    }
                    counter = counter + 1;
                }
            }
        }
        finally
        {
            reader.close();
        }
        if (stop)
        {
            throw new StopException();
        }
        logger.info("Recording started");
    }

    /**
     * Returns the cached connection for a port, opening one to localhost on first use.
     */
    private Socket getSocket(int port) throws IOException
    {
        Socket socket = sockets.get(port);
        if (socket == null)
        {
            socket = new Socket("localhost", port);
            sockets.put(port, socket);
        }
        return socket;
    }

    /**
     * Sends commands, one per line, to a VLC control interface on a localhost port and logs
     * whatever it answers. Errors, a bad port included, are logged rather than thrown, so the
     * caller's next step still runs; when forStop is false, a stop request aborts the send between
     * steps.
     */
    public void vlcCommand(final String portStr, String[] commands, final boolean forStop)
    {
        InputStream input = null;
        OutputStream output = null;

        try
        {
            // At least one command is needed; an empty array is logged as a failure.
            if (commands.length < 1)
            {
                throw new Exception("Not enough args for vlcCommand");
            }
            int port;
            try
            {
                port = Integer.parseInt(portStr);
            }
            catch (NumberFormatException e)
            {
                logger.severe("Port " + portStr + " should be a number");
                return;
            }

            if (!forStop && stop)
            {
                throw new StopException();
            }
            // A connection of its own, as closing its streams below closes it
            Socket socket = new Socket("localhost", port);
            input = socket.getInputStream();
            output = socket.getOutputStream();

            final InputStream responseStream = input;
            if (!forStop && stop)
            {
                throw new StopException();
            }
            // Reads the answers on a thread of its own, so writing is never held up by reading. It
            // ends when the stream ends or is closed by the finally below, or when a stop arrives
            // during tuning, and its errors are dropped.
            Runnable reader = new Runnable()
            {
                @Override
                public void run()
                {
                    BufferedReader reader = null;
                    try
                    {
                        reader = new BufferedReader(new InputStreamReader(responseStream));
                        while (true)
                        {
                            if (!forStop && stop)
                            {
                                throw new StopException();
                            }
                            String response = reader.readLine();
                            if (response == null)
                            {
                                break;
                            }
                            logger.info("VLC response from port " + portStr + ": " + response);
                        }
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                    finally
                    {
                        if (reader != null)
                        {
                            try
                            {
                                reader.close();
                            }
                            catch (IOException e)
                            {
                                // ignore
                            }
                        }
                    }
                }
            };
            new Thread(reader).start();

            if (!forStop && stop)
            {
                throw new StopException();
            }
            for (int command = 0; command < commands.length; command++)
            {
                logger.info("Write to VLC port " + port + " : " + commands[command]);
                // VLC lines end in CRLF; the caller's array element is changed in place, so the
                // failure log below shows the terminated text.
                commands[command] = commands[command] + "\r\n";
                output.write(commands[command].getBytes());
                output.flush();
            }
            if (!forStop && stop)
            {
                throw new StopException();
            }
            
            // Allow the thread to execute so it can read the response before we return and close
            // the input stream
            Thread.sleep(250);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Failed to write command " + Arrays.toString(commands)
                    + " to VLC at port " + portStr, e);
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Example: 'x%tmp%/y' splits into x, tmp and /y, giving x, then the install directory's tmp
     * folder, then /y. tmp, cache, logfile and recording are built in, and any other name is read
     * from the channel's properties.
     */
    private String replaceTokens(String commandName, WebChannel channel, String recordingPath, String command)
            throws Exception
    {
        // Text between '%' signs is a token name; text outside them is copied literally
        boolean nextTokenReplace = true;
        String result = "";
        String[] tokens = command.split("%");
        for (int token = 0; token < tokens.length; token++)
        {
            if (nextTokenReplace)
            {
                result = result + tokens[token];
            }
            else
            {
                String tokenName = tokens[token];
                if (tokenName.equals("tmp"))
                {
                    result += LoggingManager.getInstallDirectory() + "tmp";
                }
                else if (tokenName.equals("cache"))
                {
                    result += LoggingManager.getInstallDirectory() + "cache";
                }
                else if (tokenName.equals("logfile"))
                {
                    result += getLogFile(commandName);
                }
                else if (tokenName.equals("recording"))
                {
                    result += recordingPath;
                }
                else
                {
                    String tokenReplace = null;
                    try
                    {
                        if (channel != null)
                        {
                            tokenReplace = channel.getProperty(tokenName);
                        }
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.SEVERE, "Cannot get property " + tokenName + " for channel " + channel, e);
                    }
                    // If the channel is null or its property lookup fails, tokenReplace stays
                    // null, and string concatenation appends it as the text null.
                    result += tokenReplace;
                }
            }
            nextTokenReplace = !nextTokenReplace;
        }

        return result;
    }

    /**
     * Polls once a second, first until the file exists and then until it holds at least size
     * bytes; there is no time limit, and only a stop during tuning ends the wait early.
     */
    private void waitForFileSize(String path, long size, boolean forStop) throws StopException
    {
        logger.info("Waiting for " + path);
        File file = new File(path);
        while (!file.exists())
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                // ignore
            }
            if (!forStop && stop)
            {
                throw new StopException();
            }
        }
        logger.info(file + " exists");
        logger.info("Waiting for " + file + " size > " + size);
        while (file.length() < size)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                // ignore
            }
            if (!forStop && stop)
            {
                throw new StopException();
            }
        }
        logger.info(file + " size=" + file.length());
    }

    private void startNowPlaying(int channelNo, int firstPort, int secondPort) throws Exception
    {
        WebChannel channel = ConfigDb.instance().getChannelInLineup(channelNo);
        startNowPlaying(channel, firstPort, secondPort);
    }
    
    /**
     * Starts the now-playing thread only when the channel has a non-empty now-playing type; the
     * thread gets the cached sockets for both ports, and the field keeps it for stopNowPlaying.
     */
    private void startNowPlaying(WebChannel channel, int firstPort, int secondPort)
            throws IOException
    {
        String npType = channel.getNowPlayingType();
        if (npType != null && !npType.equals(""))
        {
            nowPlayingThread = new NowPlayingThread(logger, channel, getSocket(firstPort), getSocket(secondPort));
            nowPlayingThread.start();
        }
    }

    /**
     * Runs the channel's detune command file with forStop true, so the stop flag that triggered
     * the detune cuts none of its waits or VLC steps short.
     */
    private void stopRecording(final WebChannel channel, String path) throws Exception
    {
        logger.info("Stop recording channel=" + channel + " file=" + path);
        String detuneCommand = channel.getDetuneCommand();
        String fileName;
        if (File.separator.equals("/"))
        {
            fileName = LoggingManager.getInstallDirectory() + "commands" + File.separator
                    + detuneCommand + ".unix.commands";
        }
        else
        {
            fileName = LoggingManager.getInstallDirectory() + "commands" + File.separator
                    + detuneCommand + ".windows.commands";
        }
        try
        {
            // A missing detune file throws out of here, after the finally below has still ended
            // the processes, and run logs it as a failure to stop.
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            try
            {
                String line = "";
                int counter = 1;
                while ((line = reader.readLine()) != null)
                {
                    if (line.length() != 0)
                    {
                        processCommand(detuneCommand + counter, line, channel, path, true);
                        counter = counter + 1;
                    }
                }
            }
            finally
            {
                reader.close();
            }
        }
        finally
        {
            // The spawned processes end even when the detune commands fail
            sockets.clear();
            // Destroy all the processes we have spawned
            for (Process process : processes)
            {
                try
                {
                    process.destroy();
                }
                catch (Exception e)
                {
                    logger.log(Level.WARNING, "Failed to destroy process", e);
                }
            }
            processes.clear();
        }
        logger.info("Recording stopped");
    }

    /**
     * Runs one line of a command file. The line is skipped only when '#' is its very first
     * character. The first word picks the step, and any failure, including an unknown word or a
     * missing argument, is logged here and not passed on.
     */
    private void processCommand(String commandName, String command, WebChannel channel,
            String recordingPath, boolean forStop)
    {
        try
        {
            String args[];
            if (command.startsWith("#"))
            {
                return;
            }
            logger.info("Command: " + command);
            command = command.trim();
            // Each pass halves a run of spaces, rounding up, so four passes bring any run of up to
            // 16 spaces down to one; for example, 8 becomes 4, then 2, then 1.
            command = command.replaceAll("  ", " ");
            command = command.replaceAll("  ", " ");
            command = command.replaceAll("  ", " ");
            command = command.replaceAll("  ", " ");
            // The unexpanded line is kept for Exec, which splits it in its own way.
            String template = command;
            args = split(command);
            for (int c = 0; c < args.length; c++)
            {
                // Each argument is expanded on its own, so a path with spaces stays one argument
                args[c] = replaceTokens(commandName, channel, recordingPath, args[c]).replaceAll("\"", "");
            }
            if (args[0].trim().equals("VlcCommand"))
            {
                // VlcCommand <port> <command>...: everything after the port is sent as separate
                // lines.
                String[] vlcArgs = new String[args.length - 2];
                System.arraycopy(args, 2, vlcArgs, 0, vlcArgs.length);
                vlcCommand(args[1], vlcArgs, forStop);
            }
            else if (args[0].trim().equals("Delete"))
            {
                delete(args[1], forStop);
            }
            else if (args[0].trim().equals("WaitFor"))
            {
                // WaitFor takes a time in milliseconds.
                waitFor(Long.parseLong(args[1]), forStop);
            }
            else if (args[0].trim().equals("WaitForFileSize"))
            {
                // WaitForFileSize <path> <bytes>.
                waitForFileSize(args[1], Long.parseLong(args[2]), forStop);
            }
            else if (args[0].trim().equals("StartNowPlaying"))
            {
                // StartNowPlaying <port> <port>.
                startNowPlaying(channel, Integer.parseInt(args[1]), Integer.parseInt(args[2]));
            }
            else if (args[0].trim().equals("StopNowPlaying"))
            {
                stopNowPlaying();
            }
            else if (args[0].trim().equals("Exec"))
            {
                spawnProcess(execArgs(commandName, channel, recordingPath, template));
            }
            else
            {
                throw new Exception("Unknown tuning command " + args[0]);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Failed to process command " + command, e);
        }
    }

    /**
     * Builds the Exec argument list from the unexpanded line with its first word removed,
     * expanding each space-separated part on its own. Example on unix: 'Exec prog -o %recording%'
     * gives prog, -o and the recording path as one argument.
     */
    private String[] execArgs(String commandName, WebChannel channel, String recordingPath,
            String template) throws Exception
    {
        // The recording, tmp, cache and log file paths are always passed as part of a single
        // argument
        String rem = template.substring(template.indexOf(" ") + 1);
        ArrayList<String> result = new ArrayList<String>();
        for (String part : rem.split(" "))
        {
            String expanded = replaceTokens(commandName, channel, recordingPath, part);
            if (part.matches(".*%(recording|tmp|cache|logfile)%.*"))
            {
                result.add(expanded);
            }
            else if (File.separatorChar == '/')
            {
                // a quoted value, such as a channel test's log file, stays one argument
                result.addAll(Arrays.asList(split(expanded)));
            }
            else
            {
                // On other systems the expanded part is split at every space, even inside quotes,
                // and the quotes are kept.
                result.addAll(Arrays.asList(expanded.split(" ")));
            }
        }
        if (File.separatorChar == '/')
        {
            // No shell takes the quotes off on Linux, so they would reach the program
            for (int i = 0; i < result.size(); i++)
            {
                result.set(i, result.get(i).replace("\"", ""));
            }
        }
        return result.toArray(new String[result.size()]);
    }

    private String replaceToken(String command, String token, String expansion)
    {
        expansion = expansion.replace("\\", "\\\\");
        return command.replaceAll(token, expansion);          
    }

    private String getLogFile(String commandName) throws MalformedURLException
    {
        return LoggingManager.getInstallDirectory() + "logs" + File.separator + commandName + ".log";
    }

    /**
     * Splits at spaces but keeps a double-quoted run, quotes included, as one piece: 'Exec "a b"
     * c' gives Exec, "a b" and c. Repeated spaces add no empty pieces.
     */
    private String[] split(String source)
    {
        ArrayList<String> split = new ArrayList<String>();
        boolean inquotes = false;
        String temp = "";
        for (int c = 0; c < source.length(); c++)
        {
            char chr = source.charAt(c);
            if (chr == '"')
            {
                temp = temp + chr;
                if (inquotes)
                {
                    split.add(temp);
                    temp = "";
                }
                inquotes = !inquotes;
            }
            else if (inquotes)
            {
                temp = temp + chr;
            }
            else if (chr == ' ')
            {
                if (temp.length() > 0)
                {
                    split.add(temp);
                }
                temp = "";
            }
            else
            {
                temp = temp + chr;
            }
        }
        if (temp.trim().length() > 0)
        {
            split.add(temp);
        }
        return split.toArray(new String[split.size()]);
    }

    /**
     * Makes up to five tries, a second apart; if all of them fail, that is only logged.
     */
    private void delete(String path, boolean forStop) throws StopException
    {
        File file = new File(path);
        for (int attempt = 0; attempt < 5 && file.exists(); attempt++)
        {
            if (file.delete())
            {
                logger.info("Deleted temporary file " + file);
                return;
            }
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                // ignore
            }
        }
        logger.warning("Failed to Delete temporary file " + file);
    }

    /**
     * Sleeps in whole seconds until timeout milliseconds have passed, so 2500 ends after about
     * three seconds, and a zero or negative timeout returns at once. During tuning, a stop ends it
     * early.
     */
    private void waitFor(long timeout, boolean forStop) throws StopException
    {
        long endTime = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < endTime)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                // ignore
            }
            if (!forStop && stop)
            {
                throw new StopException();
            }
        }
    }

    /**
     * Called from the JVM shutdown hook; an interrupt ends the wait early.
     */
    @Override
    public void shutdown()
    {
        stopRec();
        // The JVM does not wait for this daemon thread when it exits, so wait, for up to 10 s,
        // until it has run the detune commands and ended the processes
        for (int i = 0; i < 100 && terminating != null; i++)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
        logger.info("Recording shutdown");
    }

    /**
     * Closes the now-playing thread, if one was started, and forgets it, so a second call does
     * nothing.
     */
    private void stopNowPlaying()
    {
        if (nowPlayingThread != null)
        {
            nowPlayingThread.close();
            nowPlayingThread = null;
        }
    }

    private void spawnProcess(String command) throws IOException
    {
        spawnProcess(command.split(" "));
    }

    private void spawnProcess(String[] args) throws IOException
    {
        logger.info("Spawn command: " + Arrays.toString(args));
        // The process gets this process's environment, and its output, which nothing reads, is
        // discarded so that a full pipe cannot stop it
        Process process = new ProcessBuilder(args).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Kept so stopRecording destroys it when the recording ends.
        processes.add(process);
    }
}
