/*
 * Annotates C/C++ for loops with advice about which scalar variables can be parallelized, by
 * inserting comment text into an inherited hover string. Statement visiting tracks loop nesting on
 * a stack, and only a for statement reached while no loop is open is analysed. For that loop, one
 * pass collects every declaration statement inside it, and each simple declaration gets a comment
 * marking its names as local. A second, expression-only pass then finds variables that are used
 * but not declared inside the loop, and comments before the loop on each one that is read but
 * never written.
 */
package cpd.checkers.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Stack;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;

public class ScalarParallelization extends CheckVisitor {
	/**
	 * Set once any local declaration has been annotated; external-variable comments never set it.
	 */
	private boolean m_bIsHaving;
	/**
	 * Holds the open for, do and while statements, pushed in visit and popped in leave; it is
	 * empty only outside every loop.
	 */
	private Stack<IASTNode> m_stackInsideLoop;

	public ScalarParallelization(boolean IsExitPoint,boolean IsReportComment) {
		shouldVisitExpressions = true;
		shouldVisitStatements = true;
		m_bIsHaving = false;
		m_stackInsideLoop = new Stack<IASTNode>();		
		m_bExitPoint = IsExitPoint;
		m_bReportComment = IsReportComment;
	}
	public ScalarParallelization(boolean IsExitPoint) {
		this(IsExitPoint,true);
	}
    /**
     * Reports true only when comment reporting is enabled and at least one local-declaration
     * comment was inserted.
     */
    public Boolean IsHaving(){
    	if (getIsReportComment() && m_bIsHaving) return true;
    	else return false;
    }
	 public CheckVisitor CreateNewVisitor(boolean IsExitPoint){
		 return new ScalarParallelization(IsExitPoint);
	}
	 public CheckVisitor CreateNewVisitor(boolean IsExitPoint,boolean IsReportComment){
		 return new ScalarParallelization(IsExitPoint,IsReportComment);
	}		
    public String MsgInfo(){return "Local scalar parallelization";}
    public String HoverInfo(){return MsgInfo();}
    public String ExtraInfo(){return HoverInfo();}
	
    /**
     * Collects every declaration statement in the visited subtree, including those in nested loop
     * bodies and a for statement's own init declaration.
     */
    private class VariableDeclarationsVisitor extends ASTVisitor {
    	private HashSet<IASTDeclarationStatement> DeclStmt;
    	public VariableDeclarationsVisitor() {
    		shouldVisitStatements = true;
    		DeclStmt = new HashSet<IASTDeclarationStatement>();
    	}
		public int visit(IASTStatement stmt){
			if (stmt instanceof IASTDeclarationStatement){
				DeclStmt.add((IASTDeclarationStatement)stmt);
			}			
			return ASTVisitor.PROCESS_CONTINUE;
		}
		public HashSet<IASTDeclarationStatement> getVariableDeclarations(){
			return DeclStmt;
		}
		public int getVariableDeclarationsSize(){
			return DeclStmt.size();
		}
	}
    
    /**
     * Inserts the local-variable comment before each simple declaration; declarations of any other
     * kind are skipped.
     */
    private void handleLocalScalarVariable(IASTForStatement stmt, VariableDeclarationsVisitor VariableDeclVisit){
		if (VariableDeclVisit.getVariableDeclarationsSize() > 0){
			HashSet<IASTDeclarationStatement> VariableDecl = VariableDeclVisit.getVariableDeclarations();
			for (IASTDeclarationStatement DeclStmt: VariableDecl) {
				IASTDeclaration Decl = DeclStmt.getDeclaration();						
				if (Decl instanceof IASTSimpleDeclaration){
					IASTSimpleDeclaration SimpleDecl = (IASTSimpleDeclaration)Decl;
					IASTDeclarator[] Declarators = SimpleDecl.getDeclarators(); 

					String DeclaratorString = "";
					for (IASTDeclarator Declarator: Declarators){
						// The separator goes only between names, so "int a, b;" yields "a, b", a
						// single declarator yields just its name, and a declaration with no
						// declarators yields an empty list.
						if (!DeclaratorString.isEmpty()){
							DeclaratorString += ", ";
						}
						DeclaratorString += Declarator.getName();						
					}
					String sHoverInfo = "/*\tC-OCA: '"+DeclaratorString+"' is OK for parallelization as it is local: \n\tNeed to make sure it is always initialized or writen before read. */\n";
	    			m_sHoverString.insertCommentBeforNode(DeclStmt, sHoverInfo);
					m_bIsHaving = true;
				}						
			}		
		}		
	}
    
	/**
	 * Classifies identifiers that appear directly as operands of assignments or
	 * increments/decrements and are not in the map of names declared inside the loop: true means
	 * written, false means only read.
	 */
	private class ExpressionStatementVisitor extends ASTVisitor {
		private HashMap<String,Boolean> m_mapVariableDeclMap;
		private HashMap<String,Boolean> m_mapVariableExternal;
		
		public ExpressionStatementVisitor(HashMap<String,Boolean> VariableDeclMap) {
    		shouldVisitExpressions = true;
    		m_mapVariableDeclMap = VariableDeclMap;
    		m_mapVariableExternal = new HashMap<String,Boolean>();
    	}
		public HashMap<String,Boolean> getVariableExternals(){
			return m_mapVariableExternal;
		}
		
		public int visit(IASTExpression Expression){
			IASTIdExpression IdExpression = null;  

			if (Expression instanceof IASTBinaryExpression){	    				
				IASTBinaryExpression BinaryExpression = (IASTBinaryExpression)Expression;
				switch(BinaryExpression.getOperator()){
				case IASTBinaryExpression.op_assign:
				case IASTBinaryExpression.op_binaryAndAssign:					
				case IASTBinaryExpression.op_binaryOrAssign:
				case IASTBinaryExpression.op_binaryXorAssign:
				case IASTBinaryExpression.op_divideAssign:
				case IASTBinaryExpression.op_minusAssign:
				case IASTBinaryExpression.op_moduloAssign:
				case IASTBinaryExpression.op_multiplyAssign:
				case IASTBinaryExpression.op_plusAssign:
				case IASTBinaryExpression.op_shiftLeftAssign:
				case IASTBinaryExpression.op_shiftRightAssign:
					// The left operand of any assignment, compound ones included, is a write, so
					// its name is stored as true, replacing an earlier false.
					if (BinaryExpression.getOperand1() instanceof IASTIdExpression){
						IdExpression = (IASTIdExpression)BinaryExpression.getOperand1();						 
						if (m_mapVariableDeclMap.get(IdExpression.getName().toString())==null){
							m_mapVariableExternal.put(IdExpression.getName().toString(),true);								
						}
					}
					// Only a right operand that is itself a bare identifier counts as a read, so
					// in "s = a + b" neither a nor b is recorded. A name already present is left
					// alone, so a read never turns a write back to false.
					if (BinaryExpression.getOperand2() instanceof IASTIdExpression){
						IdExpression = (IASTIdExpression)BinaryExpression.getOperand2();
						if (m_mapVariableDeclMap.get(IdExpression.getName().toString())==null && m_mapVariableExternal.get(IdExpression.getName().toString())==null){
							m_mapVariableExternal.put(IdExpression.getName().toString(),false);								
						}
					}
					break;
				default: 
					break;
				}				
	    	}
			else if (Expression instanceof IASTUnaryExpression){
				IASTUnaryExpression UnaryExpression = (IASTUnaryExpression)Expression;
				switch(UnaryExpression.getOperator()){
				case IASTUnaryExpression.op_postFixDecr:						
				case IASTUnaryExpression.op_postFixIncr:
				case IASTUnaryExpression.op_prefixDecr:
				case IASTUnaryExpression.op_prefixIncr:
					// Increment and decrement both read and write their operand, so it is recorded
					// as written. In a body "s = x; x++;" x is first stored as false by the read,
					// then as true by the increment, so x is not reported.
					if (UnaryExpression.getOperand() instanceof IASTIdExpression){
						IdExpression = (IASTIdExpression)UnaryExpression.getOperand();
						if (m_mapVariableDeclMap.get(IdExpression.getName().toString())==null){
							m_mapVariableExternal.put(IdExpression.getName().toString(),true);								
						}
					}
					break;
				default: 
					break;
				}
			}
			return ASTVisitor.PROCESS_CONTINUE;
		}
	}
	
    /**
     * Names are matched as plain strings, so any identifier spelled like a declaration anywhere
     * inside the loop counts as local, whatever its scope.
     */
    private void handleExternalScalarVariable(IASTForStatement stmt, VariableDeclarationsVisitor VariableDeclVisit){
		HashSet<IASTDeclarationStatement> VariableDecl = VariableDeclVisit.getVariableDeclarations();
		HashMap<String,Boolean> VariableDeclMap = new HashMap<String,Boolean>();
		for (IASTDeclarationStatement DeclStmt: VariableDecl) {
			IASTDeclaration Decl = DeclStmt.getDeclaration();						
			if (Decl instanceof IASTSimpleDeclaration){
				IASTSimpleDeclaration SimpleDecl = (IASTSimpleDeclaration)Decl;
				IASTDeclarator[] Declarators = SimpleDecl.getDeclarators(); 
				for (IASTDeclarator Declarator: Declarators){
					VariableDeclMap.put(Declarator.getName().toString(),false);
				}
			}					
		}				

		// The expression pass covers the whole for statement, including its init, condition and
		// increment clauses.
		ExpressionStatementVisitor ExprStmtVisit = new ExpressionStatementVisitor(VariableDeclMap);
		stmt.accept(ExprStmtVisit);
		HashMap<String,Boolean> VariableExternalMap =ExprStmtVisit.getVariableExternals();
		// Each read-only external variable gets its own comment before the loop, in HashMap
		// iteration order.
		for (Map.Entry<String, Boolean> entry: VariableExternalMap.entrySet()) {
			if (!entry.getValue().booleanValue()){
				String sHoverInfo = "/*\tC-OCA: "+entry.getKey()+" external scalar variable is OK for parallelization as a shared variable. */\n";
				m_sHoverString.insertCommentBeforNode(stmt, sHoverInfo);				
			}
		}
	}
    
	public int visit( IASTStatement stmt ){
		// The check runs before this statement is pushed, so only a for statement with no
		// enclosing loop is analysed; a for nested in any for, do or while is not analysed on its
		// own.
		if (stmt instanceof IASTForStatement && m_stackInsideLoop.isEmpty()){
			VariableDeclarationsVisitor VariableDeclVisit = new VariableDeclarationsVisitor();
			// Both handlers use the same collected declarations; the external pass treats their
			// names as the local set.
			stmt.accept(VariableDeclVisit);
			handleLocalScalarVariable((IASTForStatement)stmt, VariableDeclVisit);
    		handleExternalScalarVariable((IASTForStatement)stmt, VariableDeclVisit);
		}
		// All three loop kinds are pushed after the check, so the stack depth matches the nesting
		// that leave unwinds.
		if (stmt instanceof IASTForStatement || stmt instanceof IASTDoStatement || stmt instanceof IASTWhileStatement){
			m_stackInsideLoop.push(stmt);
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}
		
	public int leave(IASTStatement stmt){ 
		// Pops mirror the pushes in visit for the same three statement kinds, which keeps the
		// stack balanced as the traversal returns.
		if (stmt instanceof IASTForStatement || stmt instanceof IASTDoStatement || stmt instanceof IASTWhileStatement){
			m_stackInsideLoop.pop();
		}			
		return ASTVisitor.PROCESS_CONTINUE;
	}
}
