/*
 * Stand-in for the Tizen device library's exception of the same name.
 */
package org.tizen.sdblib.exception;

public class ShellCommandUnresponsiveException extends Exception {
	private static final long serialVersionUID = 1L;

	public ShellCommandUnresponsiveException(String message) {
		super(message);
	}
}
