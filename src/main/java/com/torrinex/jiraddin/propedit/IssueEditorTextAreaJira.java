package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.Attachments;
import com.torrinex.itol.IssueApplication;
import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.IssuePropertyEditor;
import com.torrinex.itol.db.PropertyClass;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JiraConnection;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Wiki markup text editor for the description, the notes (a new comment) and other text
 * properties: a toolbar above an IssueTextArea. For the notes and the worklog the toolbar offers the
 * notes visibility choices.
 */
public class IssueEditorTextAreaJira implements IssuePropertyEditor {

	private static Logger log = Logger.getLogger("IssueEditorTextAreaJira");
	private static final String NOTES = "IssueProperty.Notes";
	private static final String NOTES_VISIBILITY = "IssueProperty.NotesVisibility";

	protected IssueTaskPane taskPane;
	protected IssueServiceImpl srv;
	protected JiraConnection conn;
	protected String propertyId;
	protected Issue issue;

	protected IssueTextArea textArea;
	protected ComboBox<IdName> cbAccess = new ComboBox<>();
	private HBox toolBar = new HBox();
	private VBox vbox = new VBox();

	public IssueEditorTextAreaJira(IssueTaskPane taskPane, String propertyId, IssueServiceImpl srv, JiraConnection conn) {
		this.taskPane = taskPane;
		this.propertyId = propertyId;
		this.srv = srv;
		this.conn = conn;
		textArea = new IssueTextArea(getAttachments());

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		boolean visibility = hasVisibility();
		cbAccess.setVisible(visibility);
		cbAccess.setManaged(visibility);
		Button bnHelp = new Button("?");
		bnHelp.setFocusTraversable(false);
		bnHelp.setOnAction(event -> IssueApplication.showDocument(conn.getHelpUrl()));
		toolBar.setSpacing(8);
		toolBar.setAlignment(Pos.CENTER_LEFT);
		toolBar.getChildren().addAll(spacer, cbAccess, bnHelp);

		VBox.setVgrow(textArea, Priority.ALWAYS);
		vbox.setSpacing(8);
		vbox.getChildren().addAll(toolBar, textArea);
	}

	private boolean isNotes() {
		return NOTES.equals(propertyId);
	}

	private boolean hasVisibility() {
		return isNotes() || "worklog".equals(propertyId);
	}

	private Attachments getAttachments() {
		return taskPane != null ? taskPane.getAttachments() : null;
	}

	/**
	 * Index 0 puts the button first, before the visibility choice and the help button.
	 */
	public void insertToolBarButton(int index, Button button) {
		toolBar.getChildren().add(index, button);
	}

	@Override
	public Node getNode() {
		return vbox;
	}

	@Override
	public void setFocus() {
		textArea.requestFocus();
	}

	public Issue getIssue() {
		return issue;
	}

	/**
	 * Drops and pastes go to the attachments the task pane currently shows. The visibility choices
	 * are those of the notes of the current issue.
	 */
	@Override
	public void setIssue(Issue issue) {
		this.issue = issue;
		textArea.setObservableAttachments(getAttachments());
		if (hasVisibility()) {
			List<IdName> items = List.of();
			try {
				PropertyClass pclass = srv.getPropertyClass(NOTES_VISIBILITY, issue);
				if (pclass != null && pclass.getSelectList() != null) {
					items = pclass.getSelectList();
				}
			}
			catch (Exception e) {
				log.log(Level.WARNING, "Failed to read the notes visibility choices.", e);
			}
			cbAccess.getItems().setAll(items);
		}
	}

	@Override
	public void updateData(boolean save) {
		updateTextArea(save);
		updateVisibility(save);
	}

	/**
	 * save=true stores the text under the property ID if it changed, false shows the stored text.
	 */
	protected void updateTextArea(boolean save) {
		if (issue != null) {
			String stored = issue.getPropertyString(propertyId, "");
			if (!save) {
				textArea.setText(stored);
			}
			else if (!textArea.getText().equals(stored)) {
				issue.setPropertyValue(propertyId, textArea.getText());
			}
		}
	}

	/**
	 * Only for the notes. Loading selects the stored visibility, or the first choice if there is
	 * none; saving stores the selected IdName.
	 */
	protected void updateVisibility(boolean save) {
		if (issue == null || !isNotes()) {
			return;
		}
		if (save) {
			IdName idn = cbAccess.getSelectionModel().getSelectedItem();
			if (idn != null) {
				issue.setPropertyValue(NOTES_VISIBILITY, idn);
			}
		}
		else {
			String id = issue.getPropertyString(NOTES_VISIBILITY, "");
			List<IdName> items = cbAccess.getItems();
			IdName idn = items.stream().filter(item -> item.getId().equals(id)).findFirst().orElse(items.isEmpty() ? null : items.get(0));
			cbAccess.getSelectionModel().select(idn);
		}
	}
}
