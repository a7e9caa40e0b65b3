/*
 * Editor for project components. Its suggestion table shows name, description, lead and assignee.
 * Suggestions are built lazily by the first getSuggest call after setIssue, and setIssue clears
 * the cached instance. initSuggest reads the project's components and maps each select-list entry
 * to the matching full Component. If no match is found, it builds a Component from the IdName
 * instead.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.DefaultSuggest;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.Suggest;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.Component;
import com.torrinex.jiraddin.data.Components;
import com.torrinex.jiraddin.data.FieldClass;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class IssueComponentEditor extends IssuePropertyEditorJira {
	private static Logger log = Logger.getLogger("IssueComponentEditor");
	private Suggest<Component> suggest;

	public IssueComponentEditor(IssueTaskPane taskPane, String propertyId, IssueServiceImpl srv, JiraConnection conn) {
		super(taskPane, propertyId, srv, conn);
	}

	@Override
	public void setIssue(Issue issue) {
		super.setIssue(issue);
		// Drops cached suggestions so the next getSuggest rebuilds them for the new issue.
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
		TableColumn<Component, String> columnDescription = new TableColumn<>(resb.getString("IssuePropertyEditorJira.component.description"));
		columnDescription.setCellValueFactory(new PropertyValueFactory<>("description"));
		TableColumn<Component, String> columnLead = new TableColumn<>(resb.getString("IssuePropertyEditorJira.component.lead"));
		// PropertyValueFactory resolves each name to a bean getter, e.g. "leadName" to
		// getLeadName.
		columnLead.setCellValueFactory(new PropertyValueFactory<>("leadName"));
		TableColumn<Component, String> columnAssignee = new TableColumn<>(resb.getString("IssuePropertyEditorJira.component.assignee"));
		columnAssignee.setCellValueFactory(new PropertyValueFactory<>("assigneeName"));
		tableView.getColumns().addAll(columnId, columnName, columnDescription, columnLead, columnAssignee);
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
		// The same search field is returned whatever the value or field class.
		return "component";
	}
	
	private void initSuggest() {
		// If loading fails, suggestions are built over this empty list rather than left null.
		List<Component> allowedValues = new ArrayList<Component>(0);
		try { 
			// Uses the issue and pclass set by setIssue, so getSuggest must not be called before
			// setIssue.
			Components all = srv.getProjectComponents(issue, taskPane.createProgressCallback("Project components"));
			allowedValues = pclass.getSelectList().stream().map(idn -> {
				Component value = all.get(idn.getId());
				return value != null ? value : new Component(idn);
			}).collect(Collectors.toList());
		}
		catch (Exception e) {
			log.log(Level.WARNING, "Failed to assing issue to editor.", e);
		}
		
		// Each component's text is its four fields joined by commas, e.g. "Backend,Server
		// code,lead,assignee".
		suggest = new DefaultSuggest<>(allowedValues, (Component value) -> {
			return value.getName() + "," + value.getDescription() + "," + value.getLeadName() + "," + value.getAssigneeName();
		});
	}
}
