/*
 * Stand-in for CDT UI's base class of C editor text hovers: the editor it hovers in, the hover
 * interfaces of JFace, and the status text of the hover control.
 */
package org.eclipse.cdt.internal.ui.text.c.hover;

import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.information.IInformationProviderExtension2;
import org.eclipse.ui.IEditorPart;

public abstract class AbstractCEditorTextHover
		implements ITextHover, ITextHoverExtension, ITextHoverExtension2, IInformationProviderExtension2 {
	private IEditorPart editor;

	public void setEditor(IEditorPart editor) {
		this.editor = editor;
	}

	protected IEditorPart getEditor() {
		return editor;
	}

	@Override
	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		return new Region(offset, 0);
	}

	@Override
	public abstract IInformationControlCreator getHoverControlCreator();

	protected String getTooltipAffordanceString() {
		return "Press 'F2' for focus";
	}
}
