/*
 * Static helpers that run shell commands on, copy files to and from, and query the device
 * currently selected in the connection plugin. Each method looks the device up afresh, so a call
 * acts on whichever device is selected at that moment. Failures are printed rather than thrown:
 * runApplication and runCommandReturningResult then return null, and pull or push return false,
 * with an error dialog when no sync service was obtained. Output from runCommandReturningResult
 * can be passed to isRunSuccessfuly.
 */
package org.eclipse.linuxtools.asan;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.linuxtools.profiling.launch.Messages;
import org.eclipse.linuxtools.profiling.launch.ProfileLaunchPlugin;
import org.tizen.common.connection.ConnectionPlugin;
import org.tizen.sdblib.IDevice;
import org.tizen.sdblib.exception.SdbCommandRejectedException;
import org.tizen.sdblib.exception.ShellCommandUnresponsiveException;
import org.tizen.sdblib.exception.TimeoutException;
import org.tizen.sdblib.service.SyncResult;
import org.tizen.sdblib.service.SyncService;

public class CommandManager {
	/**
	 * Prefix matched by isRunSuccessfuly; an output line reading cmd_ret:0 counts as success.
	 */
	private static final String CMD_RET = "cmd_ret";

	public static Process runApplication(final String command) {
		Process shellProcess = null;
		IDevice device = ConnectionPlugin.getDefault().getCurrentDevice();
		try {
			// Returns the started Process without waiting for it; on IOException the method
			// returns null.
			shellProcess = device.executeShellCommand(command, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return shellProcess;
	}

	public static String[] runCommandReturningResult(final String command) {
		String[] output = null;
		IDevice device = ConnectionPlugin.getDefault().getCurrentDevice();
		CommonReceiver command_receiver = new CommonReceiver();
		try {
			device.executeShellCommand(command, command_receiver);
			// Read only after executeShellCommand returns; this is null if the command produced no
			// lines, because CommonReceiver creates its list on the first batch.
			output = command_receiver.getOutput();
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (SdbCommandRejectedException e) {
			e.printStackTrace();
		} catch (ShellCommandUnresponsiveException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs whether or not the command failed; the array already returned by getOutput
				// is a separate copy.
				command_receiver.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return output;
	}

	public static void runCommand(final String command) {
		IDevice device = ConnectionPlugin.getDefault().getCurrentDevice();
		try {
			// No output is collected here, and failures are only printed.
			device.executeShellCommand(command);
		} catch (SdbCommandRejectedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean pull(final String remote, final String local) {
		boolean retVal = false;
		IDevice device = null;
		SyncService sync_service = null;
		try {
			device = ConnectionPlugin.getDefault().getCurrentDevice();
			sync_service = device.getSyncService();
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (SdbCommandRejectedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Stays null when getSyncService threw, which leads to the error dialog and a false
		// result.
		if (sync_service != null) {
			SyncResult res = sync_service.pull(device.getFileEntry(remote),
					local);
			// A new sync service is opened per call and closed right after its single transfer.
			sync_service.close();
			// True only when the transfer's SyncResult reports success.
			retVal = res.isOk();
		} else {
			MessageDialog.openError(
					ProfileLaunchPlugin.getActiveWorkbenchShell(),
					Messages.getString("ProfileLaunchShortcut.Valgrind_Launcher"), //$NON-NLS-1$
					"SyncService is null");
		}
		return retVal;
	}

	public static boolean push(final String local, final String remote) {
		boolean retVal = false;
		IDevice device = null;
		SyncService sync_service = null;
		try {
			device = ConnectionPlugin.getDefault().getCurrentDevice();
			sync_service = device.getSyncService();
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (SdbCommandRejectedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (sync_service != null) {
			// Same flow as pull with the direction reversed: the local path comes first, the
			// remote file entry second.
			SyncResult res = sync_service.push(local,
					device.getFileEntry(remote));
			sync_service.close();
			retVal = res.isOk();
		} else {
			MessageDialog.openError(
					ProfileLaunchPlugin.getActiveWorkbenchShell(),
					Messages.getString("ProfileLaunchShortcut.Valgrind_Launcher"), //$NON-NLS-1$
					"SyncService is null");
		}
		return retVal;
	}

	public static boolean isEmulator() {
		IDevice device = ConnectionPlugin.getDefault().getCurrentDevice();
		// Reflects the device selected at call time, not a cached value.
		return device.isEmulator();
	}

	// Succeeds if any result line is CMD_RET with exit code 0, "cmd_ret:0"
	public static boolean isRunSuccessfuly(String[] output) {
		if (output != null) {
			for (String line : output)
				if (line.trim().equals(CMD_RET + ":0")) {
					return true;
				}
		}
		return false;
	}
}
