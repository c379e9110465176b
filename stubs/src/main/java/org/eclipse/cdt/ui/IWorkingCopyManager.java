/*
 * Stand-in for CDT UI's working copy manager interface: the member that is called.
 */
package org.eclipse.cdt.ui;

import org.eclipse.cdt.core.model.IWorkingCopy;
import org.eclipse.ui.IEditorInput;

public interface IWorkingCopyManager {
	IWorkingCopy getWorkingCopy(IEditorInput input);
}
