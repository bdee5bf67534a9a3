// Stand-in for the maker's recorder model: a recorded test (.test file) with its capabilities and commands.
package com.torlelin.cloud.v2.recorder;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.screen.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A .test file is the JSON {"deviceOs":"ANDROID","capabilities":{...},"commands":[command, ...]}, each command as
 * {@link RecordedCommandFactory} writes it. Every change of the commands or capabilities through this class is told to
 * the registered listeners.
 */
public class TestDevelopmentFile {

	private static final String TEST_NAME = "testName"; //$NON-NLS-1$

	private Device.OS deviceOs;
	private final LinkedHashMap<String, String> capabilities = new LinkedHashMap<>();
	private final List<RecordedCommand> commands = Collections.synchronizedList(new ArrayList<>());
	private final List<UpdateListener> listeners = new CopyOnWriteArrayList<>();

	/** A new, empty test for the device. */
	public TestDevelopmentFile(DeviceInfo deviceInfo) {
		this.deviceOs = deviceInfo.getOs();
		capabilities.put(TEST_NAME, "Untitled"); //$NON-NLS-1$
	}

	private TestDevelopmentFile() {
	}

	public static TestDevelopmentFile readFromStream(InputStream stream) throws IOException {
		TestDevelopmentFile file = new TestDevelopmentFile();
		try {
			JsonObject object = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
					.getAsJsonObject();
			if (object.has("deviceOs") && !object.get("deviceOs").isJsonNull()) { //$NON-NLS-1$ //$NON-NLS-2$
				file.deviceOs = Device.OS.valueOf(object.get("deviceOs").getAsString()); //$NON-NLS-1$
			}
			if (object.has("capabilities")) { //$NON-NLS-1$
				for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("capabilities").entrySet()) { //$NON-NLS-1$
					file.capabilities.put(entry.getKey(), entry.getValue().getAsString());
				}
			}
			if (object.has("commands")) { //$NON-NLS-1$
				for (JsonElement command : object.getAsJsonArray("commands")) { //$NON-NLS-1$
					file.commands.add(RecordedCommandFactory.getInstance().fromJson(command.getAsJsonObject()));
				}
			}
		} catch (RuntimeException e) {
			throw new IOException("Not a test file: " + e.getMessage(), e);
		}
		return file;
	}

	public static void saveToFile(TestDevelopmentFile file, File target) throws IOException {
		JsonObject object = new JsonObject();
		object.addProperty("deviceOs", file.deviceOs == null ? null : file.deviceOs.name()); //$NON-NLS-1$
		JsonObject capabilities = new JsonObject();
		file.capabilities.forEach(capabilities::addProperty);
		object.add("capabilities", capabilities); //$NON-NLS-1$
		JsonArray commands = new JsonArray();
		synchronized (file.commands) {
			file.commands.forEach(command -> commands.add(RecordedCommandFactory.getInstance().toJson(command)));
		}
		object.add("commands", commands); //$NON-NLS-1$
		try (Writer writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
			new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(object, writer);
		}
	}

	public String getTestName() {
		return capabilities.get(TEST_NAME);
	}

	/** The live capabilities. */
	public Map<String, String> getTestCapabilities() {
		return capabilities;
	}

	public void addCapability(String key, String value) {
		capabilities.put(key, value);
		fireUpdate();
	}

	public void removeCapability(String key) {
		capabilities.remove(key);
		fireUpdate();
	}

	public Device.OS getDeviceOs() {
		return deviceOs;
	}

	/** The live list of commands, in order. */
	public List<RecordedCommand> getCommandsList() {
		return commands;
	}

	public void registerListener(UpdateListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void deregisterListener(UpdateListener listener) {
		listeners.remove(listener);
	}

	/** An index past the end appends. */
	public void addCommand(int index, RecordedCommand command) {
		synchronized (commands) {
			commands.add(Math.max(0, Math.min(index, commands.size())), command);
		}
		fireUpdate();
	}

	public void addCommands(int index, List<RecordedCommand> added) {
		synchronized (commands) {
			commands.addAll(Math.max(0, Math.min(index, commands.size())), added);
		}
		fireUpdate();
	}

	public void remove(RecordedCommand command) {
		commands.remove(command);
		fireUpdate();
	}

	public void removeAll(List<RecordedCommand> removed) {
		commands.removeAll(removed);
		fireUpdate();
	}

	/**
	 * Moves each of the commands one place up or down, keeping their order among themselves; nothing moves when one of
	 * them is already at that end.
	 */
	public void moveCommands(List<RecordedCommand> moved, boolean up) {
		synchronized (commands) {
			List<Integer> indexes = new ArrayList<>();
			for (RecordedCommand command : moved) {
				int index = commands.indexOf(command);
				if (index >= 0) {
					indexes.add(index);
				}
			}
			Collections.sort(indexes);
			if (indexes.isEmpty() || (up ? indexes.get(0) == 0 : indexes.get(indexes.size() - 1) == commands.size() - 1)) {
				return;
			}
			if (!up) {
				Collections.reverse(indexes);
			}
			for (int index : indexes) {
				Collections.swap(commands, index, up ? index - 1 : index + 1);
			}
		}
		fireUpdate();
	}

	/** The highest index of the commands in the list; the last index of the list when none is in it. */
	public int getLastIndexOfSelectedCommands(List<RecordedCommand> selected) {
		synchronized (commands) {
			int last = -1;
			for (RecordedCommand command : selected) {
				last = Math.max(last, commands.indexOf(command));
			}
			return last < 0 ? commands.size() - 1 : last;
		}
	}

	private void fireUpdate() {
		for (UpdateListener listener : listeners) {
			listener.onUpdate();
		}
	}
}
