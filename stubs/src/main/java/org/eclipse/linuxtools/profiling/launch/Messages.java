/*
 * Stand-in for Linux Tools' profiling launch messages: a key's text is its last part, its words
 * split at '_' ("ProfileLaunchShortcut.Valgrind_Launcher" gives "Valgrind Launcher").
 */
package org.eclipse.linuxtools.profiling.launch;

public class Messages {
	public static String getString(String key) {
		return key.substring(key.lastIndexOf('.') + 1).replace('_', ' ');
	}
}
