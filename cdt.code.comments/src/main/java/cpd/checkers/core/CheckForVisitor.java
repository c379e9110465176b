package cpd.checkers.core;

import java.util.ArrayList;
import java.util.Stack;

import oca.coca.core.AnalysisReporterWithLink;
import oca.coca.core.StringHover;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.model.ITranslationUnit;

/** Class to perform testing if any function is having some parallelizable codes 
 *
 */
public class CheckForVisitor extends ASTVisitor {
	public CheckForVisitor(ITranslationUnit TrUnit, CheckVisitor ...CheckVisitor )
	{
		/*
		 * Pass the translation unit here 
		 * and store it as a member variable
		 */
		m_TrUnit = TrUnit;
		// The order of the checks matters. Each exit point starts a group made of the non-exit
		// checks that follow it.
		m_CheckVisitor = CheckVisitor;
		shouldVisitStatements = true;
		m_Reporter = new AnalysisReporterWithLink();
	}
	
	/**
	 * This function checks if a statement is a loop statement or not.
	 * @param : stmt  statement to be checked
	 *  
	 * return true if statement is a for loop statement, false otherwise
	 */
	Boolean isLoopStatement(IASTStatement stmt)
	{
		if (stmt instanceof IASTForStatement) //IASTForStatement
		return true;
		else
		return false;		
	}
	
	/**
	 * This function runs the registered checks on for-loop statement(s)
	 * and collects the checks that have something to report.
	 * @param stmt  any statement
	 * 
	 * return int  returns PROCESS_CONTINUE
	 * 
	 */
	public int visit(IASTStatement stmt)
	{
		if ( isLoopStatement( stmt )  ) { // this is a loop statement
			// The hover string is shared by all visitors, so each for loop gets its own; an
			// enclosing loop's hover and reports are kept aside until this loop is left.
			m_stackOuterHovers.push(CheckVisitor.m_sHoverString);
			m_stackOuterReports.push(m_oListVisitorReport);
			CheckVisitor.m_sHoverString = new StringHover();
			CheckVisitor.m_sHoverString.initComment(stmt.getRawSignature());			
			boolean bSkipToNextExit = false;
			boolean bFoundExit = false;
			m_bHaveComment = false;
			m_oListVisitorReport = new ArrayList<CheckVisitor>();
			for (CheckVisitor LocalVisitor:m_CheckVisitor)
			{	
				// A fresh visitor is made from each registered one so no state carries over
				// between loops. Reassigning the loop variable leaves the array unchanged.
				LocalVisitor = LocalVisitor.CreateNewVisitor(LocalVisitor.getIsExitPoint(),LocalVisitor.getIsReportComment());
				
				// After an exit point found nothing, the checks of its group are skipped up to the
				// next exit point.
				if (!LocalVisitor.getIsExitPoint() && bSkipToNextExit)
					continue;
				
				// Once an exit point has reported, reaching the next exit point ends the checks
				// for this loop.
				if (bFoundExit && LocalVisitor.getIsExitPoint())
					return PROCESS_CONTINUE;
				
				if (LocalVisitor.getIsExitPoint())
					bSkipToNextExit = false;			
				
				// Exit points see only the body. Other checks also see the init, condition and
				// increment.
				if (LocalVisitor.getIsExitPoint())
					((IASTForStatement) stmt).getBody().accept(LocalVisitor);
				else
					((IASTForStatement) stmt).accept(LocalVisitor);
				Boolean bIsHaving = LocalVisitor.IsHaving();
				if (LocalVisitor.getIsExitPoint())
				{
					if (bIsHaving == false)
					{
						bSkipToNextExit = true;
						continue;
					}
					else
					{
						bFoundExit = true;
					}	
				}
				
				if (bIsHaving) 
				{
					// Called for its side effect of adding this check's text to the shared hover
					// string, while RootNode still holds the value the check set.
					LocalVisitor.HoverInfo(); // This funciton is used to be sure that correct hover string are collected
					m_bHaveComment = true;		
					LocalVisitor.RootNode = stmt ;
					m_oListVisitorReport.add(LocalVisitor);	
				}		
			}								
		}	
		return PROCESS_CONTINUE;
	}	
	
	/**
	 * This function reports the collected comments when leaving a for-loop statement.
	 * @param : stmt  statement to be checked
	 * 
	 * return int returns PROCESS_CONTINUE
	 * 
	 */
	public int leave(IASTStatement stmt)
	{
		if ( isLoopStatement( stmt )  )
		{			
			ReportComment();
			CheckVisitor.m_sHoverString = m_stackOuterHovers.pop();
			m_oListVisitorReport = m_stackOuterReports.pop();
			m_bHaveComment = !m_oListVisitorReport.isEmpty();
		}
		return PROCESS_CONTINUE;
	}

		
	/**
	 * This method reports a problem for each collected visitor;
	 * only the first one carries the hover string.
	 */
	public void ReportComment()
	{
		if (m_bHaveComment)
		{
			for(CheckVisitor LocalVisitor : m_oListVisitorReport)
			{
				// Only the first collected visitor carries the shared hover text, so it is shown
				// once. The others pass an empty string.
				if (LocalVisitor.equals(m_oListVisitorReport.get(0)))
				{
									m_Reporter.reportProblem(m_TrUnit, LocalVisitor.RootNode, LocalVisitor.MsgInfo(), 
											CheckVisitor.m_sHoverString.toString()
											, LocalVisitor.ExtraInfo()
											, "http://docs.loopadvisor.example/omp-transformations.html"
									);
				}
				else
				{
					m_Reporter.reportProblem(m_TrUnit, LocalVisitor.RootNode, LocalVisitor.MsgInfo(), 
								"", LocalVisitor.ExtraInfo()
								, "http://docs.loopadvisor.example/omp-transformations.html"
						);
				}
			}				
		}	
	}
	
	
	
	
	ITranslationUnit m_TrUnit;
	CheckVisitor [] m_CheckVisitor; 
	AnalysisReporterWithLink m_Reporter;
	boolean m_bHaveComment = false;
	ArrayList<CheckVisitor> m_oListVisitorReport = new ArrayList<CheckVisitor>();
	Stack<StringHover> m_stackOuterHovers = new Stack<StringHover>();
	Stack<ArrayList<CheckVisitor>> m_stackOuterReports = new Stack<ArrayList<CheckVisitor>>();
}
