/*
 * Property editor for a Jira text property that shows the value as a rendered HTML preview next to
 * a "..." button. Pressing the button pushes a full IssueEditorTextAreaJira pane onto the task
 * pane's property grid. The back button in that pane's toolbar writes the text to the issue, pops
 * the grid and re-renders the preview. The edit-mode flag guards endEditMode, so the grid is
 * popped only after a matching push. setIssue must run before editing, because the pane title
 * comes from the property class it loads.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.Globals;
import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.PropertyGridView;
import com.torrinex.itol.WebViewHelper;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.IssuePropertyEditor;
import com.torrinex.itol.db.ProgressCallbackImpl;
import com.torrinex.itol.db.PropertyClass;
import com.torrinex.jiraddin.IssueHistoryHelper;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.FieldClass;

import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

public class IssueTextAreaEditorCustomProperty implements IssuePropertyEditor {

	private HBox view_hbox;
	private Button view_bnEdit;
	private Button edit_bnBack;
	private WebView wvPreview = new WebView();
	private VBox boxPreview = new VBox();
	private IssueEditorTextAreaJira edit_textAreaComment;

	/**
	 * The preview grows by PREVIEW_HEIGHT_MIN for each estimated line and is capped at
	 * PREVIEW_HEIGHT_MAX, which is at most four lines.
	 */
	private final static double PREVIEW_HEIGHT_MIN = 25.0;
	private final static double PREVIEW_HEIGHT_MAX = 100.0;

	private ResourceBundle resb = Globals.getResourceBundle();

	private IssueTaskPane taskPane;
	private JiraConnection conn;
	private IssueServiceImpl srv;
	private String propertyId;
	private PropertyClass pclass;
	/**
	 * Read and written only through isEditMode and setEditMode.
	 */
	private boolean editMode_accessWithGetSet;

	public IssueTextAreaEditorCustomProperty(IssueTaskPane taskPane, String propertyId, IssueServiceImpl srv, JiraConnection conn) {
		this.taskPane = taskPane;
		this.conn = conn;
		this.srv = srv;
		this.propertyId = propertyId;
		init();
	}

	private void init() {
		String bnBackCaption = "< " + resb.getString("IssuePropertyEditorJira.buttonBack");
		edit_bnBack = new Button(bnBackCaption);
		edit_bnBack.setCancelButton(true);
		// Back leaves edit mode and keeps the text; as the cancel button it also fires on Escape.
		edit_bnBack.setOnAction(event -> endEditMode(true));
		edit_bnBack.getStyleClass().add("sub-prop-back");

		edit_textAreaComment = new IssueEditorTextAreaJira(taskPane, propertyId, srv, conn);
		// Index 0 puts the back button first in the editor's toolbar.
		edit_textAreaComment.insertToolBarButton(0, edit_bnBack);

		view_hbox = new HBox();
		// Starts one line tall until updatePreview computes a height from the text.
		view_hbox.setPrefHeight(PREVIEW_HEIGHT_MIN);
		view_hbox.setMaxHeight(PREVIEW_HEIGHT_MIN);
		view_hbox.setSpacing(8);

		wvPreview.setPrefHeight(PREVIEW_HEIGHT_MAX);
		wvPreview.setMaxHeight(PREVIEW_HEIGHT_MAX);
		wvPreview.setFocusTraversable(false);
		WebViewHelper.addClickHandlerToWebView(wvPreview, taskPane);
		VBox.setVgrow(wvPreview, Priority.ALWAYS);
		boxPreview.getChildren().add(wvPreview);
		boxPreview.setStyle("-fx-border-width: 1; -fx-border-color: #CFCFCF");
		HBox.setHgrow(boxPreview, Priority.ALWAYS);
		

		view_bnEdit = new Button();
		view_bnEdit.setText("...");
		view_bnEdit.setOnAction(event -> startEditMode());

		view_hbox.getChildren().addAll(boxPreview, view_bnEdit);
	}

	private void startEditMode() {
		// Deferred to the FX thread. The focus request is deferred once more so that it reaches
		// the editor after the pushed pane is in the scene.
		Platform.runLater(() -> {
			String title = pclass.getName();
			Node editorPane = edit_textAreaComment.getNode();
			PropertyGridView propGridView = taskPane.getPropGridView();
			propGridView.pushPropertyGrid(editorPane, title, new Insets(0));
			setEditMode(true);
			// Loads the issue's current text into the editor once the pane is shown.
			edit_textAreaComment.updateData(false);
			Platform.runLater(() -> edit_textAreaComment.setFocus());
		});
	}

	private void endEditMode(boolean save) {
		if (isEditMode()) {
			if (save) {
				// Writes the editor text into the issue before leaving edit mode, then reloads
				// from the issue so that the editor and the preview show what was stored.
				updateData(true);
			}
			setEditMode(false);
			updateData(false);
			PropertyGridView propGridView = taskPane.getPropGridView();
			propGridView.popPropertyGrid();
			Platform.runLater(() -> {
				updatePreview();
				view_bnEdit.requestFocus();
			});
		}
	}

	private void updatePreview() {

		// The preview reads from the issue, not from the editor, so unsaved edits are not shown.
		Issue issue = edit_textAreaComment.getIssue();
		String text = issue.getPropertyString(propertyId, "");

		// Clears the old content at once so that a stale preview does not stay visible while
		// rendering runs.
		wvPreview.getEngine().loadContent("");
		CompletableFuture<String> fhtml = IssueHistoryHelper.renderComment(conn, issue, text, IssueHistoryHelper.RESOLVE_ATTACHMENTS, new ProgressCallbackImpl());
		fhtml.thenApply(html -> {
			Platform.runLater(() -> {
				double ht = computePreviewHeight(text);
				view_hbox.setPrefHeight(ht);
				view_hbox.setMaxHeight(ht);
				// Empty text hides the bordered box and removes it from layout, leaving only the
				// edit button.
				boxPreview.setVisible(!text.isEmpty());
				boxPreview.setManaged(!text.isEmpty());
				if (!text.isEmpty()) {
					wvPreview.getEngine().loadContent(html);
				}
			});
			return null;
		});
	}

	/**
	 * Estimates wrapped lines at 40 characters per row. With no newline, 100 trimmed characters
	 * give 100/40 = 2 lines and a height of 50. Newlines add to the count, and the loop stops once
	 * the count reaches 3 or no further newline follows. Empty text counts as one line (25), and
	 * every result is capped at 100.
	 */
	private double computePreviewHeight(String text) {
		final int MAX_CHARS_PER_ROW = 40;
		text = text.trim();
		int nbOfLines = text.length() / MAX_CHARS_PER_ROW;
		int p = text.indexOf('\n');
		while (p >= 0 && nbOfLines < 3) {
			nbOfLines++;
			int e = text.indexOf('\n', p+1);
			if (e < 0) break;
			int d = e - p;
			int autoLf = d / MAX_CHARS_PER_ROW;
			nbOfLines += autoLf;
		}
		if (nbOfLines == 0) nbOfLines = 1;
		return Math.min(nbOfLines * PREVIEW_HEIGHT_MIN, PREVIEW_HEIGHT_MAX);
	}
	
	public Node getNode() {
		return view_hbox;
	}

	public void setFocus() {
		view_bnEdit.requestFocus();
	}

	@Override
	public void setIssue(Issue issue) {
		edit_textAreaComment.setIssue(issue);
		try {
			pclass = (FieldClass) srv.getPropertyClass(propertyId, issue);
		} catch (Exception e) {
		}
	}

	public void updateData(boolean save) {
		edit_textAreaComment.updateData(save);
		// Loading, unlike saving, also refreshes the preview from the issue.
		if (!save) {
			updatePreview();
		}
	}

	protected void setEditMode(boolean b) {
		editMode_accessWithGetSet = b;
	}

	protected boolean isEditMode() {
		return editMode_accessWithGetSet;
	}

}
