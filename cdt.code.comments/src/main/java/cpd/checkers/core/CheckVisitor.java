/*
 * Defines the base for AST checkers: a subclass reports through IsHaving whether its pattern was
 * found and supplies message, hover and extra text, which are empty by default. CreateNewVisitor
 * yields a fresh instance with the exit-point and report-comment flags, and both flags default to
 * true.
 */
package cpd.checkers.core;

import oca.coca.core.StringHover;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTNode;

public abstract class CheckVisitor extends ASTVisitor {
	static Boolean[] already_dep = new Boolean[]{false};
	static Boolean[] already_sample = new Boolean[]{false};
	int loop_num = 0;
	/**
	 * Because this field is static, every checker writes its comments into this one StringHover.
	 */
	public static StringHover m_sHoverString = new StringHover();
	public IASTNode RootNode;
	
	public abstract Boolean	IsHaving();
	public abstract CheckVisitor CreateNewVisitor(boolean IsExitPoint,boolean m_bReportComment);
	public String MsgInfo() { return new String(); }
	public String HoverInfo() { return new String(); }
	public String ExtraInfo() { return new String(); }
	public boolean isAdditionalInfoLink() { return false; }
	public boolean getIsExitPoint() {return m_bExitPoint; }
	public boolean getIsReportComment(){ return m_bReportComment; }
	protected boolean m_bExitPoint		= true;
	protected boolean m_bReportComment	= true;
}
