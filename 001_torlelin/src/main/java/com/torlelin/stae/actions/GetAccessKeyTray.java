/*
 * Builds a tray beside a CloudLoginDialog that turns a user name and password into a cloud access
 * key in two steps: Connect loads the user's projects, then Get Key fetches the key for the chosen
 * project. Both requests go through dialog.registerOperation, and their results are applied on
 * UIExecutor. Editing either field discards loaded projects, so the project list always comes from
 * the credentials currently typed. The projects list and the combo items share indices, which
 * createAuthenticationWithProject relies on.
 */
package com.torlelin.stae.actions;

import com.torlelin.cloud.v2.BasicCloudAuthentication;
import com.torlelin.cloud.v2.BasicCloudAuthenticationWithProject;
import com.torlelin.cloud.v2.pojo.Project;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.ui.UIExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.dialogs.DialogTray;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class GetAccessKeyTray extends DialogTray {
    private Text user;
    private Text password;
    private Button connect;

    private Label projectLabel;
    private Combo project;
    /**
     * Projects from the last successful Connect, in the same order as the combo items; while it is
     * non-empty, Connect stays disabled.
     */
    private final List<Project> projects = new ArrayList<>();
    /** Counts edits of the URL and the fields, so a Connect reply for older input is dropped. */
    private int inputVersion;

    private Button getKey;
    /**
     * Owning dialog, which supplies the URL, messages, the running state and the place the fetched
     * key is sent.
     */
    private final CloudLoginDialog dialog;

    public GetAccessKeyTray(CloudLoginDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Pins the banner image to the top-right corner of the FormLayout parent and puts the title to
     * its left, inset by 4 dialog units. Returns the image label so the work area can be attached
     * below it.
     */
    private Control createTitleArea(Composite parent) {
        Display display = parent.getDisplay();
        Color background = JFaceColors.getBannerBackground(display);
        Color foreground = JFaceColors.getBannerForeground(display);

        parent.setBackground(background);

        final int verticalSpacing = dialog.convertVerticalDLUsToPixels(4);
        final int horizontalSpacing = dialog.convertHorizontalDLUsToPixels(4);

        // label image
        Label titleImageLabel = new Label(parent, SWT.CENTER);
        titleImageLabel.setBackground(background);
        titleImageLabel.setImage(JFaceResources.getImage(TitleAreaDialog.DLG_IMG_TITLE_BANNER));

        FormData imageData = new FormData();
        imageData.top = new FormAttachment(0, 0);
        imageData.right = new FormAttachment(100, 0);
        titleImageLabel.setLayoutData(imageData);

        // title
        Label titleLabel = new Label(parent, SWT.LEFT);
        JFaceColors.setColors(titleLabel, foreground, background);
        titleLabel.setFont(JFaceResources.getBannerFont());
        titleLabel.setText("Please provide your login credentials");

        FormData titleData = new FormData();

        titleData.top = new FormAttachment(0, verticalSpacing);
        // Attaching the title's right edge to the image keeps the text from running under the
        // banner image.
        titleData.right = new FormAttachment(titleImageLabel);
        titleData.left = new FormAttachment(0, horizontalSpacing);
        titleLabel.setLayoutData(titleData);

        return titleImageLabel;
    }

    /**
     * Stretches a control to the parent's left, right and bottom edges, with its top edge just
     * below the given control.
     */
    private FormData resetWorkAreaAttachments(Control top) {
        FormData childData = new FormData();
        childData.top = new FormAttachment(top);
        childData.right = new FormAttachment(100, 0);
        childData.left = new FormAttachment(0, 0);
        childData.bottom = new FormAttachment(100, 0);
        return childData;
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite contents = new Composite(parent, SWT.NONE);
        contents.setLayout(new FormLayout());

        // title
        Control top = createTitleArea(contents);

        Composite container = new Composite(contents, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(resetWorkAreaAttachments(top));

        new Label(container, SWT.NONE).setText("User Name");
        user = new Text(container, SWT.BORDER);
        user.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        // Every edit calls inputChanged, which drops any loaded projects before re-checking
        // whether Connect may be enabled.
        user.addModifyListener(e -> inputChanged());
        user.setFocus();

        new Label(container, SWT.NONE).setText("Password");
        password = new Text(container, SWT.PASSWORD | SWT.BORDER);
        password.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        password.addModifyListener(e -> inputChanged());


        // Empty labels fill the first grid column so each button lines up under the input fields.
        new Label(container, SWT.NONE).setText("");
        connect = new Button(container, SWT.PUSH);
        connect.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        connect.setText("Connect");
        connect.setEnabled(false);
        connect.addListener(SWT.Selection, e -> connect());

        projectLabel = new Label(container, SWT.NONE);
        projectLabel.setText("Project");
        project = new Combo(container, SWT.PUSH);
        project.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        project.setEnabled(false);

        new Label(container, SWT.NONE).setText("");
        getKey = new Button(container, SWT.PUSH);
        getKey.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        getKey.setText("Get Key");
        getKey.setEnabled(false);
        getKey.addListener(SWT.Selection, e -> fetchAccessKey());

        return contents;
    }

    /**
     * Enables Connect only if the dialog's URL is valid and both fields hold non-whitespace text;
     * a password of three spaces keeps it disabled.
     */
    public void inputChanged() {
        inputVersion++;
        resetProjectList();
        String u = user.getText();
        String p = password.getText();
        connect.setEnabled(dialog.isValidUrl() && !u.trim().isEmpty() && !p.trim().isEmpty());
    }


    /**
     * The user name is trimmed, but the password is passed exactly as typed.
     */
    private BasicCloudAuthentication createAuthentication() {
        String u = user.getText().trim();
        String p = password.getText();
        return new BasicCloudAuthentication(u, p);
    }

    /**
     * Throws IllegalStateException when the combo index falls outside projects, e.g. -1 when
     * nothing is selected.
     */
    BasicCloudAuthenticationWithProject createAuthenticationWithProject() {
        int index = project.getSelectionIndex();
        if (index < 0 || index >= projects.size()) {
            throw new IllegalStateException("project not selected");
        }
        Project p = projects.get(index);
        return new BasicCloudAuthenticationWithProject(user.getText().trim(), password.getText(), p.getId(), p.getName());
    }

    private void connect() {
        dialog.clearMessages();
        int version = inputVersion;
        CompletableFuture<Project[]> operation = dialog.registerOperation(
                CloudProvider.checkConnection(dialog.getUrl(),
                        createAuthentication(),
                        cloud -> cloud.currentUser().getProjects()));
        // On failure the error is shown and projects ends up empty, so Connect can be tried again.
        // On success, any returned projects replace the old list. A reply for input edited since
        // is dropped.
        operation.whenCompleteAsync((projects, t) -> {
            if (version != inputVersion) {
                updateButtons();
                return;
            }
            if (t != null) {
                dialog.displayError(t);
            } else {
                dialog.setMessage("Login Successful!", IMessageProvider.INFORMATION);
            }
            this.projects.clear();
            if (projects != null && projects.length != 0) {
                Collections.addAll(this.projects, projects);
            }
            updateProjectList();
            updateButtons();
        }, UIExecutor.getInstance());
    }

    /**
     * The selected project is read here, when Get Key is pressed, before the request starts.
     */
    private void fetchAccessKey() {
        CompletableFuture<String> operation = dialog.registerOperation(
                CloudProvider.checkConnection(dialog.getUrl(),
                        createAuthenticationWithProject(),
                        cloud -> cloud.currentUser().getAccessKey()));
        // A non-null key goes to the dialog, which closes the tray. Otherwise any error is shown
        // and the buttons are refreshed for another attempt.
        operation.whenCompleteAsync((accessKey, t) -> {
            if (accessKey != null) {
                dialog.setAccessKeyAndCloseTray(accessKey);
            } else {
                if (t != null) {
                    dialog.displayError("Get Key", t);
                }
                updateButtons();
            }
        }, UIExecutor.getInstance());
    }

    /**
     * A non-empty list replaces the combo items, enables the combo and its label, and selects the
     * first entry if nothing is selected. An empty list clears and disables them, unless the combo
     * is already empty.
     */
    private void updateProjectList() {
        if (!projects.isEmpty()) {
            project.setItems(projects.stream().map(Project::getName).toArray(String[]::new));
            project.setEnabled(true);
            projectLabel.setEnabled(true);
            if (project.getSelectionIndex() < 0) {
                project.select(0);
            }
        } else if (project.getItemCount() != 0) {
            project.setItems(new String[0]);
            project.setEnabled(false);
            projectLabel.setEnabled(false);
        }
    }

    /**
     * Both buttons are disabled while the dialog reports an operation running. Get Key also needs
     * a selected project, and the dialog's own buttons are refreshed last.
     */
    void updateButtons() {
        boolean running = dialog.isRunning();
        connect.setEnabled(!running && projects.isEmpty());
        getKey.setEnabled(!running && isProjectSelected());
        dialog.updateButtons();
    }

    public boolean isProjectSelected() {
        return (!projects.isEmpty() && project.getSelectionIndex() >= 0);
    }

    /**
     * Does nothing when no projects are loaded, so typing before the first Connect leaves the
     * combo and buttons alone.
     */
    public void resetProjectList() {
        if (!projects.isEmpty()) {
            projects.clear();
            updateProjectList();
            updateButtons();
        }
    }

}
