/*
 * Stand-in for Linux Tools' Valgrind UI interface of a tool's view: the member that the memcheck
 * view implements.
 */
package org.eclipse.linuxtools.valgrind.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewPart;

public interface IValgrindToolView extends IViewPart {
	IAction[] getToolbarActions();
}
