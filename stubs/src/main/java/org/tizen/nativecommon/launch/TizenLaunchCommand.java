/*
 * Stand-in for the Tizen SDK's launch commands: the device and console they work with.
 */
package org.tizen.nativecommon.launch;

import org.tizen.common.ui.view.console.ConsoleManager;
import org.tizen.sdblib.IDevice;

public class TizenLaunchCommand {
	protected final IDevice device;
	protected final ConsoleManager console;

	public TizenLaunchCommand(IDevice device, ConsoleManager console) {
		this.device = device;
		this.console = console;
	}
}
