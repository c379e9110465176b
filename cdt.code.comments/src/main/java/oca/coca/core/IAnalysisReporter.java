/*
 * Defines the marker type and the single call that analysis code uses to record a finding on an
 * AST node.
 */
package oca.coca.core;

import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.model.ITranslationUnit;

public interface IAnalysisReporter {
	static String markerID = "cdt.code.comments.ccMarker";  
	void reportProblem(ITranslationUnit TrUnit, IASTNode stmt, String msginfo, String hoverinfo,String extrainfo);
}
