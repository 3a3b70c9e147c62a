/*
 * Contract for the runnable recorder that connection threads start, stop and query by channel id
 * and URL.
 */
package uk.co.pellator.webfeedencoder;

public interface Recorder extends Runnable {
    void start();

    void startRec(int chanId, String url) throws Exception;

    void stopRec();

    boolean isRecording(int chanId, String url);

    void shutdown();
}
