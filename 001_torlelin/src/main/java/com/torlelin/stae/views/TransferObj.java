/*
 * Immutable value carried by PropertiesTransfer: a project, a screen name, the selected keys, a
 * JSON string and an optional context. Gson serializes the public fields directly, except the
 * project, which ProjectAdapter writes as its name.
 */
package com.torlelin.stae.views;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class TransferObj {
    @JsonAdapter(ProjectAdapter.class)
    public final IProject project;
    public final String screen;
    public final List<String> selectedKeys;
    public final String json;
    public final String context;

    /**
     * Writes the project by name and reads it back as a handle to the workspace project with that
     * name; a JSON null maps to a null project both ways.
     */
    private static class ProjectAdapter extends TypeAdapter<IProject> {
        @Override
        public IProject read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                return null;
            }
            String name = reader.nextString();
            return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        }

        @Override
        public void write(JsonWriter writer, IProject project) throws IOException {
            if (project == null) {
                writer.nullValue();
            } else {
                writer.value(project.getName());
            }
        }
    }


    public TransferObj(IProject project, String screen, List<String> selectedKeys, String json, String context) {
        this.project = project;
        this.screen = screen;
        this.selectedKeys = selectedKeys;
        this.json = json;
        this.context = context;
    }

    public boolean isValid() {
        // validate required fields
        return !(project == null || screen == null || selectedKeys == null || selectedKeys.isEmpty() || json == null);
    }
}
