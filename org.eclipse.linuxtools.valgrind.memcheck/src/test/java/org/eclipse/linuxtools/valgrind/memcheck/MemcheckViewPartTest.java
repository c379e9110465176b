/*
 * Tests MemcheckViewPart through the workbench. The memcheck view is opened and given hand-built
 * errors. Its two trees, summary tool tips, label providers and double-click listener are then
 * checked. A temporary workspace with demo/src/main.c is set up once for the class, so inProject
 * frames point at a real file while LIBC has only an object.
 */
package org.eclipse.linuxtools.valgrind.memcheck;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.linuxtools.valgrind.memcheck.model.AuxErrorTreeElement;
import org.eclipse.linuxtools.valgrind.memcheck.model.ErrorTreeElement;
import org.eclipse.linuxtools.valgrind.memcheck.model.StackFrameTreeElement;
import org.eclipse.linuxtools.valgrind.memcheck.model.ValgrindTreeElement;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Workbench;

class MemcheckViewPartTest {
	/**
	 * Static so the BeforeAll method can fill it once for every test; inProject resolves frame
	 * directories under it.
	 */
	@TempDir
	static Path workspace;

	static ValgrindStackFrame inProject(String func, int line) {
		return new ValgrindStackFrame("0x4005f0", func, "/opt/app/bin/demo", workspace.resolve("demo/src").toString(), "main.c", line);
	}

	/**
	 * A library frame with no directory or file, so its location falls back to the object path.
	 */
	static final ValgrindStackFrame LIBC = new ValgrindStackFrame("0x7f12ab", "memcpy", "/lib/libc.so.6", null, null, 0);

	/**
	 * Every error gets the same address, pid and tid and no auxiliary parts; only kind, message
	 * and frames vary.
	 */
	static ValgrindError error(String kind, String what, ValgrindStackFrame... frames) {
		return new ValgrindError(kind, what, "0x5204040", "41", "1", Arrays.asList(frames), List.of());
	}

	@BeforeAll
	static void project() throws Exception {
		Files.createDirectories(workspace.resolve("demo/src"));
		Files.writeString(workspace.resolve("demo/src/main.c"), "int main(void)\n{\n\treturn 0;\n}\n");
		System.setProperty("workspace", workspace.toString());
	}

	@AfterEach
	void closeShells() {
		for (Shell shell : Display.getDefault().getShells())
			shell.dispose();
	}

	static MemcheckViewPart show(ValgrindError... errors) throws Exception {
		MemcheckViewPart view = (MemcheckViewPart) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView("org.eclipse.linuxtools.valgrind.memcheck.view");
		// With no errors setErrors is skipped, so refreshView runs on a view that never got input.
		if (errors.length > 0)
			view.setErrors(errors);
		view.refreshView();
		// Spin gets ten seconds for the tree input to appear when errors were set, half a second
		// otherwise; its result is not checked.
		Workbench.spin(() -> view.memoryErrorTreeViewer.getInput() != null, errors.length > 0 ? 10000 : 500);
		return view;
	}

	@Test
	void splitsErrorsAndLeaksByKindAndSummarisesThem() throws Exception {
		MemcheckViewPart view = show(
				error("InvalidRead", "Invalid read of size 4", LIBC, inProject("main", 3)),
				error("InvalidWrite", "Invalid write of size 1", LIBC),
				error("Leak_DefinitelyLost", "1,203 bytes in 25 blocks", inProject("make", 2)),
				error("Leak_DefinitelyLost", "88,888 (72 direct, 88,816 indirect) bytes in 1 blocks", LIBC),
				error("Leak_PossiblyLost", "389 bytes in 7 blocks", LIBC),
				error("Leak_PossiblyLost", "1,088 (48 direct, 1,040 indirect) bytes in 2 blocks", LIBC),
				error("Leak_IndirectlyLost", "16 bytes in 1 blocks", LIBC));

		// The two Invalid kinds go to the error tree, and all five Leak kinds, indirect included,
		// go to the leak tree.
		assertEquals(2, view.memoryErrorTreeViewer.getTree().getItemCount());
		assertEquals(5, view.memoryLeakTreeViewer.getTree().getItemCount());
		// An error with any project frame counts as a defect, otherwise as a system library. The
		// first error has a LIBC frame as well and still counts as a defect.
		assertEquals("*** Memory Error Summary ***\n\n[ 2 ] errors \n\t from [ 1 ] defect \n\t from [ 1 ] system library",
				view.memoryErrorSection.getToolTipText());
		// Totals use each message's leading byte count, direct plus indirect. Definitely lost:
		// 1,203 + 88,888 = 90,091 bytes, 25 + 1 = 26 blocks. Possibly lost: 389 + 1,088 = 1,477, 7
		// + 2 = 9. The indirect leak is in neither summary.
		assertEquals("*** Memory Leak Summary ***\n\n"
				+ "[ 2 ] definitely lost: [ 90,091 ] bytes in [ 26 ] blocks.\n\t from [ 1 ] defect \n\t from [ 1 ] system library\n\n"
				+ "[ 2 ] possibly lost: [ 1,477 ] bytes in [ 9 ] blocks. \n\t from [ 0 ] defect \n\t from [ 2 ] system library \n",
				view.memoryLeakSection.getToolTipText());
	}

	@Test
	void refreshWithoutErrorsChangesNothing() throws Exception {
		MemcheckViewPart view = show();
		// Without errors the refresh leaves both the tree input and the leak tool tip unset.
		assertNull(view.memoryErrorTreeViewer.getInput());
		assertNull(view.memoryLeakSection.getToolTipText());
	}

	static String[] columns(ITableLabelProvider labels, Object element, int count) {
		return IntStream.range(0, count).mapToObj(i -> labels.getColumnText(element, i)).toArray(String[]::new);
	}

	@Test
	void labelsShowTheColumnsOfErrorsFramesAndAuxiliaryParts() {
		ValgrindAuxError aux = new ValgrindAuxError("Address 0x5204040 is 0 bytes after a block of size 40 alloc'd",
				List.of(inProject("make", 2)));
		ValgrindError read = new ValgrindError("InvalidRead", "Invalid read of size 4", "0x5204040", "41", "1",
				List.of(inProject("main", 3)), List.of(aux));
		ErrorTreeElement element = new ErrorTreeElement(read);
		ValgrindTreeElement[] children = element.getChildren();
		ITableLabelProvider errors = new MemcheckViewPart.ErrorTreeLabelProvider();

		// Error row: kind split into words, innermost function, the size 4 from the message,
		// address, innermost location, pid, tid.
		assertArrayEquals(new String[] { "Invalid Read", "main", "4", "0x5204040", "main.c:3", "41", "1" }, columns(errors, element, 7));
		// A frame row leaves kind and size empty and upper-cases the hex digits of its PC after
		// 0x.
		assertArrayEquals(new String[] { null, "main", null, "0x4005F0", "main.c:3" }, columns(errors, children[0], 5));
		// An auxiliary row shortens its text to "after alloc'd area" and shows offset/size as 0/40
		// from "0 bytes after a block of size 40".
		assertArrayEquals(new String[] { "after alloc'd area", "make", "0/40", "0x5204040", "main.c:2" }, columns(errors, children[1], 5));
		// Without a directory and file, the location column of a frame shows its object path.
		assertEquals("/lib/libc.so.6", errors.getColumnText(new StackFrameTreeElement(LIBC), 4));

		ITableLabelProvider leaks = new MemcheckViewPart.LeakTreeLabelProvider();
		ErrorTreeElement leak = new ErrorTreeElement(error("Leak_DefinitelyLost", "1,203 bytes in 25 blocks", LIBC));
		// Leak row: kind, function, block count with a leading space, bytes, address, location,
		// pid, tid.
		assertArrayEquals(new String[] { "Definitely Lost", "memcpy", " 25", "1,203", "0x5204040", "/lib/libc.so.6", "41", "1" }, columns(leaks, leak, 8));
		// In the leak tree a frame's upper-cased PC sits in column 4.
		assertEquals("0x7F12AB", leaks.getColumnText(leak.getChildren()[0], 4));
	}

	@Test
	void doubleClickOpensAFrameAndTogglesOtherRows() throws Exception {
		MemcheckViewPart view = show(error("InvalidRead", "Invalid read of size 4", inProject("main", 3)));
		ValgrindTreeElement error = ((ValgrindTreeElement) view.memoryErrorTreeViewer.getInput()).getChildren()[0];
		// The listener is built straight on the error tree and section, so events are passed to it
		// by hand.
		MemcheckViewPart.DoubleClickListener listener = view.new DoubleClickListener(view.memoryErrorTreeViewer, view.memoryErrorSection);

		// A first double-click on the error row expands it, and a second one collapses it.
		listener.doubleClick(new DoubleClickEvent(view.memoryErrorTreeViewer, new TreeSelection(new TreePath(new Object[] { error }))));
		assertTrue(view.memoryErrorTreeViewer.getExpandedState(error));
		listener.doubleClick(new DoubleClickEvent(view.memoryErrorTreeViewer, new TreeSelection(new TreePath(new Object[] { error }))));
		assertFalse(view.memoryErrorTreeViewer.getExpandedState(error));

		// Double-clicking a frame row instead opens a shell titled with the frame's location,
		// main.c:3.
		listener.doubleClick(new DoubleClickEvent(view.memoryErrorTreeViewer,
				new TreeSelection(new TreePath(new Object[] { error, error.getChildren()[0] }))));
		assertTrue(Arrays.stream(Display.getDefault().getShells()).anyMatch(s -> s.getText().equals("main.c:3")));
	}
}
