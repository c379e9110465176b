package org.eclipse.linuxtools.valgrind.memcheck.model;

import org.eclipse.linuxtools.valgrind.memcheck.ValgrindError;

/**
 * The invisible input of a tree: one child per error.
 */
public class RootTreeElement extends ValgrindTreeElement {
	public RootTreeElement(ValgrindError[] errors) {
		for (ValgrindError error : errors)
			addChild(new ErrorTreeElement(error));
	}
}
