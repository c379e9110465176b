/*
 * Reuses the Tizen launch tab group unchanged under this plugin's package.
 */
package org.eclipse.linuxtools.asan;

import org.tizen.nativecommon.launch.ui.TizenLaunchConfigurationTabGroup;

public class LaunchConfigurationTabGroup extends
		TizenLaunchConfigurationTabGroup {

}
