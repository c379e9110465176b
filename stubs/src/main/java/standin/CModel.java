/*
 * Stand-in for CDT's C model: every folder of the stand-in workspace is a C project with one source
 * root, the project folder, whose .c, .cpp and .h files (at any depth) are its translation units.
 * A unit's AST is parsed from the file with CDT's real GCCLanguage, or GPPLanguage for C++ files,
 * with no include files and no index. A unit also serves as its own working copy.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.gnu.c.GCCLanguage;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.model.AbstractLanguage;
import org.eclipse.cdt.core.model.ICModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ISourceRoot;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.model.IWorkingCopy;
import org.eclipse.cdt.core.parser.DefaultLogService;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IncludeFileContentProvider;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class CModel {
	private CModel() {
	}

	public static ICModel model() {
		return Forward.as(ICModel.class, new Object() {
			@SuppressWarnings("unused")
			public ICProject[] getCProjects() {
				return Stream.of(ResourcesPlugin.getWorkspace().getRoot().getProjects()).map(CModel::project)
						.toArray(ICProject[]::new);
			}
		});
	}

	public static ICProject project(IProject project) {
		return Forward.as(ICProject.class, new Project(project));
	}

	/** The translation unit, and working copy, of a file. */
	public static IWorkingCopy unit(IFile file) {
		return Forward.as(IWorkingCopy.class, new Unit(file));
	}

	/** An index with nothing in it: the units are parsed without one. */
	public static IIndexManager indexManager() {
		Object index = new Object() {
			@SuppressWarnings("unused")
			public void acquireReadLock() {
			}

			@SuppressWarnings("unused")
			public void releaseReadLock() {
			}
		};
		return Forward.as(IIndexManager.class, new Object() {
			@SuppressWarnings("unused")
			public IIndex getIndex(ICProject project) {
				return Forward.as(IIndex.class, index);
			}
		});
	}

	public static class Project {
		private final IProject project;

		Project(IProject project) {
			this.project = project;
		}

		public boolean isOpen() {
			return project.isOpen();
		}

		public ISourceRoot[] getAllSourceRoots() {
			return new ISourceRoot[] { Forward.as(ISourceRoot.class, this) };
		}

		/** The source root's units. */
		public ITranslationUnit[] getTranslationUnits() throws CoreException {
			List<ITranslationUnit> units = new ArrayList<>();
			try (Stream<Path> files = Files.walk(project.getLocation().toFile().toPath())) {
				files.filter(f -> f.toString().matches(".*\\.(c|cpp|h)")).sorted()
						.forEach(f -> units.add(unit((IFile) Workspace.resource(f.toFile()))));
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR, "standin", "cannot list " + project, e));
			}
			return units.toArray(new ITranslationUnit[0]);
		}
	}

	public static class Unit {
		private final IFile file;

		Unit(IFile file) {
			this.file = file;
		}

		public IResource getResource() {
			return file;
		}

		public String getElementName() {
			return file.getName();
		}

		public ICProject getCProject() {
			return project(file.getProject());
		}

		public boolean isConsistent() {
			return true;
		}

		public IASTTranslationUnit getAST() throws CoreException {
			File source = file.getLocation().toFile();
			char[] text;
			try {
				text = Files.readString(source.toPath()).toCharArray();
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR, "standin", "cannot read " + source, e));
			}
			AbstractLanguage language = source.getName().endsWith(".cpp") ? GPPLanguage.getDefault() : GCCLanguage.getDefault();
			return language.getASTTranslationUnit(FileContent.create(source.getPath(), text), new ScannerInfo(),
					IncludeFileContentProvider.getEmptyFilesProvider(), null, 0, new DefaultLogService());
		}

		public IASTTranslationUnit getAST(IIndex index, int style) throws CoreException {
			return getAST();
		}
	}
}
