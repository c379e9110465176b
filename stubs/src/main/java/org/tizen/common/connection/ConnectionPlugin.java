/*
 * Stand-in for the Tizen SDK's connection plug-in: the connected device is this machine
 * (standin.Device) while the setting tizen.devices (the number of connected devices, default 1) is
 * not 0. It also stands in for the target tool bar that picks a project's launch target.
 */
package org.tizen.common.connection;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.tizen.sdblib.IDevice;

import standin.Device;

public class ConnectionPlugin {
	private static final ConnectionPlugin DEFAULT = new ConnectionPlugin();
	private final IDevice device = new Device();

	public static ConnectionPlugin getDefault() {
		return DEFAULT;
	}

	public IDevice getCurrentDevice() {
		return Integer.getInteger("tizen.devices", 1) > 0 ? device : null;
	}

	public ConnectionPlugin getTargetToolBarManager() {
		return this;
	}

	public IDevice getDefaultLaunchTarget(IProject project, IProgressMonitor monitor) {
		return getCurrentDevice();
	}
}
