package cpd.checkers.core;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTArraySubscriptExpression;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;

/**
 * Collects written and read operands of each assignment; suggests distribution when at least two
 * distinct operands are written and none of them is written twice.
 */
public class CheckLoopDistribution extends CheckVisitor {

		OperandsSet	m_lValues;
		OperandsSet	m_rValues;
		OperandsDependencyHash m_OperandsHashMap;
		Boolean		m_bIsTransitivityFound;
		Boolean		m_bCompoundAssignmentUsed;
		Boolean		m_bUnaryExpressionUsed;
		Boolean		already_exist=false;
		Boolean		m_lValues_size=false;
		OperandsSet	m_setDiscarded;
		private Boolean m_bFirstTimeVisiting = false;
			
		public CheckLoopDistribution(boolean IsExitPoint, boolean IsReportComment) {
			shouldVisitExpressions = true;
			shouldVisitStatements = true;
			
			m_lValues = new OperandsSet();
			m_rValues = new OperandsSet();
			m_OperandsHashMap =new OperandsDependencyHash();
			m_bIsTransitivityFound = false;
			m_bCompoundAssignmentUsed = false;
			m_bUnaryExpressionUsed = false;
            m_setDiscarded = new OperandsSet();
			m_bExitPoint = IsExitPoint;
			m_bReportComment = IsReportComment;
		}
		
		public CheckLoopDistribution(boolean IsExitPoint) {
			this(IsExitPoint, true);
		}
		
	@Override
	public int visit(IASTExpression expr) {
		String operand1=new String();
		String operand2=new String();
		OperandsSet operand2set = new OperandsSet();
		if (expr instanceof IASTBinaryExpression) {
			IASTBinaryExpression 	BinaryExp = (IASTBinaryExpression)expr;
			int nOperatorType = BinaryExp.getOperator();
			
			//an assignment whose left operand has at least one child
			if (BinaryExp.getOperand1().getChildren().length > 0 && (COperatorGroup.IsAssignmentOperator(nOperatorType) || COperatorGroup.IsCompoundAssignmentOperator(nOperatorType))){
				//deal with the left side of the = sign - add the operand to the left side set of operands
				operand1 = BinaryExp.getOperand1().getChildren()[0].getRawSignature();
				// Sticky: once any lvalue repeats, IsDistributional returns false for the rest of
				// this visitor.
				if (m_lValues.contains(operand1))
					already_exist=true;
				m_lValues.add(operand1);
				//deal with the right side of the = sign - add the operand(s) to the right side set of operands
				if (BinaryExp.getOperand2().getChildren().length!=1 && !(BinaryExp.getOperand2() instanceof IASTArraySubscriptExpression)){
					ExpressionExtractor ExtractorVisitor = new ExpressionExtractor(operand2set);
					//collect the operands of the complex expression into an operands set
					BinaryExp.getOperand2().accept(ExtractorVisitor);
				}else{
					//one element in the body of binary expression can be a simple expression or an array expression( Ex: A[i])
					operand2 = BinaryExp.getOperand2().getRawSignature();
					operand2set.add(operand2);
				}
				// Iterates a copy because the loop body changes operand2set.
				OperandsSet it = (OperandsSet) operand2set.clone();
				//check for transitivity relation in the body of the above for loop
				for (String str: it){
					if (m_OperandsHashMap.get(str)!=null){
						operand2set.remove(str);
						operand2set.addAll(m_OperandsHashMap.get(str));
						m_bIsTransitivityFound = true;
						m_setDiscarded.add(str);
					}
				}
				m_rValues.addAll(operand2set);
				m_OperandsHashMap.put(operand1, operand2set);
				return ASTVisitor.PROCESS_CONTINUE;
				//Take care of compound expressions
			}else if (COperatorGroup.IsCompoundAssignmentOperator(nOperatorType)){
				m_bCompoundAssignmentUsed = true;

				// Skipping the subtree keeps its operands out of both sets.
				return ASTVisitor.PROCESS_SKIP;
			}
		}
		//take care of unary expressions
		else if (expr instanceof IASTUnaryExpression){
			IASTUnaryExpression UnaryExp = (IASTUnaryExpression) expr;
			int nOperType = UnaryExp.getOperator();
			if (COperatorGroup.IsUnaryModifier(nOperType)){
				m_bUnaryExpressionUsed = true;
				return ASTVisitor.PROCESS_SKIP;	
			}
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}
		
	
	public int visit(IASTStatement stmt) {
		// Only the first statement visited sets RootNode, and the comment goes before its parent.
		if (!m_bFirstTimeVisiting) {
			RootNode = stmt.getParent();
			m_bFirstTimeVisiting = true;
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}
	
	//if there is at most one left-side operand or a left-side operand
	//is assigned more than once, there is no distribution.
	//Otherwise there is a distribution that can run in parallel.
	Boolean IsDistributional(){
		
		// Sticky like already_exist. A[i]=i; B[i]=A[i] gives lvalues {A, B} with no repeat, so the
		// result is true.
		if (m_lValues.size()<=1)

			m_lValues_size = true;
		

		if (m_lValues_size || already_exist){
			return false;
		}
		else{
			
			return true;
		}
	}
		
		
	
	
	public CheckVisitor CreateNewVisitor(boolean IsExitPoint) {
		return new CheckLoopDistribution(IsExitPoint);
	}
	
	@Override
	public CheckVisitor CreateNewVisitor(boolean IsExitPoint,
			boolean IsReportComment) {
		return new CheckLoopDistribution(IsExitPoint, IsReportComment);
	}

	@Override
	public Boolean IsHaving() {
		if (getIsReportComment() && this.IsDistributional())
			return true;
		else
			return false;
	}

	@Override
	public String MsgInfo() {
		return "Loop distribution";
	}

	@Override
	public String HoverInfo() {
		String sHoverInfo = "/*\tC-OCA: Loop distribution\n\tLoop may be split into several loops to be parallelized separately. \n\tSplit the loop and re-apply C-OCA comments to try and parallelize each loop separately. \n\t(see more details at: http://docs.example/omp-transformations.html#_Toc461635028) */\n";
		// Inserts the comment as a side effect of this call; it returns only the short message.
		m_sHoverString.insertCommentBeforNode(RootNode, sHoverInfo);
		return this.MsgInfo();
	}

	@Override

	public String ExtraInfo() {
		// m_setDiscarded lists the intermediate operands removed by the transitivity step.
		return "\nIn this case you can discard "+m_setDiscarded.toString()+ 
				"\nOne can split the loop into multiple smaller loops and then add the OpenMP pragma directive to Parallelize them. \n"+
				"See the following example\n  "+
				
				"\n For the given loop below: \n"+
				"for (i=0; i<100; i++) "+
				"{ \n "+
				"  A[i] = i; \n "+
				"  B[i] = A[i] \n "+
				"}   \n \n"	+
				
				" We can transform it into the following two loops: \n"+
				"for (i=0; i<100; i++) "+
				"{ \n "+
				"  A[i] = i; \n "+
				"}   \n "+
				"for (i=0; i<100; i++) "+
				"{ \n "+
				"  B[i] = A[i] \n "+
				"}   \n \n"	+
				
				
				" And now, we can parallelize them using the OpenMP pragma as follows: \n\n"+
				"#pragma omp parallel for \n"+
				"for (i=0; i<100; i++) "+
				"{ \n "+
				"  A[i] = i; \n "+
				"}   \n "+
				"\n #pragma omp parallel for \n"+
				"for (i=0; i<100; i++) "+
				"{ \n "+
				"  B[i] = A[i] \n "+
				"}   \n \n"	;
	}

}
