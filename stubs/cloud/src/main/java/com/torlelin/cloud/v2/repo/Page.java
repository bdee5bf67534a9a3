// Stand-in for the maker's object repository: a page (screen) and its objects in their stored order.
package com.torlelin.cloud.v2.repo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Equal when of the same model and name, so that a re-read page stands for the one shown before. */
public class Page {

	final ProjectModel<?> model;
	private final String name;
	final List<Obj> objs = new ArrayList<>();

	Page(ProjectModel<?> model, String name) {
		this.model = model;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Obj> getObjs() {
		return Collections.unmodifiableList(objs);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Page && ((Page) obj).model == model && ((Page) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(System.identityHashCode(model), name);
	}

	@Override
	public String toString() {
		return name;
	}
}
