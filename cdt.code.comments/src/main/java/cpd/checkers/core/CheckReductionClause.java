package cpd.checkers.core;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;

public class CheckReductionClause extends CheckVisitor {
	
	/**
	 * Counts compound assignments over the whole walk; only exactly one qualifies, so `s += a[i];
	 * p *= b[i];` reaches 2 and is not reported.
	 */
	private int m_nExpressionCounter;
	private Boolean	m_bHasAssigmentExpressions;
	private String m_strVarName;
	private String m_strOperator;
	private Boolean m_bUnaryExpressionUsed;
	/**
	 * Stays false until the first statement is visited, so RootNode is set once and never moved by
	 * later statements.
	 */
	private Boolean m_bFirstTimeVisiting = false;
	/**
	 * Chooses the hover wording: reduction for a bare scalar target, parallel prefix otherwise.
	 */
	private Boolean m_bIsScalarVar = false;

	public CheckReductionClause(boolean IsExitPoint, boolean IsReportComment) {
		shouldVisitExpressions = true;
		shouldVisitStatements = true;
		m_nExpressionCounter = 0;
		m_bHasAssigmentExpressions = false;
		m_bUnaryExpressionUsed     = false;
		m_bIsScalarVar			   = false;
		m_strVarName               = new String("");
		m_strOperator              = new String("");
		m_bExitPoint = IsExitPoint;
	}
	
	public CheckReductionClause(boolean IsExitPoint){
		this(IsExitPoint,true);
	}
	
	public int visit(IASTExpression expr) {
		if(expr instanceof IASTBinaryExpression) {
			IASTBinaryExpression  BinaryExp = (IASTBinaryExpression) expr;
			int nOperatorType = BinaryExp.getOperator();
			if(COperatorGroup.IsAssignmentOperator(nOperatorType)) {
				m_bHasAssigmentExpressions = true;
				// Skipping the subtree means compound assignments nested inside a plain
				// assignment, as in `a = (b += c)`, are never counted.
				return ASTVisitor.PROCESS_SKIP;
			}
			if(COperatorGroup.IsCompoundAssignmentOperator(nOperatorType)) {
				m_nExpressionCounter++;
				// Only the first compound assignment is recorded; later ones only raise the
				// counter and so disqualify the loop.
				if(m_nExpressionCounter==1) {
					m_strVarName       = BinaryExp.getOperand1().getChildren()[0].getRawSignature();
					m_strOperator      = COperatorGroup.CompoundAssignmentToString(nOperatorType);
					// For `s += x` the left operand's first child has text `s`, equal to the whole
					// operand, so the target is scalar; for `X[i] *= X[i-1]` the first child is
					// `X` while the operand is `X[i]`, so `X` is kept as the name and the scalar
					// flag stays false.
					if (BinaryExp.getOperand1().getChildren()[0].getRawSignature().equals(BinaryExp.getOperand1().getRawSignature()))
						m_bIsScalarVar = true;
				}
			}		
		}
		else 
			if (expr instanceof IASTUnaryExpression) {
				IASTUnaryExpression UnaryExp = (IASTUnaryExpression)expr;
				int nOperType = UnaryExp.getOperator();
				// A unary modifier, as COperatorGroup classes it, disqualifies the loop; other
				// unary operators let the walk continue into their operand.
				if (COperatorGroup.IsUnaryModifier(nOperType)) {
					m_bUnaryExpressionUsed = true;
					return ASTVisitor.PROCESS_SKIP;
				}
			}
		return ASTVisitor.PROCESS_CONTINUE;
	}
	
		public int visit(IASTStatement stmt) {
		if (!m_bFirstTimeVisiting) {
			// HoverInfo places its comment before this node.
			RootNode = stmt.getParent();
			m_bFirstTimeVisiting = true;
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}
	
	Boolean IsHavingReductionClause() {
		Boolean retval;
		// Example: `sum += a[i];` alone passes, while `sum += a[i]; i++;` fails on the unary
		// modifier.
		if(m_nExpressionCounter==1 && !m_bHasAssigmentExpressions && !m_bUnaryExpressionUsed)
			retval = true;
		else 
			retval = false;
		return retval;
	}

	@Override
	public Boolean IsHaving() {
		if(getIsReportComment() && IsHavingReductionClause())
			return true;
		else
			return false;
	}

	/**
	 * A fresh instance starts with a zero counter, cleared flags and no RootNode.
	 */
	public CheckVisitor CreateNewVisitor(boolean IsExitPoint) {
		return new CheckReductionClause(IsExitPoint);
	}

	@Override
	public CheckVisitor CreateNewVisitor(boolean IsExitPoint,boolean IsReportComment) {
		return new CheckReductionClause(IsExitPoint,IsReportComment);
	}

	@Override
	public String MsgInfo() {
		return "Loop Recurrence";
	}

	@Override
	public String HoverInfo() {
		String sHoverInfo;
		//Get the hover string
		if(m_bIsScalarVar) { 
			sHoverInfo = String.format("/*" + "\tC-OCA: Loop containing paralellizable scalar reduction.\n" +
											 "\tCan be parallelized by the omp reduction directive " +
											 "\ton variable '%s' with operator '%s' \n" +
											 "\t(for more details see: http://www.docs-site.example/omp-transformations.html#_Toc461635029) */\n", m_strVarName,m_strOperator);
		}
		else {
			sHoverInfo = String.format("/*" + "\tC-OCA: Loop containing paralellizable recurrence.\n" +
										 	  "\tCan be parallelized by parallel prefix " +
										 	  "\ton array '%s' with operator '%s' \n" +
										 	  "\t(for more details see: http://www.docs-site.example/omp-transformations.html#_Toc461635029) */\n", m_strVarName,m_strOperator);
		}	
		// Inserting the text is a side effect of this call; the return value is only the short
		// message.
		m_sHoverString.insertCommentBeforNode(RootNode, sHoverInfo);
		return MsgInfo();
	}

	@Override
	public String ExtraInfo() {
		// The two %s slots take the operator and then the variable name, giving "reduction ( * : a
		// )".
		String strInfo = String.format("#pragma omp parallel for reduction ( %s : %s )"
				+ "\n\nFor cumulative array operations of the following form:"
				+ "\n\tfor(i=1; i<n; i++) {"
				+ "\n\t\tX[i] *= X[i-1];"
				+ "\n\t}"
				+ "\nNeed to consider the following parallelization code which requires logarithmic number of sequential steps assuming n is a power of 2:"
				+ "\n\tfor(j=1; j<log(n); j++) {"
				+ "\n\t\t#pragma omp parallel for"
				+ "\n\t\tfor (i=2^(j-1)+1; i<n; i++) {"
				+ "\n\t\t\tX[i] *= X[i-2^(j-1)];"
				+ "\n\t\t}"  
				+ "\n\t}\n"
				+ "\nYou can add the OpenMp pragma for Parallization \n#pragma omp parallel for reduction " +
				"Example: Before \n"+""+
				"for(i=0;i<10;i++)"+"\n{"+"\n\ta*=A[i];"+"\n}"+"\n"+"Example: After \n"+
				"#pragma omp parallel for reduction( * : a )"+
				"\n"+
				"for(i=0;i<10;i++)"+"\n{"+"\n\ta*=A[i];"+"\n}"+"\n"+
				"In this case you should add",m_strOperator,m_strVarName);
		return strInfo;
	}

}
