package uk.co.pellator.config.actions;

/**
 * Views implement this to learn of encoder start and stop, together with the standalone mode.
 */
public interface EncoderListener {
	
	public void encoderStarted(boolean standalone);
	
	public void encoderStopped(boolean standalone);

}
