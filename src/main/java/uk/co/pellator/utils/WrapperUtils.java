/*
 * Starts and stops an external encoder process through its wrapper script, then polls its RMI
 * registration until the change can be seen or twenty seconds pass. Both methods launch the
 * script, check about once a second, and on timeout destroy the launched process and throw. Start
 * waits for a ping to succeed and stop waits for one to fail.
 */
package uk.co.pellator.utils;

import java.io.File;
import java.io.IOException;

import uk.co.pellator.configdb.ConfigDbRemote;

public class WrapperUtils
{

    public static void startEncoder(String installPath, String hostName, int port) throws Exception
    {
        Process result = spawnProcess(installPath, "start");
        long startMillis = System.currentTimeMillis();
        // The deadline is checked before each attempt, so with a one-second pause there are at
        // most about twenty lookups.
        long retryMillis = startMillis + 20000;
        while (System.currentTimeMillis() < retryMillis)
        {
            try
            {
                ConfigDbRemote configDB = (ConfigDbRemote) RmiHelper.lookup(hostName, port, "WebFeedEncoder");
                configDB.ping();
                return;
            }
            catch (Throwable t)
            {
                try
                {
                    // An interrupt is swallowed and only cuts this pause short; polling continues.
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex)
                {
                }
            }
        }
        try
        {
            // Only the launched script process is destroyed before the failure is reported.
            result.destroy();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        throw new Exception("Failed to start web feed encoder within 20 seconds");
    }

    public static void stopEncoder(String installPath, String hostName, int port) throws Exception
    {
        Process result = spawnProcess(installPath, "stop");
        long startMillis = System.currentTimeMillis();
        long retryMillis = startMillis + 20000;
        while (System.currentTimeMillis() < retryMillis)
        {
            try
            {
                ConfigDbRemote configDB = (ConfigDbRemote) RmiHelper.lookup(hostName, port, "WebFeedEncoder");
                configDB.ping();
            }
            catch (Throwable t)
            {
                // the encoder no longer answers, so it has stopped
                return;
            }
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
            }
        }
        try
        {
            result.destroy();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        throw new Exception("Failed to stop web feed encoder within 20 seconds");
    }

    private static Process spawnProcess(String installPath, String param) throws IOException
    {
        String[] launchCommand;
        // A backslash separator selects the Windows batch script, and any other platform uses the
        // shell script.
        if (File.separatorChar == '\\')
        {
            // installPath is joined directly, so it must end with a separator: "/opt/enc/" gives
            // "/opt/enc/wrapper/WebFeedEncoder.sh".
            launchCommand = new String[] { "cmd.exe", "/c", installPath + "wrapper" + File.separator + "WebFeedEncoder.bat", param };
        }
        else
        {
            launchCommand = new String[] { "sh", installPath + "wrapper" + File.separator + "WebFeedEncoder.sh", param };
        }
        // Each argument is passed whole, so an install path containing spaces stays one argument.
        // The child process gets the current process environment, and its output, which nothing
        // reads, is discarded so that it cannot fill a pipe.
        return new ProcessBuilder(launchCommand).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }
}
