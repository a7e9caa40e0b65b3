package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.Issue;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.JiraFixture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/** Runs UI actions on the FX thread and finds nodes, for the editor tests. */
final class Fx {

	static {
		try {
			Platform.startup(() -> { });
		}
		catch (IllegalStateException e) {
			// already started
		}
		Platform.setImplicitExit(false);
	}

	private static Stage stage;

	private Fx() {
	}

	/** Runs on the FX thread and waits for the result. */
	static <T> T call(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	/** An action on the FX thread, which may throw. */
	interface Action {
		void run() throws Exception;
	}

	/** Runs on the FX thread and waits for it. */
	static void run(Action a) throws Exception {
		call(() -> {
			a.run();
			return null;
		});
	}

	/** Waits until the value, read on the FX thread, passes the test. */
	static <T> T until(Supplier<T> value, Predicate<T> test) throws Exception {
		for (int i = 0; i < 200; i++) {
			T v = call(value::get);
			if (call(() -> test.test(v))) { // nodes are read on the FX thread only
				return v;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out, last " + call(value::get));
	}

	/** A task pane in a scene showing the issue, as the host makes it. */
	static IssueTaskPane pane(IssueServiceImpl srv, Issue issue) throws Exception {
		return call(() -> {
			IssueTaskPane pane = new IssueTaskPane(srv, issue);
			stage = stage != null ? stage : new Stage();
			stage.setScene(new Scene(pane, 700, 900));
			stage.show();
			pane.showIssue(issue);
			return pane;
		});
	}

	/** A task pane showing the issue read by the service. */
	static IssueTaskPane pane(IssueServiceImpl srv, String key) throws Exception {
		return pane(srv, srv.readIssue(key, JiraFixture.cb()));
	}

	/** The task pane's saveIssue, with the issue read back. */
	static Issue save(IssueTaskPane pane) throws Exception {
		List<String> warnings = new ArrayList<>();
		Issue ret = call(() -> pane.saveIssue(warnings, new ArrayList<>())).get(30, TimeUnit.SECONDS);
		if (!warnings.isEmpty()) {
			throw new AssertionError(warnings.toString());
		}
		return ret;
	}

	/** Nodes under the root (ScrollPane contents too) of the class that pass the test. */
	static <T extends Node> List<T> all(Node root, Class<T> cls, Predicate<T> test) {
		List<T> ret = new ArrayList<>();
		if (cls.isInstance(root) && test.test(cls.cast(root))) {
			ret.add(cls.cast(root));
		}
		List<Node> children = root instanceof ScrollPane ? List.of(((ScrollPane) root).getContent())
				: root instanceof Parent ? ((Parent) root).getChildrenUnmodifiable() : List.of();
		children.forEach(child -> ret.addAll(all(child, cls, test)));
		return ret;
	}

	static <T extends Node> T first(Node root, Class<T> cls, Predicate<T> test) {
		return all(root, cls, test).get(0);
	}

	static Button button(Node root, String text) {
		return first(root, Button.class, b -> b.getText().equals(text));
	}

	/** The page pushed last, or the grid. */
	static Node page(IssueTaskPane pane) {
		return pane.getPropGridView().getCenter();
	}

	/**
	 * Opens the edit mode of the editor ("...", unless the property is null: already open) and waits
	 * for the first node of the class on its page that passes the test.
	 */
	static <T extends Node> T open(IssueTaskPane pane, String propertyId, Class<T> cls, Predicate<T> test) throws Exception {
		if (propertyId != null) {
			run(() -> button(pane.getEditor(propertyId).getNode(), "...").fire());
		}
		return until(() -> all(page(pane), cls, test), l -> !l.isEmpty()).get(0);
	}

	/**
	 * Opens the edit mode of a list editor ("..."), types the filter, waits for a row that passes the
	 * test, adds it with Space and goes back.
	 */
	static void choose(IssueTaskPane pane, String propertyId, String filter, Predicate<Object> row) throws Exception {
		TableView<?> table = open(pane, propertyId, TableView.class, t -> true);
		run(() -> first(page(pane), TextField.class, t -> true).setText(filter));
		until(() -> table.getItems().stream().anyMatch(row), b -> b);
		run(() -> {
			table.getSelectionModel().clearSelection();
			table.getItems().stream().filter(row).findFirst().ifPresent(item -> table.getSelectionModel().select(table.getItems().indexOf(item)));
			table.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.SPACE, false, false, false, false));
			back(pane);
		});
	}

	/** Opens the edit mode of the editor, removes the value whose link starts with the text, goes back. */
	static void remove(IssueTaskPane pane, String propertyId, String text) throws Exception {
		Hyperlink link = open(pane, propertyId, Hyperlink.class, h -> h.getText().startsWith(text));
		run(() -> {
			Parent row = link.getParent();
			first(row, Button.class, b -> row instanceof HBox || GridPane.getRowIndex(b).equals(GridPane.getRowIndex(link))).fire();
		});
		run(() -> back(pane));
	}

	/** Fires the back button of the page pushed last. */
	static void back(IssueTaskPane pane) {
		button(page(pane), "< Back").fire();
	}
}
