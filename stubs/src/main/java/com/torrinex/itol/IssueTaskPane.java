// Stand-in for the host application's class com.torrinex.itol.IssueTaskPane (the host is not in this repo).
package com.torrinex.itol;

import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.IssueService;
import com.torrinex.itol.db.ProgressCallback;
import com.torrinex.itol.db.ProgressCallbackImpl;

import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * The pane of one issue: its property grid view and a progress bar below, plus the attachments
 * that the text editors add files to.
 */
public class IssueTaskPane extends BorderPane {

	private static final Logger log = Logger.getLogger("IssueTaskPane");

	private final IssueService issueService;
	private final PropertyGridView propGridView = new PropertyGridView();
	private final Attachments attachments = new Attachments(this);
	private final ProgressBar progressBar = new ProgressBar(0);
	private final Label lbProgress = new Label();
	private volatile Issue issue;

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
