/*
 * Stand-in for the Tizen SDK's launch console: prints each line, and shows the text in the
 * stand-in workbench's console view.
 */
package org.tizen.common.ui.view.console;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import standin.PlaceholderView;

public class ConsoleManager {
	public static final String CONSOLE_VIEW = "org.eclipse.ui.console.ConsoleView";
	private final String name;
	private final StringBuilder text = new StringBuilder();
	private PlaceholderView view;

	public ConsoleManager(String name) {
		this.name = name;
	}

	public void show() {
		try {
			view = (PlaceholderView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(CONSOLE_VIEW);
		} catch (PartInitException e) {
			throw new IllegalStateException(e);
		}
		view.setText(text.toString());
		System.out.println("[console " + name + "]");
	}

	public void println(String line) {
		System.out.println(line);
		text.append(line).append('\n');
		if (view != null)
			view.setText(text.toString());
	}
}
