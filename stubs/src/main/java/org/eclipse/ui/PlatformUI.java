/*
 * Stand-in (shadow) for org.eclipse.ui.PlatformUI, whose static entry point works only inside a
 * running Eclipse: the workbench is standin.Workbench.
 */
package org.eclipse.ui;

import standin.Workbench;

public final class PlatformUI {
	private PlatformUI() {
	}

	public static IWorkbench getWorkbench() {
		return Workbench.workbench();
	}

	public static boolean isWorkbenchRunning() {
		return true;
	}
}
