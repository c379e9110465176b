/*
 * Wraps one error as a tree row and builds its whole subtree in the constructor. First comes one
 * frame row per stack frame, then one auxiliary row per auxiliary part, each with its own frame
 * rows, so callers index frames before auxiliary parts. Function and location come from the
 * error's innermost frame.
 */
package org.eclipse.linuxtools.valgrind.memcheck.model;

import org.eclipse.linuxtools.valgrind.memcheck.ValgrindAuxError;
import org.eclipse.linuxtools.valgrind.memcheck.ValgrindError;
import org.eclipse.linuxtools.valgrind.memcheck.ValgrindStackFrame;

/**
 * An error row; its children are the error's frames, then its auxiliary parts.
 */
public class ErrorTreeElement extends ValgrindTreeElement {
	private final ValgrindError error;

	public ErrorTreeElement(ValgrindError error) {
		this.error = error;
		for (ValgrindStackFrame frame : error.getFrames())
			addChild(new StackFrameTreeElement(frame));
		for (ValgrindAuxError aux : error.getAuxErrors())
			addChild(new AuxErrorTreeElement(aux));
	}

	public String getKind() {
		return error.getKind();
	}

	public String getWhat() {
		return error.getWhat();
	}

	public String getFunction() {
		return error.getFunction();
	}

	public String getAddress() {
		return error.getAddress();
	}

	public String getLocation() {
		return error.getLocation();
	}

	public String getPid() {
		return error.getPid();
	}

	public String getTid() {
		return error.getTid();
	}
}
