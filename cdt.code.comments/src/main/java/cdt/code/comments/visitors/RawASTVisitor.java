/*
 * Walks a CDT AST and sorts what it meets into eight lists: struct and class specifiers, function
 * declarators, all function calls, lock acquire and release calls, all binary expressions, and
 * pairs of a variable name with the expression assigned to it. Assignment pairs come from two
 * places: initializers in declarations that are not at file scope, and plain '=' expressions whose
 * target is not global. Each visit returns PROCESS_CONTINUE, so nested nodes are reached, and
 * results are read through the getters after accept.
 */
package cdt.code.comments.visitors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.DOMException;
import org.eclipse.cdt.core.dom.ast.EScopeKind;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTInitializer;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IArrayType;
import org.eclipse.cdt.core.dom.ast.ICompositeType;
import org.eclipse.cdt.core.dom.ast.IPointerType;
import org.eclipse.cdt.core.dom.ast.IVariable;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCompositeTypeSpecifier;

public class RawASTVisitor extends ASTVisitor {

	/**
	 * Holds both acquire and release calls, in the order the walk meets them.
	 */
	private List<IASTExpression> lockList;
	private List<IASTFunctionDeclarator> functionDeclarator;
	private List<IASTFunctionCallExpression> functionCallExpression;
	private List<IASTCompositeTypeSpecifier> classSpecifiersList;
	private List<IASTCompositeTypeSpecifier> structSpecifiersList;
	/**
	 * Paired with expressionsToAssignList: entry i of each list describes the same assignment, the
	 * name on the left and the value on the right, because every add to one is followed by an add
	 * to the other.
	 */
	private List<IASTName> assignmentoperandsList;
	private List<IASTExpression> expressionsToAssignList;
	private List<IASTBinaryExpression> binaryExpsList;

	// ----------------------------------------------------------------------------------------
	public List<IASTExpression> getLockList() {
		// Each getter returns the internal list itself, not a copy.
		return lockList;
	}

	// ----------------------------------------------------------------------------------------
	public List<IASTFunctionDeclarator> getFunctionDeclarator() {
		return functionDeclarator;
	}

	// ----------------------------------------------------------------------------------------
	public List<IASTFunctionCallExpression> getFunctionCallExpression() {
		return functionCallExpression;
	}

	// ----------------------------------------------------------------------------------------
	public List<IASTCompositeTypeSpecifier> getClassSpecifiers() {
		return classSpecifiersList;
	}

	// ----------------------------------------------------------------------------------------
	public List<IASTCompositeTypeSpecifier> getStructSpecifiers() {
		return structSpecifiersList;
	}

	// ----------------------------------------------------------------------------------------
	public List<IASTName> getAssignmentOperands() {
		return assignmentoperandsList;
	}

	// ----------------------------------------------------------------------------------------
	public List<IASTExpression> getExpsToAssign() {
		return expressionsToAssignList;
	}

	// ----------------------------------------------------------------------------------------
	public List<IASTBinaryExpression> getBinaryExps() {
		return binaryExpsList;
	}

	// ----------------------------------------------------------------------------------------
	public RawASTVisitor() {
		functionDeclarator = new ArrayList<IASTFunctionDeclarator>();
		functionCallExpression = new ArrayList<IASTFunctionCallExpression>();
		lockList = new ArrayList<IASTExpression>();
		classSpecifiersList = new ArrayList<IASTCompositeTypeSpecifier>();
		structSpecifiersList = new ArrayList<IASTCompositeTypeSpecifier>();
		assignmentoperandsList = new ArrayList<IASTName>();
		expressionsToAssignList = new ArrayList<IASTExpression>();
		binaryExpsList = new ArrayList<IASTBinaryExpression>();

		// Every node category is switched on, but only the name, declarator, initializer and
		// expression overloads below record anything.
		shouldVisitTranslationUnit = true;
		shouldVisitNames = true;
		shouldVisitDeclarations = true;
		shouldVisitInitializers = true;
		shouldVisitParameterDeclarations = true;
		shouldVisitDeclarators = true;
		shouldVisitDeclSpecifiers = true;
		shouldVisitExpressions = true;
		shouldVisitStatements = true;
		shouldVisitTypeIds = true;
		shouldVisitEnumerators = true;
		shouldVisitProblems = true;
		shouldVisitDesignators = true;
		shouldVisitBaseSpecifiers = true;
		shouldVisitNamespaces = true;
		shouldVisitTemplateParameters = true;
	}

	// ----------------------------------------------------------------------------------------
	public int visit(IASTName name) {
		// A name is kept only when it resolves to a composite type and sits directly in a
		// composite type specifier, as the name in 'struct P { int x; };' does, not a later use of
		// P. The specifier is filed by its key; a union matches neither case and is dropped.
		if (name.resolveBinding() instanceof ICompositeType) {
			IASTNode parent = name.getParent();
			if (parent instanceof IASTCompositeTypeSpecifier) {
				IASTCompositeTypeSpecifier CompositeParent = (IASTCompositeTypeSpecifier) parent;
				switch (CompositeParent.getKey()) {
				case IASTCompositeTypeSpecifier.k_struct:
					structSpecifiersList.add(CompositeParent);
					break;
				case ICPPASTCompositeTypeSpecifier.k_class:
					classSpecifiersList.add(CompositeParent);
					break;
				}
			}

		}
		return ASTVisitor.PROCESS_CONTINUE;
	}
	
	// ----------------------------------------------------------------------------------------
	public int visit(IASTDeclarator declarator) {
		// A function definition also contains a function declarator, so both prototypes and
		// definitions land in this list.
		if (declarator instanceof IASTFunctionDeclarator) {
			functionDeclarator.add((IASTFunctionDeclarator) declarator);
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}

	// ----------------------------------------------------------------------------------------
	public int visit(IASTInitializer initializer) {
		// Only the 'T v = expr;' form is handled; other initializer kinds fall through untouched.
		if (initializer instanceof IASTEqualsInitializer) {
			IASTEqualsInitializer equalsInit = (IASTEqualsInitializer) initializer;
			if (equalsInit.getInitializerClause() instanceof IASTExpression) {
				IASTExpression expression = (IASTExpression) equalsInit.getInitializerClause();
				IASTName name = ((IASTDeclarator) equalsInit.getParent()).getName();
				
				if (name.resolveBinding() instanceof IVariable) {					
					IVariable variable = (IVariable) name.resolveBinding();
					// Variables whose type is directly a composite, array or pointer type produce
					// no pair.
					if (variable.getType() instanceof ICompositeType || variable.getType() instanceof IArrayType
							|| variable.getType() instanceof IPointerType) {
						// ** nothing
					} else if (!(equalsInit.getParent().getParent().getParent() instanceof IASTTranslationUnit)) {
						// The chain goes initializer, declarator, declaration, then its parent;
						// when that parent is the translation unit the declaration is at file
						// scope and is left out. For example, 'int n = 5;' inside a function body
						// is recorded as the pair (n, 5).
						assignmentoperandsList.add(name);
						expressionsToAssignList.add(expression);
					}
				}
			}
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}

	// ----------------------------------------------------------------------------------------
	IASTFileLocation fStartMutex = null;
	IASTFileLocation fEndMutex = null;

	public int visit(IASTExpression expression) {
		
		if (expression instanceof IASTFunctionCallExpression) {
			// Matching is on the raw source text, so 'm_Lock.acquire2()' matches, while a call
			// with an argument or with a space inside the parentheses does not.
			if (expression.getRawSignature().endsWith("Lock.acquire2()")) {
				lockList.add(expression);
				fEndMutex = null;
				fStartMutex = expression.getFileLocation();
			}
			if (expression.getRawSignature().endsWith("Lock.release2()")) {
				lockList.add(expression);
				fEndMutex = expression.getFileLocation();
			}
			functionCallExpression.add((IASTFunctionCallExpression) expression);
		}
		
		if (expression instanceof IASTBinaryExpression) {
			IASTBinaryExpression binExp = (IASTBinaryExpression) expression;
			if (binExp.isLValue() && binExp.getOperator() == IASTBinaryExpression.op_assign) {
				// Only a bare identifier target qualifies; 'a[i] = x' is not paired.
				if (binExp.getOperand1() instanceof IASTIdExpression) {
					IASTName name = ((IASTIdExpression) binExp.getOperand1()).getName();
					try {
						// Each null check guards the next call in the chain; a target whose scope
						// is global is skipped, in line with the file-scope test for initializers.
						if (name.resolveBinding() != null && name.resolveBinding().getScope() != null
								&& name.resolveBinding().getScope().getKind() != null
								&& !name.resolveBinding().getScope().getKind().equals(EScopeKind.eGlobal)) {
							assignmentoperandsList.add(name);
							expressionsToAssignList.add(binExp.getOperand2());
						}
					} catch (DOMException e) {
						// If getScope throws, the assignment is not recorded and the walk goes on.
						e.printStackTrace();
					}
				}
			}
		}
		
		if (expression instanceof IASTBinaryExpression) {
			// Every binary expression, assignments included, is added here regardless of the
			// pairing above.
			binaryExpsList.add((IASTBinaryExpression) expression);
		}
		return ASTVisitor.PROCESS_CONTINUE;
	}


	
}
