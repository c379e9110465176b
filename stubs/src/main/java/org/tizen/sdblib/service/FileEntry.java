/*
 * Stand-in for the Tizen device library's handle of a file on the device: its path.
 */
package org.tizen.sdblib.service;

public class FileEntry {
	private final String path;

	public FileEntry(String path) {
		this.path = path;
	}

	public String getFullPath() {
		return path;
	}
}
