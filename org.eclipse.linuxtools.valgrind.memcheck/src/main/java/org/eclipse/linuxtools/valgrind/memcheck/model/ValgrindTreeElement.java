package org.eclipse.linuxtools.valgrind.memcheck.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * A row of the memcheck trees: its parent and its children.
 */
public abstract class ValgrindTreeElement {
	private ValgrindTreeElement parent;
	private final List<ValgrindTreeElement> children = new ArrayList<ValgrindTreeElement>();

	protected void addChild(ValgrindTreeElement child) {
		child.parent = this;
		children.add(child);
	}

	public ValgrindTreeElement[] getChildren() {
		return children.toArray(new ValgrindTreeElement[children.size()]);
	}

	public ValgrindTreeElement getParent() {
		return parent;
	}

	/**
	 * No row has an icon.
	 */
	public Image getImage() {
		return null;
	}
}
