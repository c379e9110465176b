/*
 * Stand-in for the Eclipse workspace (org.eclipse.core.resources): the projects are the folders of
 * the workspace folder named by the system property "workspace" (default: the current folder);
 * a project is closed while its name is listed in "workspace.closed" (comma separated). Folders and
 * files are the real ones below; markers and persistent properties live in memory.
 */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;

public final class Workspace {
	private static final Workspace INSTANCE = new Workspace();
	private static final Map<File, IResource> RESOURCES = new HashMap<>();

	public static IWorkspace workspace() {
		return Forward.as(IWorkspace.class, INSTANCE);
	}

	public static File folder() {
		return new File(System.getProperty("workspace", ".")).getAbsoluteFile();
	}

	public IWorkspaceRoot getRoot() {
		return Forward.as(IWorkspaceRoot.class, this);
	}

	public IProject[] getProjects() {
		File[] dirs = folder().listFiles(File::isDirectory);
		if (dirs == null)
			return new IProject[0];
		Arrays.sort(dirs);
		return Arrays.stream(dirs).map(dir -> getProject(dir.getName())).toArray(IProject[]::new);
	}

	public IProject getProject(String name) {
		return (IProject) resource(new File(folder(), name), IResource.PROJECT);
	}

	/** The one resource handle of a file or folder below a project. */
	public static IResource resource(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		return resource(file, folder().equals(parent) ? IResource.PROJECT
				: file.isDirectory() ? IResource.FOLDER : IResource.FILE);
	}

	private static synchronized IResource resource(File file, int type) {
		File key = file.getAbsoluteFile();
		return RESOURCES.computeIfAbsent(key, k -> {
			Resource r = new Resource(k, type);
			return type == IResource.PROJECT ? Forward.as(IProject.class, r)
					: type == IResource.FOLDER ? Forward.as(IFolder.class, r) : Forward.as(IFile.class, r);
		});
	}

	/** A project, folder or file; the members of IProject, IFolder and IFile that are called. */
	public static class Resource {
		private final File file;
		private final int type;
		private final List<IMarker> markers = new ArrayList<>();
		private final Map<QualifiedName, String> properties = new HashMap<>();

		Resource(File file, int type) {
			this.file = file;
			this.type = type;
		}

		public String getName() {
			return file.getName();
		}

		public int getType() {
			return type;
		}

		public String getFileExtension() {
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			return dot < 0 ? null : name.substring(dot + 1);
		}

		public IPath getLocation() {
			return new Path(file.getPath());
		}

		public boolean exists() {
			return file.exists();
		}

		public boolean isOpen() {
			return exists() && !Arrays.asList(System.getProperty("workspace.closed", "").split(","))
					.contains(getName());
		}

		public IProject getProject() {
			File f = file;
			while (!folder().equals(f.getParentFile()))
				f = f.getParentFile();
			return (IProject) resource(f, IResource.PROJECT);
		}

		public IResource[] members() {
			File[] files = file.listFiles();
			if (files == null)
				return new IResource[0];
			Arrays.sort(files);
			return Arrays.stream(files).map(Workspace::resource).toArray(IResource[]::new);
		}

		public IFolder getFolder(String path) {
			return (IFolder) resource(new File(file, path), IResource.FOLDER);
		}

		public IFile getFile(String path) {
			return (IFile) resource(new File(file, path), IResource.FILE);
		}

		public String getPersistentProperty(QualifiedName key) {
			return properties.get(key);
		}

		public void setPersistentProperty(QualifiedName key, String value) {
			properties.put(key, value);
		}

		/**
		 * The marker is made even when the file or folder does not exist, unlike Eclipse, which
		 * throws a CoreException for a resource that does not exist.
		 */
		public synchronized IMarker createMarker(String markerType) {
			IMarker marker = Forward.as(IMarker.class, new Marker(markerType, Workspace.resource(file)));
			markers.add(marker);
			return marker;
		}

		public synchronized void deleteMarkers(String markerType, boolean includeSubtypes, int depth) {
			for (IMarker marker : findMarkers(markerType, includeSubtypes, depth))
				((Resource) handler(marker.getResource())).markers.remove(marker);
		}

		public synchronized IMarker[] findMarkers(String markerType, boolean includeSubtypes, int depth) {
			List<IMarker> found = new ArrayList<>();
			// Only markers whose type equals markerType exactly are kept, and includeSubtypes is
			// ignored, unlike Eclipse, which with includeSubtypes true also returns markers of
			// subtypes; deleteMarkers uses this search, so it ignores subtypes too.
			for (IMarker marker : markers)
				if (markerType == null || markerType.equals(marker.getAttribute(Marker.TYPE, "")))
					found.add(marker);
			if (depth != IResource.DEPTH_ZERO && type != IResource.FILE)
				for (IResource member : members())
					found.addAll(Arrays.asList(((Resource) handler(member)).findMarkers(markerType,
							includeSubtypes, depth == IResource.DEPTH_ONE ? IResource.DEPTH_ZERO : depth)));
			return found.toArray(new IMarker[0]);
		}

		@Override
		public String toString() {
			return file.getPath();
		}
	}

	static Object handler(Object proxy) {
		return Forward.target(proxy);
	}

	/** A marker: its type, its resource and its attributes. */
	public static class Marker {
		static final String TYPE = "standin.type";
		private final Map<String, Object> attributes = new HashMap<>();
		private final IResource resource;

		Marker(String type, IResource resource) {
			this.resource = resource;
			attributes.put(TYPE, type);
		}

		public IResource getResource() {
			return resource;
		}

		public void setAttribute(String name, Object value) {
			attributes.put(name, value);
		}

		public void setAttribute(String name, int value) {
			attributes.put(name, value);
		}

		public Object getAttribute(String name) {
			return attributes.get(name);
		}

		public String getAttribute(String name, String defaultValue) {
			Object value = attributes.get(name);
			return value instanceof String ? (String) value : defaultValue;
		}
	}
}
