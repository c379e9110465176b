package cpd.checkers.core;

import org.eclipse.cdt.core.dom.ast.IASTArraySubscriptExpression;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;

/**Check that detects simple parallelizable for loops:
 * assignments whose left operands are not read on the right side
 * and that use no compound assignments or unary modifiers.
 *
 */
public class CheckExpressions extends CheckVisitor {

	/**Constructor
	 * 
	 * @param IsExitPoint	:This value is use to indicate type of check point
	 * 						:If this check point is exit point when it is true, and false otherwise.
	 * @param IsReportComment : True if comment associate with this check shoud be report, and false otherwise
	 * 
	 * a check point Is an exit point by default, otherwise if more than one check point is defined, the second will not be counted.	
	 */
	public CheckExpressions(boolean IsExitPoint,boolean IsReportComment) {
		shouldVisitExpressions = true;
		shouldVisitStatements = true;
		m_bCompoundAssignmentUsed = false;	// set to false initially
		m_bUnaryExpressionUsed = false;	// set to false initially	
		m_lValues = new OperandsSet();
		m_rValues = new OperandsSet();

		m_bExitPoint = IsExitPoint;
		m_bReportComment = IsReportComment;
	}
	
	/**Constructor
	 * 
	 * @param IsExitPoint	:This value is use to indicate type of check point
	 * 						:If this check point is exit point when it is true, and false otherwise.
	 * 
	 * a check point Is an exit point by default, otherwise if more than one check point is defined, the second will not be counted.	
	 */
	public CheckExpressions(boolean IsExitPoint) {
		this(IsExitPoint,true);
	}
	
	
	
	/**
	 * Compares the two operands of one assignment. It returns false when both have children and
	 * their first children (the array names) differ. If either side has fewer than two children,
	 * as with a plain variable, there is no subscript to compare and it returns true.
	 */
	private boolean IndexChecking(IASTExpression left, IASTExpression right){
	
		String leftIndexName = "";
		String rightIndexName = "";
		
		if (left.getChildren().length>0 && right.getChildren().length>0){
			if (!left.getChildren()[0].getRawSignature().equals(right.getChildren()[0].getRawSignature()))
				return false;
		}
		
		if (left.getChildren().length >= 2 && right.getChildren().length>=2){
			
			// The first child of the subscript, e.g. i in a[i+1].
			if (left.getChildren().length>1 && left.getChildren()[1].getChildren().length>0 && left.getChildren()[1].getChildren()[0]!=null)
			 leftIndexName = left.getChildren()[1].getChildren()[0].getRawSignature();
			
			 if(right.getChildren().length>1 && right.getChildren()[1].getChildren().length>0  && right.getChildren()[1].getChildren()[0]!=null)
			 rightIndexName = right.getChildren()[1].getChildren()[0].getRawSignature();
			
			int index1 = 0;
			int index2 = 0;

			if (left.getChildren().length>1 ){
				
				// A subscript with a single child, such as a[i], has offset 0.
				if(left.getChildren()[1].getChildren().length == 1){
					index1 = 0;
				}
				else if(left.getChildren()[1].getChildren().length > 1 && left.getChildren()[1].getChildren()[1]!=null){
					// The offset is parsed only when its text is a decimal literal, with or without
					// a suffix. So a[i+3] and a[i+3u] give 3, while a[i+k] and a[i+2*k] keep 0.
					// the index offset is only parsed when it is a numeric literal
					if(left.getChildren()[1].getChildren()[1].getRawSignature().matches("\\d+[uUlL]*"))
					index1 = Integer.parseInt(left.getChildren()[1].getChildren()[1].getRawSignature().replaceAll("[uUlL]+$", ""));	
				}
				
				// The check at the top of this block guarantees both sides have at least two
				// children, so index 1 exists here.
				if(right.getChildren()[1].getChildren().length == 1){
					index2 = 0;}
				else if(right.getChildren().length > 1 && right.getChildren()[1].getChildren().length > 1 && right.getChildren()[1].getChildren()[1]!=null){
					if(right.getChildren()[1].getChildren()[1].getRawSignature().matches("\\d+[uUlL]*"))
					index2 = Integer.parseInt(right.getChildren()[1].getChildren()[1].getRawSignature().replaceAll("[uUlL]+$", ""));	
				}
				// compare the direction and size of the index offsets on both sides
				if(!left.getRawSignature().contains("+") && right.getRawSignature().contains("+"))
					return true;
				else if(left.getRawSignature().contains("+") && right.getRawSignature().contains("+")){
						if(index2 > index1)
						return true;
						else 
						return false;
				}
				else if(left.getRawSignature().contains("-") && !right.getRawSignature().contains("-"))
					return true;
				else if(left.getRawSignature().contains("-") && right.getRawSignature().contains("-") )
					if(index2 < index1)
					return true;
			}
			return false;
		}	
		else{
			return true;
		}
	}
	
	/**
	 * Function which is overide to perform a check on expressions.
	 *
	 * @param expr Expression
	 * 
	 */
	public int visit(IASTExpression expr) {
		if(expr instanceof IASTBinaryExpression)
		{
				IASTBinaryExpression BinaryExp = (IASTBinaryExpression) expr;		
		
				int nOperatorType = BinaryExp.getOperator();		
		
				if (COperatorGroup.IsCompoundAssignmentOperator(nOperatorType))
				{			
				// Counts the assignment only when the left side's first child differs from the
				// whole left side, e.g. a[i] (child a). A plain x is its own single child, so it
				// is neither counted nor recorded.
				if(!BinaryExp.getOperand1().getChildren()[0].getRawSignature().equals(BinaryExp.getOperand1().getRawSignature()))	{				
					m_nExpressionCounter++;  
				
				// Only the array name is kept as the left value, not the full subscript.
				m_lValues.add(BinaryExp.getOperand1().getChildren()[0].getRawSignature());	
			
				// One failing assignment rejects the whole loop, because Left_index is never set
				// back to true.
				if(!IndexChecking(BinaryExp.getOperand1(),BinaryExp.getOperand2()))
					Left_index = false;
				
				// A right side with one child, or a subscript, is stored as its whole text, e.g.
				// a[i+1]. Anything else is split into operands by ExpressionExtractor.
				if(BinaryExp.getOperand2().getChildren().length == 1 || (BinaryExp.getOperand2() instanceof IASTArraySubscriptExpression))
					{				
						m_rValues.add(BinaryExp.getOperand2().getRawSignature());
					}
				else{
					ExpressionExtractor ExtractorVisitor = new ExpressionExtractor(m_rValues);
					BinaryExp.getOperand2().accept(ExtractorVisitor);				
				}
			}
			}
				else {
					if (COperatorGroup.IsCompoundAssignmentOperator(BinaryExp.getOperator()))
					{
						m_bCompoundAssignmentUsed = true;
						return PROCESS_SKIP;	
					}	
				}
			}
			else if (expr instanceof IASTUnaryExpression) {
				
				// A unary operator classed as a modifier rejects the loop. Its operands are not
				// visited.
				IASTUnaryExpression UnaryExp = (IASTUnaryExpression) expr;
				int nOperType = UnaryExp.getOperator();
				if (COperatorGroup.IsUnaryModifier(nOperType)) {		
					m_bUnaryExpressionUsed = true;
					return PROCESS_SKIP;
				}
			}
				
		return PROCESS_CONTINUE;
	}
	
	
	/**
	 * Function which is overide to perform a check on statements.
	 *
	 * @param stmt Statement
	 * 
	 */
	public int visit(IASTStatement stmt) 
	{
		// Only the first visited statement sets RootNode. When the visitor is run on a loop body,
		// that statement is the body itself, so RootNode becomes the for statement.
		if (!m_bFirstTimeVisiting )
		{
			RootNode = stmt.getParent();
			m_bFirstTimeVisiting = true;
		}
		
	return PROCESS_CONTINUE;
	}
	
	/**
	 *	Function used to create new visitor 
	 *
	 * @param IsExitPoint 
	 */
	public CheckVisitor CreateNewVisitor(boolean IsExitPoint)
	{
		return new CheckExpressions(IsExitPoint);
	}	
	
	/**
	 *	Function used to create new visitor 
	 *
	 * @param IsExitPoint
	 * @param IsReportComment : True if comment associate with this check shoud be report, and false otherwise
	 */
	@Override
	public  CheckVisitor CreateNewVisitor (boolean IsExitPoint,boolean IsReportComment)
	{
		return new CheckExpressions (IsExitPoint,IsReportComment);
	}
	
	
	/**
	 *	Return if the visited loop is simple parallelizable, and mark the current loop as sampled if so
	 */
	private Boolean IsSimpleParallezible()
	{
		// A loop qualifies only if no recorded left name also appears on the right, no rejecting
		// flag is set, and at least one assignment was counted.
		OperandsSet intersection = OperandsSet.intersection(m_lValues,m_rValues);
		if(intersection.isEmpty() && !m_bCompoundAssignmentUsed && Left_index && !m_bUnaryExpressionUsed && m_nExpressionCounter >0 ){
			already_sample[loop_num] = true;
		}
		// loop_num advances on every call, whether or not the loop qualifies. already_sample is
		// marked at the index held before the increment.
		loop_num++;
		if(intersection.isEmpty() && !m_bCompoundAssignmentUsed && Left_index && !m_bUnaryExpressionUsed && m_nExpressionCounter >0 ){
				return true;
		}
		return false;
	}
	
	/**
	 *	Return if current visitor is having an info (comment and report type of problem)
	 */	
	@Override
	public  Boolean IsHaving()
	{
		// The report flag is tested first, so IsSimpleParallezible, and its loop_num step, runs
		// only when reporting is enabled.
		if ((getIsReportComment() == true) && IsSimpleParallezible())
			return true;			
		else 
		return false;
	}
	
	@Override
	public String MsgInfo()
	{
		return "Simple parallelzable loop";
	}
	
	@Override
	public String HoverInfo()
	{
		String sHoverInfo = String.format("/*	C-OCA: Simple parallelizable loop.\n	Can be parallelized by defining an init array for: %s.\n	(see more details at: http://docs.loopadvisor.example/omp-transformations.html#_Toc461635025 )*/\n", m_lValues.toString() );
		// Writes the hover comment before RootNode. This must happen before CheckForVisitor
		// replaces RootNode with the loop statement.
		m_sHoverString.insertCommentBeforNode(RootNode,sHoverInfo);
		return MsgInfo();
	}

	
	@Override
	public String ExtraInfo()
	{
		return 
"One can add an initialization loop and then use the OMP pragma directive to parallelize the loop. \n" + 
"See example below: \n" +
"For the following original sequential loop: \n" + 
"for (int i=0; i<100; i++) \n" + 
"{ \n" +
"array[i] += array[i+C];   \\\\ C is a constant value larger than 0\n" + 
"x= i+C;\n"+
"} \n" +
"\n" + 
" One can transform it into the following 2 parallelizable loops:\n" + 
"\n" + 
" array_t initArray[100]; \n" + 
"\n" + 
" #pragma omp parallel for \n" + 
"for (int i=0; i<100; i++) \n" +
" {\n" +
 "initArray[i] = array[i];" +
"\n" + 
" initX[i] = x;\n"+
" }\n" + 
"\n" + 
" #pragma omp parallel for \n" + 
"for (int i=0; i<100; i++) \n" +
"{\n" +
"array[i] = initArray[i] + initArray[i+C]; \n" + 
"initX[i]=i+c;\n"+
"}\n" + 
"x=initX[99];";
	}
	
	
	OperandsSet m_lValues;					//left operands
	OperandsSet m_rValues;					//right operands

	int m_nExpressionCounter; 		//Variable to track number of expressions in check
	
	private Boolean m_bFirstTimeVisiting = false;

	Boolean m_bCompoundAssignmentUsed;			// compound assignment expressions
		// to track if actual loop uses unary expression
	Boolean m_bUnaryExpressionUsed;					//unary expressions
	Boolean Left_index = true;
}
