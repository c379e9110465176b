/*
 * Stand-in (shadow) for CDT's CCorePlugin, which the re-released CDT core jar trims: the C model
 * over the stand-in workspace (standin.CModel), an index with nothing in it, the build environment,
 * and the static log and status members that the project and the CDT jar call.
 */
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.envvar.EnvironmentVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariableManager;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

import standin.CModel;
import standin.Forward;

public class CCorePlugin {
	public static final String PLUGIN_ID = "org.eclipse.cdt.core"; //$NON-NLS-1$
	private static final CCorePlugin DEFAULT = new CCorePlugin();

	public static CCorePlugin getDefault() {
		return DEFAULT;
	}

	public CoreModel getCoreModel() {
		return CoreModel.getDefault();
	}

	/** The build environment: SBI_COMPILER_PATH, from the setting of that name (default /usr/bin/gcc). */
	public IEnvironmentVariableManager getBuildEnvironmentManager() {
		return Forward.as(IEnvironmentVariableManager.class, new Object() {
			@SuppressWarnings("unused")
			public IEnvironmentVariable[] getVariables(ICConfigurationDescription configuration, boolean resolveMacros) {
				return new IEnvironmentVariable[] {
						new EnvironmentVariable("SBI_COMPILER_PATH", System.getProperty("SBI_COMPILER_PATH", "/usr/bin/gcc")) };
			}
		});
	}

	public static IIndexManager getIndexManager() {
		return CModel.indexManager();
	}

	/** No CDT feature is installed. */
	public static Version getCDTFeatureVersion() {
		return null;
	}

	public static IStatus createStatus(String msg) {
		return createStatus(msg, null);
	}

	public static IStatus createStatus(String msg, Throwable e) {
		return new Status(IStatus.ERROR, PLUGIN_ID, msg, e);
	}

	public static void log(String e) {
		log(createStatus(e));
	}

	public static void log(int severity, String msg) {
		log(new Status(severity, PLUGIN_ID, msg));
	}

	public static void log(String message, Throwable e) {
		log(createStatus(message, e));
	}

	public static void log(Throwable e) {
		log(createStatus(e.getMessage(), e));
	}

	public static void log(IStatus status) {
		System.err.println(status);
		if (status.getException() != null)
			status.getException().printStackTrace();
	}
}
