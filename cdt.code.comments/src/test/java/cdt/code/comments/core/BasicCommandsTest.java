/*
 * Runs each basic-optimization command over one C or C++ file written into a temporary workspace,
 * then reads back every marker on the project and compares the reports with expected strings. The
 * helper run writes the file, sets the workspace property, runs the command by id and flattens
 * each marker into "message @ source". Both tests go through run, so the file is always on disk
 * before the command starts. The parameterized test checks one command's exact report list, and
 * the second test checks that the run-all commands keep the basic reports and add loop reports.
 */
package cdt.code.comments.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.Host;

class BasicCommandsTest {
	/**
	 * JUnit gives each test invocation its own folder, so every CSV row starts from an empty
	 * project directory.
	 */
	@TempDir
	Path workspace;

	/** The reported statements' sources, with their messages, after running a command over one file. */
	List<String> run(String command, String file, String source) throws Exception {
		Files.createDirectories(workspace.resolve("p"));
		// A CSV cell is one line, so sources spell line breaks as a backslash followed by n. They
		// are turned into real newlines here, so two-function sources become separate lines.
		Files.writeString(workspace.resolve("p").resolve(file), source.replace("\\n", "\n"));
		// The workspace folder is passed through this system property, and it is set before the
		// command is run.
		System.setProperty("workspace", workspace.toString());
		// Command ids are the common prefix plus the CSV name, so FunctionSpecialization becomes
		// oca.coca.command.FunctionSpecialization.
		Host.runCommand("oca.coca.command." + command);
		List<String> reports = new ArrayList<String>();
		// With a null type, subtypes included and infinite depth, findMarkers returns the markers
		// of every checker on every file in the project.
		for (IMarker marker : ResourcesPlugin.getWorkspace().getRoot().getProject("p").findMarkers(null, true, IResource.DEPTH_INFINITE)) {
			String hover = (String) marker.getAttribute("OCA_HOVER_INFO");
			int cut = hover.indexOf("*/\n");
			reports.add(marker.getAttribute(IMarker.MESSAGE) + " @ " + (cut < 0 ? hover : hover.substring(cut + 3)));
		}
		return reports;
	}

	/**
	 * Each row is command | file | source | expected, split on '|'. The expected cell is the
	 * reports joined by ", ". Messages are compared verbatim, including the double spaces some of
	 * them contain. Rows that use classes or member calls are written to a .cpp file.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"FunctionSpecialization | f.c   | int f(int x, int y) { return x * y; }\\nint g(int v) { return f(v, 5) + f(v, v); } | Function Specialization should be considered @ f(v, 5)",
			"FunctionSpecialization | f.c   | int f(int x, int y) { if (y > 3) return x; return 0; }\\nint g(int v) { return f(v, 5) + f(v, v); } | Function that has conditions that are always true or always false  @ f(v, 5)",
			"ImplicitCasting        | f.c   | void f(void) { int x = 3.5; int y = 3; double d = y; x = y; }               | Possible Implicit Type Cast @ x = 3.5, Possible Implicit Type Cast @ d = y",
			"DeadCodeElimination    | f.c   | int f(void) { int used = 1; int unused; return used; }                      | Dead Code Elimination  Should be Considered @ int unused;",
			"AlgebricSimplification | f.c   | int f(int x) { return (x + 0) + (1 * x) + (x - 1) + (x / 1) + (2 * x); }      | Algebric Simplification Should be Considered @ x + 0, Algebric Simplification Should be Considered @ 1 * x, Algebric Simplification Should be Considered @ x / 1",
			"ConstantPropagation    | f.c   | int f(void) { int i, j, k; i = 5; j = i; k = 7; k = 8; return j; }         | Constant Propagation Should be Considered @ j = i;",
			"CopyPropagation        | f.c   | int f(int y) { int i, j; i = y; j = 5 + i / 3; i = 4; return j + i; }      | Copy Propagation Should be Considered @ j = 5 + i / 3;",
			"StrengthReduction      | f.c   | int f(int i) { i *= 1024; i = i / 3; return i * 6 + 4 * i; }                | Strength Reduction (via Shifting) Should be Considered @ i *= 1024, Strength Reduction (via Shifting) Should be Considered @ 4 * i",
			"CallByValue            | f.c   | struct s { int a; };\\nint f(struct s v, struct s *p, int n) { return v.a + p->a + n; } | Function Has By-Value Parameter @ struct s v",
			"StructSplittingReorder | f.c   | struct s { int hot; int cold; };\\nstruct t { int a; int b; };\\nint f(struct s *p, struct t *q) { return p->hot + p->hot + p->cold + q->a + q->b; } | Structure Splitting/Reordering Should be Considered @ struct s { int hot; int cold; }",
			"ClassInlining          | f.cpp | class B { public: int x; };\\nclass A { B b; int n; };\\nclass C { int m; };  | Class Inlining of the Class Should be Considered @ class A { B b; int n; }",
			"LoopInvariantCode      | f.c   | void f(int *a, int n, int k) { int i, c, d; for (i = 0; i < n; i++) { c = k * 2; d = a[i]; a[i] = c + d; } } | Possible Invariant Code @ c = k * 2;",
			"LockInvariant          | f.cpp | struct L { void acquire2(); void release2(); } m_Lock;\\nint g;\\nvoid f() { int x, y; m_Lock.acquire2(); x = 1; g = x; y = x + 2; m_Lock.release2(); } | Expression is inside Critical Section @ x = 1;, Expression is inside Critical Section @ y = x + 2;" })
	void eachBasicCommandReportsItsNodes(String command, String file, String source, String expected) throws Exception {
		// Rows with several reports depend on the order in which findMarkers returns the markers.
		assertEquals(expected, String.join(", ", run(command, file, source)));
	}

	@Test
	void runAllBasicOptimizationsAndRunAllReportBasicAndLoopComments() throws Exception {
		// The first loop multiplies into s, a recurrence, and the second branches on i < 3, a
		// peeling candidate. The unused variable and s * 8 give the dead-code and shift reports.
		String source = "int a[100], b[100];\\nint f(void) { int i, s = 1, unused; for (i = 0; i < 100; i++) { s *= a[i]; }\\n"
				+ "for (i = 0; i < 100; i++) { if (i < 3) a[i] = 1; else a[i] = b[i]; } return s * 8; }";
		List<String> basic = run("RunAllBasicOptimizations", "f.c", source);
		assertTrue(basic.contains("Dead Code Elimination  Should be Considered @ int i, s = 1, unused;"), basic.toString());
		assertTrue(basic.contains("Strength Reduction (via Shifting) Should be Considered @ s * 8"), basic.toString());
		// The basic run reports peeling but must not report the recurrence, which belongs to the
		// loop checks.
		assertTrue(basic.stream().anyMatch(r -> r.startsWith("This loop needs some peeling")), basic.toString());
		assertTrue(basic.stream().noneMatch(r -> r.startsWith("Loop Recurrence")), basic.toString());

		List<String> all = run("RunAll", "f.c", source);
		// Every basic report must reappear unchanged in the RunAll result, which also adds the
		// loop reports checked next.
		assertTrue(all.containsAll(basic), all.toString());
		assertTrue(all.stream().anyMatch(r -> r.startsWith("Loop Recurrence")), all.toString());
		assertTrue(all.stream().anyMatch(r -> r.startsWith("No loop dependency")), all.toString());
	}
}
