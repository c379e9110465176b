/*
 * Opens the call graph view in the active workbench page and, when a project is set, queues a
 * parser to load that project's default output file into the same view; shown as a radio-button
 * action.
 */
package org.eclipse.linuxtools.internal.gprof.action;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.linuxtools.internal.callgraph.StapGraphParser;
import org.eclipse.linuxtools.internal.gprof.Activator;
import org.eclipse.linuxtools.internal.gprof.PluginConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class OpenDefaultCallGraphAction extends Action {

    private final IProject project;

    public OpenDefaultCallGraphAction(String text, String image, IProject project) {
        super(text, IAction.AS_RADIO_BUTTON);
        setImageDescriptor(Activator.getImageDescriptor(image));
        this.setToolTipText(text);
        this.project = project;
    }

    @Override
    public void run() {
        // If the view cannot be opened, the stack trace is printed and parsing still goes ahead.
        try {
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                    .showView("org.eclipse.linuxtools.callgraph.callgraphview");
        } catch (PartInitException e) {
            e.printStackTrace();
        }
        // With a null project, only the view is opened and nothing is parsed.
        if (project != null) {
            StapGraphParser new_parser = new StapGraphParser();
            // Uses the same view ID as the showView call above, so results go to the view just
            // opened.
            new_parser.setViewID("org.eclipse.linuxtools.callgraph.callgraphview");
            new_parser.setSourcePath(PluginConstants.getDefaultIOPath(project));
            // schedule() queues the parse rather than running it inside run().
            new_parser.schedule();
        }
    }
}
