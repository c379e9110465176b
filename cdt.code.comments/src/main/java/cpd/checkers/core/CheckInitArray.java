/*
 * Scans C loops for assignments that read and write the same array at related subscripts, and
 * annotates the outermost loop with the dependencies it finds. visit(IASTStatement) pushes each
 * for, do or while loop onto a stack and records the first one entered as RootNode. Meanwhile
 * visit(IASTExpression) adds entries to a per-array map of constraints. When leave(IASTStatement)
 * exits that outermost loop, it turns the map into a block comment inserted before RootNode, sets
 * the reported flag, and empties the map for the next outermost loop. The visitor therefore needs
 * each loop's visit before its expressions and its leave after them.
 */
package cpd.checkers.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Stack;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTArraySubscriptExpression;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;

public class CheckInitArray extends CheckVisitor {
	/**
	 * Set once any outermost loop yields constraints and never reset, so IsHaving stays true for
	 * the rest of this visitor's use.
	 */
	private boolean	m_bIsHaving;
	/**
	 * Reassigned from scratch for each outermost loop that has constraints, so it holds only the
	 * most recent loop's comment text.
	 */
	private String 	m_sHoverInfo;
	/**
	 * Loops entered but not yet left; its size is the current nesting depth, and a size of 1 in
	 * leave means the outermost loop is closing.
	 */
	private Stack<IASTNode> m_stackInsideLoop;
	/**
	 * Maps the raw source text of an array expression to its distinct constraint strings; the
	 * HashSet drops repeats of the same assignment pattern.
	 */
	private HashMap<String, HashSet<String>> m_mapInitArrayConstraints;
	public CheckInitArray(boolean IsExitPoint, boolean IsReportComment) {
		shouldVisitStatements = true;
		shouldVisitExpressions = true;
		m_bIsHaving = false;
		m_sHoverInfo = "";
		m_stackInsideLoop = new Stack<IASTNode>();
		m_mapInitArrayConstraints = new HashMap<String, HashSet<String>>();
		m_bExitPoint = IsExitPoint;
		m_bReportComment = IsReportComment;
	}
	
	public CheckInitArray(boolean IsExitPoint) {
		this(IsExitPoint, true);
	}
	
	@Override
	public Boolean IsHaving() {
		if (getIsReportComment() && m_bIsHaving)
			return true;
		else
			return false;
	}

	public CheckVisitor CreateNewVisitor(boolean IsExitPoint) {
		return new CheckInitArray(IsExitPoint);
	}

	@Override
	public CheckVisitor CreateNewVisitor(boolean IsExitPoint,
			boolean IsReportComment) {
		return new CheckInitArray(IsExitPoint, IsReportComment);
	}
	
	@Override
	public String MsgInfo() {
		return "Initialization array";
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
		if (stmt instanceof IASTForStatement || stmt instanceof IASTDoStatement
				|| stmt instanceof IASTWhileStatement) {
			if (m_stackInsideLoop.empty())
				RootNode = stmt;
			m_stackInsideLoop.push(stmt);
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}

	@Override
	public int leave(IASTStatement stmt) {
		if (stmt instanceof IASTForStatement || stmt instanceof IASTDoStatement
				|| stmt instanceof IASTWhileStatement) {
			// Checked before the pop: size 1 here means this leave is for the outermost loop,
			// while inner loops only pop.
			if (m_stackInsideLoop.size() == 1) {
				if (m_mapInitArrayConstraints.size() > 0) {
					m_sHoverInfo = "/*\tC-OCA: Array initialization should be considered:\n";
					m_bIsHaving = true;
					// HashMap iteration order is not defined, so the arrays can appear in any
					// order in the comment.
					for(Entry<String, HashSet<String>> entry : m_mapInitArrayConstraints.entrySet()) {
						m_sHoverInfo += "\t"+entry.getKey()+":\n";
						for(String constraint : entry.getValue())
							m_sHoverInfo += "\t\t"+constraint+"\n";
					}
					m_sHoverInfo += "(see more details at: http://docs.example/omp-transformations.html#_Toc461635025) */\n";
					// RootNode is the outermost loop recorded in visit, so the comment lands just
					// above the whole loop nest.
					m_sHoverString.insertCommentBeforNode(RootNode, m_sHoverInfo);
				}
				// The next outermost loop starts with no constraints.
				m_mapInitArrayConstraints.clear();
			}
			m_stackInsideLoop.pop();
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}
	
	/**
	 * Decides from the shapes of the two subscripts whether a write/read pair counts as a
	 * dependency; only binary expressions and plain identifiers are considered, and only the
	 * operators plus and minus. These pairs give true: left + with right +, left - with right + or
	 * -, left identifier with right +, and identifier with identifier. Every other pairing gives
	 * false, including a binary left with an identifier right. For example A[i-1] = A[i-2] is true
	 * and A[i] = A[i-2] is false. Operand values are not examined, so A[i+5] = A[i+1] counts like
	 * A[i+1] = A[i+2].
	 */
	private boolean isArraySubscriptDependant(String ArrayName, IASTInitializerClause ArrayInit1, IASTInitializerClause ArrayInit2) {
		boolean bIsConstraint = false;
		if (ArrayInit1 instanceof IASTBinaryExpression) {
			IASTBinaryExpression	ArrayInitExpression1 = (IASTBinaryExpression)ArrayInit1;
			// This branch leaves bIsConstraint false, so a shifted write paired with an identifier
			// read is not reported.
			if (ArrayInit2 instanceof IASTIdExpression) {
				// 1) ARRAY[i+...] = ARRAY[i] [or] ARRAY[i+2]
				// 1.1) ARRAY[i+1] = ARRAY[i] [or] ARRAY[i+2]
				// 1.2) ARRAY[i+10] = ARRAY[i] [or] ARRAY[i+2]
			}
			else if (ArrayInit2 instanceof IASTBinaryExpression) {
				IASTBinaryExpression ArrayInitExpression2 = (IASTBinaryExpression)ArrayInit2;
				switch(ArrayInitExpression1.getOperator()) {
					case IASTBinaryExpression.op_plus: 
						switch(ArrayInitExpression2.getOperator()) {
							case IASTBinaryExpression.op_plus: // 1.1) ARRAY[i+1] = ARRAY[i+2]
								bIsConstraint = true;
								break;
							case IASTBinaryExpression.op_minus: // 1.2) ARRAY[i+1] = ARRAY[i-2]
								bIsConstraint = false;
								break;
							default:
								bIsConstraint = false;
						}
						break;
					case IASTBinaryExpression.op_minus: 
						switch(ArrayInitExpression2.getOperator()) {
							case IASTBinaryExpression.op_plus: // 1.2) ARRAY[i-1] = ARRAY[i+2]
								bIsConstraint = true;
								break;
							case IASTBinaryExpression.op_minus: // 1.1) ARRAY[i-1] = ARRAY[i-2]
								bIsConstraint = true;
								break;
							default:
								bIsConstraint = false;
						}
						break;
					default:
						bIsConstraint = false;
						break;
				}
			}
			else
				bIsConstraint = false;
		}
		// 2) ARRAY[i] = ARRAY[i-...] [or] ARRAY[i+...]
		else if (ArrayInit1 instanceof IASTIdExpression) {
			if (ArrayInit2 instanceof IASTBinaryExpression) {
				IASTBinaryExpression ArrayInitExpression2 = (IASTBinaryExpression)ArrayInit2;
				switch(ArrayInitExpression2.getOperator()) {
					case IASTBinaryExpression.op_plus: // 2.1) ARRAY[i] = ARRAY[i+2]
						bIsConstraint = true;
						break;
					case IASTBinaryExpression.op_minus: // 2.2) ARRAY[i] = ARRAY[i-2]
						bIsConstraint = false;
						break;
					default:
						bIsConstraint = false;
				}
			}
			else if (ArrayInit2 instanceof IASTIdExpression)
				bIsConstraint = true;
			else
				bIsConstraint = false;
		}
		else
			bIsConstraint = false;
		
		return bIsConstraint;
	}
	
	@Override
	public int visit(IASTExpression expr) {
		if (expr instanceof IASTBinaryExpression) {
			IASTBinaryExpression BinaryExpression = (IASTBinaryExpression)expr;
			int nOperatorType = BinaryExpression.getOperator();
			// Relies on COperatorGroup to classify the operator, so compound forms such as A[i+1]
			// += A[i+2] are checked like plain assignments.
			if (COperatorGroup.IsAssignmentOperator(nOperatorType) 
				|| COperatorGroup.IsCompoundAssignmentOperator(nOperatorType)){
				IASTExpression	Operand1 = BinaryExpression.getOperand1();
				IASTExpression	Operand2 = BinaryExpression.getOperand2();
				if (Operand1 instanceof IASTArraySubscriptExpression
					&& Operand2 instanceof IASTArraySubscriptExpression) {
					IASTArraySubscriptExpression	ArrayOperand1 = (IASTArraySubscriptExpression)Operand1;
					IASTArraySubscriptExpression	ArrayOperand2 = (IASTArraySubscriptExpression)Operand2;
					// Arrays are matched by their raw source text, so the same array written two
					// ways, such as (A) and A, is treated as two arrays.
					if (ArrayOperand1.getArrayExpression().getRawSignature().equals(ArrayOperand2.getArrayExpression().getRawSignature())) {
						//	Check constraints of dependence within the array subscripts of the same array:
						//	ARRAY[i+...] = ARRAY[i] [or] ARRAY[i+...]
						boolean bIsConstraint = false;
						String sArrayName = ArrayOperand1.getArrayExpression().getRawSignature();
						bIsConstraint = isArraySubscriptDependant(sArrayName, 
								ArrayOperand1.getArgument(),
								ArrayOperand2.getArgument());
						if (bIsConstraint) {
							HashSet<String> SetArrayConstraint = null;
							if (m_mapInitArrayConstraints.containsKey(sArrayName))
								SetArrayConstraint = m_mapInitArrayConstraints.get(sArrayName);
							else
								SetArrayConstraint = new HashSet<String>();
							// The written subscript text comes before the read one: A[i] = A[i+1]
							// stores "i < i+1" under the key "A".
							SetArrayConstraint.add(ArrayOperand1.getArgument().getRawSignature()
													+" < "+ ArrayOperand2.getArgument().getRawSignature());
							// For an existing key this puts back the same set; for a first-seen
							// array it registers the new set.
							m_mapInitArrayConstraints.put(sArrayName, SetArrayConstraint);
						}
					}
				}
			}
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}
}
