/*
 * Parses sanitizer report text line by line into memcheck-view error objects and shows them in
 * that view on the UI thread. parse carries state across lines: the process id, the current ERROR
 * line's address, a pending region sentence, and frames, the list that stack-frame lines append
 * to. Each header line (error, access, leak, region, located, allocated or freed by) starts a new
 * error or auxiliary part and points frames at it, or clears frames. SUMMARY and shadow-byte lines
 * end frame collection. init calls parse and then hands the result to the view.
 */
package org.eclipse.linuxtools.asan.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.linuxtools.valgrind.memcheck.MemcheckViewPart;
import org.eclipse.linuxtools.valgrind.memcheck.ValgrindAuxError;
import org.eclipse.linuxtools.valgrind.memcheck.ValgrindError;
import org.eclipse.linuxtools.valgrind.memcheck.ValgrindStackFrame;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Turns an AddressSanitizer / LeakSanitizer report into the memcheck view's errors and shows them
 * in that view.
 */
public class ViewInitializer {

    public static final String MEMCHECK_VIEW_ID = "org.eclipse.linuxtools.valgrind.memcheck.view"; //$NON-NLS-1$

    /**
     * The groups are the process id between the == markers and the text after the sanitizer's
     * name. For example, "==12==ERROR: AddressSanitizer: heap-buffer-overflow on address 0x6020"
     * gives 12 and "heap-buffer-overflow on address 0x6020".
     */
    private static final Pattern ERROR = Pattern.compile("==(\\d+)==ERROR: \\w+: (.*)");
    private static final Pattern ACCESS = Pattern.compile("(READ|WRITE) of size (\\d+) at \\S+ thread T(\\d+)");
    /**
     * The groups are Direct or Indirect, the byte count and the object count.
     */
    private static final Pattern LEAK = Pattern.compile("(Direct|Indirect) leak of (\\d+) byte\\(s\\) in (\\d+) object\\(s\\) allocated from:");
    /**
     * The groups are the address, the distance, the side and the region size. It is tried before
     * LOCATED, which would also match these lines.
     */
    private static final Pattern REGION = Pattern.compile("(0x[0-9a-fA-F]+) is located (\\d+) bytes (to the right of|to the left of|inside of) (\\d+)-byte region.*");
    private static final Pattern LOCATED = Pattern.compile("(?:Address )?(0x[0-9a-fA-F]+) is located (.*)");
    private static final Pattern STACK_OF = Pattern.compile("(previously allocated|allocated|freed) by thread T\\d+ here:");
    /**
     * The groups are the pc, the optional function after " in ", and the place. A trailing BuildId
     * note is kept out of the place.
     */
    private static final Pattern FRAME = Pattern.compile("#\\d+ (0x[0-9a-fA-F]+)(?: in (\\S+))?\\s*(.*?)(?: \\(BuildId: \\w+\\))?");
    /**
     * Splits a place into path and line and drops an optional column: "main.c:6:7" gives main.c
     * and 6.
     */
    private static final Pattern SOURCE = Pattern.compile("(.*?):(\\d+)(?::\\d+)?");

    /**
     * The project, the toolchain and the project's platform version are not needed to read the
     * report: both toolchains' reports have the same form.
     */
    public ViewInitializer(IProject project, boolean isGcc, String tizenProjectVersion) {
    }

    /**
     * Reads the report and shows its errors and leaks in the memcheck view, on the UI thread.
     */
    public void init(String report) {
        // Parsing runs on the calling thread. Only the view work goes to the UI thread, and
        // syncExec waits until it has finished.
        final ValgrindError[] errors = parse(report);
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    // showView opens the view or brings it forward. If it cannot be created, the
                    // trace is printed and the errors are not shown.
                    MemcheckViewPart view = (MemcheckViewPart) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                            .getActivePage().showView(MEMCHECK_VIEW_ID);
                    view.setErrors(errors);
                    view.refreshView();
                } catch (PartInitException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Access errors become "Invalid..." kinds ("InvalidRead", "InvalidWrite", or the error's own
     * name such as "InvalidDoubleFree"), direct leaks "Leak_DefinitelyLost" and indirect ones
     * "Leak_IndirectlyLost"; the "is located ..." and "allocated / freed by" parts become
     * auxiliary parts in the wording of the view ("Address 0x.. is 0 bytes after a block of size 40
     * alloc'd").
     */
    public static ValgrindError[] parse(String report) {
        List<ValgrindError> errors = new ArrayList<ValgrindError>();
        // A null frames means frame lines are ignored. located holds a region sentence until the
        // allocated or freed line that completes it.
        String pid = null, address = null, description = null, located = null;
        List<ValgrindStackFrame> frames = null;
        Matcher m;
        for (String line : report.split("\r?\n")) {
            // Lines are trimmed, so indented report lines can match the anchored patterns.
            line = line.trim();
            if ((m = ERROR.matcher(line)).matches()) {
                pid = m.group(1);
                description = m.group(2);
                // Takes the address after " on " or " on address ", if there is one. Leak headers
                // have none, so their address is null.
                Matcher on = Pattern.compile(" on (?:address )?(0x[0-9a-fA-F]+)").matcher(description);
                address = on.find() ? on.group(1) : null;
                frames = null;
                // The leak-summary ERROR line adds no error of its own. Its leaks come from the
                // LEAK lines that follow, and frames stays null until then.
                if (!description.startsWith("detected memory leaks")) {
                    // The kind comes from the last word before " on ". "heap-buffer-overflow on
                    // address ..." gives heap-buffer-overflow, which is split on hyphens,
                    // underscores and spaces and capitalised into InvalidHeapBufferOverflow.
                    // "attempting double-free on 0x.." gives InvalidDoubleFree.
                    String name = description.replaceFirst(" on .*", "").replaceFirst(".* ", "");
                    StringBuilder kind = new StringBuilder("Invalid");
                    for (String word : name.split("[-_ ]"))
                        kind.append(word.isEmpty() ? "" : Character.toUpperCase(word.charAt(0)) + word.substring(1));
                    // The thread id is taken from the description when it names one, otherwise it
                    // is null.
                    Matcher thread = Pattern.compile("thread T(\\d+)").matcher(description);
                    errors.add(error(kind.toString(), description, address, pid, thread.find() ? thread.group(1) : null));
                    frames = last(errors).getFrames();
                }
            } else if ((m = ACCESS.matcher(line)).matches() && !errors.isEmpty()) {
                // An access line replaces the error just added with an InvalidRead or
                // InvalidWrite, keeping that error's address. For example, "WRITE of size 4 at
                // 0x.. thread T0" gives "Invalid write of size 4" on thread 0. With no error yet,
                // the line matches no later branch and is ignored.
                ValgrindError e = errors.remove(errors.size() - 1);
                String access = m.group(1).equals("READ") ? "Read" : "Write";
                errors.add(error("Invalid" + access, "Invalid " + access.toLowerCase() + " of size " + m.group(2), e.getAddress(), pid, m.group(3)));
                frames = last(errors).getFrames();
            } else if ((m = LEAK.matcher(line)).matches()) {
                // "Direct leak of 8 byte(s) in 1 object(s) allocated from:" gives
                // Leak_DefinitelyLost with "8 bytes in 1 blocks", and no address or thread.
                errors.add(error(m.group(1).equals("Direct") ? "Leak_DefinitelyLost" : "Leak_IndirectlyLost",
                        m.group(2) + " bytes in " + m.group(3) + " blocks", null, pid, null));
                frames = last(errors).getFrames();
            } else if ((m = REGION.matcher(line)).matches()) {
                // The side is reworded, so "is located 0 bytes to the right of 32-byte region"
                // becomes "Address 0x.. is 0 bytes after a block of size 32". The sentence waits
                // for the next allocated or freed line, and frames stop until then.
                String where = m.group(3).equals("to the right of") ? "after" : m.group(3).equals("to the left of") ? "before" : "inside";
                located = "Address " + m.group(1) + " is " + m.group(2) + " bytes " + where + " a block of size " + m.group(4);
                frames = null;
            } else if ((m = LOCATED.matcher(line)).matches() && !errors.isEmpty()) {
                located = null;
                // Other "is located" lines become their own auxiliary part at once and drop any
                // pending region sentence.
                frames = aux(last(errors), "Address " + m.group(1) + " is located " + m.group(2));
            } else if ((m = STACK_OF.matcher(line)).matches() && !errors.isEmpty()) {
                // The pending region sentence gets " alloc'd" or " free'd" appended, for example
                // "... size 32 free'd". A "previously allocated" line, or one with nothing
                // pending, gives "Block was alloc'd at". The pending sentence is then cleared.
                String text = m.group(1).equals("previously allocated") || located == null ? "Block was alloc'd at"
                        : located + (m.group(1).equals("freed") ? " free'd" : " alloc'd");
                located = null;
                frames = aux(last(errors), text);
            } else if ((m = FRAME.matcher(line)).matches() && frames != null) {
                // A frame line goes to whichever list frames points at, the error's own or its
                // latest auxiliary part.
                frames.add(frame(m.group(1), m.group(2), m.group(3)));
            } else if (line.startsWith("SUMMARY:") || line.startsWith("Shadow bytes")) {
                // The summary and the shadow-byte map follow the stacks, so their lines must not
                // be read as frames.
                frames = null;
            }
        }
        return errors.toArray(new ValgrindError[errors.size()]);
    }

    private static ValgrindError error(String kind, String what, String address, String pid, String tid) {
        // Each error starts with empty, growable frame and auxiliary lists, which parse fills in
        // later through getFrames and getAuxErrors.
        return new ValgrindError(kind, what, address, pid, tid, new ArrayList<ValgrindStackFrame>(), new ArrayList<ValgrindAuxError>());
    }

    private static ValgrindError last(List<ValgrindError> errors) {
        return errors.get(errors.size() - 1);
    }

    /** Adds an auxiliary part to an error and returns its frames, still to be filled. */
    private static List<ValgrindStackFrame> aux(ValgrindError error, String text) {
        List<ValgrindStackFrame> frames = new ArrayList<ValgrindStackFrame>();
        error.getAuxErrors().add(new ValgrindAuxError(text, frames));
        return frames;
    }

    /**
     * A frame's place is a source file and line ("/src/main.c:6" or "main.c:6:7") or an object
     * ("(/lib/libc.so.6+0x2409a)").
     */
    private static ValgrindStackFrame frame(String pc, String function, String place) {
        Matcher source = SOURCE.matcher(place);
        // A place in parentheses is an object even if it contains a colon.
        if (!place.startsWith("(") && source.matches()) {
            File file = new File(source.group(1));
            // A bare file name has no parent, so its directory becomes ".".
            return new ValgrindStackFrame(pc, function, null, file.getParent() == null ? "." : file.getParent(), file.getName(),
                    Integer.parseInt(source.group(2)));
        }
        // Strips the parentheses and any +0x offset: "(/lib/libc.so.6+0x2409a)" gives
        // "/lib/libc.so.6". An empty place gives no object, and the line is then 0.
        String object = place.replaceFirst("^\\((.*?)(\\+0x[0-9a-fA-F]+)?\\)$", "$1");
        return new ValgrindStackFrame(pc, function, object.isEmpty() ? null : object, null, null, 0);
    }
}
