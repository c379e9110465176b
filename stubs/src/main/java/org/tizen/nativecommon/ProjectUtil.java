/*
 * Stand-in for the Tizen SDK's native project utilities: the launch configuration's project, and
 * what the project's tizen-manifest.xml says of it.
 */
package org.tizen.nativecommon;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.tizen.common.TizenProjectType;

import standin.TizenManifest;

/**
 * Derives project facts from files in the project folder: a manifest makes the project native or
 * input method, a config.xml alone makes it web, and neither gives null.
 */
public class ProjectUtil {
	public static final String ATTR_PROJECT_NAME = "org.eclipse.cdt.launch.PROJECT_ATTR";

	public static IProject getProject(ILaunchConfiguration configuration) throws CoreException {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(configuration.getAttribute(ATTR_PROJECT_NAME, ""));
	}

	public static TizenProjectType getTizenProjectType(IProject project) {
		File folder = project.getLocation().toFile();
		TizenManifest manifest = TizenManifest.in(folder);
		if (manifest != null)
			return manifest.isIme() ? TizenProjectType.NATIVE_IME : TizenProjectType.NATIVE;
		return new File(folder, "config.xml").isFile() ? TizenProjectType.WEB : null;
	}

	public static String getAppId(IProject project) {
		return getXmlStore(project).getAppId();
	}

	public static String getExecutableName(ILaunchConfiguration configuration) throws CoreException {
		return getXmlStore(getProject(configuration)).getExec();
	}

	public static TizenManifest getXmlStore(IProject project) {
		return TizenManifest.in(project.getLocation().toFile());
	}
}
