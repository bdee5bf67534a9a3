// Stand-in for the maker's recorder model: one recorded step (command, arguments, element).
package com.torlelin.cloud.v2.recorder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecordedCommand implements Cloneable {

	private final SupportedCommands command;
	private final List<RecordedCommandArgument> arguments = new ArrayList<>();
	private RecordedElement element;

	RecordedCommand(SupportedCommands command, RecordedElement element) {
		this.command = command;
		this.element = element;
	}

	public SupportedCommands getCommand() {
		return command;
	}

	public Collection<RecordedCommandArgument> getArguments() {
		return arguments;
	}

	/** The value of the named argument, or null. */
	public Object getArgument(String name) {
		for (RecordedCommandArgument argument : arguments) {
			if (argument.getName().equals(name)) {
				return argument.getValue();
			}
		}
		return null;
	}

	void setArgument(String name, Object value) {
		for (RecordedCommandArgument argument : arguments) {
			if (argument.getName().equals(name)) {
				argument.setValue(value);
				return;
			}
		}
		arguments.add(new RecordedCommandArgument(name, value));
	}

	/** Null for a command without an element. */
	public RecordedElement getRecordedElement() {
		return element;
	}

	@Override
	public RecordedCommand clone() {
		RecordedCommand copy = new RecordedCommand(command, element == null ? null : element.copy());
		arguments.forEach(argument -> copy.arguments.add(new RecordedCommandArgument(argument.name, argument.value)));
		return copy;
	}

	/** The one-line label: command, element and arguments. */
	@Override
	public String toString() {
		StringBuilder label = new StringBuilder(command.getPrettyName());
		if (element != null) {
			label.append(' ').append(element.getLocator());
		}
		for (RecordedCommandArgument argument : arguments) {
			label.append(' ').append(argument.name).append('=');
			label.append(argument.value instanceof String ? '"' + (String) argument.value + '"' : argument.value);
		}
		return label.toString();
	}

	public static class RecordedCommandArgument {

		private final String name;
		private Object value;

		RecordedCommandArgument(String name, Object value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}

	/**
	 * The identification of the element ("ElementIdentifier": its XPath, "Context": NATIVE or WEB, ...) and its
	 * handle, a name the user may give it. A handle stands in for the XPath while no XPath was recorded.
	 */
	public static class RecordedElement {

		static final String IDENTIFIER = "ElementIdentifier"; //$NON-NLS-1$
		static final String CONTEXT = "Context"; //$NON-NLS-1$
		static final String HANDLE = "ElementHandle"; //$NON-NLS-1$

		final Map<String, String> ident = new LinkedHashMap<>();
		private String handle;

		RecordedElement(Map<String, String> ident, String handle) {
			this.ident.putAll(ident);
			this.handle = handle;
		}

		/** The identification followed by the handle, as one map. */
		public Map<String, String> getElementIdent() {
			Map<String, String> all = new LinkedHashMap<>(ident);
			all.put(HANDLE, handle == null ? "" : handle); //$NON-NLS-1$
			return all;
		}

		public String getElementHandle() {
			return handle;
		}

		public void setElementHandle(String handle) {
			this.handle = handle;
		}

		/** The recorded XPath, or else the handle. */
		public String getLocator() {
			String xpath = ident.get(IDENTIFIER);
			return xpath == null || xpath.isEmpty() ? String.valueOf(handle) : xpath;
		}

		public String getContext() {
			return ident.getOrDefault(CONTEXT, "NATIVE"); //$NON-NLS-1$
		}

		RecordedElement copy() {
			return new RecordedElement(ident, handle);
		}
	}
}
