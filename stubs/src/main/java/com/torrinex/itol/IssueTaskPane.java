// Stand-in for the host application's class com.torrinex.itol.IssueTaskPane (the host is not in this repo).
package com.torrinex.itol;

import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.IssuePropertyEditor;
import com.torrinex.itol.db.IssueService;
import com.torrinex.itol.db.ProgressCallback;
import com.torrinex.itol.db.ProgressCallbackImpl;
import com.torrinex.itol.db.PropertyClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * The pane of one issue: its property grid view and a progress bar below, plus the attachments
 * that the text editors add files to. showIssue fills the grid with the add-in's editors and
 * saveIssue sends their values, as the host does.
 */
public class IssueTaskPane extends BorderPane {

	private static final Logger log = Logger.getLogger("IssueTaskPane");

	private final IssueService issueService;
	private final PropertyGridView propGridView = new PropertyGridView();
	private final Attachments attachments = new Attachments(this);
	private final ProgressBar progressBar = new ProgressBar(0);
	private final Label lbProgress = new Label();
	private volatile Issue issue;
	/** The properties shown, by ID, with their editor (null: shown as text). */
	private final Map<String, IssuePropertyEditor> shown = new LinkedHashMap<>();

	public IssueTaskPane(IssueService issueService, Issue issue) {
		this.issueService = issueService;
		this.issue = issue;
		HBox status = new HBox(8, lbProgress, progressBar);
		status.setPadding(new Insets(4, 8, 4, 8));
		progressBar.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(progressBar, Priority.ALWAYS);
		setCenter(propGridView);
		setBottom(status);
	}

	public IssueService getIssueService() {
		return issueService;
	}

	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	/**
	 * Shows the issue in the property grid: Description, Notes and History, then the properties of
	 * getPropertyDisplayOrder. Each property with a class gets its editor from getPropertyEditor, or
	 * its value as text. Call on the FX thread.
	 */
	public void showIssue(Issue issue) throws Exception {
		setIssue(issue);
		shown.clear();
		GridPane grid = new GridPane();
		grid.setHgap(8);
		grid.setVgap(6);
		grid.setPadding(PropertyGridView.DEFAULT_PADDING);
		ColumnConstraints colName = new ColumnConstraints();
		colName.setMinWidth(Region.USE_PREF_SIZE);
		ColumnConstraints colValue = new ColumnConstraints(0, 0, Double.MAX_VALUE, Priority.ALWAYS, HPos.LEFT, true);
		grid.getColumnConstraints().addAll(colName, colValue);
		List<String> ids = new ArrayList<>(List.of(Issue.DESCRIPTION, "IssueProperty.Notes", "IssueProperty.History"));
		ids.addAll(issueService.getPropertyDisplayOrder(issue));
		for (String id : ids) {
			PropertyClass pclass = issueService.getPropertyClass(id, issue);
			if (pclass == null || shown.containsKey(id)) {
				continue;
			}
			IssuePropertyEditor editor = issueService.getPropertyEditor(this, issue, id);
			Node node;
			if (editor != null) {
				editor.setIssue(issue);
				editor.updateData(false);
				node = editor.getNode();
				if (id.equals("IssueProperty.History")) {
					((Region) node).setPrefHeight(200); // its web views would take 600
				}
			}
			else {
				node = new Label(toText(issue.getPropertyValue(id, "")));
			}
			shown.put(id, editor);
			Label lbName = new Label(pclass.getName());
			GridPane.setValignment(lbName, VPos.TOP);
			grid.addRow(shown.size() - 1, lbName, node);
		}
		ScrollPane scroll = new ScrollPane(grid);
		scroll.setFitToWidth(true);
		propGridView.setPropertyGrid(scroll);
	}

	private static String toText(Object value) {
		return value instanceof Collection ? ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(", ")) : String.valueOf(value);
	}

	/**
	 * The editor shown for the property, null if none.
	 */
	public IssuePropertyEditor getEditor(String propertyId) {
		return shown.get(propertyId);
	}

	/**
	 * Stores every editor's value in the issue (call on the FX thread), then sends the shown
	 * properties, the notes visibility, the attachments
	 * and the worklog with updateIssue in the background. The future gives the issue read back and
	 * adds the warnings to the list; the caller shows them.
	 */
	public CompletableFuture<Issue> saveIssue(List<String> warnings, List<Runnable> actions) {
		Issue iss = issue;
		shown.values().stream().filter(e -> e != null).forEach(e -> e.updateData(true));
		List<String> modified = new ArrayList<>(shown.keySet());
		modified.addAll(List.of("IssueProperty.NotesVisibility", Issue.ATTACHMENTS, "worklog"));
		ProgressCallback cb = createProgressCallback("Save");
		return CompletableFuture.supplyAsync(() -> {
			try {
				Issue ret = issueService.updateIssue(iss, modified, warnings, actions, cb);
				cb.setFinished();
				return ret;
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	public PropertyGridView getPropGridView() {
		return propGridView;
	}

	/**
	 * Dropped and pasted files, added to the issue shown.
	 */
	public Attachments getAttachments() {
		return attachments;
	}

	/**
	 * A callback whose progress the pane's progress bar shows, with the name beside it while
	 * running.
	 */
	public ProgressCallback createProgressCallback(String name) {
		return new ProgressCallbackImpl(name) {
			@Override
			protected void progressChanged(double fraction) {
				Platform.runLater(() -> {
					lbProgress.setText(fraction < 1 ? getName() : "");
					progressBar.setProgress(fraction);
				});
			}
		};
	}

	/**
	 * Logs the text and shows it in an error box, from any thread.
	 */
	public void showMessageBoxError(String text) {
		log.severe(text);
		Runnable show = () -> {
			Alert alert = new Alert(Alert.AlertType.ERROR, text, ButtonType.OK);
			if (getScene() != null && getScene().getWindow() != null) {
				alert.initOwner(getScene().getWindow());
			}
			alert.show();
		};
		if (Platform.isFxApplicationThread()) {
			show.run();
		}
		else {
			Platform.runLater(show);
		}
	}
}
