package uk.co.pellator.config.actions;

/**
 * Views implement this to learn of encoder start and stop, together with the outcome.
 */
public interface EncoderListener {
	
	public void encoderStarted(boolean result);
	
	public void encoderStopped(boolean result);

}
