/*
 * Looks for a loop whose body holds a single if statement testing the loop variable against a
 * bound, which suggests peeling the first or last iterations off the loop. visit(IASTStatement)
 * reads the iterator and bound text from any for statement that is the direct parent of a visited
 * statement. It also counts statements and if statements, and passes each binary if condition to
 * SetMessage, which records the direction and peel count. IsPeeling then combines these: exactly
 * one if, with its left operand equal to the iterator, reached as one of the first two statements
 * visited. ExtraInfo and HoverInfo turn the recorded values into advice text.
 */
package cpd.checkers.core;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;

public class CheckPeeling extends CheckVisitor{
	/**
	 * Counts every if statement visited, nested ones included; IsPeeling needs exactly one.
	 */
	private int numofif;
	/**
	 * Null until an if condition uses <, <=, > or >=; then it is "first" for < and <=, and "last"
	 * for > and >=.
	 */
	private String first_or_last;
	/**
	 * Text of the number of iterations to peel, which can be an expression such as n+1 when the
	 * bound is not a literal.
	 */
	private String numofiterations;
	private String iterator;
	/**
	 * Right operand text of the enclosing for condition, the loop bound used to count last
	 * iterations.
	 */
	private String iterationcounter;
	/**
	 * Set once an if condition's left operand text equals the recorded iterator, and never
	 * cleared.
	 */
	private Boolean trueiter=false;
	/**
	 * Cleared for good when an if statement is reached after the second visited statement.
	 */
	private Boolean m_bFirstStatement = true;
	private int m_iStatementCounter = 0;
	private boolean	depenencyFree=true;
	public CheckPeeling(boolean IsExitPoint, boolean IsReportComment) {
		shouldVisitExpressions = true;
		shouldVisitStatements = true;
		m_bExitPoint = IsExitPoint;
	}
	
	public CheckPeeling(boolean IsExitPoint) {
		this(IsExitPoint, true);
	}
	@Override
	public int visit(IASTExpression expr) {

		return ASTVisitor.PROCESS_CONTINUE;
	}

	
	@Override
	public int visit(IASTStatement stmt) {
		inciStatementCounter();
		IASTStatement parent = (IASTStatement)stmt.getParent();
		
		// Each statement whose direct parent is a for with a unary step such as i++ and a binary
		// condition such as i<100 overwrites the iterator and bound, so the most recently visited
		// qualifying loop supplies them.
		if (parent instanceof IASTForStatement && 
			((IASTForStatement)parent).getIterationExpression() instanceof IASTUnaryExpression &&
			((IASTForStatement)parent).getConditionExpression() instanceof IASTBinaryExpression)
		{
			IASTUnaryExpression iter = (IASTUnaryExpression) ((IASTForStatement)parent).getIterationExpression();
			setIterator(iter.getOperand().getRawSignature());

			IASTBinaryExpression condition = (IASTBinaryExpression) ((IASTForStatement)parent).getConditionExpression();
			String cnt = condition.getOperand2().getRawSignature();
			// For i<100 this gives 100; a bound that is not an integer literal, such as n, is kept
			// as its text.
			setIterationcounter(cnt);
		}
		
		if (stmt instanceof IASTIfStatement ){
			// if condition was in the first statment
			if(getM_iStatementCounter() > 2){
				m_bFirstStatement = false;
			}
			
			IncIfStatments();
			IASTIfStatement ifstmt = (IASTIfStatement)stmt;
			IASTExpression ifexp =  ifstmt.getConditionExpression();
			
			if (ifexp instanceof IASTBinaryExpression) {
				IASTBinaryExpression BinaryExp = (IASTBinaryExpression)ifexp;
				// Only binary conditions set direction and counts; a condition such as flag or
				// !done still counts as an if but changes neither.
				SetMessage(BinaryExp);
			}
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}
	
	private void SetMessage(IASTBinaryExpression BinaryExp){
		// The iterator is null until a qualifying for has been seen, so an if met before that
		// cannot set trueiter.
		if (getIterator() != null) 
		{
			if (getIterator().equals(BinaryExp .getOperand1().getRawSignature()))
				trueiter = true;

		}
		
		// Operators other than these four comparisons, such as == or !=, leave first_or_last as it
		// was but still set the peel count below.
		if (IASTBinaryExpression.op_greaterThan == BinaryExp.getOperator()){
			setFirst_or_last("last");
		}
		if (IASTBinaryExpression.op_greaterEqual == BinaryExp.getOperator()){
			setFirst_or_last("last");
		}


		if (IASTBinaryExpression.op_lessThan == BinaryExp.getOperator()){
			setFirst_or_last("first");
		}
		if (IASTBinaryExpression.op_lessEqual == BinaryExp.getOperator()){
			setFirst_or_last("first");
		}
		
		// The right operand text becomes the peel count, e.g. if (i<3) gives "3". i<=3 takes 3 in
		// and i>97 leaves 97 out, so each counts one more: "4" and "98".
		if (IASTBinaryExpression.op_lessEqual == BinaryExp.getOperator() || IASTBinaryExpression.op_greaterThan == BinaryExp.getOperator())
			setNumofiterations(plus(BinaryExp.getOperand2().getRawSignature(), 1, "1"));
		else
			setNumofiterations(BinaryExp.getOperand2().getRawSignature());
		
	}
	
	public CheckVisitor CreateNewVisitor(boolean IsExitPoint) {
		return new CheckPeeling(IsExitPoint);
	}

	@Override
	public CheckVisitor CreateNewVisitor(boolean IsExitPoint,
			boolean IsReportComment) {
		return new CheckPeeling(IsExitPoint, IsReportComment);
	}
	/**
	 * A second if anywhere, an if that does not test the iterator, or one reached too late each
	 * make this false.
	 */
	private Boolean IsPeeling(){
		if(numofif==1 && trueiter && m_bFirstStatement && depenencyFree) return true;
		else return false;
	}
	
	private int IncIfStatments() {
			return ++numofif;
	}
	
	@Override
	public Boolean IsHaving() {
		if (getIsReportComment() && this.IsPeeling())
			return true;
		else
			return false;
	
	}
	private void setFirst_or_last(String first_or_last) {
		this.first_or_last = first_or_last;
	}
	public String getFirst_or_last() {
		return first_or_last;
	}
	private void setNumofiterations(String numofiterations) {
		this.numofiterations = numofiterations;
	}
	public String getNumofiterations() {
		return numofiterations;
	}
	private void setIterator(String iterator) {
		this.iterator = iterator;
	}
	public String getIterator() {
		return iterator;
	}
	private int getM_iStatementCounter() {
		return m_iStatementCounter;
	}
	private int inciStatementCounter() {
			return ++m_iStatementCounter;	
	}
	private void setIterationcounter(String iterationcounter) {
		this.iterationcounter = iterationcounter;
	}
	private String getIterationcounter() {
		return iterationcounter;
	}
	/** a + sign * b, worked out when both are integer literals and written out otherwise. */
	private static String plus(String a, int sign, String b) {
		try {
			// If either operand fails to parse, as with n, the result falls back to text:
			// plus("n", 1, "1") gives "n+1".
			return String.valueOf(Integer.parseInt(a) + sign * Integer.parseInt(b));
		} catch (NumberFormatException e) {
			return a + (sign < 0 ? "-(" + b + ")" : "+" + b);
		}
	}
	
	

	
	@Override
	public String MsgInfo() {
		return "This loop needs some peeling";
	}

	/**
	 * Builds the advice and a fixed before/after example as text only; nothing is inserted into
	 * the source here.
	 */
	@Override
	public String HoverInfo() {
		// Starts with ExtraInfo, which is empty when no direction was set.
		return this.ExtraInfo()+ "#pragma omp parallel for \n"+
				"Example: Before \n"+
				"for (i=0; i<100; i++)  { \n "+
				"{ \n "+
				"    if (i<3) \n"+
				"     { \n "+
				"        printf(\"Why not take this out?\"); \n"+
				"     } \n"+
				" counter+=a[i]; \n"+
				"}   \n " +
 				" \n" +
				"Example After \n"+
				"for (i=0; i<3; i++) \n"+
				"{ \n "+
				"printf(\"Why not take this out?\"); \n"+
				"} \n"+
				"#pragma omp parallel for \n"+
				"for (i=0; i<100; i++) \n"+
				"{ \n      "+
				"   counter+=a[i]; \n"+
				"}   \n              ";
	}

	@Override
	public String ExtraInfo() {
		// Compares by reference with ==, which matches because first_or_last only receives the
		// literals "first" and "last" from SetMessage, and equal string literals are one interned
		// object.
		String str = "";
		//take out the first few iterations
				if(this.getFirst_or_last()=="first"){
				// For if (i<3) with iterator i, this reports 3 first iterations to take out.
				str = "In this case you can take out "+this.getNumofiterations()+
				" first itereation.  the iterator is "+this.getIterator();
				}
				//take out the last few iterations
				else if (this.getFirst_or_last()=="last"){
				// For i<100 and if (i>=97): 100 - 97 = 3 last iterations; with bounds that are not
				// integer literals, such as n and k, the count is written n-(k).
				str = "In this case you can take out "+
				plus(this.getIterationcounter(), -1, this.getNumofiterations())+
				" last itereation.  the iterator is "+this.getIterator();	
				}
				return str ;
	}	
	
}
