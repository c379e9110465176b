/*
 * Stand-in for the Tizen device library's file transfer: the device's files are this machine's,
 * so pull and push copy files; a folder as the target (an existing one, or a path ending in '/')
 * receives the file under its own name.
 */
package org.tizen.sdblib.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class SyncService {
	public SyncResult pull(FileEntry remote, String local) {
		return copy(remote.getFullPath(), local);
	}

	public SyncResult push(String local, FileEntry remote) {
		return copy(local, remote.getFullPath());
	}

	private static SyncResult copy(String from, String to) {
		Path source = Path.of(from);
		Path target = Path.of(to);
		if (to.endsWith("/") || Files.isDirectory(target))
			target = target.resolve(source.getFileName());
		try {
			Files.createDirectories(target.getParent());
			Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
			return new SyncResult(true);
		} catch (IOException e) {
			return new SyncResult(false);
		}
	}

	public void close() {
	}
}
