/*
 * Stand-in (shadow) for org.eclipse.core.resources.ResourcesPlugin, whose static entry point works
 * only inside a running Eclipse: the workspace is standin.Workspace over a folder.
 */
package org.eclipse.core.resources;

import standin.Workspace;

public final class ResourcesPlugin {
	private ResourcesPlugin() {
	}

	public static IWorkspace getWorkspace() {
		return Workspace.workspace();
	}
}
