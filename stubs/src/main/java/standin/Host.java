/*
 * Stand-in for the Eclipse host's part in starting each plug-in from the command line (see the
 * README): it does what the running IDE would do, then keeps its windows open until they are
 * closed.
 *   callgraph <project folder | ->    the gprof view's "open default call graph" action
 *   memcheck                          opens the memcheck view
 */
package standin;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.PlatformUI;

public final class Host {
	private Host() {
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("osgi.os", "linux");
		switch (args[0]) {
		case "callgraph":
			openCallGraph(args[1]);
			break;
		case "memcheck":
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("org.eclipse.linuxtools.valgrind.memcheck.view");
			break;
		default:
			throw new IllegalArgumentException("unknown part " + args[0]);
		}
		Workbench.waitForShells();
	}

	private static void openCallGraph(String projectFolder) throws Exception {
		IProject project = null;
		if (!"-".equals(projectFolder)) {
			File folder = new File(projectFolder).getAbsoluteFile();
			System.setProperty("workspace", folder.getParent());
			project = ResourcesPlugin.getWorkspace().getRoot().getProject(folder.getName());
		}
		IAction action = (IAction) Class.forName("org.eclipse.linuxtools.internal.gprof.action.OpenDefaultCallGraphAction")
				.getConstructor(String.class, String.class, IProject.class)
				.newInstance("Open default call graph", "icons/call_graph.png", project);
		action.run();
		Workbench.spin(() -> Job.getJobManager().isIdle(), 60000);
		System.out.println("view " + (project == null ? "shown, nothing parsed" : "shows " + projectFolder + "/callgraph.out"));
	}
}
