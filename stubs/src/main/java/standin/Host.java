/*
 * Stand-in for the Eclipse host's part in starting each plug-in from the command line (see the
 * README): it does what the running IDE would do, then keeps its windows open until they are
 * closed.
 *   callgraph <project folder | ->    the gprof view's "open default call graph" action
 *   memcheck                          opens the memcheck view
 *   command <command id> <workspace folder>
 *                                     runs the command as its menu entry would, then prints each
 *                                     marker and what the registered text hover shows at it
 *   profile <asan | lsan> <project folder>
 *                                     profiles a Tizen native project as the debug framework would
 */
package standin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.internal.ui.text.c.hover.AbstractCEditorTextHover;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.Region;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISources;
import org.tizen.nativecommon.launch.TizenLaunchDelegate;
import org.w3c.dom.Element;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.PlatformUI;

public final class Host {
	private Host() {
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("osgi.os", "linux");
		switch (args[0]) {
		case "callgraph":
			openCallGraph(args[1]);
			break;
		case "command":
			System.setProperty("workspace", args[2]);
			runCommand(args[1]);
			printMarkers();
			break;
		case "profile":
			profile(args[1], args[2]);
			break;
		case "memcheck":
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("org.eclipse.linuxtools.valgrind.memcheck.view");
			break;
		default:
			throw new IllegalArgumentException("unknown part " + args[0]);
		}
		Workbench.waitForShells();
	}

	/**
	 * Runs a command as Eclipse does: an ExecutionEvent for the command, with the active workbench
	 * window in its context, given to the handler that a plugin.xml registers for it; then waits for
	 * the jobs it started.
	 */
	public static void runCommand(String commandId) throws ExecutionException {
		Element registered = Plugins.find("org.eclipse.ui.handlers", "handler", "commandId", commandId);
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable(ISources.ACTIVE_WORKBENCH_WINDOW_NAME, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		Command command = new CommandManager().getCommand(commandId);
		Plugins.create(registered, IHandler.class).execute(new ExecutionEvent(command, Map.of(), null, context));
		Workbench.spin(() -> Job.getJobManager().isIdle(), 600000);
	}

	/**
	 * What the C editor text hover that a plugin.xml registers shows at an offset of a file open in
	 * an editor.
	 */
	public static String hover(IFile file, int offset) {
		Element registered = Plugins.elements("org.eclipse.cdt.ui.textHovers", "hover").get(0);
		AbstractCEditorTextHover hover = Plugins.create(registered, AbstractCEditorTextHover.class);
		IEditorInput input = Forward.as(IEditorInput.class, new Object() {
			@SuppressWarnings("unused")
			public Object getAdapter(Class<?> type) {
				return type == IFile.class ? file : null;
			}
		});
		hover.setEditor(Forward.as(IEditorPart.class, new Object() {
			@SuppressWarnings("unused")
			public IEditorInput getEditorInput() {
				return input;
			}
		}));
		String text = (String) hover.getHoverInfo2(null, new Region(offset, 0));
		Workbench.ui(() -> {
			IInformationControl control = hover.getHoverControlCreator()
					.createInformationControl(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			((DefaultInformationControl) control).setInformation(text);
			control.setSize(600, 300);
			control.setVisible(true);
			Workbench.spin(() -> false, 300);
			control.dispose();
			return null;
		});
		return text;
	}

	private static void printMarkers() throws CoreException {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			for (IMarker marker : project.findMarkers(null, true, IResource.DEPTH_INFINITE)) {
				System.out.println(marker.getResource() + ":" + marker.getAttribute(IMarker.LINE_NUMBER) + ": "
						+ marker.getAttribute(IMarker.MESSAGE));
				System.out.println("  hover info: " + marker.getAttribute("OCA_HOVER_INFO"));
				System.out.println("  extra info: " + marker.getAttribute("OCA_EXTRA_INFO"));
				System.out.println("  link: " + marker.getAttribute("ADD_INFO_LINK"));
				System.out.println("  editor hover: " + hover((IFile) marker.getResource(),
						(Integer) marker.getAttribute(IMarker.CHAR_START)));
			}
	}

	/**
	 * Profiles a project as the debug framework does: a launch configuration of the ASAN or LSAN
	 * type, the delegate that a plugin.xml registers for that type, buildForLaunch then launch in
	 * profile mode on a worker thread. The launch is cancelled after the seconds of the setting
	 * profile.timeout (default 120).
	 */
	public static void profile(String sanitizer, String projectFolder) {
		File folder = new File(projectFolder).getAbsoluteFile();
		System.setProperty("workspace", folder.getParent());
		String typeId = sanitizer.equals("lsan") ? "%lsanProfileConfigTypeID" : "org.eclipse.linuxtools.asan.launchConfigurationType";
		Element type = Plugins.find("org.eclipse.debug.core.launchConfigurationTypes", "launchConfigurationType", "id", typeId);
		TizenLaunchDelegate delegate = Plugins.create(type, "delegate", TizenLaunchDelegate.class);
		LaunchConfiguration configuration = new LaunchConfiguration(folder.getName(), typeId);
		configuration.setAttribute(org.tizen.nativecommon.ProjectUtil.ATTR_PROJECT_NAME, folder.getName());
		ILaunchConfiguration launchConfiguration = Forward.as(ILaunchConfiguration.class, configuration);
		ILaunch launch = Forward.as(ILaunch.class, new Object() {
			private boolean terminated;

			@SuppressWarnings("unused")
			public void terminate() {
				terminated = true;
			}

			@SuppressWarnings("unused")
			public boolean isTerminated() {
				return terminated;
			}
		});
		DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
		NullProgressMonitor monitor = new NullProgressMonitor();
		Thread worker = new Thread(() -> {
			try {
				if (delegate.buildForLaunch(launchConfiguration, ILaunchManager.PROFILE_MODE, monitor))
					delegate.launch(launchConfiguration, ILaunchManager.PROFILE_MODE, launch, monitor);
				else
					System.err.println("The build failed.");
			} catch (CoreException e) {
				System.err.println(e.getStatus());
			}
		}, "launch");
		worker.start();
		if (!Workbench.spin(() -> !worker.isAlive(), 1000L * Integer.getInteger("profile.timeout", 120))) {
			monitor.setCanceled(true);
			Workbench.spin(() -> !worker.isAlive(), 60000);
		}
	}

	/** A launch configuration: its name, its type and its attributes. */
	public static class LaunchConfiguration {
		private final String name;
		private final String typeId;
		private final Map<String, Object> attributes = new HashMap<>();

		LaunchConfiguration(String name, String typeId) {
			this.name = name;
			this.typeId = typeId;
		}

		public String getName() {
			return name;
		}

		public ILaunchConfigurationType getType() {
			return Forward.as(ILaunchConfigurationType.class, new Object() {
				@SuppressWarnings("unused")
				public String getIdentifier() {
					return typeId;
				}
			});
		}

		public String getAttribute(String key, String defaultValue) {
			return (String) attributes.getOrDefault(key, defaultValue);
		}

		public boolean getAttribute(String key, boolean defaultValue) {
			return (Boolean) attributes.getOrDefault(key, defaultValue);
		}

		public void setAttribute(String key, String value) {
			attributes.put(key, value);
		}

		public ILaunchConfigurationWorkingCopy getWorkingCopy() {
			return Forward.as(ILaunchConfigurationWorkingCopy.class, this);
		}
	}

	private static void openCallGraph(String projectFolder) throws Exception {
		IProject project = null;
		if (!"-".equals(projectFolder)) {
			File folder = new File(projectFolder).getAbsoluteFile();
			System.setProperty("workspace", folder.getParent());
			project = ResourcesPlugin.getWorkspace().getRoot().getProject(folder.getName());
		}
		IAction action = (IAction) Class.forName("org.eclipse.linuxtools.internal.gprof.action.OpenDefaultCallGraphAction")
				.getConstructor(String.class, String.class, IProject.class)
				.newInstance("Open default call graph", "icons/call_graph.png", project);
		IStatus[] failed = { null };
		Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (!event.getResult().isOK())
					failed[0] = event.getResult();
			}
		});
		action.run();
		Workbench.spin(() -> Job.getJobManager().isIdle(), 60000);
		if (failed[0] != null)
			System.err.println(failed[0]);
		else
			System.out.println("view " + (project == null ? "shown, nothing parsed" : "shows " + projectFolder + "/callgraph.out"));
	}
}
