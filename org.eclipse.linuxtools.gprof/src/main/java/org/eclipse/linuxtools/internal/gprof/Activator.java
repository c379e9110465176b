package org.eclipse.linuxtools.internal.gprof;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class Activator extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "org.eclipse.linuxtools.gprof"; //$NON-NLS-1$

    /**
     * The image at the given path inside this plug-in, e.g. "icons/call_graph.png"; an image that
     * does not exist gives the missing-image descriptor.
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        java.net.URL url = Activator.class.getResource("/" + path);
        return url == null ? ImageDescriptor.getMissingImageDescriptor() : ImageDescriptor.createFromURL(url);
    }
}
