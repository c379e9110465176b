/*
 * Runs OpenDefaultCallGraphAction in the workbench and reads back the call-graph view it shows.
 * run asserts that the job manager goes idle within the 10000 ms given to Workbench.spin. Only
 * then does it look the view up by its id, so text set by a job is in place.
 */
package org.eclipse.linuxtools.internal.gprof.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PlaceholderView;
import standin.Workbench;

class OpenDefaultCallGraphActionTest {
	static final String VIEW = "org.eclipse.linuxtools.callgraph.callgraphview";

	/**
	 * Disposing every shell keeps views opened by one test out of the next.
	 */
	@AfterEach
	void closeShells() {
		for (Shell shell : Display.getDefault().getShells())
			shell.dispose();
	}

	static PlaceholderView run(IProject project) {
		new OpenDefaultCallGraphAction("Open default call graph", "icons/call_graph.png", project).run();
		assertTrue(Workbench.spin(() -> Job.getJobManager().isIdle(), 10000));
		return (PlaceholderView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(VIEW);
	}

	@Test
	void showsTheViewAndParsesTheProjectsDefaultFile(@TempDir Path workspace) throws Exception {
		Files.createDirectories(workspace.resolve("demo"));
		Files.writeString(workspace.resolve("demo/callgraph.out"), "main -> compute\n");
		// Setting the workspace property roots the workspace at the temp folder, so project demo
		// reads the callgraph.out written above.
		System.setProperty("workspace", workspace.toString());

		assertEquals("main -> compute\n", run(ResourcesPlugin.getWorkspace().getRoot().getProject("demo")).getText());
	}

	@Test
	void withNoProjectOnlyTheViewIsShown() {
		// With a null project no file is read, and the view text stays its id.
		assertEquals(VIEW, run(null).getText());
	}
}
