/*
 * Stand-in for the Tizen SDK's common plug-in: its preference store, kept in memory.
 */
package org.tizen.common;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

public class CommonPlugin {
	private static final CommonPlugin DEFAULT = new CommonPlugin();
	private final IPreferenceStore store = new PreferenceStore();

	public static CommonPlugin getDefault() {
		return DEFAULT;
	}

	public IPreferenceStore getPreferenceStore() {
		return store;
	}
}
