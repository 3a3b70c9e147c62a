/*
 * Interactive console for trying the encoder by hand: it reads commands from standard input and
 * sends them as text lines to the encoder's configured port on localhost. start sends a START line
 * for a channel number and a file under the install directory's tmp folder. stop sends STOP and
 * waits for one line of answer, and del removes a file from that tmp folder. help lists the
 * commands, and quit or the end of input leaves the loop.
 */
package uk.co.pellator.webfeedencoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import uk.co.pellator.configdb.ConfigDb;
import uk.co.pellator.logger.LoggingManager;
import uk.co.pellator.utils.Version;

public class TestHarness
{
    public static void main(String[] args) throws IOException
    {
        System.out.println("Webfeedencoder test harness " + Version.version());
        System.out.println("");
        // Set before ConfigDb.instance is first called below.
        ConfigDb.setLogger(LoggingManager.getLogger(TestHarness.class, "testharness"));
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        // The connection of the last start, open while it records as SageTV's would be: the
        // encoder stops a recording 10 s after its last connection closes
        Socket recording = null;
        String line = "";
        System.out.print("> ");
        while ((line = reader.readLine()) != null)
        {
            if (line.equalsIgnoreCase("help"))
            {
                System.out.println("Leave the test harness : quit");
                System.out.println("Start a recording      : start <channelno> <recordingfile>");
                System.out.println("Stop a recording       : stop");
                System.out.println("Delete a recording file: del <recordingfile>");
                System.out.print("> ");
                continue;
            }
            else if (line.equalsIgnoreCase("quit"))
            {
                break;
            }
            else if (line.startsWith("del "))
            {
                // The file name is the second space-separated word; further words are ignored, and
                // a failed delete prints nothing.
                String[] split = line.split(" ");
                if (split.length < 2)
                {
                    System.out.println("Usage: del <recordingfile>");
                    System.out.print("> ");
                    continue;
                }
                String dir = LoggingManager.getInstallDirectory();
                String path = dir + "tmp" + File.separator + split[1];
                File file = new File(path);
                if (file.delete())
                {
                    System.out.println("File " + path + " deleted");
                }
            }
            else if (line.startsWith("start "))
            {
                String[] split = line.split(" ");
                if (split.length < 3)
                {
                    System.out.println("Usage: start <channelno> <recordingfile>");
                    System.out.print("> ");
                    continue;
                }
                int channelNo = 1;
                try
                {
                    channelNo = Integer.parseInt(split[1]);
                }
                catch (NumberFormatException e)
                {
                    System.out.println("Usage: start <channelno> <recordingfile>");
                    System.out.println("WebChannel number should be an integer");
                    System.out.print("> ");
                    continue;
                }
                // Zero is refused before any connection is made.
                if (channelNo == 0)
                {
                    System.out.println("WebChannel number should be non zero");
                    System.out.print("> ");
                    continue;                    
                }
                String dir = LoggingManager.getInstallDirectory();
                // Recording files always go under tmp in the install directory, the same folder
                // that del works on.
                String path = dir + "tmp" + File.separator + split[2];
                int port = ConfigDb.instance().getPort();
                Socket socket = new Socket("localhost", port);
                OutputStream outputStream = socket.getOutputStream();
                // Pipe-separated fields: a fixed tuner name, the channel number, a fixed number,
                // the output path and a fixed last field.
                String command = "START WebRadio TV Tuner|" + channelNo + "|2481707117664|" + path
                        + "|Great";
                command = command + "\n";
                System.out.println("Sending command: " + command);
                outputStream.write(command.getBytes());
                outputStream.flush();
                // The new connection replaces the old one, which is closed only after the new
                // START has been sent.
                if (recording != null)
                {
                    recording.close();
                }
                recording = socket;
            }
            else if (line.equalsIgnoreCase("stop"))
            {
                // STOP goes over a new connection of its own.
                int port = ConfigDb.instance().getPort();
                Socket socket = new Socket("localhost", port);
                OutputStream outputStream = socket.getOutputStream();
                String command = "STOP";
                command = command + "\n";
                System.out.println("Sending command: " + command);
                outputStream.write(command.getBytes());
                outputStream.flush();
                // The answer comes before the connections close
                new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                socket.close();
                if (recording != null)
                {
                    // Closing the start connection as well leaves no connection open to the
                    // encoder.
                    recording.close();
                    recording = null;
                }
            }
            else
            {
                System.out.println("Unknown command");
            }
            System.out.print("> ");
        }
        // The configuration database is an exported remote object, which keeps the JVM alive
        System.exit(0);
    }
}
