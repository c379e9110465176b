/*
 * Stand-in for the Tizen SDK's build configuration manager: the extra compiler and linker options
 * ("misc" tool options) of the next build.
 */
package org.tizen.nativecommon.build;

public class CommonConfigurationManager {
	private static String miscToolOptions = "";

	public static void setMiscToolOptions(String options) {
		miscToolOptions = options;
	}

	public static String getMiscToolOptions() {
		return miscToolOptions;
	}
}
