/*
 * Flags scalar variables in a loop nest that are written before they are read, as candidates for
 * scalar expansion. visit(IASTStatement) and leave(IASTStatement) keep a stack of the open for, do
 * and while loops, and the outermost one becomes RootNode. While that stack is non-empty,
 * visit(IASTExpression) classifies each name as written or read and records the offset of its
 * enclosing statement. When the outermost loop is left, the two maps are compared, any candidates
 * go into a comment inserted before RootNode, and the maps and condition operands are cleared for
 * the next loop nest.
 */
package cpd.checkers.core;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;

public class CheckScalarExpansion extends CheckVisitor {
private boolean m_bIsHaving;
private String m_sHoverInfo;
/**
 * Holds the loops currently entered; its size is the nesting depth.
 */
private Stack<IASTNode> m_stackInsideLoop;
/**
 * Maps each name to the offset of the last statement that writes it in the current loop nest.
 */
private HashMap<String,Integer> mapLValue = new HashMap<String,Integer>();
/**
 * Maps each name to the offset of the first statement that reads it in the current loop nest.
 */
private HashMap<String,Integer> mapRValue = new HashMap<String,Integer>();
/**
 * Holds the text of the first two children of each for-condition, such as `i` and `n` from `i <
 * n`; writes to these names are ignored.
 */
private OperandsSet condSet;

public CheckScalarExpansion(boolean IsExitPoint,boolean IsReportComment) {
	shouldVisitExpressions = true;
	shouldVisitStatements = true;
	m_bIsHaving = false;
	m_sHoverInfo = "";
	m_bExitPoint = IsExitPoint;
	m_bReportComment = IsReportComment;
	m_stackInsideLoop = new Stack<IASTNode>();
	mapLValue = new HashMap<String, Integer>();
	mapRValue = new HashMap<String, Integer>();
	condSet = new OperandsSet();
}
public CheckScalarExpansion(boolean IsExitPoint){
	this(IsExitPoint,true);
}
@Override
public Boolean IsHaving() {
	// m_bIsHaving is never reset, so one outermost loop with candidates marks the checker for the
	// rest of the walk.
	if(getIsReportComment() && m_bIsHaving)
		return true;
	else 
		return false;
	}

public CheckVisitor CreateNewVisitor(boolean IsExitPoint) {
	return new CheckScalarExpansion(IsExitPoint);
}

@Override
public CheckVisitor CreateNewVisitor(boolean IsExitPoint, boolean IsReportComment) {
	return new CheckScalarExpansion(IsExitPoint,IsReportComment);
}

@Override
public String MsgInfo() {
	return "Scalar expansion";
}

@Override
public String HoverInfo() {
	//Get the hover string
	return m_sHoverInfo;
}

@Override
public String ExtraInfo() {
	return HoverInfo();
}

public int visit(IASTStatement stmt) {
		if (stmt instanceof IASTForStatement || 
            stmt instanceof IASTDoStatement || 
            stmt instanceof IASTWhileStatement) {
            if (stmt instanceof IASTForStatement) {
				IASTExpression conditionExp = ((IASTForStatement)stmt).getConditionExpression();
				// A condition with fewer than two children, or none as in `for(;;)`, adds nothing.
				if (conditionExp != null && conditionExp.getChildren().length >= 2) {
					String strChild1 = conditionExp.getChildren()[0].getRawSignature();
					String strChild2 = conditionExp.getChildren()[1].getRawSignature();
					condSet.add(strChild1);
					condSet.add(strChild2);
				}
				}
			if (m_stackInsideLoop.empty())
				RootNode = stmt;
			m_stackInsideLoop.push(stmt); //track loop nesting depth
		}
		return ASTVisitor.PROCESS_CONTINUE;
}

public int leave(IASTStatement stmt)
{
	if (stmt instanceof IASTForStatement || 
            stmt instanceof IASTDoStatement || 
            stmt instanceof IASTWhileStatement) {
			
			// The size is checked before the pop, so 1 means the outermost loop is closing; inner
			// loops only pop.
			if (m_stackInsideLoop.size() == 1) {
					LinkedList<String> listLiteralExpansion = new LinkedList<String>();
			
					// A written name is listed when it is never read or when its last write
					// precedes its first read: `t = a[i];` at offset 10 and `b[i] = t;` at 30 list
					// `t`, `x = t; t = 0;` does not, and a write and read in one statement tie and
					// are not listed.
					for(Map.Entry<String,Integer> entry : mapLValue.entrySet()){
						//check forward substitution-if entry is in rvalue list check location too i.e. location of r value
						if(mapRValue.containsKey(entry.getKey())) {
							if(entry.getValue()< mapRValue.get(entry.getKey()))
								listLiteralExpansion.addLast(entry.getKey());
						}
						else
							listLiteralExpansion.addLast(entry.getKey());

					}
		
					if (listLiteralExpansion.size() > 0) {
							m_bIsHaving = true;
							m_sHoverInfo = "/*" + "\tC-OCA: Scalar expansion may need to be considered for the following scalar variables:\n";
							// Names appear in HashMap iteration order, not source order.
							for (String Literal : listLiteralExpansion) {
									m_sHoverInfo = m_sHoverInfo + "\t\t" + Literal + "\n";
							}
							
							m_sHoverInfo += "*/\n";
							
							// Each outermost loop with candidates inserts its own comment and
							// replaces the stored text.
							m_sHoverString.insertCommentBeforNode(RootNode,m_sHoverInfo);
					}
					// The next outermost loop starts with no names.
					mapLValue.clear();
					mapRValue.clear();
					condSet.clear();
			}
		m_stackInsideLoop.pop();
	}
  return ASTVisitor.PROCESS_CONTINUE;
}


/**
 * Has no null check, so the node must have a statement ancestor.
 */
private IASTStatement getEnclosingStatement(IASTNode expr) {
	IASTNode EnclosingNode = expr.getParent();
	while(!(EnclosingNode instanceof IASTStatement)) {
		EnclosingNode = EnclosingNode.getParent();
	}
	return (IASTStatement)EnclosingNode;
}

/**
 * Returns the nearest expression or declarator ancestor, or null when the climb passes the root
 * without meeting either.
 */
private IASTNode getEnclosingExpression(IASTNode expr) {
	IASTNode EnclosingNode = expr.getParent();
	while(!(EnclosingNode instanceof IASTExpression) &&  !(EnclosingNode instanceof IASTDeclarator) &&
							EnclosingNode!=null) {
		EnclosingNode = EnclosingNode.getParent();
	}
	return EnclosingNode;
}

public int visit(IASTExpression expr) {
       boolean bLValue = false;
       boolean bRValue = false;
       // Only names inside a loop count; outside any loop there may be no statement to climb to.
       if (expr instanceof IASTIdExpression && !m_stackInsideLoop.empty()) {
               IASTNode EnclosingExpression = getEnclosingExpression(expr);
               if(EnclosingExpression instanceof IASTBinaryExpression) {
                       IASTBinaryExpression BinaryExpression = (IASTBinaryExpression)(EnclosingExpression);
                       if (BinaryExpression.isLValue() &&
                                       BinaryExpression.getOperand1().getRawSignature().contains(expr.getRawSignature()))
                                               bLValue = true;
                       // Containment is textual, so the left `s` in `s = s + x` also counts as
                       // read because `s + x` contains `s`.
                       if (BinaryExpression.getOperand2().getRawSignature().contains(expr.getRawSignature()))
                               bRValue = true;
               } else
                       if (EnclosingExpression instanceof IASTUnaryExpression) {
                               // ++ and -- write their operand; other unary operators only read it.
                               bLValue = COperatorGroup.IsUnaryModifier(((IASTUnaryExpression) EnclosingExpression).getOperator());
                               bRValue = !bLValue;
                       } else
                               if (EnclosingExpression instanceof IASTDeclarator) {
                                       bLValue = true;
                               } else
                                       if (EnclosingExpression == null) {
                                               // With no expression or declarator above it, as for
                                               // a name standing alone as an if condition, the name
                                               // counts as read.
                                               bRValue = true;
                                       }

               // Writes to a for-condition name, such as `i++` with `i < n`, are dropped so loop
               // counters are not reported; reads of them still count.
               check1: if(bLValue) {
			       					for(Object co : condSet) {
			       			    		if(expr.getRawSignature().equals(co)) {
			       			    			bLValue = false;
			       			    			break check1;
			       			    		}
			       			    	}
       			    	}
               IASTStatement EnclosingStatement = getEnclosingStatement(expr);
               // Reads and writes are ordered by this offset, so two uses within one statement
               // share the same value.
               int iStatementLocation = EnclosingStatement.getNodeLocations()[0].getNodeOffset();
               // A later write of the same name overwrites the earlier offset; a read keeps the
               // offset of the first one.
               if (bLValue)
                       mapLValue.put(expr.getRawSignature(), iStatementLocation);
               if (bRValue)
                       mapRValue.putIfAbsent(expr.getRawSignature(), iStatementLocation);
       }
       return ASTVisitor.PROCESS_CONTINUE;
}

}
