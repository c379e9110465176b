/*
 * Stand-in for the running Eclipse workbench: one window with one page. showView(id) creates the
 * view class that a plugin.xml registers under that id (org.eclipse.ui.views), or a plain
 * PlaceholderView for an id that no part registers, and shows it in an SWT shell of its own;
 * editors are shells that show a file with a line selected. Everything runs on the SWT display
 * thread.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Element;

public final class Workbench {
	private static final Workbench INSTANCE = new Workbench();
	private final Map<String, IViewPart> views = new LinkedHashMap<>();
	private Shell shell;

	public static IWorkbench workbench() {
		return Forward.as(IWorkbench.class, INSTANCE);
	}

	/** Runs on the display thread and returns its result. */
	public static <T> T ui(Callable<T> task) {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		Runnable run = () -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		};
		if (Display.getCurrent() != null)
			run.run();
		else
			Display.getDefault().syncExec(run);
		if (failure[0] instanceof RuntimeException)
			throw (RuntimeException) failure[0];
		if (failure[0] != null)
			throw new IllegalStateException(failure[0]);
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Keeps the event loop running until done is true or the time is up; returns done. */
	public static boolean spin(BooleanSupplier done, long millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch()) {
				display.timerExec(10, () -> {
				});
				display.sleep();
			}
		return done.getAsBoolean();
	}

	/** Keeps the event loop running until every shell that was shown is closed. */
	public static void waitForShells() {
		Display display = Display.getDefault();
		while (Arrays.stream(display.getShells()).anyMatch(Shell::isVisible))
			if (!display.readAndDispatch())
				display.sleep();
	}

	// IWorkbench
	public IWorkbenchWindow getActiveWorkbenchWindow() {
		return Forward.as(IWorkbenchWindow.class, this);
	}

	// IWorkbenchWindow
	public IWorkbenchPage getActivePage() {
		return Forward.as(IWorkbenchPage.class, this);
	}

	public Shell getShell() {
		return ui(() -> {
			if (shell == null || shell.isDisposed())
				shell = new Shell(Display.getDefault());
			return shell;
		});
	}

	public <T> T getService(Class<T> api) {
		return Forward.as(api, this);
	}

	// ICommandService: the commands' menu elements are not drawn, so there is nothing to refresh.
	public void refreshElements(String commandId, Map<?, ?> filter) {
	}

	// IWorkbenchPage
	public IViewPart showView(String viewId) throws PartInitException {
		return ui(() -> {
			IViewPart view = findView(viewId);
			if (view != null) {
				shellOf(view).forceActive();
				return view;
			}
			Element registered = Plugins.find("org.eclipse.ui.views", "view", "id", viewId);
			ViewPart part = registered == null ? new PlaceholderView(viewId)
					: Plugins.create(registered, ViewPart.class);
			Shell viewShell = new Shell(Display.getDefault());
			viewShell.setText(registered == null ? viewId : registered.getAttribute("name"));
			viewShell.setLayout(new FillLayout());
			viewShell.setSize(1000, 600);
			part.createPartControl(viewShell);
			viewShell.setData(part);
			viewShell.addDisposeListener(e -> views.remove(viewId));
			viewShell.open();
			views.put(viewId, part);
			return part;
		});
	}

	public IViewPart findView(String viewId) {
		return views.get(viewId);
	}

	private static Shell shellOf(IViewPart view) {
		for (Shell s : Display.getDefault().getShells())
			if (s.getData() == view)
				return s;
		throw new IllegalStateException("view without a shell");
	}

	/** An editor: a shell titled "file:line" showing the file with that line selected. */
	public static void openEditor(String fileName, int line) throws PartInitException {
		String text;
		try {
			text = Files.readString(Path.of(fileName));
		} catch (IOException e) {
			throw new PartInitException("cannot open " + fileName, e);
		}
		ui(() -> {
			Shell editor = new Shell(Display.getDefault());
			editor.setText(Path.of(fileName).getFileName() + ":" + line);
			editor.setLayout(new FillLayout());
			StyledText styled = new StyledText(editor, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
			styled.setText(text);
			int index = Math.max(0, Math.min(line - 1, styled.getLineCount() - 1));
			int start = styled.getOffsetAtLine(index);
			styled.setSelection(start, start + styled.getLine(index).length());
			styled.setTopIndex(index);
			editor.setSize(800, 500);
			editor.open();
			return editor;
		});
	}
}
