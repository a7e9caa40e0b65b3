/*
 * Editor for custom fields. The suggestion table shows only the name, with a hidden ID column.
 * Suggestions come from the field class's auto-completion suggest and are loaded lazily after
 * setIssue resets them. The browse search field is derived from the field id.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.Suggest;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.Component;
import com.torrinex.jiraddin.data.FieldClass;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class IssueCustomFieldEditor extends IssuePropertyEditorJira {
	private static Logger log = Logger.getLogger("IssueCustomFieldEditor");
	private Suggest<IdName> suggest;

	public IssueCustomFieldEditor(IssueTaskPane taskPane, String propertyId, IssueServiceImpl srv, JiraConnection conn) {
		super(taskPane, propertyId, srv, conn);
	}

	@Override
	public void setIssue(Issue issue) {
		super.setIssue(issue);
		// Clears cached suggestions so they are read again for the new issue.
		suggest = null;
	}

	@Override
	protected TableView makeTableSuggestions() {
		TableView<Component> tableView = new TableView<Component>();
		TableColumn<Component, String> columnId = new TableColumn<>("ID");
		columnId.setCellValueFactory(new PropertyValueFactory<>("id"));
		columnId.setVisible(false);
		TableColumn<Component, String> columnName = new TableColumn<>(resb.getString("IssuePropertyEditorJira.component.name"));
		columnName.setCellValueFactory(new PropertyValueFactory<>("name"));
		tableView.getColumns().addAll(columnId, columnName);
		setTableItemsForFilter(tableView, "");
		VBox.setVgrow(tableView, Priority.ALWAYS);
		return tableView;
	}
	
	@Override
	protected Suggest getSuggest() {
		if (suggest == null)
			initSuggest();
		return suggest;
	}
	
	@Override
	protected String getBrowseSearchField(FieldClass pclass, Object propValue) {
		String customfield_id = pclass.getId();
		// Uses the text after the last underscore, e.g. "customfield_10010" becomes "cf[10010]".
		// An id with no underscore is returned unchanged.
		int p = customfield_id.lastIndexOf('_');
		if (p >= 0) {
			try {
				String id = customfield_id.substring(p + 1);
				customfield_id = "cf[" + id + "]";
			}
			catch (Exception e) {
				log.log(Level.WARNING, "Missing ID in custom field " + customfield_id, e);
			}
		}
		return customfield_id;
	}

	@Override
	protected List getPropertyValues() {
		return super.getPropertyValues();
	}

	private void initSuggest() {
		try {
			FieldClass pclass = (FieldClass) srv.getPropertyClass(propertyId, issue);
			// If the lookup throws, suggest stays null, so the next getSuggest call tries
			// initSuggest again.
			suggest = pclass.getAutoCompletionSuggest();
		}
		catch (Exception e) {
			log.severe("Editor cannot use suggestions for custom field " + propertyId);
		}
	}
}
