// Stand-in: a small replacement of the TV-Anytime parser library, written for this project's
// GrabberBBC. Not the original library.
package bbc.rd.tvanytime;

/**
 * A TV-Anytime file could not be read: it is not well-formed XML.
 */
public class TVAnytimeException extends Exception {

	public TVAnytimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public TVAnytimeException(String message) {
		super(message);
	}
}
