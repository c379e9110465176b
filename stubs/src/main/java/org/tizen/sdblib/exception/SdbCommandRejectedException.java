/*
 * Stand-in for the Tizen device library's exception of the same name.
 */
package org.tizen.sdblib.exception;

public class SdbCommandRejectedException extends Exception {
	private static final long serialVersionUID = 1L;

	public SdbCommandRejectedException(String message) {
		super(message);
	}
}
