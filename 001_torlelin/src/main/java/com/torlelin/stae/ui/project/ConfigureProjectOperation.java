/*
 * Applies a chosen test type, framework and template to each given project within one
 * progress-tracked run. For each project, execute calls process, which adds the nature and writes
 * every template file not yet present. It then stores the type and framework names in the
 * project's preference node. Files that were created and are flagged for an editor collect in
 * filesToOpen, which the caller reads after execute returns.
 */
package com.torlelin.stae.ui.project;

import com.torlelin.stae.STPlugin;
import com.torlelin.stae.core.TestFramework;
import com.torlelin.stae.core.TestType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

class ConfigureProjectOperation {

	final List<IFile> filesToOpen = new ArrayList<>();

	private final IProject[] projects;
	private final TestType type;
	private final TestFramework framework;
	private final Template template;

	public ConfigureProjectOperation(IProject[] projects, TestType type, TestFramework framework, Template template) {
		this.projects = projects;
		this.type = type;
		this.framework = framework;
		this.template = template;
	}

	public void execute(IProgressMonitor monitor) throws CoreException {
		SubMonitor submonitor = SubMonitor.convert(monitor, projects.length);
		// Template sources query options by name. An option is on only when it equals the name()
		// of the chosen type constant or the chosen framework constant.
		ProjectConfiguration configuration = new ProjectConfiguration() {

			@Override
			public boolean isEnabled(String option) {
				if (type.name().equals(option) || framework.name().equals(option)) {
					return true;
				}
				return false;
			}
		};
		for (IProject project : projects) {
			process(project, configuration, submonitor.newChild(1));
			ProjectScope scope = new ProjectScope(project);
			// The property page writes the same node and keys, so both places keep the same stored
			// choice.
			Preferences pref = scope.getNode("com.torlelin.stae.cloud.core");
			if (pref != null) {
				pref.put("framework", framework.name());
				pref.put("type", type.name());
				try {
					pref.flush();
				} catch (BackingStoreException e) {
					STPlugin.log("Error saving project properties", e);
				}
			}
		}
	}

	private void process(IProject project, ProjectConfiguration configuration, SubMonitor submonitor)
			throws CoreException {
		// One unit covers the nature and one covers each template file, matching the newChild(1)
		// calls below.
		submonitor.beginTask("Converting " + project.getName(), template.getTemplateFiles().size() + 1);
		addNature(project, "com.torlelin.stae.stnature", submonitor.newChild(1));
		// Caches each folder type's container for this project. A null container is stored too,
		// but the null check treats it as a miss, so it is looked up again for every later file of
		// that type.
		Map<TemplateFile.FolderType, IContainer> folders = new HashMap<>();
		for (TemplateFile templateFile : template.getTemplateFiles()) {
			SubMonitor filemonitor = submonitor.newChild(1);
			IContainer container = folders.get(templateFile.folderType);
			if (container == null) {
				container = templateFile.folderType.getContainer(project);
				folders.put(templateFile.folderType, container);
			}
			if (container != null) {
				IFile file = container.getFile(new Path(templateFile.destination));
				if (!file.exists()) {
					boolean success = true;
					try (InputStream is = templateFile.source.call(configuration)) {
						file.create(is, true, filemonitor);
					} catch (Exception e) {
						STPlugin.log("Error creating " + file.getFullPath(), e);
						success = false;
					}
					if (success && templateFile.openEditor) {
						filesToOpen.add(file);
					}
				}
			}
		}
	}

	private static void addNature(IProject project, String natureId, SubMonitor monitor) throws CoreException {
		IProjectDescription description = project.getDescription();
		String[] prevNatures = description.getNatureIds();
		String[] newNatures = Arrays.copyOf(prevNatures, prevNatures.length + 1);
		newNatures[prevNatures.length] = natureId;
		description.setNatureIds(newNatures);
		project.setDescription(description, monitor);
	}
}
