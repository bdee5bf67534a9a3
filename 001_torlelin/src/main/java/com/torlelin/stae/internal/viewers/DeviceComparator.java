/*
 * Orders Device elements in a viewer by a key taken from each device, and reverses the result when
 * descending; without a key it falls back to device id order.
 */
package com.torlelin.stae.internal.viewers;

import com.torlelin.cloud.v2.pojo.Device;

import java.util.function.Function;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class DeviceComparator extends ViewerComparator {

	private Function<Device, Comparable> function;

	private boolean ascending;

	DeviceComparator() {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		Device d1 = (Device) e1;
		Device d2 = (Device) e2;
		if (function != null) {
			Comparable c1 = function.apply(d1);
			Comparable c2 = function.apply(d2);
			int result;
			// Null keys sort first when ascending: null against non-null gives 0 - 1 = -1, and two
			// nulls give 0.
			if (c1 == null || c2 == null) {
				result = (c1 == null ? 0 : 1) - (c2 == null ? 0 : 1);
			} else if (c1 instanceof String) {
				result = getComparator().compare((String) c1, (String) c2);
			} else {
				result = c1.compareTo(c2);
			}
			return isAscending() ? result : -result;
		}
		return d1.getId() - d2.getId();
	}

	public void toggleDirection() {
		ascending = !ascending;
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setFunction(Function<Device, Comparable<?>> function) {
		// Choosing a new key always restarts at ascending; toggleDirection then flips it on
		// repeated clicks of the same column.
		ascending = true;
		this.function = (Function<Device, Comparable>) (Function) function;
	}
}
