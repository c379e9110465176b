/*
 * Stand-in for the Tizen SDK's launch configuration tabs; the stand-in host has no launch dialog,
 * so there are no tabs.
 */
package org.tizen.nativecommon.launch.ui;

public class TizenLaunchConfigurationTabGroup {
}
