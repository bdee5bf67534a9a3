/*
 * Text for a two-column table: column 0 shows a map entry's key or a recorded command argument's
 * name, column 1 its value.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.recorder.RecordedCommand;

import java.util.Map;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class TestDevelopmentLabelProvider extends LabelProvider implements ITableLabelProvider {
	
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof Map.Entry<?, ?>) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) element;
			switch (columnIndex) {
			case 0:
				// String.valueOf turns a null key or value into the text "null" instead of
				// failing.
				return String.valueOf(entry.getKey());
			case 1:
				return String.valueOf(entry.getValue());
			}
		}else if (element instanceof RecordedCommand.RecordedCommandArgument) {
			RecordedCommand.RecordedCommandArgument arg = (RecordedCommand.RecordedCommandArgument) element;
			switch (columnIndex) {
			case 0:
				return String.valueOf(arg.getName());
			case 1:
				return String.valueOf(arg.getValue());
			}
		}
		// Other element types, and column indexes other than 0 and 1, fall back to the inherited
		// single-column text.
		return getText(element);
	}
}
