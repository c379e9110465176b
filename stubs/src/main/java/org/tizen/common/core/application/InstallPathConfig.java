/*
 * Stand-in for the Tizen SDK's install paths: the SDK folder is the setting tizen.sdk.path
 * (default: tizen-sdk in the user's home).
 */
package org.tizen.common.core.application;

import java.io.File;

public class InstallPathConfig {
	public static String getSDKPath() {
		return System.getProperty("tizen.sdk.path", System.getProperty("user.home") + File.separator + "tizen-sdk");
	}
}
