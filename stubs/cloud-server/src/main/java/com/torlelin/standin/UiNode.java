// Stand-in for a device's UI element, as the stand-in device cloud shows it.
package com.torlelin.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** One element of a stand-in device's UI tree: id, class, text, bounds and children. */
public class UiNode {

	public final String id;
	public final String className;
	public final String nodeName;
	public String text;
	public final int x, y, width, height;
	public final List<UiNode> children = new ArrayList<>();
	public UiNode parent;
	boolean focused;

	public UiNode(String id, String className, String nodeName, String text, int x, int y, int width, int height) {
		this.id = id;
		this.className = className;
		this.nodeName = nodeName;
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public UiNode add(UiNode child) {
		child.parent = this;
		children.add(child);
		return this;
	}

	public boolean contains(int px, int py) {
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	/** The deepest element at the point, or null. */
	public UiNode at(int px, int py) {
		if (!contains(px, py)) {
			return null;
		}
		for (int i = children.size() - 1; i >= 0; i--) {
			UiNode hit = children.get(i).at(px, py);
			if (hit != null) {
				return hit;
			}
		}
		return this;
	}

	public boolean isTextField() {
		return className.endsWith("EditText") || className.endsWith("TextField");
	}

	public boolean isClickable() {
		return isTextField() || className.endsWith("Button") || className.endsWith("Icon");
	}

	/** The node as the dump JSON contract gives it. */
	public JsonObject toJson(boolean android) {
		JsonObject o = new JsonObject();
		o.addProperty("nodeName", nodeName);
		o.addProperty("class", className);
		if (id != null) {
			o.addProperty(android ? "resource-id" : "name", id);
			o.addProperty("id", id);
		}
		if (text != null) {
			o.addProperty(android ? "text" : "value", text);
			if (!android) {
				o.addProperty("label", text);
			}
		}
		o.addProperty("x", x);
		o.addProperty("y", y);
		o.addProperty("width", width);
		o.addProperty("height", height);
		o.addProperty("enabled", true);
		o.addProperty("clickable", isClickable());
		o.addProperty("focused", focused);
		o.addProperty("dumpElementType", "NATIVE");
		if (!children.isEmpty()) {
			JsonArray a = new JsonArray();
			for (UiNode c : children) {
				a.add(c.toJson(android));
			}
			o.add("children", a);
		}
		return o;
	}
}
