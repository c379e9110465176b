/*
 * Supplies editor hover text for C/C++ sources from problem markers: when the pointer rests inside
 * a marker's character range, the hover shows that marker's stored hover attribute. Markers are
 * looked up on the edited file's resource, so the marker type here has to match the one the
 * reporter creates. Two control creators decide how the text is shown in the small hover and in
 * the enlarged presenter.
 */
package oca.coca.core;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.IWorkingCopy;
import org.eclipse.cdt.internal.ui.text.c.hover.AbstractCEditorTextHover;
import org.eclipse.cdt.internal.ui.text.c.hover.SourceViewerInformationControl;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.cdt.ui.IWorkingCopyManager;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.IWorkbenchPartOrientation;

@SuppressWarnings("restriction")
public class ExpansionHover extends AbstractCEditorTextHover {
	
	/**
	 * Same marker type string as the reporter interface's constant; findMarkers matches on it, so
	 * a mismatch leaves every hover empty.
	 */
	public static final String markerID = "cdt.code.comments.ccMarker";  
	
	@Override
	public String getHoverInfo( ITextViewer textViewer, IRegion hoverRegion ){
		String sHoverInfo = "";

		IEditorPart editor = getEditor();
		if (editor != null) {
			IEditorInput input = editor.getEditorInput();
			IWorkingCopyManager manager = CUIPlugin.getDefault().getWorkingCopyManager();
			IWorkingCopy workingCopy = manager.getWorkingCopy(input);
			try{
				// Returning null gives no hover when there is no consistent working copy, while a
				// missing editor yields an empty string instead.
				if (workingCopy == null || !workingCopy.isConsistent()) return null;
			}
			catch (CModelException e) {
				return null;
			}
			//check we have markers with needed info
			IMarker[] Markers;
			try {				
				// Subtypes are included, but depth zero searches only this file's own markers.
				Markers = workingCopy.getResource().findMarkers(markerID, true , IResource.DEPTH_ZERO);
				for (IMarker currentMarker: Markers){
					// The range test is inclusive at both ends, so for a marker with start 120 and
					// end 126, offsets 120 through 126 all match. The texts of all overlapping
					// markers are concatenated in array order.
					if (hoverRegion.getOffset() >= (Integer)currentMarker.getAttribute(IMarker.CHAR_START) && hoverRegion.getOffset() <= (Integer)currentMarker.getAttribute(IMarker.CHAR_END)){								
						sHoverInfo+=(String)currentMarker.getAttribute("OCA_HOVER_INFO");								
					}
				} 
			} catch (CoreException e) {								
				// A lookup failure is printed, and whatever text was gathered so far is returned.
				e.printStackTrace();
			}
		}		
		return sHoverInfo;
	}
	
	@Override
	public Object getHoverInfo2( ITextViewer textViewer, IRegion hoverRegion ){
		// Delegates, so both hover entry points return the same text.
		return getHoverInfo(textViewer, hoverRegion);
	}

	@Override
	public IInformationControlCreator getHoverControlCreator(){
		return new IInformationControlCreator() {
			@Override
			public IInformationControl createInformationControl(Shell parent) {
				IEditorPart editor = getEditor();
				int orientation = SWT.NONE;
				if (editor instanceof IWorkbenchPartOrientation) {
					orientation = ((IWorkbenchPartOrientation) editor).getOrientation();
				}
				// False makes the hover control non-resizable and shows the affordance hint; the
				// presenter below passes true and no status text.
				return new SourceViewerInformationControl(parent, false, orientation, getTooltipAffordanceString());
			}
		};
	}

	@Override
	public IInformationControlCreator getInformationPresenterControlCreator(){
		return new IInformationControlCreator() {
			@Override
			public IInformationControl createInformationControl(Shell parent) {
				IEditorPart editor = getEditor();
				int orientation = SWT.NONE;
				if (editor instanceof IWorkbenchPartOrientation) {
					orientation = ((IWorkbenchPartOrientation) editor).getOrientation();
				}
				return new SourceViewerInformationControl(parent, true, orientation, null);
			}
		};
	}


}
