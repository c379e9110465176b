/*
 * Shows Valgrind memcheck results as an Eclipse view with two collapsible tree tables, memory
 * errors and memory leaks, inside a scrolled form. A caller hands over parsed errors with
 * setErrors and then calls refreshView. refreshView keeps at most the first MAX_ERROR entries and
 * routes each to the error or the leak tree by the prefix of its kind. It builds a summary tooltip
 * for each section, counting entries with a stack frame in a C/C++ file of a workspace project,
 * and sets a RootTreeElement as each viewer's input. Both viewers share one content provider,
 * while each has its own label provider that cuts column text out of the error's "what" or "text"
 * strings. Section expansion, tree expand or collapse, column resizes and double-clicks all end in
 * resizeComposite, so the scrolled area's minimum size tracks the laid-out content.
 * createPartControl must run before refreshView, because it builds the widgets and the file-name
 * list that refreshView uses.
 */
package org.eclipse.linuxtools.valgrind.memcheck;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.linuxtools.profiling.ui.ProfileUIUtils;
import org.eclipse.linuxtools.valgrind.memcheck.model.AuxErrorTreeElement;
import org.eclipse.linuxtools.valgrind.memcheck.model.ErrorTreeElement;
import org.eclipse.linuxtools.valgrind.memcheck.model.RootTreeElement;
import org.eclipse.linuxtools.valgrind.memcheck.model.StackFrameTreeElement;
import org.eclipse.linuxtools.valgrind.memcheck.model.ValgrindTreeElement;
import org.eclipse.linuxtools.valgrind.ui.IValgrindToolView;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;

public class MemcheckViewPart extends ViewPart implements IValgrindToolView {
	/**
	 * Each viewer is paired with the Section that holds it; its listeners relayout that section
	 * after the tree changes size.
	 */
	protected TreeViewer memoryErrorTreeViewer;
	protected Section memoryErrorSection;

	protected TreeViewer memoryLeakTreeViewer;
	protected Section memoryLeakSection;

	/**
	 * scrolledComposite only gets mainComposite as its content in refreshView, so nothing scrolls
	 * before the first refresh with non-null errors.
	 */
	protected ScrolledComposite scrolledComposite;
	protected Composite mainComposite;

	/**
	 * Held by reference as given to setErrors and read only inside refreshView's UI-thread block;
	 * while null, a refresh leaves both viewers untouched.
	 */
	protected ValgrindError[] errors;

	// only display up to the first N errors
	private final static int MAX_ERROR = 1000;

	/**
	 * Bare file names, without paths, of the .c and .cpp files found by getFilelistInProjects; it
	 * is cleared and refilled on each refresh, and same-named files from several projects appear
	 * more than once.
	 */
	private ArrayList<String> projectfilelist;

	/** Made with the part control and disposed with the part, with the colors it allocated. */
	private FormToolkit toolkit;

	/**
	 * toolkit is still null if the view is disposed before createPartControl ran, hence the check.
	 */
	@Override
	public void dispose() {
		if (toolkit != null)
			toolkit.dispose();
		super.dispose();
	}

	@Override
	public void createPartControl(Composite parent) {
		// Both scroll styles are set; the scroll range comes from the minimum size that
		// resizeComposite and refreshView set.
		scrolledComposite = new ScrolledComposite(parent, SWT.H_SCROLL
				| SWT.V_SCROLL);
		scrolledComposite.setLayout(new GridLayout(1, false));
		scrolledComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// The toolkit must exist before any composite or section below, since they are all made
		// through it.
		toolkit = new FormToolkit(scrolledComposite.getDisplay());

		mainComposite = toolkit.createComposite(scrolledComposite, SWT.BORDER);
		mainComposite.setLayout(new GridLayout(1, false));
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// The order of these calls fixes the top-to-bottom order in the one-column grid: title,
		// errors section, leaks section.
		createTitle(mainComposite, toolkit);
		createMemoryErrorPart(mainComposite, toolkit);
		createMemoryLeakPart(mainComposite, toolkit);

		// Created only here, so getFilelistInProjects and refreshView fail with a
		// NullPointerException if called before the part control exists.
		projectfilelist = new ArrayList<String>();
	}

	protected void createTitle(Composite parent, FormToolkit toolkit) {
		Section titleSection = toolkit.createSection(parent, Section.TITLE_BAR);
		// The 1000 in this text is written out by hand, apart from MAX_ERROR.
		titleSection
				.setText("Memory Error and Leak Information (max 1000 errors and leaks)");
		titleSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		toolkit.createCompositeSeparator(titleSection);
	}

	protected Section createSection(String title, Composite parent,
			FormToolkit toolkit) {
		// TREE_NODE makes the section collapsible with a twistie, and EXPANDED makes it start
		// open.
		Section section = toolkit.createSection(parent, Section.TREE_NODE
				| Section.TITLE_BAR | Section.EXPANDED);
		section.setText(title);
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return section;
	}

	protected void createMemoryErrorPart(Composite parent, FormToolkit toolkit) {
		String title = "Memory Error";
		memoryErrorSection = createSection(title, parent, toolkit);

		Composite sectionComposite = toolkit.createComposite(memoryErrorSection);
		memoryErrorSection.setClient(sectionComposite);
		// Opening or closing the section changes the content height, so the scrolled area's
		// minimum size has to be recomputed.
		memoryErrorSection.addExpansionListener(new SectionExpansionListener());

		GridLayout layout = new GridLayout(1, false);
		sectionComposite.setLayout(layout);
		sectionComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label memoryErrorLabel = new Label(sectionComposite, SWT.NONE);
		memoryErrorLabel
				.setText("All reads and writes of memory are checked, and calls to malloc/new/free/delete are intercepted");

		createMemoryErrorTree(sectionComposite);
	}

	protected void createMemoryErrorTree(Composite parent) {
		memoryErrorTreeViewer = new TreeViewer(parent, SWT.H_SCROLL);

		final Tree tree = memoryErrorTreeViewer.getTree();
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));

		String[] columnNames = { "Memory error", "Function name", "Sizes",
				"Address", "Location", "pid", "tid" };
		// Pixel widths matched to columnNames by index; the loop runs over columnNames.length, so
		// both arrays must stay the same length.
		int[] columnWeight = new int[] { 125, 150, 50, 80, 405, 80, 50 };
		TreeColumn[] columns = new TreeColumn[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			columns[i] = new TreeColumn(memoryErrorTreeViewer.getTree(),
					SWT.LEFT);
			columns[i].setText(columnNames[i]);
			columns[i].setWidth(columnWeight[i]);

			// Dragging a column edge changes the tree's preferred width; the section is relaid out
			// and the scroll range refreshed so horizontal scrolling keeps up.
			columns[i].addControlListener(new ControlListener() {
				@Override
				public void controlMoved(ControlEvent e) {
				}

				@Override
				public void controlResized(ControlEvent e) {
					memoryErrorSection.layout(true);
					resizeComposite();
				}
			});
		}

		// The column order set up above must match the column indexes used in
		// ErrorTreeLabelProvider.getColumnText.
		memoryErrorTreeViewer.setContentProvider(new TreeContentProvider());
		memoryErrorTreeViewer.setLabelProvider(new ErrorTreeLabelProvider());
		memoryErrorTreeViewer.addDoubleClickListener(new DoubleClickListener(
				memoryErrorTreeViewer, memoryErrorSection));
		memoryErrorTreeViewer.addTreeListener(new TreeViewerListener(
				memoryErrorTreeViewer, memoryErrorSection));
	}

	protected void createMemoryLeakPart(Composite parent, FormToolkit toolkit) {
		String title = "Memory Leak";
		memoryLeakSection = createSection(title, parent, toolkit);

		Composite sectionComposite = toolkit.createComposite(memoryLeakSection);
		memoryLeakSection.setClient(sectionComposite);
		memoryLeakSection.addExpansionListener(new SectionExpansionListener());

		GridLayout layout = new GridLayout(1, false);
		sectionComposite.setLayout(layout);
		sectionComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label memoryLeakLabel = new Label(sectionComposite, SWT.NONE);
		memoryLeakLabel
				.setText("Definitely Lost: The worst outcome is that no pointer to the block can be found.\n"
						+ "Possibly Lost: A pointer to the interior of the block is found.");
		createMemoryLeakTree(sectionComposite);
	}

	protected void createMemoryLeakTree(Composite parent) {
		memoryLeakTreeViewer = new TreeViewer(parent, SWT.H_SCROLL);

		final Tree tree = memoryLeakTreeViewer.getTree();
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));

		String[] columnNames = { "Memory leak", "Function name", "Blocks",
				"Sizes", "Address", "Location", "pid", "tid" };
		// Eight widths for the eight leak columns; "Blocks" adds a column, so the leak indexes
		// after 1 are one higher than in the error tree.
		int[] columnWeight = new int[] { 135, 100, 80, 80, 80, 325, 80, 50 };
		TreeColumn[] columns = new TreeColumn[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			columns[i] = new TreeColumn(memoryLeakTreeViewer.getTree(),
					SWT.LEFT);
			columns[i].setText(columnNames[i]);
			columns[i].setWidth(columnWeight[i]);
			columns[i].addControlListener(new ControlListener() {
				@Override
				public void controlMoved(ControlEvent e) {
				};

				@Override
				public void controlResized(ControlEvent e) {
					memoryLeakSection.layout(true);
					resizeComposite();
				}
			});
		}

		// Same content provider as the error tree, but LeakTreeLabelProvider expects these eight
		// column indexes.
		memoryLeakTreeViewer.setContentProvider(new TreeContentProvider());
		memoryLeakTreeViewer.setLabelProvider(new LeakTreeLabelProvider());
		memoryLeakTreeViewer.addDoubleClickListener(new DoubleClickListener(
				memoryLeakTreeViewer, memoryLeakSection));
		memoryLeakTreeViewer.addTreeListener(new TreeViewerListener(
				memoryLeakTreeViewer, memoryLeakSection));
	}

	/**
	 * Only stores the array; nothing is shown until refreshView runs.
	 */
	public void setErrors(ValgrindError[] errors) {
		this.errors = errors;
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Sets the minimum size to mainComposite's preferred size, so the ScrolledComposite shows
	 * scrollbars once the content outgrows the view.
	 */
	protected void resizeComposite() {
		scrolledComposite.setMinSize(mainComposite.computeSize(SWT.DEFAULT,
				SWT.DEFAULT));
	}

	/**
	 * Fills projectfilelist with the names of .c and .cpp files that sit directly in the "src"
	 * folder of each open workspace project; subfolders of src are not searched.
	 */
	public void getFilelistInProjects() {

		IProject[] projects;
		IFolder srcFolder;
		IResource[] files;

		projectfilelist.clear();

		projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

		for (IProject project : projects) {
			try {
				// Closed projects and projects without a top-level "src" folder add nothing.
				if (project.isOpen() && project.getFolder("src").exists()) {

					srcFolder = project.getFolder("src");

					files = srcFolder.members();

					for (IResource file : files) {
						if (file.getType() == IResource.FILE) {
							// The extension check ignores case, so "MAIN.C" counts; a file without
							// an extension gives null, which equalsIgnoreCase rejects.
							if ("cpp".equalsIgnoreCase(file.getFileExtension())
									|| "c".equalsIgnoreCase(
											file.getFileExtension()))
								projectfilelist.add(file.getName());
						}
					}
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Rebuilds both trees and their summary tooltips from errors, showing a progress dialog while
	 * the work is queued.
	 */
	public void refreshView() {
		// get the model
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {

				// Two work units are declared; one is reported right after the UI work is queued,
				// then done closes the task, so the dialog ends before the trees are filled.
				monitor.beginTask(
						Messages.getString("MemcheckLaunchDelegate.Error_parsing_output"), //$NON-NLS-1$
						2);

				// The runnable is run in a forked thread, so every widget update is posted to the
				// display thread with asyncExec.
				Display.getDefault().asyncExec(new Runnable() {

					@Override
					public void run() {

						// count keeps the first MAX_ERROR entries: with 1500 errors only indexes 0
						// to 999 are shown and counted.
						if (errors != null) {

							// generate kinds
							int count = (errors.length > MAX_ERROR ? MAX_ERROR
									: errors.length);

							ArrayList<ValgrindError> memoryError = new ArrayList<ValgrindError>();
							ArrayList<ValgrindError> memoryLeak = new ArrayList<ValgrindError>();

							for (int i = 0; i < count; i++) {
								// Kinds starting with "Invalid" go to the error tree; every other
								// kind, leak or not, goes to the leak tree.
								if (errors[i].getKind().startsWith("Invalid")) {
									memoryError.add(errors[i]);
								} else {
									memoryLeak.add(errors[i]);
								}
							}

							// The file list is rebuilt on each refresh, so files added to a
							// project since the last run are matched too.
							getFilelistInProjects();

							// make Memory error summary
							int filetotal = 0; // errors with a frame in a project source file

							// filetotal counts errors, not frames: an error with several project
							// frames adds one.
							for (int i = 0; i < memoryError.size(); i++) {

								ValgrindError error = memoryError.get(i);
								for (int j = 0; j < error.getFrames().size(); j++) {
									ValgrindStackFrame frame = error.getFrames()
											.get(j);
									if (frame.getFile() != null) {
										for (int k = 0; k < projectfilelist
												.size(); k++) {
											if (frame
													.getFile()
													.compareToIgnoreCase(
															projectfilelist
																	.get(k)) == 0) {
												filetotal++;
												// Setting j past the end and breaking leaves both
												// the file loop and the frame loop, so the error is
												// counted at most once.
												j = error.getFrames().size();
												break;
											}
										}
									}
								}
							}

							// The "system library" figure is whatever is left, total errors minus
							// filetotal, e.g. 12 errors with 5 project matches give 7.
							String toolTipText = "*** Memory Error Summary ***\n\n";
							toolTipText += "[ " + memoryError.size()
									+ " ] errors \n";
							toolTipText += "\t from [ " + filetotal
									+ " ] defect \n";
							toolTipText += "\t from [ "
									+ (memoryError.size() - filetotal)
									+ " ] system library";

							// set memory error tool tip
							memoryErrorSection.setToolTipText(toolTipText);

							toolTipText = "";

							// make memory leak summary (example)
							// ******* Memory Leak summary ******
							// [3] definitely lost : [1,203] bytes in [25]
							// blocks.
							// [10] possibly lost : [389] bytes in [7] blocks.

							// count
							int definitelyLostCount = 0;
							// bytes lost
							int definitelyLostBytes = 0;
							// bytes block
							int definitelyLostBlock = 0;

							// possiblyLostCount
							int possiblyLostCount = 0;
							// possiblyLostBytes
							int possiblyLostBytes = 0;
							// possiblyLostBlock
							int possiblyLostBlock = 0;

							// Same per-error count as filetotal, kept apart for definitely and
							// possibly lost leaks.
							int filepossible = 0;
							int filedefinitely = 0;

							// Leak kinds matching neither prefix below still appear in the leak
							// tree but add nothing to the summary.
							for (int i = 0; i < memoryLeak.size(); i++) {
								// NOTE: "88,888 bytes in 1 blocks" is special
								// case
								// must find lost block by ','

								ValgrindError error = memoryLeak.get(i);

								if (error.getKind().startsWith(
										"Leak_DefinitelyLost")) {
									definitelyLostCount++;

									String what = error.getWhat();

									if (what != null) {
										// The byte count is everything before " byte": in "1,203
										// bytes in 25 blocks" that is "1,203".
										int indexByte = what.indexOf(" byte");
										if (indexByte >= 0) {
											String lostBytes = what.substring(
													0, indexByte);
											try {
												definitelyLostBytes += Integer
														.valueOf(lostBytes);
											} catch (NumberFormatException e) {
												// Second try with commas removed: "1,203" becomes
												// 1203.
												try { // may be including ','
													// ex: 10,200
													lostBytes = lostBytes
															.replace(",", "");
													definitelyLostBytes += Integer
															.valueOf(lostBytes);

												} catch (NumberFormatException ei) {
													// e.g. "88888 (...) bytes": take the number before " ("
													if (lostBytes
															.indexOf(" (") >= 0) {
														// Third try for texts like "88,888 (88 direct, 0
														// indirect) bytes": with commas already removed, the
														// number before " (" gives 88888.
														definitelyLostBytes += Integer
																.valueOf(lostBytes
																		.substring(
																				0,
																				lostBytes
																						.indexOf(" (")));
													}
												}
											}
										}

										// indexIn + 3 is the space after "in", so in "1,203 bytes
										// in 25 blocks" indexIn is 11 and indexBlock is 17;
										// substring(14, 17) is " 25", trimmed to "25".
										int indexIn = what.indexOf(" in ");
										int indexBlock = what.indexOf(" block");
										if ((indexIn >= 0)
												&& (indexBlock >= indexIn + 3)) {
											String lostBlocks = what.substring(
													indexIn + 3, indexBlock)
													.trim();
											try {
												definitelyLostBlock += Integer
														.valueOf(lostBlocks);
											} catch (NumberFormatException e) {
												definitelyLostBlock += Integer
														.valueOf(lostBlocks
																.replace(",", ""));
											}
										}
									}

									// Same once-per-error project-file match as in the error
									// summary, counted into filedefinitely.
									for (int j = 0; j < error.getFrames().size(); j++) {
										ValgrindStackFrame frame = error
												.getFrames().get(j);
										if (frame.getFile() != null) {
											for (int k = 0; k < projectfilelist
													.size(); k++) {
												if (frame
														.getFile()
														.compareToIgnoreCase(
																projectfilelist
																		.get(k)) == 0) {
													filedefinitely++;
													j = error.getFrames()
															.size();
													break;
												}
											}
										}
									}

								}

								// Not an else-if, but no kind can start with both prefixes, so at
								// most one of the two branches runs for an error.
								if (error.getKind().startsWith(
										"Leak_PossiblyLost")) {
									possiblyLostCount++;

									String what = error.getWhat();

									if (what != null) {
										int indexByte = what.indexOf(" byte");
										if (indexByte >= 0) {
											String lostBytes = what.substring(
													0, indexByte);
											// Plain and comma-grouped numbers are parsed, and as
											// in the definitely-lost branch, of "88 (...) bytes"
											// the number before " (".
											try {
												possiblyLostBytes += Integer
														.valueOf(lostBytes);
											} catch (NumberFormatException e) {
												// Commas are removed and the text is cut before " ("
												// in one step, so "1,024 (512 direct) bytes" gives
												// 1024.
												lostBytes = lostBytes.replace(",", "");
												if (lostBytes.indexOf(" (") >= 0)
													lostBytes = lostBytes.substring(0, lostBytes.indexOf(" ("));
												possiblyLostBytes += Integer
														.valueOf(lostBytes);
											}
										}

										int indexIn = what.indexOf(" in ");
										int indexBlock = what.indexOf(" block");
										if ((indexIn >= 0)
												&& (indexBlock >= indexIn + 3)) {
											String lostBlocks = what.substring(
													indexIn + 3, indexBlock)
													.trim();
											try {
												possiblyLostBlock += Integer
														.valueOf(lostBlocks);
											} catch (NumberFormatException e) {
												possiblyLostBlock += Integer
														.valueOf(lostBlocks
																.replace(",", ""));
											}
										}
									}

									// Same once-per-error project-file match, counted into
									// filepossible.
									for (int j = 0; j < error.getFrames().size(); j++) {
										ValgrindStackFrame frame = error
												.getFrames().get(j);
										if (frame.getFile() != null) {
											for (int k = 0; k < projectfilelist
													.size(); k++) {
												if (frame
														.getFile()
														.compareToIgnoreCase(
																projectfilelist
																		.get(k)) == 0) {
													filepossible++;
													j = error.getFrames()
															.size();
													break;
												}
											}
										}
									}

								}
							}

							// definitely lost
							toolTipText = "*** Memory Leak Summary ***\n\n";
							// "%,d" inserts the default locale's grouping separator, e.g. 1203 is
							// shown as "1,203" in an English locale.
							toolTipText += "[ " + definitelyLostCount
									+ " ] definitely lost: [ "
									+ String.format("%,d", definitelyLostBytes)
									+ " ] bytes in [ "
									+ String.format("%,d", definitelyLostBlock)
									+ " ] blocks.\n";
							toolTipText += "\t from [ " + filedefinitely
									+ " ] defect \n";
							// As in the error summary, the library count is the remainder:
							// definitelyLostCount minus filedefinitely.
							toolTipText += "\t from [ "
									+ (definitelyLostCount - filedefinitely)
									+ " ] system library"
									+ "\n\n";

							// possibly lost
							toolTipText += "[ " + possiblyLostCount
									+ " ] possibly lost: [ "
									+ String.format("%,d", possiblyLostBytes)
									+ " ] bytes in [ "
									+ String.format("%,d", possiblyLostBlock)
									+ " ] blocks. \n";
							toolTipText += "\t from [ " + filepossible
									+ " ] defect \n";
							toolTipText += "\t from [ "
									+ (possiblyLostCount - filepossible)
									+ " ] system library \n";

							// set memory leak tool tip
							memoryLeakSection.setToolTipText(toolTipText);

							// Each root wraps one list as an array;
							// TreeContentProvider.getElements returns the root's children as the
							// top-level rows.
							RootTreeElement inputMemoryError, inputMemoryLeak;
							inputMemoryError = new RootTreeElement(
									memoryError
											.toArray(new ValgrindError[memoryError
													.size()]));
							inputMemoryLeak = new RootTreeElement(
									memoryLeak
											.toArray(new ValgrindError[memoryLeak
													.size()]));

							// set model
							memoryErrorTreeViewer.setInput(inputMemoryError);
							memoryLeakTreeViewer.setInput(inputMemoryLeak);

							// Setting the content here, after both trees have input, lets
							// computeSize cover the filled trees; with both expand flags on, the
							// content also fills a larger view.
							scrolledComposite.setContent(mainComposite);
							scrolledComposite.setMinSize(mainComposite
									.computeSize(SWT.DEFAULT, SWT.DEFAULT));
							scrolledComposite.setExpandVertical(true);
							scrolledComposite.setExpandHorizontal(true);

						}
					}
				});
				// These run as soon as the asyncExec call returns, not after the posted runnable
				// finishes.
				monitor.worked(1);
				monitor.done();
			}
		};

		// A null parent shell means the dialog is not tied to the view's window.
		ProgressMonitorDialog progressMonitor = new ProgressMonitorDialog(null);
		try {
			// fork is true, so the runnable runs outside the UI thread, and cancelable is false;
			// failures are only printed.
			progressMonitor.run(true, false, runnable);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IAction[] getToolbarActions() {
		return null;
	}

	/**
	 * Shared by both trees: every element is treated as a ValgrindTreeElement, whose own children
	 * and parent drive the tree.
	 */
	protected static class TreeContentProvider implements ITreeContentProvider {
		@Override
		public Object[] getChildren(Object element) {
			return ((ValgrindTreeElement) element).getChildren();
		}

		@Override
		public Object getParent(Object element) {
			return ((ValgrindTreeElement) element).getParent();
		}

		@Override
		public boolean hasChildren(Object element) {
			// An element counts as expandable only if it has at least one child, so an empty child
			// array shows no twistie.
			if (getChildren(element).length > 0)
				return true;
			return false;
		}

		/**
		 * The viewer input is a RootTreeElement, so its children form the first tree level and the
		 * root itself is never shown.
		 */
		@Override
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	protected static class ErrorTreeLabelProvider extends LabelProvider
			implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) // image only in the "memory error" column
				return ((ValgrindTreeElement) element).getImage();
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof ErrorTreeElement) {
				ErrorTreeElement e = (ErrorTreeElement) element;
				switch (columnIndex) {
				case 0: // Memory error
					String kind = e.getKind();
					// Only the first "Invalid" gets a trailing space, e.g. "InvalidRead" is shown
					// as "Invalid Read".
					return kind.replaceFirst("Invalid", "Invalid ");
				case 1: // Function name
					return e.getFunction();
				case 2: // Sizes
					String what = e.getWhat();
					if (what == null)
						return "-";
					// Shows what follows "size ", e.g. a what text ending in "of size 4" yields
					// "4"; without "size " the cell shows "-".
					int idx = what.indexOf("size ");
					if (idx < 0)
						return "-";
					if (what.length() >= idx + 5)
						return what.substring(idx + 5);
					else
						return "-";
				case 3: // Address
					return e.getAddress();
				case 4: // Location
					return e.getLocation();
				case 5:// pid
					return e.getPid();
				case 6:// tid
					return e.getTid();
				}
			} else if (element instanceof StackFrameTreeElement) {
				ValgrindStackFrame frame = ((StackFrameTreeElement) element)
						.getFrame();
				switch (columnIndex) {
				case 1:// Function name
					return frame.getFunc();
				case 3:// Address
					// The whole PC is upper-cased and the first "X" turned back, so "0xabcd"
					// becomes "0xABCD".
					String addr = frame.getPC().toUpperCase();
					addr = addr.replaceFirst("X", "x");
					return addr;
				case 4:// Location
					// With both directory and file known, file:line is shown; otherwise the
					// frame's object name.
					if (frame.getDir() != null && frame.getFile() != null)
						return frame.getFile() + ":" + frame.getLine();
					return frame.getObj();
				}
			} else if (element instanceof AuxErrorTreeElement) {
				AuxErrorTreeElement e = (AuxErrorTreeElement) element;
				switch (columnIndex) {
				case 0:// Memory Error
					// For a text such as "Address 0x1234 is 0 bytes after a block of size 10
					// alloc'd", the words between "bytes " and " a " ("after") are joined with
					// what follows the size number ("alloc'd"), giving "after alloc'd area";
					// otherwise everything after "is " is shown.
					String text = e.getText();
					if (text.indexOf("size") > 0 && text.length() >= text.indexOf("size") + 5) {
						String szstr = text.substring(text.indexOf("size") + 5);
						if (text.indexOf(" a ") >= text.indexOf("bytes ") + 6) {
							String temp = text.substring(text.indexOf("bytes ") + 6, text.indexOf(" a "));
							if (szstr.length() >= szstr.indexOf(" ") + 1)
								temp += " " + szstr.substring(szstr.indexOf(" ") + 1) + " area";
							else
								temp += " area";
							return temp;
						}
					}
					if (text.length() >= text.indexOf("is") + 3)
						return text.substring(text.indexOf("is") + 3);
					return null;
				case 1:// Function name
					return e.getFunction();
				case 2:// Sizes
					// For the same example, the number between "is " and " byte" and the one after
					// "size " are joined as "0/10".
					text = e.getText();
					if (text.indexOf("size") > 0 && text.length() >= text.indexOf("size") + 5) {
						String szstr = text.substring(text.indexOf("size") + 5);

						String temp = null;
						if (text.indexOf(" byte") < text.indexOf("is") + 3)
							return null;
						temp = text.substring(text.indexOf("is") + 3, text.indexOf(" byte"));
						temp += "/";
						if (szstr.indexOf(" ") - 1 < 0)
							return null;
						temp += szstr.substring(0, szstr.indexOf(" "));
						return temp;
					}
					return null;
				case 3:// Address
					// The address is cut between "Address " and " is", e.g. "0x1234", then shown
					// with hex digits upper-cased and the "0x" prefix kept lower-case.
					String addr = e.getText();
					if (addr.indexOf(" is") < addr.indexOf("Address") + 8)
						return null;
					addr = addr.substring(addr.indexOf("Address") + 8, addr.indexOf(" is"));
					String temp = addr.toUpperCase();
					temp = temp.replaceFirst("X", "x");
					return temp;
				case 4:// Location
					return e.getLocation();
				}
			}
			// Columns with no case above, and element types with no branch, are left empty.
			return null;
		}
	}

	protected static class LeakTreeLabelProvider extends LabelProvider
			implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) // image only in the "memory leak" column
				return ((ValgrindTreeElement) element).getImage();
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof ErrorTreeElement) {
				ErrorTreeElement e = (ErrorTreeElement) element;
				switch (columnIndex) {
				case 0: // Memory leak
					String kind = e.getKind();
					// "Leak_DefinitelyLost" loses its prefix and gets a space before each "Lost",
					// becoming "Definitely Lost".
					String kindstd = kind.replaceFirst("Leak_", "");
					kindstd = kindstd.replaceAll("Lost", " Lost");
					return kindstd;
				case 1: // Function name
					return e.getFunction();
				case 2: // Blocks
					String what = e.getWhat();
					int idx1, idx2;
					if (what != null) {
						// Unlike the summary, the block text is not trimmed: "1,203 bytes in 25
						// blocks" shows " 25".
						idx1 = what.indexOf(" in ");
						idx2 = what.indexOf(" block");
						if ( (idx1 >= 0) && (idx2 >= idx1 + 3) )
							return what.substring(idx1 + 3, idx2);
					}
					return null;
				case 3: // Sizes
					what = e.getWhat();
					int index;
					if (what != null) {
						// The size cell is the raw text before " byte", commas kept, e.g. "1,203".
						index = what.indexOf(" byte");
						if (index >= 0)
							return what.substring(0, index);
					}
					return null;
				case 4: // Address
					return e.getAddress();
				case 5: // Location
					return e.getLocation();
				case 6:// pid
					return e.getPid();
				case 7:// tid
					return e.getTid();
				}
			} else if (element instanceof StackFrameTreeElement) {
				ValgrindStackFrame frame = ((StackFrameTreeElement) element)
						.getFrame();
				switch (columnIndex) {
				case 1:// Function name
					return frame.getFunc();
				// Frame columns are shifted by one from the error tree here because the leak tree
				// has the extra "Blocks" column.
				case 4:// Address
					String addr = frame.getPC().toUpperCase();
					addr = addr.replaceFirst("X", "x");
					return addr;
				case 5:// Location
					if (frame.getDir() != null && frame.getFile() != null)
						return frame.getFile() + ":" + frame.getLine();
					return frame.getObj();
				}
			}
			return null;
		}
	}

	/**
	 * Used for both sections; it acts only once a section has finished opening or closing.
	 */
	protected class SectionExpansionListener implements IExpansionListener {
		@Override
		public void expansionStateChanged(ExpansionEvent e) {
			resizeComposite();
		}

		@Override
		public void expansionStateChanging(ExpansionEvent e) {
		}
	}

	/**
	 * Tied to one viewer and its section, so that tree's expand or collapse relays out only the
	 * section holding it.
	 */
	protected class TreeViewerListener implements ITreeViewerListener {
		
		protected TreeViewer viewer;
		protected Section section;

		public TreeViewerListener(TreeViewer treeViewer, Section section) {
			this.viewer = treeViewer;
			this.section = section;
		}

		@Override
		public void treeCollapsed(TreeExpansionEvent event) {
			// The resize is posted with asyncExec instead of run at once, so it runs after the
			// viewer has handled the expansion event.
			if (section.getClient().getDisplay() != null)
				section.getClient().getDisplay()
						.asyncExec(new ResizingRunnable());
		}

		@Override
		public void treeExpanded(TreeExpansionEvent event) {
			if (section.getClient().getDisplay() != null)
				section.getClient().getDisplay()
						.asyncExec(new ResizingRunnable());
		}
		
		/**
		 * Runs on the display thread; it waits until the viewer no longer reports busy, then lays
		 * out the section and updates the scroll range.
		 */
		protected class ResizingRunnable implements Runnable {
			@Override
			public void run() {
				try {
					// Polls every 10 ms; an interrupt ends the wait early and the layout still
					// runs.
					while (viewer.isBusy())
						Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				section.layout(true);
				resizeComposite();
			}
		}
	}

	/**
	 * A double-click on a stack frame opens its source; a double-click on any other row toggles
	 * that row's expansion.
	 */
	protected class DoubleClickListener implements IDoubleClickListener {

		private TreeViewer viewer;
		private Section section;

		public DoubleClickListener(TreeViewer viewer, Section section) {
			this.viewer = viewer;
			this.section = section;
		}

		@Override
		public void doubleClick(DoubleClickEvent event) {
			TreeSelection selection = (TreeSelection) event.getSelection();

			Object element = selection.getFirstElement();
			if (element instanceof StackFrameTreeElement) {
				ValgrindStackFrame frame = ((StackFrameTreeElement) element)
						.getFrame();
				if (frame.getFile() != null) {
					// The path is joined with '/' from the frame's directory, if it has one, and file name.
					String fileName = frame.getDir() == null ? frame.getFile() : frame.getDir() + '/' + frame.getFile();
					// The editor opens the joined path and selects this line; open failures are
					// only printed.
					int lineNumber = frame.getLine();
					try {
						ProfileUIUtils.openEditorAndSelect(
								fileName, lineNumber);
					} catch (PartInitException e) {
						e.printStackTrace();
					} catch (BadLocationException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Rows without children are ignored; an open row collapses with all its
				// descendants, while a closed one opens just one level, after which the section
				// and scroll range are refreshed.
				if (!viewer.isExpandable(element))
					return;
				if (viewer.getExpandedState(element))
					viewer.collapseToLevel(element, TreeViewer.ALL_LEVELS);
				else
					viewer.expandToLevel(element, 1);

				section.layout(true);
				resizeComposite();
			}
		}
	}
}
