/*
 * Wraps one auxiliary part of an error as a tree row. Its children are one frame row per stack
 * frame, in stack order. Text, function and location are read from the part on each call.
 */
package org.eclipse.linuxtools.valgrind.memcheck.model;

import org.eclipse.linuxtools.valgrind.memcheck.ValgrindAuxError;
import org.eclipse.linuxtools.valgrind.memcheck.ValgrindStackFrame;

/**
 * An auxiliary part of an error; its children are its frames.
 */
public class AuxErrorTreeElement extends ValgrindTreeElement {
	private final ValgrindAuxError aux;

	public AuxErrorTreeElement(ValgrindAuxError aux) {
		this.aux = aux;
		for (ValgrindStackFrame frame : aux.getFrames())
			addChild(new StackFrameTreeElement(frame));
	}

	public String getText() {
		return aux.getText();
	}

	public String getFunction() {
		return aux.getFunction();
	}

	public String getLocation() {
		return aux.getLocation();
	}
}
