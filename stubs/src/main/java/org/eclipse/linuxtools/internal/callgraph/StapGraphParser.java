/*
 * Stand-in for Linux Tools' call graph parser: a job that reads the file at its source path and
 * puts what it read, as plain text, into the view shown under its view id.
 */
package org.eclipse.linuxtools.internal.callgraph;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

import standin.PlaceholderView;
import standin.Workbench;

public class StapGraphParser extends Job {
	private String viewID;
	private String sourcePath;

	public StapGraphParser() {
		super("Parsing call graph");
	}

	public void setViewID(String viewID) {
		this.viewID = viewID;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		String content;
		try {
			content = Files.readString(Path.of(sourcePath));
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "org.eclipse.linuxtools.callgraph", "cannot read " + sourcePath, e);
		}
		IViewPart view = Workbench.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(viewID));
		if (view instanceof PlaceholderView)
			((PlaceholderView) view).setText(content);
		return Status.OK_STATUS;
	}
}
