/*
 * Finds break and return statements at the top loop level of the visited code and inserts a
 * parallelization hint comment before each one. visit and leave keep a switch depth count and a
 * stack of open loops that stay paired. A hit also sets a flag that IsHaving reads. Exit-point
 * mode expects the traversal to start inside the loop body, so the target loop depth is 0 instead
 * of 1.
 */
package cpd.checkers.core;

import java.util.Stack;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBreakStatement;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;

/**
 * Marks break and return statements that sit directly at the outermost loop level.
 */
public class CheckLoopExit extends CheckVisitor {
	
	private boolean	m_bIsHaving;
	private String 	m_sHoverInfo;
	private int		m_nInsideSwitch;
	/**
	 * Loops entered and not yet left, so its size is the current loop depth checked in visit.
	 */
	private Stack<IASTNode> m_stackInsideLoop;
	
	public CheckLoopExit(boolean IsExitPoint, boolean IsReportComment) {
		shouldVisitStatements = true;
		
		m_bIsHaving = false;
		m_sHoverInfo = "";
		m_nInsideSwitch = 0;
		
		m_stackInsideLoop = new Stack<IASTNode>();
		
		m_bExitPoint = IsExitPoint;
	}
	
	public CheckLoopExit(boolean IsExitPoint) {
		this(IsExitPoint, true);
	}
	
	@Override
	public Boolean IsHaving() {
		// True only once visit has inserted at least one comment.
		if (getIsReportComment() && m_bIsHaving)
			return true;
		else
			return false;
	}

	public CheckVisitor CreateNewVisitor(boolean IsExitPoint) {
		return new CheckLoopExit(IsExitPoint);
	}

	@Override
	public CheckVisitor CreateNewVisitor(boolean IsExitPoint,
			boolean IsReportComment) {	
		return new CheckLoopExit(IsExitPoint, IsReportComment);
	}

	@Override
	public String MsgInfo() {
		return "Loop execution break";
		
	}

	@Override
	public String HoverInfo() {
		return m_sHoverInfo;
	}

	@Override
	public String ExtraInfo() {
		return HoverInfo();
	}

	@Override
	public int visit(IASTStatement stmt) {
		if (stmt instanceof IASTSwitchStatement)
			m_nInsideSwitch++;
		else if (stmt instanceof IASTForStatement || stmt instanceof IASTDoStatement
				|| stmt instanceof IASTWhileStatement)
			m_stackInsideLoop.push(stmt);
		// As an exit point only the loop's body is visited, so the loop itself is not on the stack.
		else if (m_stackInsideLoop.size() == (m_bExitPoint ? 0 : 1)){
			// A statement inside a nested loop is skipped because the stack is one deeper. For
			// example, outside exit-point mode, a break in for { while { break; } } sees size 2
			// and is not marked.
			if (stmt instanceof IASTBreakStatement) {
				// A break inside a switch leaves the switch, not the loop; the count is the depth
				// of open switches.
				if (m_nInsideSwitch == 0) {
					m_sHoverString.insertCommentBeforNode(stmt, "/*\tC-OCA: Consider applying 'break' statement emulation for parallelization.\n\t\t\t (see details at: http://docs.example/omp-transformations.html#_Toc461635026 ) */\n");
					m_bIsHaving = true;
				}
			}
			else if (stmt instanceof IASTReturnStatement) {
						// A return leaves the whole function even inside a switch, so the switch
						// count is not checked here.
						m_sHoverString.insertCommentBeforNode(stmt, "/*\tC-OCA: Consider applying 'return' statement emulation for parallelization. */\n");
						m_bIsHaving = true;
			}

		}
		
		return ASTVisitor.PROCESS_CONTINUE;
	}
	
	@Override
	public int leave(IASTStatement stmt) {
		// This must undo visit exactly. Otherwise the switch count and loop depth would stay off
		// for every statement visited later.
		if (stmt instanceof IASTSwitchStatement)
			m_nInsideSwitch--;
		else if (stmt instanceof IASTForStatement || stmt instanceof IASTDoStatement
				|| stmt instanceof IASTWhileStatement)
			m_stackInsideLoop.pop();
		
		return ASTVisitor.PROCESS_CONTINUE;
	}

}
