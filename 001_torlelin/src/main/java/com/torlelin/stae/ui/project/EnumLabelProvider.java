/*
 * Labels enum choices. The APPIUM and SEE_TEST test types get icons, any ILocalizable element
 * shows its localized name, and everything else falls back to the default LabelProvider.
 */
package com.torlelin.stae.ui.project;

import com.torlelin.stae.core.ILocalizable;
import com.torlelin.stae.core.TestType;
import com.torlelin.stae.internal.STImage;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class EnumLabelProvider extends LabelProvider {

	@Override
	public Image getImage(Object element) {
		if (element == TestType.APPIUM) {
			return STImage.APPIUM.get();
		}
		if (element == TestType.SEE_TEST) {
			return STImage.ST_AUTO.get();
		}
		return super.getImage(element);
	}

	@Override
	public String getText(Object element) {
		if (element instanceof ILocalizable) {
			return ((ILocalizable) element).getLocalizedName();
		}
		return super.getText(element);
	}
}
