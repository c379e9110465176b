package cdt.code.comments.core;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.DOMException;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.runtime.CoreException;

import cdt.code.comments.handlers.SampleHandler.OcaCommand;
import cdt.code.comments.visitors.CommentsVisitor;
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
	 * its hover, and the first group that reports on a loop ends that loop's checks.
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
		if (isSet(OcaCommand.COMMAND_LOOP_PEELING))
			checks.add(new CheckPeeling(true, r));
		if (bAllParallel || isSet(OcaCommand.COMMAND_WHILE_LOOP_PARALLELIZATION))
			checks.add(new CheckLoopExit(true, r));
		if (!checks.isEmpty())
			ast.accept(new CheckForVisitor(m_TrUnit, checks.toArray(new CheckVisitor[checks.size()])));
	}
}
