// Stand-in for the maker's dump model: one UI node of a device dump (attributes, bounds, children).
package com.torlelin.cloud.v2.dump;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.torlelin.util.uniquexpath2.XpathEvaluator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * A node is a map of attributes (String, Number or Boolean values) and an ordered list of children. Its JSON is an
 * object of its attributes plus an optional "children" array. "nodeName" is the element name in XPath, "x", "y",
 * "width" and "height" are its bounds in screen pixels and "dumpElementType" its {@link Type}. Equality is identity.
 */
public class DumpNode implements Cloneable {

	public enum Type {
		NATIVE, WEB, NONINSTRUMENTED
	}

	static final String CHILDREN = "children";

	private Map<String, Object> attributes = new LinkedHashMap<>();
	private List<DumpNode> children = new ArrayList<>();
	private DumpNode parent;

	/** Parses one node with its children. */
	public static DumpNode parse(String json) {
		return fromJson(JsonParser.parseString(json).getAsJsonObject());
	}

	static DumpNode fromJson(JsonObject object) {
		DumpNode node = new DumpNode();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			JsonElement value = entry.getValue();
			if (CHILDREN.equals(entry.getKey()) && value.isJsonArray()) {
				for (JsonElement child : value.getAsJsonArray()) {
					DumpNode childNode = fromJson(child.getAsJsonObject());
					childNode.parent = node;
					node.children.add(childNode);
				}
			} else if (value.isJsonPrimitive()) {
				node.attributes.put(entry.getKey(), valueOf(value.getAsJsonPrimitive()));
			}
		}
		return node;
	}

	private static Object valueOf(JsonPrimitive primitive) {
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isNumber()) {
			double number = primitive.getAsDouble();
			if (number == Math.rint(number) && Math.abs(number) <= Integer.MAX_VALUE) {
				return (int) number;
			}
			return number;
		}
		return primitive.getAsString();
	}

	/** The JSON of this node's attributes, without its children. */
	public String toJSON() {
		return toJson(false).toString();
	}

	JsonObject toJson(boolean withChildren) {
		JsonObject object = new JsonObject();
		attributes.forEach((key, value) -> {
			if (value instanceof Boolean) {
				object.addProperty(key, (Boolean) value);
			} else if (value instanceof Number) {
				object.addProperty(key, (Number) value);
			} else if (value != null) {
				object.addProperty(key, String.valueOf(value));
			}
		});
		if (withChildren && !children.isEmpty()) {
			JsonArray array = new JsonArray();
			children.forEach(child -> array.add(child.toJson(true)));
			object.add(CHILDREN, array);
		}
		return object;
	}

	/** A detached copy of this node and its subtree. */
	@Override
	public DumpNode clone() {
		DumpNode copy = new DumpNode();
		copy.attributes = new LinkedHashMap<>(attributes);
		for (DumpNode child : children) {
			DumpNode childCopy = child.clone();
			childCopy.parent = copy;
			copy.children.add(childCopy);
		}
		return copy;
	}

	public DumpNode getParent() {
		return parent;
	}

	public List<DumpNode> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** The top of a tree that is no UI element itself: it has no bounds. */
	public boolean isRootContainer() {
		return parent == null && !hasCoordinates();
	}

	/** Visits this node and its subtree, parents before children; false skips the node's children. */
	public void walkTree(Predicate<DumpNode> visitor) {
		if (visitor.test(this)) {
			for (DumpNode child : children) {
				child.walkTree(visitor);
			}
		}
	}

	public boolean has(String key) {
		return attributes.get(key) != null;
	}

	public String getString(String key) {
		Object value = attributes.get(key);
		return value == null ? null : String.valueOf(value);
	}

	public Boolean getBoolean(String key) {
		Object value = attributes.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value == null ? null : Boolean.valueOf(String.valueOf(value));
	}

	private Integer getInteger(String key) {
		Object value = attributes.get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value != null) {
			try {
				return (int) Double.parseDouble(String.valueOf(value));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public Integer getX() {
		return getInteger("x");
	}

	public Integer getY() {
		return getInteger("y");
	}

	public Integer getWidth() {
		return getInteger("width");
	}

	public Integer getHeight() {
		return getInteger("height");
	}

	public boolean hasCoordinates() {
		return getX() != null && getY() != null && getWidth() != null && getHeight() != null;
	}

	public boolean hasArea() {
		return hasCoordinates() && getWidth() > 0 && getHeight() > 0;
	}

	public boolean containsPoint(int x, int y) {
		return hasArea() && x >= getX() && y >= getY() && x < getX() + getWidth() && y < getY() + getHeight();
	}

	/**
	 * The screen of the dump: the bounds of this node, or else the union of the bounds of the topmost nodes below it
	 * that have bounds.
	 */
	public Bounds getScreenBoundingBox() {
		if (hasArea()) {
			return new Bounds(getX(), getY(), getX() + getWidth(), getY() + getHeight());
		}
		Bounds bounds = new Bounds(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
		for (DumpNode child : children) {
			Bounds childBounds = child.getScreenBoundingBox();
			if (childBounds.hasCoordinates()) {
				bounds = new Bounds(Math.min(bounds.minX, childBounds.minX), Math.min(bounds.minY, childBounds.minY),
						Math.max(bounds.maxX, childBounds.maxX), Math.max(bounds.maxY, childBounds.maxY));
			}
		}
		return bounds;
	}

	/** The node's own type, or else the nearest ancestor's; null when no node on the way up has one. */
	public Type getDumpElementType() {
		for (DumpNode node = this; node != null; node = node.parent) {
			String type = node.getString("dumpElementType");
			if (type != null) {
				try {
					return Type.valueOf(type.toUpperCase(Locale.ROOT));
				} catch (IllegalArgumentException e) {
					return null;
				}
			}
		}
		return null;
	}

	/** The icon kind from the node's type and class (or element name); null for an unknown kind. */
	public DumpIconType getNodeIconType() {
		if (getDumpElementType() == Type.WEB) {
			return DumpIconType.WEB;
		}
		String kind = String.valueOf(has("class") ? getString("class") : getString("nodeName")).toLowerCase(Locale.ROOT);
		if (kind.contains("button") || kind.contains("checkbox") || kind.contains("switch")) {
			return DumpIconType.BUTTON;
		}
		if (kind.contains("slider") || kind.contains("seekbar") || kind.contains("scroll")) {
			return DumpIconType.SLIDER;
		}
		if (kind.contains("edittext") || kind.contains("textfield") || kind.contains("searchfield")) {
			return DumpIconType.TEXT_FIELD;
		}
		if (kind.contains("image")) {
			return DumpIconType.IMAGE;
		}
		if (hasChildren() || kind.contains("layout") || kind.contains("view")) {
			return DumpIconType.VIEW;
		}
		return null;
	}

	public void forEachAttribute(BiConsumer<String, Object> consumer) {
		attributes.forEach(consumer);
	}

	/** The keys whose value no other node of the whole tree shares. */
	public Set<String> getUniqueKeys() {
		DumpNode root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		Set<String> unique = new HashSet<>(attributes.keySet());
		root.walkTree(node -> {
			if (node != this) {
				unique.removeIf(key -> Objects.equals(node.getString(key), getString(key)));
			}
			return !unique.isEmpty();
		});
		return unique;
	}

	public XpathEvaluator<DumpNode> createXPathEvaluator() {
		return new XpathEvaluator<>(this, node -> node.getString("nodeName"), DumpNode::forEachAttribute,
				DumpNode::getChildren);
	}

	/** The tree label: the element name and the first identifying attribute it has. */
	@Override
	public String toString() {
		StringBuilder label = new StringBuilder(String.valueOf(has("nodeName") ? getString("nodeName") : "node"));
		for (String key : new String[] { "id", "resource-id", "name", "text", "content-desc", "label" }) {
			String value = getString(key);
			if (value != null && !value.isEmpty()) {
				label.append(" ").append(key).append("=\"").append(value).append('"');
				break;
			}
		}
		return label.toString();
	}

	/** A rectangle of screen pixels; without coordinates when it was built from no bounds. */
	public static class Bounds {

		private final int minX;
		private final int minY;
		private final int maxX;
		private final int maxY;

		Bounds(int minX, int minY, int maxX, int maxY) {
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
		}

		public boolean hasCoordinates() {
			return minX <= maxX && minY <= maxY;
		}

		public int getMinX() {
			return minX;
		}

		public int getMinY() {
			return minY;
		}

		public int getWidth() {
			return maxX - minX;
		}

		public int getHeight() {
			return maxY - minY;
		}

		/** True when the node has bounds that lie wholly outside these. */
		public boolean isOffScreen(DumpNode node) {
			if (!hasCoordinates() || !node.hasCoordinates()) {
				return false;
			}
			return node.getX() >= maxX || node.getY() >= maxY || node.getX() + node.getWidth() <= minX
					|| node.getY() + node.getHeight() <= minY;
		}
	}
}
