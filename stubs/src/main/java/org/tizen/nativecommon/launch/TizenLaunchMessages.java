/*
 * Stand-in for the Tizen SDK's launch messages.
 */
package org.tizen.nativecommon.launch;

public class TizenLaunchMessages {
	public static final String LAUNCH_APPLICATION = "Launching the application";
}
