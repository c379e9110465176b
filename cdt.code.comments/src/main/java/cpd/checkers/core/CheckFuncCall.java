package cpd.checkers.core;

import java.util.Stack;

import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;

/**
 * Check that detects function calls made directly inside a loop body.
 */
public class CheckFuncCall extends CheckVisitor {

	/**Constructor
	 * 
	 * @param IsExitPoint	:This value is use to indicate type of check point
	 * 						:If this check point is exit point when it is true, and false otherwise.
	 * 						
	 * 
	 * a check point Is an exit point by default, otherwise if more than one check point is defined, the second will not be counted.	
	 */
	public CheckFuncCall(boolean IsExitPoint, boolean IsReportComment) 
	{
		super();
		shouldVisitStatements = true;
		shouldVisitExpressions = true;
		m_bIsHaving = false;
		m_sHoverInfo = "";
		m_bExitPoint = IsExitPoint;
	}	
	
	/**
	 *	Constructor
	 *
	 * @param IsExitPoint 
	 */
	public CheckFuncCall(boolean IsExitPoint) 
	{
		this(IsExitPoint , true);
	}
	
	@Override
	public Boolean IsHaving() 
	{
		// Reported only when reporting is enabled and a call was found.
		if (getIsReportComment() && m_bIsHaving)
			return true;
		else
			return false;		
		
	}
	
	public CheckVisitor CreateNewVisitor (boolean IsExitPoint) 
	{		
		return new CheckFuncCall(IsExitPoint);
	}
	
	@Override
	public CheckVisitor CreateNewVisitor(boolean IsExitPoint, boolean IsReportComment)
	{
		return new CheckFuncCall(IsExitPoint,IsReportComment);
	}
	
	@Override
	public String MsgInfo()
	{
		return "Function call inside a loop";
	}
	
	@Override
	public String HoverInfo()
	{					
		return m_sHoverInfo;
	}
	
	@Override
	public String ExtraInfo()
	{
		return HoverInfo();
	}

	/**
	 * This function tracks entering loop statement(s).
	 * @param stmt statement to be checked
	 * 
	 * @return int  
	 * 
	 */
	public int visit(IASTStatement stmt)
	{
		// Every kind of loop is pushed so nesting depth can be tracked. The matching pop in leave
		// uses the same test, keeping the stack balanced.
		if (stmt instanceof IASTForStatement
				|| stmt instanceof IASTDoStatement
				||	stmt instanceof IASTWhileStatement)
		m_stackInsideLoop.push(stmt);
		return PROCESS_CONTINUE;
	}
	
	/**
	 * This function tracks leaving loop statement(s).
	 * @param  stmt statement to be checked
	 * 
	 * @return int  
	 * 
	 */
	public int leave(IASTStatement stmt)
	{
		if (stmt instanceof IASTForStatement
				|| stmt instanceof IASTDoStatement
				||	stmt instanceof IASTWhileStatement)
			m_stackInsideLoop.pop();		
		return PROCESS_CONTINUE;
	}	
	/**
	 * This function checks for function calls in the outermost visited loop.
	 * @param expr expression  
	 * 
	 * @return int   returns PROCESS_CONTINUE
	 * 	
	 */
	public int visit(IASTExpression expr)
	{
		if (expr instanceof IASTFunctionCallExpression )
		{	
			// Size 1 means exactly one enclosing loop among the visited nodes. When the whole for
			// statement is visited, that is a call in this loop but not in a loop nested inside
			// it.
			if (m_stackInsideLoop.size() == 1)
			{
				// The note goes into the shared hover string just before the call.
				m_sHoverString.insertCommentBeforNode(expr,
						"/*	C-OCA: Function call from within the loop. Make sure function does not contain side effects in order for the loop to be parallelized. */\n"
								);
				m_bIsHaving = true;
			}
		}
		return PROCESS_CONTINUE;
	}
	
	private boolean m_bIsHaving;
	private String m_sHoverInfo;
	private Stack<IASTNode> m_stackInsideLoop = new Stack<IASTNode>();	
}
