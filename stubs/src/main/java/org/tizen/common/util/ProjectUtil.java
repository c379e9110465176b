/*
 * Stand-in for the Tizen SDK's project utilities: a Tizen project is described by its manifest.
 */
package org.tizen.common.util;

import org.eclipse.core.resources.IProject;

import standin.TizenManifest;

public class ProjectUtil {
	public static TizenManifest getTizenProject(IProject project) {
		return TizenManifest.in(project.getLocation().toFile());
	}
}
