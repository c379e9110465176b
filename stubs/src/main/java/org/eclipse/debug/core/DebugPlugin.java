/*
 * Stand-in (shadow) for org.eclipse.debug.core.DebugPlugin, whose static entry point works only
 * inside a running Eclipse: the launch manager keeps the registered launches.
 */
package org.eclipse.debug.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Forward;

public class DebugPlugin {
	private static final DebugPlugin DEFAULT = new DebugPlugin();
	private final List<ILaunch> launches = new CopyOnWriteArrayList<>();

	/** The plug-in id, which the debug interfaces' constants are named after. */
	public static String getUniqueIdentifier() {
		return "org.eclipse.debug.core";
	}

	public static DebugPlugin getDefault() {
		return DEFAULT;
	}

	public ILaunchManager getLaunchManager() {
		return Forward.as(ILaunchManager.class, this);
	}

	public void addLaunch(ILaunch launch) {
		launches.add(launch);
	}

	public void removeLaunch(ILaunch launch) {
		launches.remove(launch);
	}
}
