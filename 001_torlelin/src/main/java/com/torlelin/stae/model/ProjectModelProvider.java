/*
 * Tracks the workspace project the user is working in and caches a model for each project. A
 * workbench selection listener, registered lazily by init, maps selections or active editors to a
 * project and notifies listeners when it differs. getProject falls back to the first relevant
 * project.
 */
package com.torlelin.stae.model;

import com.torlelin.cloud.v2.repo.ProjectModel;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.core.dump.EclipseProjectModel;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.ListenerList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ProjectModelProvider {

	private static final ProjectModelProvider provider = new ProjectModelProvider();

	private IProject currentProject;

	public static ProjectModelProvider getInstance() {
		return provider;
	}

	/**
	 * Set only after the selection listener is actually registered; while it is false, each call
	 * to init schedules another registration attempt.
	 */
	private boolean listenerInit = false;

	private final ListenerList<ProjectChangeListener> projectChangeListeners = new ListenerList<>();

	private static final int MODEL_CACHE_SIZE = 8;

	public void addProjectChangeListener(ProjectChangeListener listener) {
		projectChangeListeners.add(listener);
	}

	public void removeProjectChangeListener(ProjectChangeListener listener) {
		projectChangeListeners.remove(listener);
	}

	ISelectionListener listener = new ISelectionListener() {

		@Override
		public void selectionChanged(IWorkbenchPart part, ISelection sel) {
			// Structured selections are adapted to resources; only a selection that yields exactly
			// one resource changes the project, so an empty or multi-resource selection keeps the
			// current one.
			if (sel instanceof IStructuredSelection) {
				Object[] selection = ((IStructuredSelection) sel).toArray();
				List<IResource> resources = Stream.of(selection)
						.map(o -> Adapters.adapt(o, IResource.class, false))
						.filter(Objects::nonNull).collect(Collectors.toList());
				if (resources.size() == 1) {
					setProject(resources.get(0).getProject());
				}
			} else if (part instanceof IEditorPart) {
				IEditorInput editorInput = ((IEditorPart) part).getEditorInput();
				IResource resource = Adapters.adapt(editorInput, IResource.class);
				if (resource != null) {
					setProject(resource.getProject());
				}
			}
		}
	};

	private ProjectModelProvider() {

	}

	private void setProject(IProject project) {
		if (!Objects.equals(project, currentProject)) {
			currentProject = project;
			// Listeners run synchronously on the caller's thread, and only when the project really
			// changes by equals.
			for (ProjectChangeListener l : projectChangeListeners) {
				l.projectChanged(project);
			}
			return;
		}
	}

	// access-ordered map acting as a small LRU cache of project models
	private final Map<IProject, ProjectModel<IFile>> models = new LinkedHashMap<IProject, ProjectModel<IFile>>(10, 0.75f,
			true) {

		@Override
		protected boolean removeEldestEntry(Map.Entry<IProject, ProjectModel<IFile>> eldest) {
			// With MODEL_CACHE_SIZE at 8, inserting a ninth distinct project brings the size to 9
			// and drops the least recently used model.
			if (size() > MODEL_CACHE_SIZE) {
				return true;
			}
			return false;
		}

	};

	public ProjectModel<IFile> getModel(IProject project) {
		Objects.requireNonNull(project);
		init();
		// The cache is shared across threads, and computeIfAbsent also reorders the access-ordered
		// map, so both reads and inserts go through this lock.
		synchronized (models) {
			return models.computeIfAbsent(project, EclipseProjectModel::new);
		}
	}

	/**
	 * Returns the current project, falling back to the first relevant project in
	 * the workspace; null if there is none.
	 */
	public IProject getProject() {
		init();
		if (currentProject == null) {
			List<IProject> projects = STPlugin.findAllRelevantProjects();
			if (!projects.isEmpty()) {
				setProject(projects.get(0));
			}
		}
		return currentProject;
	}

	public void init() {
		if (listenerInit) {
			return;
		}
		// Registration is deferred to the display thread because it needs the active workbench
		// window; if there is none, an error is logged and the flag stays false, so a later init
		// tries again.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {

				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

				if (window != null && window.getPartService() != null
						&& window.getPartService().getActivePartReference() != null
						&& window.getPartService().getActivePartReference().getPage() != null) {
					window.getPartService().getActivePartReference().getPage().addSelectionListener(listener);
					listenerInit = true;
				} else {
					STPlugin.logErrorMessage("listener was not init");
				}
			}
		});

	}

}
