/*
 * Judges whether the expressions under a node are free of cross-iteration dependencies by
 * recording assignment targets and source operands as raw source strings while the tree is walked.
 * After the walk, IsDependencyFree requires at least one assignment, no shared string between the
 * two operand sets, no unary modifier, no compound assignment to a simple target, and no
 * assignment whose sides share the same first child. IsHaving adds the report-comment flag to that
 * verdict. HoverInfo inserts an OpenMP suggestion before the parent of the first statement met.
 */
package cpd.checkers.core;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTArraySubscriptExpression;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;

public class CheckDependenciesVisitor extends CheckVisitor {
	OperandsSet m_lValues; // left assignment operands set
	OperandsSet m_rValues; // right assignment operands set
	Boolean m_bCompoundAssignmentUsed; // early detection of compound
										// assignment
	Boolean m_bUnaryExpressionUsed;// early detection of unary expressions
	/**
	 * Starts true and can only turn false, once any assignment's two operands share the same first
	 * child text.
	 */
	Boolean Left_index=true;
	int m_nExpressionCounter; // early detection of no expressions
	/**
	 * Makes visit(IASTStatement) capture RootNode from the first statement only.
	 */
	private Boolean m_bFirstTimeVisiting = false;
	// constructor
	public CheckDependenciesVisitor(boolean IsExitPoint,boolean IsReportComment) {
		// m_nExpressionCounter keeps its default of zero until an assignment is seen.
		shouldVisitExpressions = true;
		shouldVisitStatements = true;
		m_bCompoundAssignmentUsed = false;
		m_bUnaryExpressionUsed = false;
		m_lValues = new OperandsSet();
		m_rValues = new OperandsSet();
		this.m_bExitPoint = IsExitPoint;
		this.m_bReportComment=IsReportComment;
	}
	public CheckDependenciesVisitor(boolean IsExitPoint) {
		this(IsExitPoint,true);
	}
	@Override
	public boolean isAdditionalInfoLink(){
		return true;
	}
	private boolean IndexChecking (IASTExpression left,IASTExpression right){
		// Compares the source text of each operand's first child. For 'x[i] = x[i-1]' both first
		// children are 'x', so this returns false; an operand with no children always yields true.
		if (left.getChildren().length>0 && right.getChildren().length>0 && left.getChildren()[0].getRawSignature().equals(right.getChildren()[0].getRawSignature()))
			return false;
		return true;
	}
	public int visit(IASTExpression expr) {
		if (expr instanceof IASTBinaryExpression) {
			IASTBinaryExpression BinaryExp = (IASTBinaryExpression) expr;
			int nOperatorType = BinaryExp.getOperator();
			if (COperatorGroup.IsAssignmentOperator(nOperatorType)
					|| COperatorGroup.IsCompoundAssignmentOperator(nOperatorType)) {
				m_nExpressionCounter++;
				m_lValues.add(BinaryExp.getOperand1().getRawSignature());
				if (!IndexChecking(BinaryExp.getOperand1(), BinaryExp.getOperand2()))
					Left_index=false;
				// A single-child or subscript source such as 'c[i]' is stored whole; a larger one
				// such as 'c[i] + d' is walked by ExpressionExtractor, which fills m_rValues.
				if ((BinaryExp.getOperand2().getChildren().length == 1)
						|| (BinaryExp.getOperand2() instanceof IASTArraySubscriptExpression)) {
					m_rValues.add(BinaryExp.getOperand2().getRawSignature());
				} else {
					ExpressionExtractor ExtractorVisitor = new ExpressionExtractor(
							m_rValues);
					BinaryExp.getOperand2().accept(ExtractorVisitor); // operand
				}
			}
			if (COperatorGroup.IsCompoundAssignmentOperator(nOperatorType)
					&& (BinaryExp.getOperand1().getChildren().length == 1)) {
				// For a one-child target, as 's' in 's += x' whose only child is its name, the
				// target has already been added above; PROCESS_SKIP keeps the walk out of this
				// expression's operands.
				m_bCompoundAssignmentUsed = true;
				return ASTVisitor.PROCESS_SKIP;
			}
		} else if (expr instanceof IASTUnaryExpression) {
			IASTUnaryExpression UnaryExp = (IASTUnaryExpression) expr;
			int nOperType = UnaryExp.getOperator();
			if (COperatorGroup.IsUnaryModifier(nOperType)) {
				m_bUnaryExpressionUsed = true;
				return ASTVisitor.PROCESS_SKIP;
			}
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}

	public int visit(IASTStatement stmt) {
		if (!m_bFirstTimeVisiting){
			// HoverInfo inserts its text before this node, so it needs a prior walk that met a
			// statement.
			RootNode=stmt.getParent();
			m_bFirstTimeVisiting=true;
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}

	public CheckVisitor CreateNewVisitor(boolean IsExitPoint) {
		return new CheckDependenciesVisitor(IsExitPoint);
	}
	public CheckVisitor CreateNewVisitor(boolean IsExitPoint,boolean IsReportComment){
		return new CheckDependenciesVisitor(IsExitPoint,IsReportComment);
	}
	private Boolean IsDependencyFree() {
		// Example: 'b[i] = c[i];' gives left {b[i]} and right {c[i]}, first children 'b' and 'c'
		// differ and the counter is 1, so the result is true; 'b[i] = b[i-1];' fails through
		// Left_index.
		OperandsSet intersection = OperandsSet.intersection(m_lValues, m_rValues);
		if (intersection.isEmpty() && !m_bCompoundAssignmentUsed && Left_index && !m_bUnaryExpressionUsed	&& (m_nExpressionCounter > 0))
			return true;
		return false;
	}
	public Boolean IsHaving() {
		// When reporting is off this returns false without evaluating the operand sets.
		if(getIsReportComment()&& IsDependencyFree())
			return true;
		return false;
	}
	public String MsgInfo() {
		return "No loop dependency";
	}
	public String HoverInfo() {
		String sHoverInfo="/*\tC-OCA: No cross-iteration dependencies\n" +
		  "\tCan be parallelized by adding the OpenMP statement as follows: */\n" +
		  "#pragma omp parallel for \n";
		m_sHoverString.insertCommentBeforNode(RootNode,sHoverInfo);
		return MsgInfo();
	}
	public String ExtraInfo() {
		// Fixed guidance text that does not depend on what the walk recorded.
		return  "Potentially no cross-iterations' dependencies in the loop:\n" +
				"If loop does not contain 'return' or 'break' statements then one can simply add the OpenMP " +
				"pragma for parallelication before the loop as follows:\n" +
				"#pragma omp parallel for private(<list all loop's local variables separated by a comma>)\n" +
				"\nOriginal loop example:\n" +
				"for (int i=0; i<100; i++)\n" +
				"{ \n" +
				"\tAarray[i] += i; \n" +
				"\tBarray[i] = 0; \n" +
				"} \n" +
				" \n" +
				"Parallelized loop example using OpenMP pragma\n"+
				"#pragma omp parallel for private(i)\n" +
				"for (int i=0; i<100; i++)\n" +
				"{ \n" +
				"\tAarray[i] += i; \n" +
				"\tBarray[i] = 0; \n" +
				"}\n" +
				"\n" +
				"Handling loops containing break statements:\n" +
				"OpenMP does not support loops containing 'break' or 'return' statements such as the following loop:\n"+ 
				"\n"+
				"#pragma omp parallel for private(i)\n" +
				"for (i=0; i<N; i++)\n" +
			 	"\t// loop body (1st part)\n" +
			 	"\tif (cond(i))\n" +
			 	"\t{" +
			 	"\t\tbreak;\t// -> this break statement produces a compilation error" +
			 	"\t}" +
			 	"\t// loop body (2nd part)\n" +
			 	"}\n"+ 
			 	"\n"+
			 	"The above loop can be enabled in OpenMP by emulating the break statement as follows:\n"+ 
			 	"\n"+
			 	"#define CHUNK_I\t\t (omp_get_thread_num()*N / omp_get_num_threads())\n" +
			 	"#define CHUNK_I_PLUS_1((omp_get_thread_num()+1)*N / omp_get_num_threads())\n" +
			 	"int iCond = -1;\n" +
			 	"#pragma omp parallel private(i)\n" +
			 	"{\n" +
			 	"\tint i;\n" +
			 	"\tint stop;\n" +
			 	"\tfor (i=CHUNK_I; i < CHUNK_I_PLUS_1 && iCond < 0; i++)\n" +
			 	"\t{\n" +
			 	"\t\t// loop body (1st part)\n" +
			 	"\t\tif (cond(i))\n" +
			 	"\t\t{\n" +
			 	"\t\t\tiCond = i;\n" +
			 	"\t\t}\n" +
			 	"// loop body (2nd part)\n" +
			 	"\t}\n" +
			 	"}";
	}
}
