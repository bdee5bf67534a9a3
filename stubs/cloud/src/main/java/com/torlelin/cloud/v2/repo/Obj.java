// Stand-in for the maker's object repository: one stored UI element (repo/<Page>.<Element>.obj).
package com.torlelin.cloud.v2.repo;

import com.torlelin.cloud.v2.dump.DumpNode;

import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

/**
 * The file's properties: "json" (the element's DumpNode), "page" (the dump it was taken from), "context", "by" (id,
 * name or xpath), "expression" and "order" (its place in its page). Equal when of the same model and qualified name.
 */
public class Obj {

	final Page page;
	private final String name;
	final Properties properties;

	Obj(Page page, String name, Properties properties) {
		this.page = page;
		this.name = name;
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public String getQualifiedName() {
		return page.getName() + "." + name;
	}

	public Page getPage() {
		return page;
	}

	public ProjectModel<?> getModel() {
		return page.model;
	}

	public String getBy() {
		return properties.getProperty("by");
	}

	public String getExpression() {
		return properties.getProperty("expression");
	}

	public String getContext() {
		return properties.getProperty("context", "NATIVE");
	}

	public DumpNode getJson() throws IOException {
		String json = properties.getProperty("json");
		if (json == null) {
			throw new IOException("No element data stored for " + getQualifiedName());
		}
		try {
			return DumpNode.parse(json);
		} catch (RuntimeException e) {
			throw new IOException("Invalid element data stored for " + getQualifiedName(), e);
		}
	}

	public void delete() throws IOException {
		page.model.delete(this);
	}

	/** Applies the change to the file, renaming it when the qualified name changes; returns the resulting object. */
	public Obj updateObj(ObjChange change) throws IOException {
		return page.model.update(this, change);
	}

	/** An XPath over a dump tree that selects the element. */
	public String toXpath() {
		String by = getBy();
		String expression = String.valueOf(getExpression());
		if (by == null || "xpath".equals(by)) {
			return expression;
		}
		String literal = expression.indexOf('\'') < 0 ? "'" + expression + "'" : '"' + expression + '"';
		return "//*[@" + by + "=" + literal + "]";
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Obj && ((Obj) obj).page.equals(page) && ((Obj) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(page, name);
	}

	@Override
	public String toString() {
		return getQualifiedName();
	}
}
