package cdt.code.comments.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oca.coca.core.AnalysisReporter;
import oca.coca.core.StringHover;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.DOMException;
import org.eclipse.cdt.core.dom.ast.EScopeKind;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTConditionalExpression;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStandardFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.ICompositeType;
import org.eclipse.cdt.core.dom.ast.IField;
import org.eclipse.cdt.core.dom.ast.IParameter;
import org.eclipse.cdt.core.dom.ast.IProblemType;
import org.eclipse.cdt.core.dom.ast.IQualifierType;
import org.eclipse.cdt.core.dom.ast.IType;
import org.eclipse.cdt.core.dom.ast.ITypedef;
import org.eclipse.cdt.core.dom.ast.IVariable;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.runtime.CoreException;

import cdt.code.comments.handlers.SampleHandler.OcaCommand;
import cdt.code.comments.visitors.CommentsVisitor;
import cdt.code.comments.visitors.RawASTVisitor;
import cpd.checkers.core.COperatorGroup;
import cpd.checkers.core.CheckDependenciesVisitor;
import cpd.checkers.core.CheckExpressions;
import cpd.checkers.core.CheckForVisitor;
import cpd.checkers.core.CheckFuncCall;
import cpd.checkers.core.CheckInitArray;
import cpd.checkers.core.CheckLoopDistribution;
import cpd.checkers.core.CheckLoopExit;
import cpd.checkers.core.CheckPeeling;
import cpd.checkers.core.CheckReductionClause;
import cpd.checkers.core.CheckScalarExpansion;
import cpd.checkers.core.CheckVisitor;
import cpd.checkers.core.ScalarParallelization;
import cpd.checkers.core.VisitorType;

/**
 * Runs, over one translation unit, the analyses of the commands that are set and reports their
 * comments as markers on the unit's file.
 */
public class CommentsFactory {

	private final ITranslationUnit m_TrUnit;
	private final boolean[] m_Commands;
	/**
	 * Handed to every check as its IsReportComment flag: when false, the checks run but report
	 * nothing.
	 */
	private final boolean m_bReportComment;
	private final AnalysisReporter m_Reporter = new AnalysisReporter();
	/** The comment and node pairs reported by the basic rules. */
	private final Set<List<Object>> m_Reported = new HashSet<List<Object>>();

	/**
	 * @param tu				the unit to analyse
	 * @param bReportComment	whether the comments found are reported
	 * @param globalFuncDefs	the function definitions of the project's units analysed so far; this
	 * 							unit's definitions are added to it
	 * @param bUnused			has no meaning here
	 * @param commands			the flags of SampleHandler.fillOptions, indexed by OcaCommand value
	 */
	public CommentsFactory(ITranslationUnit tu, boolean bReportComment, ArrayList<IASTFunctionDefinition> globalFuncDefs,
			boolean bUnused, boolean[] commands) throws CoreException, InterruptedException, DOMException {
		m_TrUnit = tu;
		m_Commands = commands;
		m_bReportComment = bReportComment;

		IIndex index = CCorePlugin.getIndexManager().getIndex(tu.getCProject());
		index.acquireReadLock();
		try {
			IASTTranslationUnit ast = tu.getAST(index, ITranslationUnit.AST_SKIP_INDEXED_HEADERS);
			CommentsVisitor commentsVisitor = new CommentsVisitor();
			ast.accept(commentsVisitor);
			globalFuncDefs.addAll(commentsVisitor.getFunctionDefinitions());

			runLoopChecks(ast);

			RawASTVisitor rawVisitor = new RawASTVisitor();
			ast.accept(rawVisitor);
			if (isSet(OcaCommand.COMMAND_FUNCTION_SPECIALIZATION))
				checkFunctionSpecialization(commentsVisitor.getFunctionCalls(), globalFuncDefs);
			if (isSet(OcaCommand.COMMAND_IMPLICIT_CASTING))
				checkImplicitCasting(rawVisitor);
			if (isSet(OcaCommand.COMMAND_DEAD_CODE_ELIMINATION))
				checkDeadCode(ast, commentsVisitor.getFunctionDefinitions());
			if (isSet(OcaCommand.COMMAND_ALGEBRIC_SIMPLIFICATION))
				checkAlgebricSimplification(rawVisitor.getBinaryExps());
			if (isSet(OcaCommand.COMMAND_CONSTANT_PROPAGATION))
				checkPropagation(ast, rawVisitor, MarkerInfoConstants.constantPropagationComment);
			if (isSet(OcaCommand.COMMAND_COPY_PROPAGATION))
				checkPropagation(ast, rawVisitor, MarkerInfoConstants.copyPropagationComment);
			if (isSet(OcaCommand.COMMAND_STRENGTH_REDUCTION))
				checkStrengthReduction(rawVisitor.getBinaryExps());
			if (isSet(OcaCommand.COMMAND_CALL_BY_VALUE))
				checkCallByValue(commentsVisitor.getFunctionDefinitions());
			if (isSet(OcaCommand.COMMAND_STRUCT_SPLITTING_REORDER))
				checkStructSplitting(ast, rawVisitor.getStructSpecifiers());
			if (isSet(OcaCommand.COMMAND_CLASS_INLINING))
				checkClassInlining(rawVisitor.getClassSpecifiers());
			if (isSet(OcaCommand.COMMNAD_LOOP_INVARIANT_CODE))
				checkLoopInvariant(commentsVisitor.getForStatements());
			if (isSet(OcaCommand.COMMAND_LOCK_INVARIANT))
				checkLockInvariant(rawVisitor.getLockList());
		} finally {
			index.releaseReadLock();
		}
	}

	private boolean isSet(OcaCommand command) {
		return m_Commands[command.getCommandValue()];
	}

	/**
	 * One CheckForVisitor runs the groups of every loop command that is set, so no check runs twice
	 * on the same loop: each group is an exit point followed by the checks that add their text to
	 * its hover, and the first group that reports on a loop ends that loop's checks. Loop peeling, a
	 * basic optimisation, has a pass of its own so that no parallelisation group ends it.
	 */
	private void runLoopChecks(IASTTranslationUnit ast) {
		boolean bAllParallel = isSet(OcaCommand.COMMAND_RUN_ALL_PARALLELIZATION_OPTIMIZATIONS);
		boolean r = m_bReportComment;
		ArrayList<CheckVisitor> checks = new ArrayList<CheckVisitor>();
		if (bAllParallel || isSet(OcaCommand.COMMAND_DEPENDENCY_FREE))
			checks.addAll(Arrays.asList(new CheckDependenciesVisitor(true, r), new CheckLoopExit(false, r),
					new CheckFuncCall(false, r), new ScalarParallelization(false, r)));
		if (bAllParallel || isSet(OcaCommand.COMMAND_SIMPLE_PARALLELIZABLE_LOOP))
			checks.addAll(Arrays.asList(new CheckExpressions(true, r), new CheckInitArray(false, r),
					new CheckScalarExpansion(false, r), new CheckFuncCall(false, r)));
		if (bAllParallel || isSet(OcaCommand.COMMAND_REDUCTION_CLAUSE))
			checks.addAll(Arrays.asList(new CheckReductionClause(true, r), new CheckScalarExpansion(false, r)));
		if (bAllParallel || isSet(OcaCommand.COMMAND_LOOP_DISTRIBUTION))
			checks.add(new CheckLoopDistribution(true, r));
		if (bAllParallel || isSet(OcaCommand.COMMAND_WHILE_LOOP_PARALLELIZATION))
			checks.add(new CheckLoopExit(true, r));
		if (!checks.isEmpty())
			ast.accept(new CheckForVisitor(m_TrUnit, checks.toArray(new CheckVisitor[checks.size()])));
		if (isSet(OcaCommand.COMMAND_LOOP_PEELING))
			ast.accept(new CheckForVisitor(m_TrUnit, new CheckPeeling(true, r)));
	}

	/**
	 * Reports a comment on the node it is about, once per comment and node: the message is the
	 * comment's type, the hover the node's source with a C comment naming the suggestion and its
	 * fix before it.
	 */
	private void report(IASTNode node, MarkerInfoConstants comment, String extraInfo) {
		if (!m_bReportComment || !m_Reported.add(Arrays.asList(comment, node)))
			return;
		StringHover hover = new StringHover();
		hover.initComment(node.getRawSignature());
		hover.insertCommentBeforNode(node, "/*\tC-OCA: " + comment.getType() + "\n\t" + comment.getActionText() + " */\n");
		m_Reporter.reportProblem(m_TrUnit, node, comment.getType(), hover.toString(), extraInfo);
	}

	/** The names of a node and all below it, in source order. */
	private static List<IASTName> names(IASTNode node) {
		final List<IASTName> names = new ArrayList<IASTName>();
		node.accept(new ASTVisitor() {
			{
				shouldVisitNames = true;
			}

			public int visit(IASTName name) {
				names.add(name);
				return PROCESS_CONTINUE;
			}
		});
		return names;
	}

	private static boolean hasCall(IASTNode node) {
		final boolean[] found = { false };
		node.accept(new ASTVisitor() {
			{
				shouldVisitExpressions = true;
			}

			public int visit(IASTExpression expression) {
				found[0] |= expression instanceof IASTFunctionCallExpression;
				return PROCESS_CONTINUE;
			}
		});
		return found[0];
	}

	/** Typedefs and qualifiers taken off. */
	private static IType plainType(IType type) {
		while (type instanceof ITypedef || type instanceof IQualifierType)
			type = type instanceof ITypedef ? ((ITypedef) type).getType() : ((IQualifierType) type).getType();
		return type;
	}

	/** The value of an integer literal, or null. */
	private static Long integerValue(IASTNode node) {
		if (!(node instanceof IASTLiteralExpression)
				|| ((IASTLiteralExpression) node).getKind() != IASTLiteralExpression.lk_integer_constant)
			return null;
		try {
			return Long.decode(node.getRawSignature().replaceAll("[uUlL]+$", ""));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static IASTStatement enclosingStatement(IASTNode node) {
		while (!(node instanceof IASTStatement))
			node = node.getParent();
		return (IASTStatement) node;
	}

	/** The node an assigned value belongs to: the assignment, or the declarator it initialises. */
	private static IASTNode assignmentOf(IASTExpression value) {
		IASTNode parent = value.getParent();
		return parent instanceof IASTEqualsInitializer ? parent.getParent() : parent;
	}

	private static boolean isWrite(IASTName name) {
		IASTNode id = name.getParent();
		return id.getParent() instanceof IASTBinaryExpression
				&& ((IASTBinaryExpression) id.getParent()).getOperator() == IASTBinaryExpression.op_assign
				&& ((IASTBinaryExpression) id.getParent()).getOperand1() == id;
	}

	/**
	 * A call with a constant argument to a function defined in the project; when that parameter
	 * decides a condition of the callee, which is then always true or always false for the call,
	 * the second form of the comment.
	 */
	private void checkFunctionSpecialization(List<IASTFunctionCallExpression> calls, List<IASTFunctionDefinition> definitions) {
		for (IASTFunctionCallExpression call : calls) {
			String callee = call.getFunctionNameExpression().getRawSignature();
			for (IASTFunctionDefinition definition : definitions) {
				if (!definition.getDeclarator().getName().toString().equals(callee)
						|| !(definition.getDeclarator() instanceof IASTStandardFunctionDeclarator))
					continue;
				IASTParameterDeclaration[] parameters = ((IASTStandardFunctionDeclarator) definition.getDeclarator()).getParameters();
				IASTInitializerClause[] arguments = call.getArguments();
				String decided = null;
				boolean constant = false;
				for (int k = 0; k < arguments.length && k < parameters.length; k++) {
					Long value = integerValue(arguments[k]);
					if (value == null && !(arguments[k] instanceof IASTLiteralExpression))
						continue;
					constant = true;
					if (value != null && decided == null)
						decided = decidedCondition(definition, parameters[k].getDeclarator().getName().toString(), value);
				}
				if (decided != null)
					report(call, MarkerInfoConstants.FunctionSpecializationComment2, Examples.getFunctionSpecializationExample(decided));
				else if (constant)
					report(call, MarkerInfoConstants.FunctionSpecializationComment, VisitorType.getFunctionSpecilization());
				break;
			}
		}
	}

	/**
	 * The first if, while or conditional of a function whose condition compares the parameter
	 * with an integer constant, said as always true or always false for the given value; or null.
	 */
	private static String decidedCondition(IASTFunctionDefinition definition, String parameter, long value) {
		for (IASTName name : names(definition.getBody())) {
			IASTNode condition = name.getParent().getParent();
			if (!name.toString().equals(parameter) || !(condition instanceof IASTBinaryExpression))
				continue;
			IASTBinaryExpression binary = (IASTBinaryExpression) condition;
			boolean parameterFirst = binary.getOperand1() == name.getParent();
			Long other = integerValue(parameterFirst ? binary.getOperand2() : binary.getOperand1());
			IASTNode holder = binary.getParent();
			if (other == null || !(holder instanceof IASTIfStatement || holder instanceof IASTWhileStatement
					|| holder instanceof IASTConditionalExpression))
				continue;
			long left = parameterFirst ? value : other, right = parameterFirst ? other : value;
			Boolean result;
			switch (binary.getOperator()) {
			case IASTBinaryExpression.op_lessThan:		result = left < right; break;
			case IASTBinaryExpression.op_lessEqual:		result = left <= right; break;
			case IASTBinaryExpression.op_greaterThan:	result = left > right; break;
			case IASTBinaryExpression.op_greaterEqual:	result = left >= right; break;
			case IASTBinaryExpression.op_equals:		result = left == right; break;
			case IASTBinaryExpression.op_notequals:		result = left != right; break;
			default:									result = null;
			}
			if (result != null)
				return "The condition (" + binary.getRawSignature() + ") of " + definition.getDeclarator().getName()
						+ " is always " + result + " when " + parameter + " is " + value + ".";
		}
		return null;
	}

	/** An assignment or initialisation of a local whose value's type differs from the variable's. */
	private void checkImplicitCasting(RawASTVisitor rawVisitor) {
		List<IASTName> names = rawVisitor.getAssignmentOperands();
		List<IASTExpression> values = rawVisitor.getExpsToAssign();
		for (int i = 0; i < names.size(); i++) {
			IBinding binding = names.get(i).resolveBinding();
			if (!(binding instanceof IVariable))
				continue;
			IType type = plainType(((IVariable) binding).getType());
			IType valueType = plainType(values.get(i).getExpressionType());
			if (!(valueType instanceof IProblemType) && !type.isSameType(valueType))
				report(assignmentOf(values.get(i)), MarkerInfoConstants.implicitCastingComment, "");
		}
	}

	/** A local variable that is declared and never used. */
	private void checkDeadCode(IASTTranslationUnit ast, List<IASTFunctionDefinition> definitions) throws DOMException {
		for (IASTFunctionDefinition definition : definitions)
			for (IASTName name : names(definition.getBody())) {
				IBinding binding = name.resolveBinding();
				if (name.isDeclaration() && binding instanceof IVariable && !(binding instanceof IParameter)
						&& binding.getScope() != null && binding.getScope().getKind() == EScopeKind.eLocal
						&& ast.getReferences(binding).length == 0)
					report(enclosingStatement(name), MarkerInfoConstants.deadCodeEliminationComment,
							Examples.getDeadCodeEliminationExample());
			}
	}

	/** x+0, 0+x, x-0, x*1, 1*x, x/1. */
	private void checkAlgebricSimplification(List<IASTBinaryExpression> expressions) {
		for (IASTBinaryExpression e : expressions) {
			Long left = integerValue(e.getOperand1()), right = integerValue(e.getOperand2());
			boolean identity;
			switch (e.getOperator()) {
			case IASTBinaryExpression.op_plus:		identity = Long.valueOf(0).equals(left) || Long.valueOf(0).equals(right); break;
			case IASTBinaryExpression.op_minus:		identity = Long.valueOf(0).equals(right); break;
			case IASTBinaryExpression.op_multiply:	identity = Long.valueOf(1).equals(left) || Long.valueOf(1).equals(right); break;
			case IASTBinaryExpression.op_divide:	identity = Long.valueOf(1).equals(right); break;
			default:								identity = false;
			}
			if (identity)
				report(e, MarkerInfoConstants.algebricSimpComment, Examples.getAlgebricSimpExample());
		}
	}

	/**
	 * A local assigned a constant (constant propagation) or another variable (copy propagation),
	 * and read later in the same function before it is assigned again: the statement that reads it.
	 */
	private void checkPropagation(IASTTranslationUnit ast, RawASTVisitor rawVisitor, MarkerInfoConstants comment) {
		boolean bConstant = comment == MarkerInfoConstants.constantPropagationComment;
		List<IASTName> names = rawVisitor.getAssignmentOperands();
		List<IASTExpression> values = rawVisitor.getExpsToAssign();
		for (int i = 0; i < names.size(); i++) {
			IASTExpression value = values.get(i);
			if (bConstant ? !(value instanceof IASTLiteralExpression) : !(value instanceof IASTIdExpression))
				continue;
			IASTFileLocation assignment = assignmentOf(value).getFileLocation();
			int end = assignment.getNodeOffset() + assignment.getNodeLength();
			IASTName next = null;
			for (IASTName reference : ast.getReferences(names.get(i).resolveBinding()))
				if (reference.getFileLocation().getNodeOffset() >= end
						&& (next == null || reference.getFileLocation().getNodeOffset() < next.getFileLocation().getNodeOffset()))
					next = reference;
			if (next != null && !isWrite(next))
				report(enclosingStatement(next), comment,
						bConstant ? Examples.getConstantPropExample() : Examples.getCopyPropExample());
		}
	}

	/** A multiplication or division (also *=, /=) by an integer constant that is a power of two. */
	private void checkStrengthReduction(List<IASTBinaryExpression> expressions) {
		for (IASTBinaryExpression e : expressions) {
			int op = e.getOperator();
			Long factor = integerValue(e.getOperand2());
			if (factor == null && op == IASTBinaryExpression.op_multiply)
				factor = integerValue(e.getOperand1());
			if ((op == IASTBinaryExpression.op_multiply || op == IASTBinaryExpression.op_divide
					|| op == IASTBinaryExpression.op_multiplyAssign || op == IASTBinaryExpression.op_divideAssign)
					&& factor != null && factor > 1 && Long.bitCount(factor) == 1)
				report(e, MarkerInfoConstants.strengthReducComment, Examples.getStrengthReducExample());
		}
	}

	/** A parameter passed by value whose type is a struct or class. */
	private void checkCallByValue(List<IASTFunctionDefinition> definitions) {
		for (IASTFunctionDefinition definition : definitions) {
			if (!(definition.getDeclarator() instanceof IASTStandardFunctionDeclarator))
				continue;
			for (IASTParameterDeclaration parameter : ((IASTStandardFunctionDeclarator) definition.getDeclarator()).getParameters()) {
				IBinding binding = parameter.getDeclarator().getName().resolveBinding();
				if (binding instanceof IParameter && plainType(((IParameter) binding).getType()) instanceof ICompositeType)
					report(parameter, MarkerInfoConstants.byValParamComment, "");
			}
		}
	}

	/** A struct with several fields of which one is used more often than each of the others. */
	private void checkStructSplitting(IASTTranslationUnit ast, List<IASTCompositeTypeSpecifier> structs) {
		for (IASTCompositeTypeSpecifier struct : structs) {
			IField[] fields = ((ICompositeType) struct.getName().resolveBinding()).getFields();
			int most = -1, next = -1;
			for (IField field : fields) {
				int uses = ast.getReferences(field).length;
				next = Math.max(next, Math.min(most, uses));
				most = Math.max(most, uses);
			}
			if (fields.length > 1 && most > next)
				report(struct, MarkerInfoConstants.structSplittingOrReorderComment, Examples.getStructureSplittingExample());
		}
	}

	/** A class with a field whose type is another class of the unit. */
	private void checkClassInlining(List<IASTCompositeTypeSpecifier> classes) {
		List<IBinding> unitClasses = new ArrayList<IBinding>();
		for (IASTCompositeTypeSpecifier c : classes)
			unitClasses.add(c.getName().resolveBinding());
		for (IASTCompositeTypeSpecifier c : classes)
			for (IField field : ((ICompositeType) c.getName().resolveBinding()).getFields()) {
				IType type = plainType(field.getType());
				if (type != c.getName().resolveBinding() && unitClasses.contains(type))
					report(c, MarkerInfoConstants.classInliningComment, Examples.getClassInliningExample());
			}
	}

	/** In a for loop, an assignment to a variable whose right side uses nothing that the loop writes. */
	private void checkLoopInvariant(List<IASTForStatement> loops) {
		for (IASTForStatement loop : loops) {
			final List<IBinding> written = new ArrayList<IBinding>();
			final List<IASTBinaryExpression> assignments = new ArrayList<IASTBinaryExpression>();
			loop.accept(new ASTVisitor() {
				{
					shouldVisitExpressions = true;
				}

				public int visit(IASTExpression e) {
					IASTExpression target = null;
					if (e instanceof IASTBinaryExpression && (COperatorGroup.IsAssignmentOperator(((IASTBinaryExpression) e).getOperator())
							|| COperatorGroup.IsCompoundAssignmentOperator(((IASTBinaryExpression) e).getOperator()))) {
						target = ((IASTBinaryExpression) e).getOperand1();
						if (((IASTBinaryExpression) e).getOperator() == IASTBinaryExpression.op_assign && target instanceof IASTIdExpression
								&& loop.getBody().contains(e))
							assignments.add((IASTBinaryExpression) e);
					} else if (e instanceof IASTUnaryExpression && COperatorGroup.IsUnaryModifier(((IASTUnaryExpression) e).getOperator()))
						target = ((IASTUnaryExpression) e).getOperand();
					List<IASTName> targetNames = target == null ? new ArrayList<IASTName>() : names(target);
					if (!targetNames.isEmpty())
						written.add(targetNames.get(0).resolveBinding());
					return PROCESS_CONTINUE;
				}
			});
			for (IASTBinaryExpression assignment : assignments) {
				boolean invariant = !hasCall(assignment.getOperand2());
				for (IASTName name : names(assignment.getOperand2()))
					invariant &= !written.contains(name.resolveBinding());
				if (invariant)
					report(enclosingStatement(assignment), MarkerInfoConstants.invariantCodeComment, "");
			}
		}
	}

	/**
	 * Between a ...Lock.acquire2() call and the ...Lock.release2() that follows it in the same
	 * block, a statement that touches only locals and constants.
	 */
	private void checkLockInvariant(List<IASTExpression> locks) throws DOMException {
		for (int i = 0; i + 1 < locks.size(); i++) {
			IASTStatement acquire = enclosingStatement(locks.get(i)), release = enclosingStatement(locks.get(i + 1));
			if (!locks.get(i).getRawSignature().endsWith("Lock.acquire2()") || acquire.getParent() != release.getParent()
					|| !(acquire.getParent() instanceof IASTCompoundStatement))
				continue;
			IASTStatement[] statements = ((IASTCompoundStatement) acquire.getParent()).getStatements();
			int first = Arrays.asList(statements).indexOf(acquire), last = Arrays.asList(statements).indexOf(release);
			for (int k = first + 1; k < last; k++) {
				boolean local = !hasCall(statements[k]);
				for (IASTName name : names(statements[k])) {
					IBinding binding = name.resolveBinding();
					local &= binding instanceof IVariable && binding.getScope() != null
							&& binding.getScope().getKind() == EScopeKind.eLocal;
				}
				if (local)
					report(statements[k], MarkerInfoConstants.insideCriticalSectionComment, "");
			}
		}
	}
}
