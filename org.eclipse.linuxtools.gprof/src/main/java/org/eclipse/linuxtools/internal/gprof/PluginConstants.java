package org.eclipse.linuxtools.internal.gprof;

import org.eclipse.core.resources.IProject;

public class PluginConstants {

    /** The name of a project's default call-graph data file, in the project's folder. */
    public static final String DEFAULT_CALLGRAPH_FILE = "callgraph.out"; //$NON-NLS-1$

    public static String getDefaultIOPath(IProject project) {
        return project.getLocation().append(DEFAULT_CALLGRAPH_FILE).toOSString();
    }
}
