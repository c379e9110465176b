/*
 * Stand-in for the Tizen device library's device: the members that are called. standin.Device,
 * this machine, implements it.
 */
package org.tizen.sdblib;

import java.io.IOException;

import org.tizen.sdblib.exception.SdbCommandRejectedException;
import org.tizen.sdblib.exception.ShellCommandUnresponsiveException;
import org.tizen.sdblib.exception.TimeoutException;
import org.tizen.sdblib.receiver.MultiLineReceiver;
import org.tizen.sdblib.service.FileEntry;
import org.tizen.sdblib.service.SyncService;

public interface IDevice {
	/** Starts a shell command and returns its process at once. */
	Process executeShellCommand(String command, boolean root) throws IOException;

	/** Runs a shell command to its end, handing its output lines to the receiver. */
	void executeShellCommand(String command, MultiLineReceiver receiver)
			throws TimeoutException, SdbCommandRejectedException, ShellCommandUnresponsiveException, IOException;

	/** Runs a shell command to its end, its output dropped. */
	void executeShellCommand(String command) throws SdbCommandRejectedException, IOException;

	SyncService getSyncService() throws TimeoutException, SdbCommandRejectedException, IOException;

	FileEntry getFileEntry(String path);

	boolean isEmulator();

	Arch getArch();

	PlatformInfo getPlatformInfo() throws TimeoutException, SdbCommandRejectedException, IOException;

	/** The device's CPU architecture, e.g. "x86_64", "i386" or "armel". */
	class Arch {
		private final String arch;

		public Arch(String arch) {
			this.arch = arch;
		}

		public String getArch() {
			return arch;
		}
	}

	/** The platform the device runs. */
	class PlatformInfo {
		private final String version;

		public PlatformInfo(String version) {
			this.version = version;
		}

		public String getPlatformVersion() {
			return version;
		}
	}
}
