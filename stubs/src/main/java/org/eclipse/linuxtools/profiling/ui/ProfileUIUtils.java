/*
 * Stand-in for Linux Tools' ProfileUIUtils: opens a file at a line in the stand-in workbench.
 */
package org.eclipse.linuxtools.profiling.ui;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.ui.PartInitException;

import standin.Workbench;

public final class ProfileUIUtils {
	private ProfileUIUtils() {
	}

	public static void openEditorAndSelect(String fileName, int line) throws PartInitException, BadLocationException {
		Workbench.openEditor(fileName, line);
	}
}
