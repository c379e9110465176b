/*
 * Stand-in for the Tizen device library's result of a file transfer.
 */
package org.tizen.sdblib.service;

public class SyncResult {
	private final boolean ok;

	public SyncResult(boolean ok) {
		this.ok = ok;
	}

	public boolean isOk() {
		return ok;
	}
}
