// Stand-in for the maker's dump model: the tree of a dump file an owner shows, instrumented or not.
package com.torlelin.cloud.v2.dump;

import com.torlelin.cloud.v2.pojo.Device;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** Fires the property "source" when the shown tree switches. */
public class DumpSource<O> {

	public enum Source {
		INSTRUMENTED, NON_INSTRUMENTED
	}

	private final DumpFile<?> file;
	private final O owner;
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private Source source;

	public DumpSource(DumpFile<?> file, O owner) {
		this.file = file;
		this.owner = owner;
		this.source = file.instrumented != null ? Source.INSTRUMENTED : Source.NON_INSTRUMENTED;
	}

	public DumpNode get() {
		return source == Source.INSTRUMENTED ? file.instrumented : file.nonInstrumented;
	}

	public O getOwner() {
		return owner;
	}

	public boolean canSwitch() {
		return file.instrumented != null && file.nonInstrumented != null;
	}

	public Source getSource() {
		return source;
	}

	/** A source whose tree the file lacks is refused. */
	public void setSource(Source newSource) {
		if (newSource == source || (newSource == Source.INSTRUMENTED ? file.instrumented : file.nonInstrumented) == null) {
			return;
		}
		Source old = source;
		source = newSource;
		changeSupport.firePropertyChange("source", old, newSource);
	}

	public boolean isAndroidDump() {
		return DumpFileUtils.getOs(file) == Device.OS.ANDROID;
	}

	/** The type of the first node of the tree, in document order, that states one; NATIVE when none does. */
	public static DumpNode.Type typeOf(DumpNode root) {
		DumpNode.Type[] type = { null };
		root.walkTree(node -> {
			if (type[0] == null && node.has("dumpElementType")) {
				type[0] = node.getDumpElementType();
			}
			return type[0] == null;
		});
		return type[0] == null ? DumpNode.Type.NATIVE : type[0];
	}

	public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(property, listener);
	}
}
