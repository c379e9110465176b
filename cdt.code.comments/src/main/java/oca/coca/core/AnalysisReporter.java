/*
 * Turns an analysis finding on an AST node into a workspace problem marker on the translation
 * unit's resource. The marker holds the highlight range, line, message and two custom text
 * attributes that a hover can read back.
 */
package oca.coca.core;

import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

public class AnalysisReporter implements IAnalysisReporter{
	
	/**
	 * Holds the marker from the latest reportProblem call; each later call replaces it, and
	 * getMarker and setHoverInfo act on it, so reportProblem must run first.
	 */
	private IMarker Marker;
	
	public void reportProblem(ITranslationUnit TrUnit, IASTNode stmt, String msginfo, String hoverinfo,String extrainfo){
		try{			
			Marker = TrUnit.getResource().createMarker(markerID);
			Marker.setAttribute(IMarker.CHAR_START, stmt.getFileLocation().getNodeOffset());
			// The end is the node offset plus the length of its raw source text, so offset 120 and
			// text "x = 1;" give 126.
			Marker.setAttribute(IMarker.CHAR_END, stmt.getFileLocation().getNodeOffset()+stmt.getRawSignature().length());		
			Marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
			Marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			Marker.setAttribute(IMarker.MESSAGE, msginfo);
			Marker.setAttribute("OCA_HOVER_INFO", hoverinfo);
			Marker.setAttribute("OCA_EXTRA_INFO", extrainfo);
			Marker.setAttribute(IMarker.LOCATION, stmt.getFileLocation().getStartingLineNumber());
			Marker.setAttribute(IMarker.LINE_NUMBER, stmt.getFileLocation().getStartingLineNumber());		
		} 
		catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	public IMarker getMarker(){
		return Marker;
	}
	
	public void setHoverInfo(String info){
		try {
			Marker.setAttribute("OCA_HOVER_INFO", info);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

}
