/*
 * Stand-in for CDT UI's hover control of C source: JFace's own information control showing the
 * text, with the status text at its bottom.
 */
package org.eclipse.cdt.internal.ui.text.c.hover;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.swt.widgets.Shell;

public class SourceViewerInformationControl extends DefaultInformationControl {
	public SourceViewerInformationControl(Shell parent, boolean isResizable, int orientation, String statusFieldText) {
		super(parent, statusFieldText, null);
	}
}
