/*
 * Runs the sanitizer launch end to end. Each test writes a small C project with a manifest into a
 * temporary workspace, and sets system properties that choose the compiler, SDK path, device
 * count, build configuration, device version and timeout. It then profiles the project as asan or
 * lsan and inspects the console view, the Memcheck shell's trees and tooltips, or a dialog. reset
 * clears those properties and closes every shell after each test, and two tests also call it
 * midway so that a second launch starts clean. Smaller tests cover version comparison,
 * command-result parsing, variable expansion and the output receiver.
 */
package org.eclipse.linuxtools.asan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.linuxtools.asan.ui.ViewInitializer;
import org.eclipse.linuxtools.profiling.launch.ProfileLaunchPlugin;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tizen.common.CommonPlugin;

import standin.Device;
import standin.Host;
import standin.PlaceholderView;

class LaunchDelegateTest {
	/**
	 * Setting SBI_COMPILER_PATH to this path selects the llvm build used by llvm().
	 */
	static final String CLANG = "/usr/lib/llvm-14/bin/clang";
	/**
	 * This is the device folder where the symbolizer should end up; the lsan test checks both the
	 * tool and the archive there.
	 */
	static final String SDK_TOOLS = "/opt/usr/home/owner/share/tmp/sdk_tools/";
	static final String OVERFLOW = "#include <stdlib.h>\nint main(void)\n{\n\tint *p = malloc(8 * sizeof(int));\n\tp[8] = 1;\n\tfree(p);\n\treturn 0;\n}\n";
	/**
	 * The second node is reachable only through the first, and n = 0 drops the only pointer,
	 * giving one direct and one indirect leak.
	 */
	static final String LEAKS = "#include <stdlib.h>\nstruct node { struct node *next; };\nint main(void)\n{\n\tstruct node *n = malloc(sizeof *n);\n"
			+ "\tn->next = malloc(sizeof *n);\n\tn = 0;\n\treturn 0;\n}\n";

	@TempDir
	Path workspace;

	@AfterEach
	void reset() {
		// Every property a test may set is cleared, so one test's compiler or device settings
		// cannot leak into the next.
		for (String setting : new String[] { "SBI_COMPILER_PATH", "tizen.sdk.path", "tizen.devices", "tizen.build.configuration",
				"tizen.device.version", "profile.timeout" })
			System.clearProperty(setting);
		// Dialogs and the Memcheck shell are closed, so a lookup by title finds only the current
		// launch's windows.
		for (Shell shell : Display.getDefault().getShells())
			shell.dispose();
	}

	/**
	 * Creates demo/src/main.c and a manifest that names the package and app org.example.demo, and
	 * returns the project folder.
	 */
	String project(String source) throws Exception {
		Path project = workspace.resolve("demo");
		Files.createDirectories(project.resolve("src"));
		Files.writeString(project.resolve("src/main.c"), source);
		Files.writeString(project.resolve("tizen-manifest.xml"), "<manifest api-version=\"3.0\" package=\"org.example.demo\" version=\"1.0.0\">"
				+ "<ui-application appid=\"org.example.demo\" exec=\"demo\"/></manifest>");
		return project.toString();
	}

	static IViewPart view(String id) {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(id);
	}

	/** The widgets of a type below a composite, depth first. */
	static <T> List<T> widgets(Composite parent, Class<T> type) {
		// Each child is tested against the type and then searched if it is a composite, so matches
		// come in depth-first order. Tests rely on that order when they take get(0), get(1) or
		// get(2).
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(widgets((Composite) child, type));
		}
		return found;
	}

	static Shell shell(String title) {
		// The title must match exactly. The first such shell is returned, or null if there is
		// none.
		return Arrays.stream(Display.getDefault().getShells()).filter(s -> s.getText().equals(title)).findFirst().orElse(null);
	}

	/** The message of the dialog with that title, or null. */
	static String dialog(String title) {
		Shell dialog = shell(title);
		// The first non-empty label is the message. A dialog without one gives "", so null always
		// means no dialog is open.
		return dialog == null ? null : widgets(dialog, Label.class).stream().map(Label::getText).filter(t -> !t.isEmpty()).findFirst().orElse("");
	}

	@Test
	void asanWithGccShowsTheHeapOverflowInTheConsoleAndTheView() throws Exception {
		Host.profile("asan", project(OVERFLOW));

		assertTrue(console().contains("heap-buffer-overflow"));
		Shell memcheck = shell("Memcheck");
		Tree errors = widgets(memcheck, Tree.class).get(0);
		assertEquals(1, errors.getItemCount());
		assertEquals("Invalid Write", errors.getItem(0).getText(0));
		assertEquals("main.c:5", errors.getItem(0).getText(4));
		// The second section's tooltip summarises how many defects were found.
		String summary = widgets(memcheck, Section.class).get(1).getToolTipText();
		assertTrue(summary.contains("from [ 1 ] defect"), summary);
	}

	/** Builds with llvm, with the symbolizer archive in the SDK. */
	void llvm() throws Exception {
		// The archive under sdk/tools/user-demand holds a single file, llvm-symbolizer, and tar
		// must exit with 0.
		Path tools = workspace.resolve("sdk/tools/user-demand");
		Files.createDirectories(tools);
		Files.writeString(workspace.resolve("llvm-symbolizer"), "symbolizer");
		assertEquals(0, new ProcessBuilder("tar", "-cf", tools.resolve("asan-symbolizer-x86_64.tar").toString(), "-C",
				workspace.toString(), "llvm-symbolizer").start().waitFor());
		System.setProperty("tizen.sdk.path", workspace.resolve("sdk").toString());
		System.setProperty("SBI_COMPILER_PATH", CLANG);
	}

	static String console() {
		return ((PlaceholderView) view("org.eclipse.ui.console.ConsoleView")).getText();
	}

	@Test
	void lsanWithLlvmInstallsTheSymbolizerAndShowsTheLeaks() throws Exception {
		// Deleting the tool first means the later isFile check proves this launch installed it.
		new File(SDK_TOOLS + "llvm-symbolizer").delete();
		llvm();

		Host.profile("lsan", project(LEAKS));

		assertTrue(new File(SDK_TOOLS + "llvm-symbolizer").isFile());
		// The archive must not remain on the device after the launch.
		assertFalse(new File(SDK_TOOLS + "asan-symbolizer-x86_64.tar").exists());
		Shell memcheck = shell("Memcheck");
		Tree leaks = widgets(memcheck, Tree.class).get(1);
		// Two leak rows are expected, with the direct leak first. The summary counts only the
		// direct one as definitely lost: 8 bytes in 1 block.
		assertEquals(2, leaks.getItemCount());
		assertEquals("Definitely Lost", leaks.getItem(0).getText(0));
		String summary = widgets(memcheck, Section.class).get(2).getToolTipText();
		assertTrue(summary.startsWith("*** Memory Leak Summary ***\n\n[ 1 ] definitely lost: [ 8 ] bytes in [ 1 ] blocks."), summary);
	}

	@Test
	void beforePlatform3TheReportIsFoundInTmpAndNoEarlierReportIsShown() throws Exception {
		llvm();
		System.setProperty("tizen.device.version", "2.4.0");
		// The 60-second timeout bounds the wait. Finishing well inside it shows the report was
		// found, rather than the launch waiting until it was cancelled.
		System.setProperty("profile.timeout", "60");
		long start = System.nanoTime();
		Host.profile("asan", project(OVERFLOW));
		assertTrue(System.nanoTime() - start < 60_000_000_000L, "the launch waited until it was cancelled");
		assertTrue(console().contains("heap-buffer-overflow"), console());
		// reset also clears the compiler, so the second launch builds with gcc, and the device
		// version has to be set again.
		reset();

		// gcc's logs are merged outside /tmp, so no report is pulled from a 2.4 device.
		System.setProperty("tizen.device.version", "2.4.0");
		String project = project(OVERFLOW);
		// A stale report from an earlier run is left in the project, and it must not appear on the
		// console.
		Files.writeString(Path.of(project, "reportASAN.txt"), "==1==ERROR: AddressSanitizer: an earlier run\n");
		Host.profile("asan", project);
		assertFalse(console().contains("an earlier run"), console());
	}

	@Test
	void aFailedInstallRestoresTheRdsSettings() throws Exception {
		String project = project(OVERFLOW);
		// RDS is switched on, the app is uninstalled, and a plain file is placed where the app's
		// folder would go, so the install fails.
		CommonPlugin.getDefault().getPreferenceStore().setValue(LaunchDelegate.RDS_OPTION_ID, true);
		File blocking = new File(Device.APPS + "org.example.demo");
		new Device().executeShellCommand("pkgcmd -un org.example.demo");
		blocking.getParentFile().mkdirs();
		Files.writeString(blocking.toPath(), "not a folder");
		try {
			Host.profile("asan", project);
		} finally {
			// The blocking file is removed even if profiling throws.
			blocking.delete();
		}
		// After the failed install, the RDS preference is true again, the project's specific
		// property is unset, and no Memcheck view was opened.
		assertTrue(CommonPlugin.getDefault().getPreferenceStore().getBoolean(LaunchDelegate.RDS_OPTION_ID));
		assertNull(ResourcesPlugin.getWorkspace().getRoot().getProject("demo").getPersistentProperty(LaunchDelegate.RDS_PROPERTIES_SPECIFIC_OPTION_NAME));
		assertNull(view(ViewInitializer.MEMCHECK_VIEW_ID));
	}

	@Test
	void llvmWithoutSymbolizerWarnsAndDoesNotLaunch() throws Exception {
		// Chooses llvm while pointing the SDK at a folder that has no symbolizer archive.
		System.setProperty("tizen.sdk.path", workspace.resolve("no-sdk").toString());
		System.setProperty("SBI_COMPILER_PATH", CLANG);
		Host.profile("asan", project(OVERFLOW));
		assertEquals("Symbolizer for Address Sanitizer does not exist", dialog("Address Sanitizer Warning:"));
		assertNull(view(ViewInitializer.MEMCHECK_VIEW_ID));
	}

	@Test
	void launchesAreRefusedWhileProfilingWithoutDeviceAndForRelease() throws Exception {
		String project = project(OVERFLOW);
		// A profiling session is marked as running during the launch, and it is stopped in finally
		// even if the launch throws.
		ProfileLaunchPlugin.startProfiling();
		try {
			Host.profile("asan", project);
		} finally {
			ProfileLaunchPlugin.stopProfiling();
		}
		assertEquals("Another profiling is running. Please rerun after terminating the application.", dialog("Cannot run Address Sanitizer"));
		reset();

		// No device is connected.
		System.setProperty("tizen.devices", "0");
		Host.profile("asan", project);
		assertEquals("No device is connected", dialog("Cannot run Address Sanitizer"));
		reset();

		// A Release configuration must be refused with a request to switch to Debug.
		System.setProperty("tizen.build.configuration", "Release");
		Host.profile("asan", project);
		assertEquals("Set Active Build Configuration to Debug", dialog("Cannot run Address Sanitizer"));
		assertNull(view(ViewInitializer.MEMCHECK_VIEW_ID));
	}

	@Test
	void versionsCompareAsBelowTheRequiredOne() {
		LaunchDelegate delegate = new LaunchDelegate();
		// Per the cases: 2.4.0 and 3.0.0 are below their targets, 3.0.0 is not below 3.0, and 3.1
		// is not below 3.0.5 because the second part, 1 against 0, decides first.
		assertTrue(delegate.IsLowerThan("2.4.0", "3.0"));
		assertTrue(delegate.IsLowerThan("3.0.0", "3.0.1"));
		assertFalse(delegate.IsLowerThan("3.0.0", "3.0"));
		assertFalse(delegate.IsLowerThan("4.0", "3.0"));
		assertFalse(delegate.IsLowerThan("3.1", "3.0.5"));
	}

	@Test
	void commandResultsAndEnvironmentVariables() {
		// A run counts as successful when its output holds cmd_ret:0. cmd_ret:2 and a null output
		// both count as failures.
		assertTrue(CommandManager.isRunSuccessfuly(new String[] { "x", "cmd_ret:0" }));
		assertFalse(CommandManager.isRunSuccessfuly(new String[] { "cmd_ret:2" }));
		assertFalse(CommandManager.isRunSuccessfuly(null));

		System.setProperty("SBI_COMPILER_PATH", "/opt/llvm/bin/clang");
		LaunchDelegate delegate = new LaunchDelegate();
		// A known ${NAME} is replaced by its property value. An unknown one is rewritten as
		// $(NAME) instead of being left unchanged or emptied.
		assertEquals("/opt/llvm/bin/clang --version", delegate.expandEnvVariables("${SBI_COMPILER_PATH} --version"));
		assertEquals("$(UNKNOWN)", delegate.expandEnvVariables("${UNKNOWN}"));
	}

	@Test
	void receiverHasNoOutputBeforeLines() throws Exception {
		CommonReceiver receiver = new CommonReceiver();
		// Output is null until text is added. After close, the added text is split at newlines
		// into one entry per line.
		assertNull(receiver.getOutput());
		receiver.addOutput("one\ntwo");
		receiver.close();
		assertArrayEquals(new String[] { "one", "two" }, receiver.getOutput());
	}
}
