/*
 * Callback pair for telling listeners that SageTV has started or stopped.
 */
package uk.co.pellator.config.actions;

public interface SageTVListener{
	public void sageTvStarted();
	public void sageTvStopped();
}
