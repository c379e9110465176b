/*
 * Reports a problem the same way as its parent, then adds a link attribute to the marker that was
 * just created.
 */
package oca.coca.core;

import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.runtime.CoreException;

public class AnalysisReporterWithLink extends AnalysisReporter{
	
	public void reportProblem( ITranslationUnit TrUnit, IASTNode stmt, String msginfo, String hoverinfo, String extrainfo, String link){
		super.reportProblem(TrUnit,stmt,msginfo,hoverinfo,extrainfo);
		try {
			// Must follow the super call, since getMarker returns the marker that call stored.
			getMarker().setAttribute("ADD_INFO_LINK", link);
		} catch (CoreException e) {				
			e.printStackTrace();
		}		
	}

}
