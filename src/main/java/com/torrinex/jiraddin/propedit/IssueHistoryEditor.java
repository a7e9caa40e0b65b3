/*
 * Shows an issue's history in two tabs at the bottom of the pane, each holding a WebView with
 * comments or worklogs HTML. updateData(false) takes the CompletableFuture<History> stored in the
 * issue under "IssueProperty.History", or an empty History when there is none. When that
 * completes, it loads both HTML texts and picks the tab from the history flags on the FX thread.
 * updateData(true) does nothing, so nothing is ever written back.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.Globals;
import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.WebViewHelper;
import com.torrinex.itol.db.History;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.IssuePropertyEditor;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JiraConnection;

import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

public class IssueHistoryEditor implements IssuePropertyEditor {
	
	private static Logger log = Logger.getLogger("IssueHistoryEditor");
	private ResourceBundle resb = Globals.getResourceBundle();
	
	private IssueTaskPane taskPane;
	private Issue issue;
	
	private TabPane tabPane = new TabPane();
	private Tab tabComments = new Tab();
	private Tab tabWorklogs = new Tab();
	
	private WebView webviewComments = new WebView();
	private WebView webviewWorklogs = new WebView();
	
	public IssueHistoryEditor(IssueTaskPane taskPane, String propertyId, IssueServiceImpl srv, JiraConnection conn) {
		this.taskPane = taskPane;
		init();
	}
	
	private void init() {
		tabPane.setFocusTraversable(false);
		tabPane.setSide(Side.BOTTOM);
		
		tabComments.setClosable(false);
		tabComments.setText(resb.getString("IssueHistoryEditor.tabComments"));
		tabComments.setContent(makeWebViewTabNode(webviewComments));
		
		tabWorklogs.setClosable(false);
		tabWorklogs.setText(resb.getString("IssueHistoryEditor.tabWorklogs"));
		tabWorklogs.setContent(makeWebViewTabNode(webviewWorklogs));
		
		// Clicks inside each view are routed through WebViewHelper with the task pane.
		WebViewHelper.addClickHandlerToWebView(webviewComments, taskPane);
		WebViewHelper.addClickHandlerToWebView(webviewWorklogs, taskPane);
		
		tabPane.getTabs().addAll(tabComments, tabWorklogs);
	}

	private Node makeWebViewTabNode(WebView wv) {
		VBox box = new VBox();
		VBox.setVgrow(wv, Priority.ALWAYS);
		box.getChildren().add(wv);
		// Draws only a 1 px bottom border below the web view.
		box.setStyle("-fx-border-width: 0 0 1 0; -fx-border-color: #CFCFCF");
		return box;
	}

	public Node getNode() {
		return tabPane;
	}

	public void setFocus() {
		// Focus goes to the web view of whichever tab is selected.
		if (tabComments == tabPane.getSelectionModel().getSelectedItem()) {
			webviewComments.requestFocus();
		}
		else {
			webviewWorklogs.requestFocus();
		}
	}

	public void updateData(boolean save) {
		if (log.isLoggable(Level.FINE)) log.fine("updateData(" + save);
		
		if (!save) {
			CompletableFuture<History> fhistory = null;
			if (issue != null) {
				@SuppressWarnings("unchecked")
				CompletableFuture<History> issueHistory = (CompletableFuture<History>) issue.getPropertyValue("IssueProperty.History", null);
				if (log.isLoggable(Level.FINE)) log.fine("issue.history=" + issueHistory);
				fhistory = issueHistory;
			}
			// With no issue or no stored future, an already completed future holding an empty
			// History lets the same rendering path run.
			if (fhistory == null) {
				fhistory = new CompletableFuture<History>();
				fhistory.complete(new History());
			}
			// If the future is already complete, the callback runs at once on the calling thread;
			// otherwise it runs on the completing thread. Platform.runLater moves the WebView and
			// tab updates onto the FX thread in both cases.
			fhistory.thenAccept(history -> {
				Platform.runLater(() -> {
					String comments = history.getCommentsHtml();
					String worklogs = history.getWorklogsHtml();
					webviewComments.getEngine().loadContent(comments);
					webviewWorklogs.getEngine().loadContent(worklogs);
					
					// Flag 2 selects the worklogs tab, otherwise the comments tab
					int selectIndex = (history.getFlags() & 2) != 0 ?  1 : 0;
					// E.g. flags 6: 6 & 2 = 2, so index 1 (worklogs); flags 5: 5 & 2 = 0, so index
					// 0 (comments).
					tabPane.getSelectionModel().select(selectIndex);
				});
			});
		}
		if (log.isLoggable(Level.FINE)) log.fine(")updateData");
	}

	@Override
	public void setIssue(Issue issue) {
		// Only stores the issue; the views change on the next updateData(false).
		this.issue = issue;
	}
	
}
