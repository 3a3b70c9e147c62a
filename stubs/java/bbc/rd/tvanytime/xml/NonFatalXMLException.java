// Stand-in: a small replacement of the TV-Anytime parser library, written for this project's
// GrabberBBC. Not the original library.
package bbc.rd.tvanytime.xml;

import bbc.rd.tvanytime.TVAnytimeException;

/**
 * A TV-Anytime file was read, but some values in it could not be; the parts holding them were
 * left out and everything else was kept.
 */
public class NonFatalXMLException extends TVAnytimeException {

	public NonFatalXMLException(String message) {
		super(message);
	}
}
