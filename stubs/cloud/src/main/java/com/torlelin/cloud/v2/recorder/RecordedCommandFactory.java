// Stand-in for the maker's recorder model: makes recorded commands, new or from their JSON.
package com.torlelin.cloud.v2.recorder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The JSON of a command: {"command":"CLICK","arguments":{"text":"..."},"element":{"ident":{"ElementIdentifier":
 * "//*[@id='x']","Context":"NATIVE"},"handle":"x"}}; "arguments" and "element" are optional.
 */
public class RecordedCommandFactory {

	private static final RecordedCommandFactory INSTANCE = new RecordedCommandFactory();

	private RecordedCommandFactory() {
	}

	public static RecordedCommandFactory getInstance() {
		return INSTANCE;
	}

	/** A new command of the kind with empty arguments and, when it has one, an element still to be named. */
	public RecordedCommand get(SupportedCommands kind) {
		Map<String, String> ident = new LinkedHashMap<>();
		ident.put(RecordedCommand.RecordedElement.IDENTIFIER, ""); //$NON-NLS-1$
		ident.put(RecordedCommand.RecordedElement.CONTEXT, "NATIVE"); //$NON-NLS-1$
		RecordedCommand command = new RecordedCommand(kind,
				kind.hasElement ? new RecordedCommand.RecordedElement(ident, "") : null); //$NON-NLS-1$
		for (String name : kind.argumentNames) {
			command.setArgument(name, "text".equals(name) ? "" : "action".equals(name) ? "Home" : (Object) 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return command;
	}

	/** @throws IllegalArgumentException for JSON that is no command */
	public RecordedCommand fromJson(String json) {
		try {
			return fromJson(JsonParser.parseString(json).getAsJsonObject());
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Not a recorded command: " + json, e);
		}
	}

	RecordedCommand fromJson(JsonObject object) {
		RecordedCommand.RecordedElement element = null;
		if (object.has("element") && object.get("element").isJsonObject()) { //$NON-NLS-1$ //$NON-NLS-2$
			JsonObject elementObject = object.getAsJsonObject("element"); //$NON-NLS-1$
			Map<String, String> ident = new LinkedHashMap<>();
			if (elementObject.has("ident")) { //$NON-NLS-1$
				elementObject.getAsJsonObject("ident").entrySet() //$NON-NLS-1$
						.forEach(e -> ident.put(e.getKey(), e.getValue().getAsString()));
			}
			JsonElement handle = elementObject.get("handle"); //$NON-NLS-1$
			element = new RecordedCommand.RecordedElement(ident,
					handle == null || handle.isJsonNull() ? null : handle.getAsString());
		}
		RecordedCommand command = new RecordedCommand(
				SupportedCommands.valueOf(object.get("command").getAsString()), element); //$NON-NLS-1$
		if (object.has("arguments")) { //$NON-NLS-1$
			for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("arguments").entrySet()) { //$NON-NLS-1$
				command.setArgument(entry.getKey(), valueOf(entry.getValue().getAsJsonPrimitive()));
			}
		}
		return command;
	}

	private static Object valueOf(JsonPrimitive primitive) {
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isNumber()) {
			double number = primitive.getAsDouble();
			return number == Math.rint(number) ? (Object) (int) number : (Object) number;
		}
		return primitive.getAsString();
	}

	JsonObject toJson(RecordedCommand command) {
		JsonObject object = new JsonObject();
		object.addProperty("command", command.getCommand().name()); //$NON-NLS-1$
		JsonObject arguments = new JsonObject();
		for (RecordedCommand.RecordedCommandArgument argument : command.getArguments()) {
			Object value = argument.getValue();
			if (value instanceof Number) {
				arguments.addProperty(argument.getName(), (Number) value);
			} else if (value instanceof Boolean) {
				arguments.addProperty(argument.getName(), (Boolean) value);
			} else if (value != null) {
				arguments.addProperty(argument.getName(), String.valueOf(value));
			}
		}
		object.add("arguments", arguments); //$NON-NLS-1$
		RecordedCommand.RecordedElement element = command.getRecordedElement();
		if (element != null) {
			JsonObject elementObject = new JsonObject();
			JsonObject ident = new JsonObject();
			element.ident.forEach(ident::addProperty);
			elementObject.add("ident", ident); //$NON-NLS-1$
			elementObject.addProperty("handle", element.getElementHandle()); //$NON-NLS-1$
			object.add("element", elementObject); //$NON-NLS-1$
		}
		return object;
	}
}
