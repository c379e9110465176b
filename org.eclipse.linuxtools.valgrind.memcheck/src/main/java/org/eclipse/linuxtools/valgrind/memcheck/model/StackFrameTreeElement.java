package org.eclipse.linuxtools.valgrind.memcheck.model;

import org.eclipse.linuxtools.valgrind.memcheck.ValgrindStackFrame;

/**
 * A stack frame row; it has no children.
 */
public class StackFrameTreeElement extends ValgrindTreeElement {
	private final ValgrindStackFrame frame;

	public StackFrameTreeElement(ValgrindStackFrame frame) {
		this.frame = frame;
	}

	public ValgrindStackFrame getFrame() {
		return frame;
	}
}
