/*
 * Maps plugin icons to image registry keys and hands out images and descriptors that follow the
 * color theme. registerImages must run first: it puts a descriptor under each constant's path
 * unless one is already there. get and getDescriptor then return that entry. When the theme is
 * dark and the constant is invertible, they return instead an inverted copy built lazily from that
 * entry and cached under a "dark:"-prefixed key. Whether the theme is dark is cached in a static
 * flag, which a color registry listener clears when the theme color changes.
 */
package com.torlelin.stae.internal;

import com.torlelin.stae.STPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public enum STImage {
	DISCONNECTED("icons/disconnected.png"),
	DEVICE_RESERVED("icons/reserved.png"),
	DEVICE_UNRESERVED("icons/unreserved.png"),
	/**
	 * Has no file of its own: its path is only a key, and its descriptor is the reserved icon
	 * drawn with the disabled flag.
	 */
	DEVICE_CLEANUP("device-cleanup") {
		@Override
		ImageDescriptor createDescriptor(ImageRegistry imageRegistry) {
			ImageDescriptor source = imageRegistry.getDescriptor(DEVICE_RESERVED.path);
			// DEVICE_RESERVED precedes this constant, so registerImages has normally added it
			// already; otherwise it is created and registered here, so the reserved key is filled
			// as well.
			if (source == null) {
				imageRegistry.put(DEVICE_RESERVED.path, source = DEVICE_RESERVED.createDescriptor(imageRegistry));
			}
			return ImageDescriptor.createWithFlags(source, SWT.IMAGE_DISABLE);
		}
	},
	/**
	 * Passing false keeps this icon unchanged under a dark theme; CHROME and SAFARI do the same.
	 */
	OS_ANDROID("icons/android.png", false),
	OS_IOS("icons/ios2.png"),
	DUMP("icons/dump.png"),
	DUMP_OBJ("icons/dump_obj.png"),
	ACTION_ADD_REPO("icons/add_to_repo.png"),
	ACTION_HOME("icons/home.png"),
	ACTION_BACK("icons/back.png"),
	ACTION_INFO("icons/info.png"),
	ACTION_EXTEND("icons/alarm.png"),
	ACTION_POWER("icons/power.png"),
	ACTION_STAR_16PX("icons/favorite_star_16px.png"),
	ACTION_STAR_18PX("icons/favorite_star_18px.png"),
	ACTION_UNLOCK("icons/unlock.png"),
	ACTION_ROTATION("icons/rotation.png"),
	ACTION_SWITCH("icons/switch.png"),
	ACTION_RECORD_18PX("icons/record18px.png"),
	ACTION_RECORD_16PX("icons/record16px.png"),
	ACTION_RECORD_WITH_OPTIONS("platform:/plugin/org.eclipse.oomph.setup.editor/icons/preference_recorder.gif"),
	ACTION_STOP("platform:/plugin/org.eclipse.debug.ui/icons/full/elcl16/terminate_co.png"),
	ACTION_DOWN_16PX("icons/arrow_down_16px.png"),
	ACTION_DOWN_18PX("icons/arrow_down_18px.png"),
	ACTION_UP_16PX("icons/arrow_up_16px.png"),
	ACTION_UP_18PX("icons/arrow_up_18px.png"),
	ACTION_EDIT("icons/edit.png"),
	ACTION_LAUNCH("icons/launch.png"),
	ACTION_IDENTIFY("icons/identify.png"),
	ACTION_INSTALL("icons/install.png"),
	ACTION_UNINSTALL("icons/uninstall.png"),
	ACTION_ADD_WEB_APP("icons/open_browser.png"),
	ACTION_UPLOAD("icons/upload.png"),
	ACTION_COPY_16PX("icons/copy_16px.png"),
	ACTION_COPY_18PX("icons/copy_18px.png"),
	ACTION_CUT_16PX("platform:/plugin/org.eclipse.ui/icons/full/etool16/cut_edit.png"),
	ACTION_PASTE_16PX("platform:/plugin/org.eclipse.ui/icons/full/etool16/paste_edit.png"),
	ACTION_RUN_TEST("platform:/plugin/org.eclipse.oomph.setup.editor/icons/run.gif"),
	ACTION_MOVE_UP("platform:/plugin/org.testng.eclipse/icons/full/elcl16/select_prev.png"),
	ACTION_MOVE_DOWN("platform:/plugin/org.testng.eclipse/icons/full/elcl16/select_next.png"),
	ACTION_ADD_COMMAND("icons/plus.png"),
	ACTION_CODE_EXPORT("icons/upload.png"),
	OPEN_DEVICE("icons/open_device.png"),
	RELEASE_DEVICE("icons/delete_reservation.png"),
	ACTION_REFRESH("icons/refresh.png"),
	ACTION_DELETE("icons/trash_16px.png"),
	ACTION_DELETE_18px("icons/trash_16px.png"),
	SEND_KEYS("icons/send_keys.png"),
	TOUCH("icons/touch.png"),
	WAIT("icons/wait.png"),
	TYPE_I("icons/type_i.png"),
	TYPE_N("icons/type_n.png"),
	VIEW_WEB("icons/webview.png"),
	VIEW_BUTTON("icons/button.png"),
	VIEW_CONTAINER("icons/container.png"),
	VIEW_SCROLL("icons/scrollview.png"),
	VIEW_SLIDER("icons/slider.png"),
	VIEW_SWITCH("icons/switchview.png"),
	VIEW_TEXT_FIELD("icons/textfield.png"),
	VIEW_UNKNOWN("icons/unknown.png"),
	VIEW_IMAGE("icons/imageview.png"),
	ZOOM_IN("icons/zoom_in.gif"),
	ZOOM_OUT("icons/zoom_out.gif"),
	ZOOM_FIT_SCREEN("icons/zoom_fit_screen.png"),
	CHROME("icons/chrome.png", false),
	SAFARI("icons/safari.png", false),
	ST_AUTO("icons/st_auto.png"),
	APPIUM("icons/appium.png"),
	CHECK_ALL("icons/checkAll.png"),
	CHECK_NONE("icons/checkNone.png"),
	WEB_APP("icons/world.png"),
	NATIVE_ANDROID("icons/androidNative.png"),
	NATIVE_IOS("icons/iosNative.png"),
	EDITOR_SHOW_PANEL("platform:/plugin/org.eclipse.jdt.doc.user/images/org.eclipse.debug.ui/elcl16/toggledetailpane_co.png"),
	TEST_EDIT_CAPABILITIES_18PX("icons/edit_capabilities_view_18px.png"),
	TEST_EDIT_CAPABILITIES_16PX("icons/edit_capabilities_view_16px.png"),
	;

	final String path;
	/**
	 * When false, get and getDescriptor skip the dark variant and always return the plain entry.
	 */
	final boolean invertible;

	/**
	 * Clearing the flag only forces the next isDarkTheme call to measure again; inverted images
	 * already cached stay in the registry for reuse.
	 */
	private static final IPropertyChangeListener themeChangeListener = event -> {
		if (STColor.COLOR_THEME.matches(event)) {
			darkTheme = null;
		}
	};

	private static boolean themeChangeListenerRegistered = false;
	private static Boolean darkTheme;

	STImage(String path) {
		this(path, true);
	}

	STImage(String path, boolean invertible) {
		this.path = path;
		this.invertible = invertible;
	}

	private ImageRegistry getImageRegistry() {
		return STPlugin.getDefault().getImageRegistry();
	}

	private static boolean isDarkTheme() {
		if (darkTheme == null) {
			// The listener is added once, on the first check, and this enum does not remove it.
			if (!themeChangeListenerRegistered) {
				themeChangeListenerRegistered = true;
				JFaceResources.getColorRegistry().addListener(themeChangeListener);
			}
			RGB colorTheme = STColor.COLOR_THEME.getRGB();
			// A theme counts as dark when its brightness is below one half; for example,
			// RGB(30,30,30) has brightness about 0.12. With no theme color it counts as light.
			darkTheme = (colorTheme != null && colorTheme.getHSB()[2] < 0.5f);
		}
		return darkTheme;
	}

	private boolean canInvert() {
		return invertible;
	}

	private static final String DARK_PREFIX = "dark:";

	public Image get() {
		ImageRegistry imageRegistry = getImageRegistry();
		if (isDarkTheme() && canInvert()) {
			String path = DARK_PREFIX + this.path;
			Image image = imageRegistry.get(path);
			// The inverted entry wraps the plain descriptor, which registerImages must have put
			// first. It is then read back so the registry creates and keeps the image.
			if (image == null) {
				imageRegistry.put(path, new InvertedImageDescriptor(imageRegistry.getDescriptor(this.path)));
				image = imageRegistry.get(path);
			}
			return image;
		}
		return imageRegistry.get(path);
	}

	public ImageDescriptor getDescriptor() {
		ImageRegistry imageRegistry = getImageRegistry();
		if (isDarkTheme() && canInvert()) {
			String path = DARK_PREFIX + this.path;
			ImageDescriptor descriptor = imageRegistry.getDescriptor(path);
			if (descriptor == null) {
				// Same lazy caching as get, except that the new descriptor is returned directly
				// instead of being read back.
				imageRegistry.put(path, descriptor = new InvertedImageDescriptor(imageRegistry.getDescriptor(this.path)));
			}
			return descriptor;
		}
		return imageRegistry.getDescriptor(path);
	}

	ImageDescriptor createDescriptor(ImageRegistry imageRegistry) {
		// Paths are resolved against the plugin with the id shown.
		return AbstractUIPlugin.imageDescriptorFromPlugin("com.torlelin.stae.ui", path);
	}

	public static void registerImages(ImageRegistry imageRegistry) {
		for (STImage image : STImage.values()) {
			// Skipping keys already present avoids putting a key twice, which ImageRegistry
			// rejects, and lets repeated calls pass.
			if (imageRegistry.getDescriptor(image.path) == null) {
				imageRegistry.put(image.path, image.createDescriptor(imageRegistry));
			}
		}
	}
}
