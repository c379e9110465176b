/*
 * Drives the loop-parallelization commands through SampleHandler. Each test wraps a loop body in a
 * fixed C function, writes it as p/loop.c in a temporary workspace, runs a command by id and
 * inspects the markers of SampleHandler's marker type. The assertions cover the message, hover and
 * extra-info attributes, which markers remain when checks share a loop or an inner loop, and how
 * fillOptions maps a command id to a flag array. The last test checks that a second run replaces
 * markers and that a closed project gets none. The helpers must be called in order: write the file
 * and property, then run the command, then query the markers.
 */
package cdt.code.comments.handlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.Host;

class SampleHandlerTest {
	@TempDir
	Path workspace;

	static final String LOOP = "int a[100], b[100];\nint f(int x);\nvoid g(void)\n{\n\tint i, s = 1;\n\tfor (i = 0; i < 100; i++) {\n%s\n\t}\n}\n";

	void write(String project, String file, String source) throws Exception {
		Files.createDirectories(workspace.resolve(project));
		Files.writeString(workspace.resolve(project).resolve(file), source);
		// The workspace property is set again on every write, so it always points at this test's
		// folder.
		System.setProperty("workspace", workspace.toString());
	}

	static IMarker[] markers(String project) throws Exception {
		// Only markers of SampleHandler's own type are counted, found on every file in the
		// project.
		return ResourcesPlugin.getWorkspace().getRoot().getProject(project).findMarkers(SampleHandler.markerID, true,
				IResource.DEPTH_INFINITE);
	}

	/**
	 * Joins the messages in array order, with no leading separator. An empty array gives an empty
	 * string.
	 */
	static String messages(IMarker[] markers) throws Exception {
		StringBuilder text = new StringBuilder();
		for (IMarker marker : markers)
			text.append(text.length() == 0 ? "" : ", ").append(marker.getAttribute(IMarker.MESSAGE));
		return text.toString();
	}

	IMarker[] run(String commandId, String body) throws Exception {
		write("p", "loop.c", String.format(LOOP, body));
		Host.runCommand(commandId);
		return markers("p");
	}

	/**
	 * The columns are the command name, the loop body, the expected message of the first marker,
	 * and a snippet expected in the hover or extra info. Message text is compared exactly,
	 * including its spelling.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"DependencyFree            | \t\ta[i] = b[i];                                   | No loop dependency          | #pragma omp parallel for",
			"SimpleParallelizableLoops | \t\ta[i] += a[i+1];                                | Simple parallelzable loop   | defining an init array for: [a]",
			"ReductionClause           | \t\ts *= a[i];                                     | Loop Recurrence             | on variable 's' with operator '*'",
			"LoopDistribution          | \t\ta[i] = i; b[i] = a[i];                         | Loop distribution           | Loop may be split into several loops",
			"LoopPeeling               | \t\tif (i < 3) a[i] = 0; else a[i] = b[i];         | This loop needs some peeling| take out 3",
			"WhileLoopsParallelization | \t\tif (a[i] == 0) break; b[i] = a[i];             | Loop execution break        | 'break' statement emulation",
			"RunAllParallelizationOptimizations | \t\ts *= a[i];                        | Loop Recurrence             | on variable 's' with operator '*'" })
	void eachLoopCommandReportsItsLoop(String command, String body, String message, String info) throws Exception {
		IMarker[] markers = run("oca.coca.command." + command, body);
		assertEquals(message, markers[0].getAttribute(IMarker.MESSAGE));
		// Concatenating the two attributes lets the snippet be found in either one. A missing
		// attribute shows up as the text "null".
		String hoverAndExtra = markers[0].getAttribute("OCA_HOVER_INFO") + "" + markers[0].getAttribute("OCA_EXTRA_INFO");
		assertTrue(hoverAndExtra.contains(info), hoverAndExtra);
		// The first marker of every command must carry the same documentation-link attribute.
		assertEquals("http://docs.loopadvisor.example/omp-transformations.html", markers[0].getAttribute("ADD_INFO_LINK"));
	}

	@Test
	void hoverShowsTheMarkersUnderTheOffset() throws Exception {
		IMarker marker = run("oca.coca.command.ReductionClause", "\t\ts *= a[i];")[0];
		IFile file = (IFile) marker.getResource();
		int start = (Integer) marker.getAttribute(IMarker.CHAR_START);
		// An offset three characters inside the marked range gives the marker's hover text. Three
		// characters before its start hits no marker and gives an empty string.
		assertEquals(marker.getAttribute("OCA_HOVER_INFO"), Host.hover(file, start + 3));
		assertEquals("", Host.hover(file, start - 3));
	}

	@Test
	void adviceNamesTheReductionOperatorFirstAndCountsThePeeledIterations() throws Exception {
		String reduction = (String) run("oca.coca.command.ReductionClause", "\t\ts *= a[i];")[0].getAttribute("OCA_EXTRA_INFO");
		assertTrue(reduction.startsWith("#pragma omp parallel for reduction ( * : s )"), reduction);
		// Each pair is a condition and its expected peel count. i > 97 is true for iterations 98
		// and 99, giving "2 last". i <= 3 is true for 0 through 3, giving "4 first". A variable
		// bound s gives the symbolic count 100-(s+1).
		String[][] peels = { { "i > 97", "2 last" }, { "i <= 3", "4 first" }, { "i > s", "100-(s+1) last" } };
		for (String[] peel : peels)
			assertEquals("In this case you can take out " + peel[1] + " itereation.  the iterator is i",
					run("oca.coca.command.LoopPeeling", "\t\tif (" + peel[0] + ") a[i] = 0; else a[i] = b[i];")[0].getAttribute("OCA_EXTRA_INFO"));
	}

	@Test
	void simpleLoopChecksTakeAnyOffsetAndLeaveScalarsReadBeforeTheyAreWritten() throws Exception {
		// The written index may carry any offset, here i+2*s, and the loop still counts as simple.
		// An Initialization array marker comes with it.
		assertEquals("Simple parallelzable loop, Initialization array",
				messages(run("oca.coca.command.SimpleParallelizableLoops", "\t\ta[i+2*s] += a[i+1];")));
		// s is read by b[i] = -s before s = b[i] writes it, and that order does not stop either
		// report.
		assertEquals("Simple parallelzable loop, Initialization array",
				messages(run("oca.coca.command.SimpleParallelizableLoops", "\t\ta[i] += a[i+1]; b[i] = -s; s = b[i];")));
	}

	@Test
	void anInnerLoopKeepsTheOuterLoopsReport() throws Exception {
		IMarker[] markers = run("oca.coca.command.WhileLoopsParallelization",
				"\t\tfor (s = 0; s < 100; s++) { if (b[s]) break; }\n\t\tif (a[i]) break;");
		int[] lines = new int[markers.length];
		for (int k = 0; k < markers.length; k++)
			lines[k] = (Integer) markers[k].getAttribute(IMarker.LINE_NUMBER);
		// Marker order is not fixed, so the lines are sorted before comparing.
		Arrays.sort(lines);
		assertArrayEquals(new int[] { 6, 7 }, lines);
	}

	static boolean[] options(String commandId) {
		// Builds an event for the command with that id from a fresh CommandManager, with no
		// parameters, trigger or context, and returns the flags fillOptions fills.
		return new SampleHandler().fillOptions(new ExecutionEvent(new CommandManager().getCommand(commandId), Map.of(), null, null));
	}

	@Test
	void fillOptionsSetsTheCommandsOfTheCallingId() {
		boolean[] one = new boolean[21];
		one[SampleHandler.OcaCommand.COMMAND_REDUCTION_CLAUSE.getCommandValue()] = true;
		// The id's letter case differs from the usual ids, yet only the reduction-clause slot of
		// the 21 is set.
		assertArrayEquals(one, options("OCA.COCA.COMMAND.reductionclause"));

		boolean[] basic = options("oca.coca.command.RunAllBasicOptimizations");
		for (SampleHandler.OcaCommand cmd : SampleHandler.OcaCommand.values())
			assertEquals(cmd.getCommandCategory() == SampleHandler.OcaCommandCategory.COMMAND_CATEGORY_BASIC_OPTIMIZATION,
					basic[cmd.getCommandValue()], cmd.name());

		boolean[] all = options("oca.coca.command.RunAll");
		// RunAll sets slots 0 through 19 but leaves slot 20 false.
		for (int i = 0; i < 20; i++)
			assertTrue(all[i]);
		assertEquals(false, all[20]);
	}

	@Test
	void anExitCheckThatFindsNothingSkipsItsGroupAndTheFirstReportingGroupEndsTheLoop() throws Exception {
		// DependencyFree fails on s *= (its group, with its function-call check, is skipped); the
		// reduction group reports; the distribution and while-loop exit points are not reached.
		IMarker[] markers = run("oca.coca.command.RunAllParallelizationOptimizations", "\t\ts *= f(a[i]); if (s) break;");
		assertEquals("Loop Recurrence, Scalar expansion", messages(markers));

		// The dependency-free group reports with its non-exit checks; the while-loop check that
		// also finds the break is not run again.
		markers = run("oca.coca.command.RunAllParallelizationOptimizations", "\t\ta[i] = f(b[i]); if (b[i]) break;");
		assertEquals("No loop dependency, Loop execution break, Function call inside a loop", messages(markers));
	}

	@Test
	void aSecondRunReplacesTheMarkersAndClosedProjectsAreSkipped() throws Exception {
		// The first run's marker count is kept as the baseline for the second run.
		int first = run("oca.coca.command.ReductionClause", "\t\ts *= a[i];").length;
		write("closed", "loop.c", String.format(LOOP, "\t\ts *= a[i];"));
		// This property names the project the run should see as closed. It is cleared in finally,
		// so later tests are not affected even if the command throws.
		System.setProperty("workspace.closed", "closed");
		try {
			Host.runCommand("oca.coca.command.ReductionClause");
		} finally {
			System.clearProperty("workspace.closed");
		}
		// The count is unchanged after the second run, so its markers replaced the first run's
		// instead of being added to them.
		assertEquals(first, markers("p").length);
		assertEquals(0, markers("closed").length);
	}
}
