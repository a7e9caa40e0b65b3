/*
 * Property editor for a URL field with two states in one HBox: a hyperlink with a "..." button,
 * and a text field with OK and Cancel. setView switches states by toggling the visible and managed
 * flags, and the text field's visibility is itself the edit-mode flag. updateData moves the value
 * between the issue and the controls. OK saves before returning to view, while Cancel only
 * reloads.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.IssueApplication;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.IssuePropertyEditor;
import com.torrinex.itol.db.PropertyClass;
import com.torrinex.jiraddin.IssueServiceImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class URLEditor implements IssuePropertyEditor {

	private static Logger log = Logger.getLogger("URLEditor");
	
	private enum ViewMode {
		VIEW,
		EDIT
	}
	
	private HBox box;
	private Hyperlink link;
	private TextField textField;
	private Button bnEdit;
	private Button bnOK;
	private Button bnCancel;
	
	private IssueServiceImpl srv;
	private Issue issue;
	private String propertyId;
	private PropertyClass pclass;

	public URLEditor(IssueServiceImpl srv, String propertyId) {
		this.box = new HBox();
		this.link = new Hyperlink();
		this.textField = new TextField();
		this.bnEdit = new Button("...");
		this.bnOK = new Button("OK");
		this.bnCancel = new Button("Cancel");
		this.srv = srv;
		this.propertyId = propertyId;
		init();
	}
	
	private void init() {
		link.setMaxWidth(Double.MAX_VALUE);
		// Clicking the link opens its text with IssueApplication.showDocument.
		link.setOnAction(event -> IssueApplication.showDocument(link.getText()));
		link.setFocusTraversable(false);
		HBox.setHgrow(link, Priority.ALWAYS);

		bnEdit = new Button("...");
		bnEdit.setOnAction(event -> startEditMode());
		HBox.setHgrow(textField, Priority.ALWAYS);

		bnOK = new Button("OK");
		bnOK.setOnAction(event -> endEditMode(true));
		// As the default and cancel buttons, OK fires on Enter and Cancel fires on Escape.
		bnOK.setDefaultButton(true);

		bnCancel = new Button("Cancel");
		bnCancel.setOnAction(event -> endEditMode(false));
		bnCancel.setCancelButton(true);

		box.setSpacing(8);
		box.getChildren().addAll(link, bnEdit, textField, bnOK, bnCancel);

		setView(ViewMode.VIEW);
	}

	private void endEditMode(boolean save) {
		// Saving must happen before setView, because updateData writes only while the text field
		// is visible.
		if (save) {
			updateData(save);
		}
		setView(ViewMode.VIEW);
		updateData(false);
		// Focus moves to the edit button after the layout switch has been processed.
		Platform.runLater(() -> bnEdit.requestFocus());
	}

	private void startEditMode() {
		setView(ViewMode.EDIT);
	}

	private void setView(ViewMode viewMode) {
		boolean editMode = viewMode == ViewMode.EDIT;
		
		// Managed is cleared as well as visible, so hidden controls take no space in the HBox.
		link.setManaged(!editMode);
		link.setVisible(!editMode);
		
		bnEdit.setManaged(!editMode);
		bnEdit.setVisible(!editMode);
		
		textField.setManaged(editMode);
		textField.setVisible(editMode);
		
		bnCancel.setManaged(editMode);
		bnCancel.setVisible(editMode);
		
		bnOK.setManaged(editMode);
		bnOK.setVisible(editMode);
		
		box.requestLayout();
	}

	public Node getNode() {
		return box;
	}

	public void setFocus() {
		if (textField.isVisible()) {
			textField.requestFocus();
		}
		else {
			bnEdit.requestFocus();
		}
	}

	public void updateData(boolean save) {
		if (issue != null) {
			if (save) {
				if (isEditMode()) {
					String url = textField.getText();
					issue.setPropertyString(propertyId, url);
				}
			}
			else {
				String url = issue.getPropertyString(propertyId, "");
				// In view mode an empty URL hides the link, leaving only the edit button; in edit
				// mode the link stays hidden.
				if (!isEditMode()) {
					link.setManaged(!url.isEmpty());
					link.setVisible(!url.isEmpty());
				}
				textField.setText(url);
				link.setText(url);
			}
		}
	}

	@Override
	public void setIssue(Issue issue) {
		// Leaves edit mode without saving, so text typed for the old issue is discarded before the
		// new issue is set.
		if (isEditMode()) {
			endEditMode(false);
		}
		this.issue = issue;
		try {
			this.pclass = srv.getPropertyClass(propertyId, issue);
		}
		catch (Exception e) {
			log.log(Level.WARNING, "Failed to get property class for propertyId=" + propertyId, e); 
		}
	}

	private boolean isEditMode() {
		// Edit mode is derived from the text field, which setView shows only in EDIT.
		return textField.isVisible();
	}

}
