/*
 * Tests the repository view of a Java project. The helpers drop elements through a
 * PropertiesTransfer round trip, list element names, and select an element to run one of the
 * view's actions on it. The tree holds pages at its top level and elements as their children, and
 * both the listing and the selection read only that second level. Each test first calls show,
 * which sets the three fields that the helpers use.
 */
package com.torlelin.stae.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.repo.Obj;
import com.torlelin.cloud.v2.repo.Page;
import com.torlelin.stae.WB;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class RepositoryViewTest {
	/**
	 * These fields are set by show and are null until it runs.
	 */
	private RepositoryView view;
	private TreeViewer viewer;
	private IProject project;

	/**
	 * Drops a single EditText whose only key is "id".
	 */
	private void drop(IProject project, String id) {
		drop(project, List.of("id"), "{\"nodeName\":\"EditText\",\"id\":\"" + id
				+ "\",\"class\":\"android.widget.EditText\",\"x\":10,\"y\":10,\"width\":100,\"height\":40}");
	}

	private void drop(IProject project, List<String> keys, String json) {
		// The element is dropped onto the "Login" page with the "NATIVE" context.
		TransferObj dropped = new TransferObj(project, "Login", keys, json, "NATIVE");
		// Serializing and parsing the object again feeds the view what a drag would carry; the
		// call is async because addToRepository opens a naming dialog.
		WB.async(() -> view.addToRepository(PropertiesTransfer.fromByteArray(PropertiesTransfer.toByteArray(dropped))));
		ElementNameApprovalDialog dialog = WB.window(ElementNameApprovalDialog.class);
		WB.press(dialog, "OK");
		// Waits until the shell is gone so the next drop does not find this dialog.
		WB.waitUntil("the dialog to close", () -> dialog.getShell() == null);
	}

	private List<String> elements() {
		WB.select(project);
		return WB.sync(() -> {
			viewer.expandAll();
			// Collects the children of every top-level item, in tree order.
			return Stream.of(viewer.getTree().getItems()).flatMap(i -> Stream.of(i.getItems()))
					.map(i -> ((Obj) i.getData()).getName()).collect(Collectors.toList());
		});
	}

	private void act(String action, String element) {
		WB.select(project);
		WB.run(() -> {
			viewer.expandAll();
			Obj obj = Stream.of(viewer.getTree().getItems()).flatMap(i -> Stream.of(i.getItems()))
					.map(i -> (Obj) i.getData()).filter(o -> o.getName().equals(element)).findFirst().get();
			viewer.setSelection(new StructuredSelection(obj));
		});
		// Async because some actions open dialogs that the caller then handles.
		WB.async(() -> ((Action) WB.field(view, action)).run());
	}

	private void show(String projectName) throws Exception {
		project = WB.javaProject(projectName).getProject();
		WB.select(project);
		// showView returns the view part, which is cast to RepositoryView.
		view = (RepositoryView) WB.sync(() -> WB.page().showView(RepositoryView.ID));
		viewer = WB.field(view, "viewer");
	}

	@Test
	void addsEditsMovesAndDeletesElements() throws Exception {
		show("repository");
		drop(project, "user");
		drop(project, "password");
		// Expects exactly one top-level Page holding both dropped elements.
		WB.waitUntil("the page and its elements", () -> viewer.getTree().getItemCount() == 1
				&& viewer.getTree().getItem(0).getData() instanceof Page && elements().size() == 2);
		List<String> before = elements();

		// Moving the first element down swaps the two, and moving it up restores the order saved
		// in before.
		act("downAction", before.get(0));
		WB.waitUntil("the move down", () -> elements().equals(List.of(before.get(1), before.get(0))));
		act("upAction", before.get(0));
		WB.waitUntil("the move up", () -> elements().equals(before));

		act("openAction", "user");
		ObjectDialog dialog = WB.window(ObjectDialog.class);
		WB.run(() -> ((Text) WB.field(dialog, "name")).setText("Login.userName"));
		WB.press(dialog, "OK");
		// The dialog either closes or shows an error; the next line requires that no error is
		// shown.
		WB.waitUntil("the object dialog", () -> dialog.getShell() == null || dialog.getErrorMessage() != null);
		assertNull(WB.sync(dialog::getErrorMessage));
		// Refreshes on each poll until the renamed element appears as "userName".
		WB.waitUntil("the rename", () -> {
			((Action) WB.field(view, "refreshTableAction")).run();
			return elements().contains("userName");
		});

		act("deleteAction", "password");
		WB.waitUntil("the delete", () -> elements().equals(List.of("userName")));
		// Deleting leaves a single member in the repo folder.
		assertEquals(1, project.getFolder("repo").members().length);
	}

	@Test
	void editsAnAttributeXpathWhoseValueHoldsAnApostropheAndTheWordAnd() throws Exception {
		show("repositoryXpath");
		drop(project, List.of("id", "text"), "{\"nodeName\":\"Button\",\"id\":\"terms\",\"text\":\"Don't sign in and out\","
				+ "\"x\":10,\"y\":10,\"width\":100,\"height\":40}");
		WB.waitUntil("the element", () -> elements().equals(List.of("terms")));

		act("openAction", "terms");
		ObjectDialog dialog = WB.window(ObjectDialog.class);
		String expression = WB.sync(() -> ((Text) WB.field(dialog, "expression")).getText());
		assertTrue(WB.sync(() -> ((Button) WB.field(dialog, "modeXpathProps")).getSelection()), expression);
		XPathFactory.newInstance().newXPath().compile(expression);
		WB.press(dialog, "Cancel");
	}
}
