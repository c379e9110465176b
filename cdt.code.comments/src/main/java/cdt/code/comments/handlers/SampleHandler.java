/*
 * Runs the selected source analyses over every open C project in the workspace as a background
 * job, then refreshes the invoking command's UI state. execute schedules a Job whose run calls
 * executeJob, which turns the invoking command id into an array of flags through fillOptions and
 * hands the translation units of each source root of each open project to executeJobSourcesRoot.
 * There the markerID markers of every unit are removed first, and then a CommentsFactory is built
 * per unit with the same flags and a function-definition list shared across the project.
 * updateElement reports commentsOn as the checked state of UI items.
 */
package cdt.code.comments.handlers;

import cdt.code.comments.core.CommentsFactory;

import java.util.ArrayList;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.DOMException;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ISourceRoot;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

/**
 * Our sample handler extends AbstractHandler, an IHandler base class.
 * @see org.eclipse.core.commands.IHandler
 * @see org.eclipse.core.commands.AbstractHandler
 */
public class SampleHandler extends AbstractHandler implements
		IElementUpdater {
	
    /**
     * Each command carries an index into the flag array built by fillOptions, the command id
     * matched against the invoking command, and a category. The values run 0 to 20 in declaration
     * order and the array is sized from COMMAND_ALL_COMMANDS, so that entry must keep the largest
     * value or later indices fall outside the array.
     */
    public	enum OcaCommand  {
    	COMMAND_FUNCTION_SPECIALIZATION(0, "oca.coca.command.FunctionSpecialization",		OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION),
		COMMAND_IMPLICIT_CASTING		(1, "oca.coca.command.ImplicitCasting",				OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION),
		COMMAND_REDUCTION_CLAUSE 		(2, "oca.coca.command.ReductionClause",				OcaCommandCategory.COMMAND_CATEGORY_PARALLELIZATION_OPTIMIZATION),
		COMMAND_LOOP_DISTRIBUTION		(3, "oca.coca.command.LoopDistribution", 			OcaCommandCategory.COMMAND_CATEGORY_PARALLELIZATION_OPTIMIZATION),
		COMMAND_LOOP_PEELING	 		(4, "oca.coca.command.LoopPeeling", 				OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION),
		COMMAND_DEAD_CODE_ELIMINATION	(5, "oca.coca.command.DeadCodeElimination", 		OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION),
		COMMAND_SIMPLE_PARALLELIZABLE_LOOP(6, "oca.coca.command.SimpleParallelizableLoops", OcaCommandCategory.COMMAND_CATEGORY_PARALLELIZATION_OPTIMIZATION),
    	COMMAND_ALGEBRIC_SIMPLIFICATION	(7, "oca.coca.command.AlgebricSimplification", 		OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION),
    	COMMAND_CONSTANT_PROPAGATION	(8, "oca.coca.command.ConstantPropagation", 		OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION),
    	COMMAND_CALL_BY_VALUE			(9, "oca.coca.command.CallByValue", 				OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION),
    	COMMAND_STRUCT_SPLITTING_REORDER(10, "oca.coca.command.StructSplittingReorder", 	OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION),
    	COMMNAD_LOOP_INVARIANT_CODE		(11, "oca.coca.command.LoopInvariantCode", 			OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION),
    	COMMAND_COPY_PROPAGATION		(12, "oca.coca.command.CopyPropagation",			OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION),
    	COMMAND_STRENGTH_REDUCTION		(13, "oca.coca.command.StrengthReduction",			OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION),
    	COMMAND_CLASS_INLINING			(14, "oca.coca.command.ClassInlining",				OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION),
    	COMMAND_DEPENDENCY_FREE			(15, "oca.coca.command.DependencyFree",				OcaCommandCategory.COMMAND_CATEGORY_PARALLELIZATION_OPTIMIZATION),
    	COMMAND_LOCK_INVARIANT			(16, "oca.coca.command.LockInvariant",				OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION),
    	COMMAND_WHILE_LOOP_PARALLELIZATION (17,"oca.coca.command.WhileLoopsParallelization",	OcaCommandCategory.COMMAND_CATEGORY_PARALLELIZATION_OPTIMIZATION),
    	COMMAND_RUN_ALL_BASIC_OPTIMIZATIONS (18, "oca.coca.command.RunAllBasicOptimizations", OcaCommandCategory.COMMAND_CATEGORY_NOT_APPLICABLE),
    	COMMAND_RUN_ALL_PARALLELIZATION_OPTIMIZATIONS (19, "oca.coca.command.RunAllParallelizationOptimizations",	OcaCommandCategory.COMMAND_CATEGORY_PARALLELIZATION_OPTIMIZATION),	
    	COMMAND_ALL_COMMANDS				(20, "oca.coca.command.RunAll",					OcaCommandCategory.COMMAND_CATEGORY_NOT_APPLICABLE);
		
    	
		private int value;
		private String name;
		private OcaCommandCategory category;
		
		OcaCommand(int value, String name, OcaCommandCategory category) {
			this. value = value;
			this. name = name;
			this. category = category;
		}
		public int getCommandValue() {
			return value;
		}
		public String getCommandName() {
			return name;
		}
		
		public	OcaCommandCategory getCommandCategory() {
			return category;
		}
    }
    
    /**
     * Only the two run-all entries, with values 18 and 20, use COMMAND_CATEGORY_NOT_APPLICABLE,
     * and fillOptions leaves those two out of single-command matching.
     */
    public enum OcaCommandCategory {
    	COMMAND_CATEGORY_BASIC_OPTIMIZATION,
    	COMMAND_CATEGORY_PARALLELIZATION_OPTIMIZATION,
    	COMMAND_CATEGORY_NOT_APPLICABLE,
    };
    
	public static String markerID = "cdt.code.comments.ccMarker";
	/**
	 * Read only by updateElement to set the checked state; nothing in this class changes it except
	 * setCommentsOn.
	 */
	private boolean commentsOn = false;
	
	/**
	 * Fill the list of commands that will be executed according to the calling command by the user
	 * @param event
	 * @return List of Commands that are to be executed
	 */

	public boolean[] fillOptions(ExecutionEvent event){
		// One flag per command value, so 21 flags indexed 0 to 20, all false at the start.
		boolean[] commands = new boolean[OcaCommand.COMMAND_ALL_COMMANDS.value+1];
		
		//enables the single command matching the calling command id
		for(OcaCommand cmd: OcaCommand.values()){
			// Matching compares the whole id ignoring case; for example the id
			// oca.coca.command.LoopPeeling sets only commands[4].
			if (cmd.getCommandCategory().equals(OcaCommandCategory.COMMAND_CATEGORY_NOT_APPLICABLE)==false){
				if(event.getCommand().getId().compareToIgnoreCase(cmd.name)==0){
					commands[cmd.value] = true;
				}
			}
		}

		//enables all basic optimization commands
		if(event.getCommand().getId().compareToIgnoreCase(OcaCommand.COMMAND_RUN_ALL_BASIC_OPTIMIZATIONS.name)==0){
			for(OcaCommand cmd: OcaCommand.values()){
				// Sets the 13 basic-category flags, values 0, 1, 4, 5, 7 to 14 and 16; flag 18 for
				// this run-all command itself stays false.
				if(cmd.getCommandCategory().equals(OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION)) {
					commands[cmd.getCommandValue()] = true;
				}
			}
		}
		//if we need to run all commands
		if(event.getCommand().getId().compareToIgnoreCase(OcaCommand.COMMAND_ALL_COMMANDS.name)==0){
			// Sets indices 0 to 19, which includes the other run-all flags 18 and 19, but leaves
			// commands[20] false.
			for(int i=0;i<OcaCommand.COMMAND_ALL_COMMANDS.value;i++){
				commands[i] = true;
			}
					
			return commands;
		}
			
		return commands;
	}
	

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		// The analysis runs in a Job outside the calling thread, so execute returns null at once,
		// before any unit is processed.
		Job job  = new Job("C-OCA") {
			
			@Override
			protected IStatus run(IProgressMonitor Monitor) {
				Monitor.beginTask("C-OCA", 100);

				IStatus status = executeJob(event, new SubProgressMonitor(Monitor, 100));
				Monitor.done();
				// A failure to reach the projects or the window is the job's result, so it is shown.
				return status;
			}
			
		};

		job.schedule();		
		
		return null;
	}
	
	public IStatus executeJob(ExecutionEvent event, IProgressMonitor Monitor) {
		boolean[] commands = fillOptions(event);

		ICProject[] cProjects;
		try {
			//creates a list of all the projects in the workspace
			cProjects = CCorePlugin.getDefault().getCoreModel().getCModel().getCProjects();
			// This throws ExecutionException when there is no active window. It is caught below,
			// no project is processed and the job fails.
			IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
			ICommandService service = window.getService(ICommandService.class);
			for (ICProject proj : cProjects) {
				if (proj.isOpen()){
					ISourceRoot[] sourceRoots = proj.getAllSourceRoots();
					// Created anew for each open project and passed to every CommentsFactory built
					// for that project's units, so its contents carry across source roots but not
					// across projects.
					ArrayList<IASTFunctionDefinition> globalFuncDefs = new ArrayList<IASTFunctionDefinition>();
					
					// Each source root gets a sub-monitor worth 100 ticks; a project with no
					// source roots begins a task of zero ticks and processes nothing.
					Monitor.beginTask("Searching source directories", 100 * sourceRoots.length);
					
		            for(ISourceRoot root : sourceRoots) {
		            	ITranslationUnit[] tus = root.getTranslationUnits();
		            	executeJobSourcesRoot(event, tus, commands, globalFuncDefs, service, new SubProgressMonitor(Monitor, 100));
		            }
		            
		            Monitor.done();
				
				}
			}
			// Asks the workbench to call updateElement on UI elements of the invoking command, so
			// their checked state is redrawn from commentsOn.
			service.refreshElements(event.getCommand().getId(), null);

		} catch (CModelException e) {
			e.printStackTrace();
			return e.getStatus();
		} catch (ExecutionException e) {
			e.printStackTrace();
			return new Status(IStatus.ERROR, "cdt.code.comments", e.getMessage(), e);
		}
		return Status.OK_STATUS;
	}
	
	public void executeJobSourcesRoot(ExecutionEvent event, ITranslationUnit tus[], boolean[] commands, ArrayList<IASTFunctionDefinition> globalFuncDefs, ICommandService service, IProgressMonitor Monitor){
		try {
			for (ITranslationUnit tu : tus){
				try {
					// Deletes markers of markerID and its subtypes on the unit's resource and
					// everything beneath it; a failure for one unit is printed and the loop moves
					// on to the next.
					tu.getResource().deleteMarkers(markerID, true, IResource.DEPTH_INFINITE);
				} catch (CoreException e) {
					e.printStackTrace();
				}					
			}
				
			// Deletion for every unit finishes before any unit is analysed, and each unit is worth
			// 100 ticks of this monitor.
			Monitor.beginTask("Processing translation unit", tus.length * 100);
			
			for (ITranslationUnit tu : tus) {
				Monitor.subTask(tu.getElementName());
				// The constructor does the analysis and the object is discarded. If one of the
				// exceptions caught below is thrown, the remaining units of this root are skipped,
				// the monitor is still closed in finally, and executeJob continues with the next
				// root.
				new CommentsFactory(tu, true, globalFuncDefs, false, commands);
				Monitor.worked(100);
			}
		} catch (CModelException e1) {
			e1.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		} finally {		
			Monitor.done();
		}
	}

	
	public boolean isCommentsOn() {
		return commentsOn;
	}

	public void setCommentsOn(boolean commentsOn) {
		this.commentsOn = commentsOn;
	}
	
	/**
	 * Called by the workbench for UI elements bound to this handler's command; it only mirrors
	 * commentsOn and ignores the parameters.
	 */
	public void updateElement(UIElement element, Map parameters) {
		element.setChecked(commentsOn);
    }
	
}
