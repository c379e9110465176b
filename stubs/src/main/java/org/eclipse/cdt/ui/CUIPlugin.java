/*
 * Stand-in for CDT UI's plug-in class: its working copy manager.
 */
package org.eclipse.cdt.ui;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;

import standin.CModel;

public class CUIPlugin {
	private static final CUIPlugin DEFAULT = new CUIPlugin();

	public static CUIPlugin getDefault() {
		return DEFAULT;
	}

	/** The working copy of the file that an editor's input adapts to. */
	public IWorkingCopyManager getWorkingCopyManager() {
		return input -> {
			IFile file = input.getAdapter(IFile.class);
			return file == null ? null : CModel.unit(file);
		};
	}
}
