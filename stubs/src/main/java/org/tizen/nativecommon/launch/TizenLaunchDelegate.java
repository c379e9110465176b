/*
 * Stand-in for the Tizen SDK's native launch delegate: its build for launch compiles the project's
 * src/*.c and *.cpp files with the compiler of the build variable SBI_COMPILER_PATH, -g and the
 * misc tool options, into <project>/<build configuration>/<executable>; deploying installs that
 * program and the manifest on the device (/opt/usr/globalapps/<package id>).
 */
package org.tizen.nativecommon.launch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.tizen.common.ui.view.console.ConsoleManager;
import org.tizen.nativecommon.ProjectUtil;
import org.tizen.nativecommon.build.CommonConfigurationManager;
import org.tizen.sdblib.IDevice;
import org.tizen.sdblib.service.SyncService;

import standin.Device;
import standin.TizenManifest;

/**
 * Compiles with a local process: buildForLaunch runs the compiler from SBI_COMPILER_PATH (cc if no
 * such variable) with -g, the misc options split at whitespace, and the name-sorted src .c and
 * .cpp files, prints the output and returns whether it exited with 0. The executable lies in the
 * build configuration's folder under the manifest's exec name, and verifyBuildConfiguration only
 * checks that it can be executed. deployApplication needs currentDevice set beforehand, and it
 * pushes the program into bin/ and the manifest into the package folder.
 */
public abstract class TizenLaunchDelegate implements ILaunchConfigurationDelegate {
	protected IDevice currentDevice;
	protected ConsoleManager launchConsole;
	protected TizenLaunchCommand tizenCommand;

	public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException {
		IProject project = ProjectUtil.getProject(configuration);
		File folder = project.getLocation().toFile();
		List<String> command = new ArrayList<>(List.of(compiler(project), "-g"));
		command.addAll(Arrays.asList(CommonConfigurationManager.getMiscToolOptions().split("\\s+")));
		command.removeIf(String::isEmpty);
		File[] sources = new File(folder, "src").listFiles((dir, name) -> name.matches(".*\\.(c|cpp)"));
		if (sources == null || sources.length == 0)
			newCoreException(project.getName() + " has no sources in src", null);
		Arrays.sort(sources);
		for (File source : sources)
			command.add(source.getPath());
		File executable = executable(project);
		executable.getParentFile().mkdirs();
		command.addAll(List.of("-o", executable.getPath()));
		System.out.println(String.join(" ", command));
		try {
			Process build = new ProcessBuilder(command).redirectErrorStream(true).start();
			System.out.print(new String(build.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			return build.waitFor() == 0;
		} catch (IOException | InterruptedException e) {
			newCoreException("cannot build " + project.getName(), e);
			return false;
		}
	}

	private static String compiler(IProject project) {
		for (IEnvironmentVariable variable : CCorePlugin.getDefault().getBuildEnvironmentManager().getVariables(
				ManagedBuildManager.getDescriptionForConfiguration(ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration()), true))
			if (variable.getName().equals("SBI_COMPILER_PATH"))
				return variable.getValue();
		return "cc";
	}

	private static File executable(IProject project) {
		String configuration = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getName();
		return new File(new File(project.getLocation().toFile(), configuration), ProjectUtil.getXmlStore(project).getExec());
	}

	protected void newCoreException(String message, Throwable exception) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, "org.tizen.nativecommon", message, exception));
	}

	protected void activateProgressView() {
		try {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.eclipse.ui.views.ProgressView");
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	protected void verifyCProjectConfigurationSettings(ILaunchConfiguration configuration) throws CoreException {
		IProject project = ProjectUtil.getProject(configuration);
		if (!project.isOpen())
			newCoreException(project.getName() + " is not an open project", null);
	}

	protected void verifyBuildConfiguration(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException {
		if (!executable(ProjectUtil.getProject(configuration)).canExecute())
			newCoreException("The project is not built", null);
	}

	protected void setConsole(ILaunchConfiguration configuration) {
		launchConsole = new ConsoleManager(configuration.getName());
	}

	/** Installs the built program and the manifest on the device. */
	protected void deployApplication(ILaunchConfiguration configuration, IProgressMonitor monitor) throws CoreException {
		IProject project = ProjectUtil.getProject(configuration);
		String target = Device.APPS + ProjectUtil.getXmlStore(project).getPkgId() + "/";
		SyncService sync;
		try {
			sync = currentDevice.getSyncService();
		} catch (Exception e) {
			newCoreException("cannot reach the device", e);
			return;
		}
		if (!sync.push(executable(project).getPath(), currentDevice.getFileEntry(target + "bin/")).isOk()
				|| !sync.push(new File(project.getLocation().toFile(), TizenManifest.FILE).getPath(), currentDevice.getFileEntry(target)).isOk())
			newCoreException("cannot install " + project.getName(), null);
		sync.close();
	}
}
