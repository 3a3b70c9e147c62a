/*
 * Accepts encoder connections on the configured port and starts a ConnectionThread for each one,
 * all sharing one recorder. The constructor creates and starts that recorder and registers a JVM
 * shutdown hook that stops the recording, stops the configuration database's test and flushes the
 * log handlers. run leaves the accept loop only through an error, after which it exits the JVM
 * with status -1.
 */
package uk.co.pellator.webfeedencoder;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Handler;
import java.util.logging.Level;

import uk.co.pellator.configdb.ConfigDb;

public class TuningThread extends Thread
{
    private Recorder recordingThread;

    TuningThread() throws Exception
    {
        setName("TuningThread");
        // Not a daemon, so this listener keeps the JVM running.
        setDaemon(false);
        recordingThread = new RecordingThread(Encoder.getLogger());
        recordingThread.start();
        Runtime.getRuntime().addShutdownHook(new Thread("Web Feed Encoder Shutdown")
        {
            @Override
            public void run()
            {
                try
                {
                    // Runs the detune commands before the JVM exits, since the recorder's own
                    // thread is a daemon.
                    recordingThread.shutdown();
                    ConfigDb.instance().stopTest();
                    Encoder.getLogger().info("Recording shutdown");
                }
                catch (Exception e)
                {
                    Encoder.getLogger().log(Level.SEVERE, "Failed to shutdown", e);
                }
                finally
                {
                    // Flush the log
                    Handler[] handlers = Encoder.getLogger().getHandlers();
                    for (Handler handler : handlers)
                    {
                        handler.flush();
                    }
                }
            }
        });
    }

    public void run()
    {
        try
        {
            listenForConnections();
        }
        catch (Throwable t)
        {
            Encoder.getLogger().log(Level.SEVERE, "Server failed", t);
        }
        finally
        {
            Encoder.getLogger().info("Web feed network encoder stopping");
        }
        // Reached only after listenForConnections throws, since its loop never ends; the exit also
        // runs the shutdown hook.
        System.exit(-1);
    }

    private void listenForConnections() throws IOException, InterruptedException
    {
        int port = ConfigDb.instance().getPort();
        int timeout = ConfigDb.instance().getServerTimeout();
        Encoder.getLogger().info("Starting Tuning Thread (listening on port " + port + ")");
        // Accept connections on the port
        ServerSocket serverSocket = new ServerSocket(port);
        Socket clientSocket = null;
        // A timed-out accept throws SocketTimeoutException, which is ignored, so the loop simply
        // calls accept again; a timeout of 0 waits forever.
        serverSocket.setSoTimeout(timeout);
        while (true)
        {
            try
            {
                clientSocket = serverSocket.accept();
                Encoder.getLogger().info("Accepted connection");
                new ConnectionThread(clientSocket, recordingThread).start();
            }
            catch (SocketTimeoutException t)
            {
                // ignore
            }
            catch (Exception t)
            {
                Encoder.getLogger().log(Level.WARNING, "Failed to accept a connection", t);
                // Wait before the next accept, so that a lasting failure does not spin
                Thread.sleep(1000);
            }
        }
    }
}
