/*
 * Stand-in for the Tizen SDK's launch utilities.
 */
package org.tizen.nativecommon.launch;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.tizen.nativecommon.ProjectUtil;
import org.tizen.sdblib.IDevice;

/**
 * Rejects a project whose manifest is missing or names no executable, and stores a device in a
 * launch configuration as its string form.
 */
public class LaunchUtils {
	public static final String ATTR_DEVICE = "org.tizen.nativecommon.launch.device";

	/** A project can be launched when its manifest names an executable. */
	public static void verifyExecutableProject(IProject project) throws CoreException {
		if (ProjectUtil.getXmlStore(project) == null || ProjectUtil.getXmlStore(project).getExec() == null)
			throw new CoreException(new Status(IStatus.ERROR, "org.tizen.nativecommon", project.getName() + " has no executable"));
	}

	public static void setDeviceToLaunchConfiguration(ILaunchConfigurationWorkingCopy configuration, IDevice device) {
		configuration.setAttribute(ATTR_DEVICE, String.valueOf(device));
	}
}
