// Stand-in for the maker's object repository: pages and objects read from the repo/*.obj files of a project.
package com.torlelin.cloud.v2.repo;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

/**
 * Each object is a properties file "repo/Page.Element.obj"; its "order" property keeps its place in the page. The
 * files are read on first use and kept until {@link #refresh()}; changes go to the files and to the read objects at
 * once. Subclasses map the file operations onto a storage, F being its file handle.
 */
public abstract class ProjectModel<F> {

	private static final String SUFFIX = ".obj"; //$NON-NLS-1$
	private static final String ORDER = "order"; //$NON-NLS-1$
	private static final Pattern PAGE_NAME = Pattern.compile("[A-Za-z0-9_]+"); //$NON-NLS-1$
	private static final Pattern ELEMENT_NAME = Pattern.compile("[\\p{L}\\p{N}_-]+"); //$NON-NLS-1$

	private Map<String, Page> pages;

	/** The handle of a file of the repo folder, by its name there. */
	protected abstract F getFile(String name);

	protected abstract boolean exists(F file);

	protected abstract void loadFile(F file, Properties properties) throws IOException;

	/** Creates or overwrites the file. */
	protected abstract void updateFile(F file, Properties properties) throws IOException;

	protected abstract void deleteFile(F file) throws IOException;

	/** Renames the file inside the repo folder. */
	protected abstract void moveFile(F file, String newName) throws IOException;

	/** Passes each object file of the repo folder with its file name. */
	protected abstract void forEachRepoFile(BiConsumer<F, String> consumer) throws IOException;

	protected abstract void createRepoFolder() throws IOException;

	protected abstract void logError(String message, Throwable throwable);

	/** True when the object "Page.Element" has a file. */
	public abstract boolean containsObj(String objName);

	/** Forgets what was read; the files are read again on the next use. */
	public synchronized void refresh() {
		pages = null;
	}

	public synchronized Page[] getPages() throws IOException {
		return pages().values().toArray(new Page[0]);
	}

	/** The object of a qualified name "Page.Element", or null. */
	public synchronized Obj getObjByName(String qName) throws IOException {
		int dot = qName == null ? -1 : qName.indexOf('.');
		Page page = dot < 0 ? null : pages().get(qName.substring(0, dot));
		if (page != null) {
			for (Obj obj : page.objs) {
				if (obj.getName().equals(qName.substring(dot + 1))) {
					return obj;
				}
			}
		}
		return null;
	}

	/** Creates or overwrites the object's file; a new object goes last in its page. */
	public synchronized Obj addObjFile(String qName, Properties properties) throws IOException {
		ObjStatus status = validateQualifiedObjName(qName);
		if (status.isError()) {
			throw new IOException(status.getMessage());
		}
		Obj existing = getObjByName(qName);
		int dot = qName.indexOf('.');
		Properties stored = new Properties();
		stored.putAll(properties);
		stored.setProperty(ORDER, existing != null ? existing.properties.getProperty(ORDER, "0") //$NON-NLS-1$
				: String.valueOf(nextOrder(pages().get(qName.substring(0, dot)))));
		createRepoFolder();
		updateFile(getFile(qName + SUFFIX), stored);
		if (existing != null) {
			existing.properties.clear();
			existing.properties.putAll(stored);
			return existing;
		}
		Page page = page(qName.substring(0, dot));
		Obj obj = new Obj(page, qName.substring(dot + 1), stored);
		page.objs.add(obj);
		return obj;
	}

	/** An error for a malformed name, a warning for the name of an existing object. */
	public ObjStatus validateQualifiedObjName(String qName) {
		int dot = qName == null ? -1 : qName.indexOf('.');
		if (dot < 0 || dot != qName.lastIndexOf('.')) {
			return ObjStatus.error("Enter a name of the form Page.Element");
		}
		if (!PAGE_NAME.matcher(qName.substring(0, dot)).matches()) {
			return ObjStatus.error("A page name may hold only letters, digits and '_'");
		}
		if (!ELEMENT_NAME.matcher(qName.substring(dot + 1)).matches()) {
			return ObjStatus.error("An element name may hold only letters, digits, '_' and '-'");
		}
		if (containsObj(qName)) {
			return ObjStatus.warning("An object named " + qName + " already exists");
		}
		return ObjStatus.ok();
	}

	public static void moveUp(Obj obj) throws IOException {
		obj.getModel().move(obj, -1);
	}

	public static void moveDown(Obj obj) throws IOException {
		obj.getModel().move(obj, 1);
	}

	private synchronized void move(Obj obj, int step) throws IOException {
		List<Obj> objs = obj.page.objs;
		int from = objs.indexOf(obj);
		int to = from + step;
		if (from < 0 || to < 0 || to >= objs.size()) {
			return;
		}
		Collections.swap(objs, from, to);
		for (int i = 0; i < objs.size(); i++) {
			Obj o = objs.get(i);
			if (!String.valueOf(i).equals(o.properties.getProperty(ORDER))) {
				o.properties.setProperty(ORDER, String.valueOf(i));
				updateFile(getFile(o.getQualifiedName() + SUFFIX), o.properties);
			}
		}
	}

	synchronized void delete(Obj obj) throws IOException {
		F file = getFile(obj.getQualifiedName() + SUFFIX);
		if (exists(file)) {
			deleteFile(file);
		}
		remove(obj);
	}

	synchronized Obj update(Obj obj, ObjChange change) throws IOException {
		String oldName = obj.getQualifiedName();
		boolean renamed = !oldName.equals(change.qName);
		if (renamed) {
			ObjStatus status = validateQualifiedObjName(change.qName);
			if (status.isError()) {
				throw new IOException(status.getMessage());
			}
			if (exists(getFile(change.qName + SUFFIX))) {
				throw new IOException("An object named " + change.qName + " already exists");
			}
		}
		obj.properties.setProperty("by", change.by); //$NON-NLS-1$
		obj.properties.setProperty("expression", change.expression); //$NON-NLS-1$
		if (!renamed) {
			updateFile(getFile(oldName + SUFFIX), obj.properties);
			return obj;
		}
		moveFile(getFile(oldName + SUFFIX), change.qName + SUFFIX);
		remove(obj);
		int dot = change.qName.indexOf('.');
		Page page = page(change.qName.substring(0, dot));
		obj.properties.setProperty(ORDER, String.valueOf(nextOrder(page)));
		Obj moved = new Obj(page, change.qName.substring(dot + 1), obj.properties);
		page.objs.add(moved);
		updateFile(getFile(change.qName + SUFFIX), moved.properties);
		return moved;
	}

	private void remove(Obj obj) {
		obj.page.objs.remove(obj);
		if (obj.page.objs.isEmpty() && pages != null && obj.page.equals(pages.get(obj.page.getName()))) {
			pages.remove(obj.page.getName());
		}
	}

	private Page page(String name) throws IOException {
		return pages().computeIfAbsent(name, n -> new Page(this, n));
	}

	private Map<String, Page> pages() throws IOException {
		if (pages == null) {
			Map<String, Page> read = new TreeMap<>();
			forEachRepoFile((file, fileName) -> {
				int dot = fileName.indexOf('.');
				if (dot <= 0 || dot == fileName.length() - SUFFIX.length()) {
					logError("Not an object file name: " + fileName, null);
					return;
				}
				Properties properties = new Properties();
				try {
					loadFile(file, properties);
				} catch (IOException e) {
					logError("Error reading " + fileName, e);
					return;
				}
				Page page = read.computeIfAbsent(fileName.substring(0, dot), n -> new Page(this, n));
				page.objs.add(new Obj(page, fileName.substring(dot + 1, fileName.length() - SUFFIX.length()),
						properties));
			});
			for (Page page : read.values()) {
				page.objs.sort(Comparator.<Obj>comparingInt(ProjectModel::order).thenComparing(Obj::getName));
			}
			pages = read;
		}
		return pages;
	}

	private static int nextOrder(Page page) {
		return page == null ? 0
				: page.objs.stream().mapToInt(ProjectModel::order).filter(o -> o != Integer.MAX_VALUE).max().orElse(-1) + 1;
	}

	private static int order(Obj obj) {
		try {
			return Integer.parseInt(obj.properties.getProperty(ORDER, "")); //$NON-NLS-1$
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
}
