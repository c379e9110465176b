/*
 * Gathers three kinds of CDT AST nodes while the visitor walks a tree: for statements, function
 * definitions and function-call expressions, each in the order the walk reaches them. Every visit
 * method returns PROCESS_CONTINUE, so nodes nested inside others, such as a loop inside a loop or
 * a call used as an argument, are collected too. The caller runs accept on a node and then reads
 * the three getters.
 */
package cdt.code.comments.visitors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTStatement;

public class CommentsVisitor extends ASTVisitor {

	private List<IASTForStatement> forStatementsList;
	private List<IASTFunctionDefinition> funcDefinitionsList;
	private List<IASTFunctionCallExpression> funcCallsList;

	// ----------------------------------------------------------------------------------------
	public CommentsVisitor() {
		// The lists start empty and are never cleared, so running one visitor over a second tree
		// appends to the first tree's results.
		forStatementsList = new ArrayList<IASTForStatement>();
		funcDefinitionsList = new ArrayList<IASTFunctionDefinition>();
		funcCallsList = new ArrayList<IASTFunctionCallExpression>();
		
		// ASTVisitor calls a visit overload only when its flag is set; without the declaration,
		// statement or expression flag the matching list would stay empty.
		shouldVisitTranslationUnit = true;
		shouldVisitDeclarations = true;
		shouldVisitStatements = true;
		shouldVisitExpressions = true;
		shouldVisitNamespaces = true;
	}

	// ----------------------------------------------------------------------------------------
	public int visit(IASTDeclaration declaration) {
		if(declaration instanceof IASTFunctionDefinition) {
			funcDefinitionsList.add((IASTFunctionDefinition)declaration);
		}
	    
		return ASTVisitor.PROCESS_CONTINUE;
	}
	
	// ----------------------------------------------------------------------------------------
	public int visit(IASTExpression expression) {
		if (expression instanceof IASTFunctionCallExpression) {
			funcCallsList.add((IASTFunctionCallExpression) expression);
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}
	
	// ----------------------------------------------------------------------------------------
	public int visit(IASTStatement statement) {
		if (statement instanceof IASTForStatement) {
			forStatementsList.add((IASTForStatement) statement);
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}
	
	// ----------------------------------------------------------------------------------------
	public List<IASTForStatement> getForStatements() {
		// The getters hand back the internal lists themselves, so changes made by a caller are
		// seen by the visitor.
		return forStatementsList;
	}
	
	// ----------------------------------------------------------------------------------------
	public List<IASTFunctionDefinition> getFunctionDefinitions() {
		return funcDefinitionsList;
	}
	
	// ----------------------------------------------------------------------------------------
	public List<IASTFunctionCallExpression> getFunctionCalls() {
		return funcCallsList;
	}
	
}
