/*
 * Dialog for the cloud URL and the access key. Both fields start from the cloud preferences. OK
 * starts an asynchronous connection check and, only on success, stores the values, reconnects
 * CloudProvider and closes. Asynchronous work is counted in running through registerOperation.
 * updateButtons keeps OK and Get Access Key disabled while any operation is pending, and also
 * disables OK while the URL or key is unusable. GetAccessKeyTray talks back through the public
 * methods, e.g. setAccessKeyAndCloseTray.
 */
package com.torlelin.stae.actions;

import com.torlelin.cloud.v2.AccessKeyCloudAuthentication;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.CloudPreference;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.ui.UIExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Edits the cloud URL and access key. OK checks the key against the cloud, stores both and
 * reconnects; the Get Access Key tray turns a user name and password into a key.
 */
public class CloudLoginDialog extends TitleAreaDialog {
	/**
	 * clearMessages restores this prompt after an error has replaced it.
	 */
	private static final String MESSAGE = "Enter the cloud URL and your access key";

	private Text url;
	private Text accessKey;
	private Button getKey;
	/**
	 * Count of registered operations still pending. Each one decrements it through UIExecutor when
	 * it completes.
	 */
	private int running;

	public CloudLoginDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public void create() {
		super.create();
		getShell().setText("Cloud Connection");
		setTitle("Connect to the cloud");
		setMessage(MESSAGE);
		// updateButtons needs the OK button, which exists only after super.create has built the
		// button bar. Earlier calls return at its null check.
		updateButtons();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		// Three columns: the URL row is a label plus a field spanning two cells, and the key row
		// is a label, a field and the Get Access Key button.
		container.setLayout(new GridLayout(3, false));
		Preferences preferences = STPlugin.getCloudPreferences();

		new Label(container, SWT.NONE).setText("Cloud URL");
		url = new Text(container, SWT.BORDER);
		url.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).hint(300, SWT.DEFAULT).create());
		url.setText(preferences.get(CloudPreference.URL, CloudPreference.URL_DEFAULT));
		url.addModifyListener(e -> {
			// The only tray this dialog opens is a GetAccessKeyTray, so the cast holds. It is told
			// of every URL edit.
			if (getTray() != null) {
				((GetAccessKeyTray) getTray()).inputChanged();
			}
			updateButtons();
		});

		new Label(container, SWT.NONE).setText("Access Key");
		accessKey = new Text(container, SWT.BORDER | SWT.PASSWORD);
		accessKey.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		accessKey.setText(preferences.get(CloudPreference.ACCESS_KEY, ""));
		accessKey.addModifyListener(e -> updateButtons());
		getKey = new Button(container, SWT.PUSH);
		getKey.setText("Get Access Key...");
		getKey.addListener(SWT.Selection, e -> {
			// A second click while the tray is open does nothing.
			if (getTray() == null) {
				openTray(new GetAccessKeyTray(this));
			}
		});
		return area;
	}

	@Override
	protected void okPressed() {
		// Any error left by an earlier attempt is cleared before the new check.
		clearMessages();
		String cloudUrl = getUrl();
		String key = accessKey.getText().trim();
		// Fetching the current user's projects proves that the URL and key work. Registering the
		// check keeps the buttons disabled until it ends. The handler below chains on the
		// registered future, so it runs on the UI thread after running has already been
		// decremented.
		registerOperation(CloudProvider.checkConnection(cloudUrl, new AccessKeyCloudAuthentication(key),
				cloud -> cloud.currentUser().getProjects()))
				.whenCompleteAsync((projects, t) -> {
					if (t != null) {
						// On failure nothing is stored and the dialog stays open, with the error
						// shown in the title area.
						displayError("Connection failed", t);
						return;
					}
					Preferences preferences = STPlugin.getCloudPreferences();
					preferences.put(CloudPreference.URL, cloudUrl);
					preferences.put(CloudPreference.ACCESS_KEY, key);
					try {
						preferences.flush();
					} catch (BackingStoreException e) {
						STPlugin.log("Error saving the cloud settings", e);
					}
					CloudProvider.getInstance().logout();
					CloudProvider.getInstance().connect();
					// The dialog closes only on this success path.
					super.okPressed();
				}, UIExecutor.getInstance());
	}

	public String getUrl() {
		return url.getText().trim();
	}

	public boolean isValidUrl() {
		try {
			URL u = new URL(getUrl());
			return ("http".equals(u.getProtocol()) || "https".equals(u.getProtocol())) && !u.getHost().isEmpty();
		} catch (MalformedURLException e) {
			return false;
		}
	}

	public void clearMessages() {
		setErrorMessage(null);
		setMessage(MESSAGE);
	}

	/**
	 * Counts the operation as running until it completes; the returned future completes after that.
	 */
	public <T> CompletableFuture<T> registerOperation(CompletableFuture<T> operation) {
		// Counting and disabling happen before chaining. whenCompleteAsync still dispatches to
		// UIExecutor even for an already completed future, so the count goes up before it comes
		// down.
		running++;
		updateButtons();
		return operation.whenCompleteAsync((result, t) -> {
			running--;
			updateButtons();
		}, UIExecutor.getInstance());
	}

	public boolean isRunning() {
		return running > 0;
	}

	public void displayError(Throwable t) {
		setErrorMessage(getMessage(t));
	}

	public void displayError(String title, Throwable t) {
		setErrorMessage(title + ": " + getMessage(t));
	}

	/** The message of the failure a future or task ended with, unwrapped from its completion or execution wrapper. */
	public static String getMessage(Throwable t) {
		// Unwraps nested wrappers, e.g. CompletionException around ExecutionException around an
		// IOException "refused" gives "refused". A wrapper without a cause is kept as it is.
		while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
			t = t.getCause();
		}
		// Without a message the simple class name is shown, e.g. "NullPointerException".
		return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
	}

	public void setAccessKeyAndCloseTray(String key) {
		accessKey.setText(key);
		closeTray();
		updateButtons();
	}

	public void updateButtons() {
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok == null || ok.isDisposed()) {
			return;
		}
		// OK needs no pending operation, a valid URL and a non-blank key. Get Access Key depends
		// only on the pending count.
		ok.setEnabled(!isRunning() && isValidUrl() && !accessKey.getText().trim().isEmpty());
		getKey.setEnabled(!isRunning());
	}

	/**
	 * Redeclared so that classes of this package can call it, since Java's protected access
	 * includes the declaring class's package.
	 */
	@Override
	protected int convertVerticalDLUsToPixels(int dlus) {
		return super.convertVerticalDLUsToPixels(dlus);
	}

	@Override
	protected int convertHorizontalDLUsToPixels(int dlus) {
		return super.convertHorizontalDLUsToPixels(dlus);
	}
}
