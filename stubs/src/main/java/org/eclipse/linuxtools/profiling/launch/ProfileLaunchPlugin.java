/*
 * Stand-in for Linux Tools' profiling launch plug-in: whether a profiling runs, the number of
 * connected devices, the active shell.
 */
package org.eclipse.linuxtools.profiling.launch;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.tizen.common.connection.ConnectionPlugin;

public class ProfileLaunchPlugin {
	private static volatile boolean profiling;

	public static boolean isProfiling() {
		return profiling;
	}

	public static void startProfiling() {
		profiling = true;
	}

	public static void stopProfiling() {
		profiling = false;
	}

	public static int checkTarget() {
		return ConnectionPlugin.getDefault().getCurrentDevice() == null ? 0 : 1;
	}

	public static Shell getActiveWorkbenchShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}
}
