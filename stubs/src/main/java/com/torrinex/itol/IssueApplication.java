// Stand-in for the host application's class com.torrinex.itol.IssueApplication (the host is not in this repo).
package com.torrinex.itol;

import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.Profile;
import com.torrinex.itol.db.ProgressCallbackImpl;
import com.torrinex.jiraddin.IssueServiceImpl;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import standin.jira.JiraStandIn;

/**
 * The host application. Its main does the host's part for one issue: it connects the add-in and
 * opens a window with the issue's task pane and a Save button.
 */
public class IssueApplication {

	private static final Logger log = Logger.getLogger("IssueApplication");

	/**
	 * Arguments: [JIRA-URL USER PASSWORD] (ISSUE-KEY | SUBJECT DESCRIPTION). Without a URL the
	 * Jira stand-in is started in this JVM and its seed user alice is used; without an issue,
	 * DEMO-1 is shown.
	 */
	public static void main(String[] args) throws Exception {
		List<String> rest = new ArrayList<>(Arrays.asList(args));
		Profile profile = new Profile();
		if (!rest.isEmpty() && rest.get(0).matches("https?://.*")) {
			profile.setServiceUrl(rest.remove(0));
			profile.setUserName(rest.remove(0));
			profile.setEncryptedPassword(rest.remove(0));
		}
		else {
			JiraStandIn jira = JiraStandIn.start(0);
			profile.setServiceUrl(jira.getBaseUrl());
			profile.setUserName("alice");
			profile.setEncryptedPassword("alice-pw");
		}
		profile.setTempDir(Files.createTempDirectory("jiraddin").toString());
		Globals.getAppInfo().getConfig().setCurrentProfile(profile);
		IssueServiceImpl srv = new IssueServiceImpl(new File(profile.getTempDir()), new ArrayList<>());
		srv.setProfile(profile);
		srv.initialize(new ProgressCallbackImpl("Connect"));
		Issue issue;
		if (rest.size() >= 2) {
			issue = srv.createIssue(rest.get(0), rest.get(1), null, null, new ProgressCallbackImpl());
			srv.validateIssue(issue);
		}
		else {
			issue = srv.readIssue(rest.isEmpty() ? "DEMO-1" : rest.get(0), new ProgressCallbackImpl());
		}
		Platform.startup(() -> {
			try {
				IssueTaskPane taskPane = new IssueTaskPane(srv, issue);
				taskPane.showIssue(issue);
				Button bnSave = new Button("Save");
				bnSave.setOnAction(e -> save(taskPane, bnSave));
				taskPane.setTop(bnSave);
				Stage stage = new Stage();
				stage.setTitle(issue.isNew() ? "New issue" : issue.getId());
				stage.setScene(new Scene(taskPane, 720, 1000));
				stage.setOnHidden(e -> System.exit(0));
				stage.show();
			}
			catch (Exception e) {
				log.log(Level.SEVERE, "Failed to show " + issue, e);
				System.exit(1);
			}
		});
	}

	private static void save(IssueTaskPane taskPane, Button bnSave) {
		List<String> warnings = new ArrayList<>();
		List<Runnable> actions = new ArrayList<>();
		bnSave.setDisable(true);
		taskPane.saveIssue(warnings, actions).whenComplete((issue, ex) -> Platform.runLater(() -> {
			bnSave.setDisable(false);
			try {
				if (ex != null) {
					throw ex;
				}
				taskPane.showIssue(issue);
				((Stage) taskPane.getScene().getWindow()).setTitle(issue.getId());
				if (!warnings.isEmpty()) {
					new Alert(Alert.AlertType.WARNING, String.join("\n", warnings), ButtonType.OK).show();
				}
				actions.forEach(Runnable::run);
			}
			catch (Throwable e) {
				log.log(Level.SEVERE, "Failed to save", e);
				taskPane.showMessageBoxError(String.valueOf(e.getCause() != null ? e.getCause().getMessage() : e));
			}
		}));
	}

	/**
	 * Opens the URL in the desktop's browser, in the background; without a browser it is only
	 * logged.
	 */
	public static void showDocument(String url) {
		log.info("showDocument(" + url + ")");
		CompletableFuture.runAsync(() -> {
			try {
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					Desktop.getDesktop().browse(new URI(url));
				}
				else {
					log.info("No desktop browser to show " + url);
				}
			}
			catch (Exception e) {
				log.log(Level.WARNING, "Failed to show " + url, e);
			}
		});
	}
}
