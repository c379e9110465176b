/*
 * Stand-in for Linux Tools' profiling launch shortcut: its error dialog, opened without blocking
 * the caller (and printed).
 */
package org.eclipse.linuxtools.profiling.launch;

import org.eclipse.jface.dialogs.MessageDialog;

import standin.Workbench;

public class ProfileLaunchShortcut {
	public static void showErrorDialog(String title, String message, Exception exception) {
		System.err.println(title + " " + message);
		Workbench.ui(() -> {
			MessageDialog dialog = new MessageDialog(ProfileLaunchPlugin.getActiveWorkbenchShell(), title, null, message,
					MessageDialog.ERROR, 0, "OK");
			dialog.setBlockOnOpen(false);
			return dialog.open();
		});
	}
}
