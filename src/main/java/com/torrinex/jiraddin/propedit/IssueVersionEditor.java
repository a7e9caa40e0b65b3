/*
 * Version picker for the Jira version fields, listing the project's versions in a table of name,
 * description, start date and release date. The suggestion source is built lazily from the
 * property class's select list, resolved against the project versions fetched through the service.
 * It is reset whenever a new issue is set, so the next lookup rebuilds it for that issue. The
 * editor also maps the field to the search field name used when browsing.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.DefaultSuggest;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.Suggest;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.FieldClass;
import com.torrinex.jiraddin.data.Version;
import com.torrinex.jiraddin.data.Versions;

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

public class IssueVersionEditor extends IssuePropertyEditorJira {

	private static Logger log = Logger.getLogger("IssueVersionEditor");

	private Suggest<Version> suggest;

	public IssueVersionEditor(IssueTaskPane taskPane, String propertyId, IssueServiceImpl srv, JiraConnection conn) throws Exception {
		super(taskPane, propertyId, srv, conn);
	}

	@Override
	public void setIssue(Issue issue) {
		super.setIssue(issue);
		// Dropping the cached suggestions makes getSuggest rebuild them for this issue's project.
		suggest = null;
	}

	@Override
	protected TableView makeTableSuggestions() {
		TableView<Version> tableView = new TableView<Version>();

		TableColumn<Version,String> columnId = new TableColumn<>("ID");
		columnId.setCellValueFactory(new PropertyValueFactory<>("id"));
		// The ID column is kept but hidden.
		columnId.setVisible(false);

		TableColumn<Version,String> columnName = new TableColumn<>(resb.getString("IssuePropertyEditorJira.version.name"));
		columnName.setCellValueFactory(new PropertyValueFactory<>("name"));
		columnName.setPrefWidth(150);

		TableColumn<Version,String> columnDescription = new TableColumn<>(resb.getString("IssuePropertyEditorJira.version.description"));
		columnDescription.setCellValueFactory(new PropertyValueFactory<>("description"));

		TableColumn<Version,String> columnStartDate = new TableColumn<>(resb.getString("IssuePropertyEditorJira.version.startDate"));
		columnStartDate.setCellValueFactory(new PropertyValueFactory<>("startDate"));
		columnStartDate.setPrefWidth(100);

		TableColumn<Version,String> columnReleaseDate = new TableColumn<>(resb.getString("IssuePropertyEditorJira.version.releaseDate"));
		columnReleaseDate.setCellValueFactory(new PropertyValueFactory<>("releaseDate"));
		columnReleaseDate.setPrefWidth(100);

		// Description takes the width left over after the fixed columns: 150 + 100 + 100 + 2 =
		// 352, so a 600 px table gives it 248.
		columnDescription.prefWidthProperty().bind(
				tableView.widthProperty().subtract(
						columnName.getPrefWidth() + columnStartDate.getPrefWidth() + columnReleaseDate.getPrefWidth() + 2));

		tableView.getColumns().addAll(columnId, columnName, columnDescription, columnStartDate, columnReleaseDate);

		// Fills the table with an empty filter before it is shown.
		setTableItemsForFilter(tableView, "");

		VBox.setVgrow(tableView, Priority.ALWAYS);

		return tableView;
	}

	@Override
	protected Suggest getSuggest() {
		if (suggest == null) {
			initSuggest();
		}
		return suggest;
	}


	@Override
	protected String getBrowseSearchField(FieldClass pclass, Object propValue) {
		// Any field other than fixVersions searches as affectedVersion.
		String ret = "affectedVersion";
		if (pclass.getId().equals("fixVersions")) {
			ret = "fixVersion";
		}
		return ret;
	}
	
	private void initSuggest() {
		List<Version> allowedValues = new ArrayList<>(0);
		try {
			Versions all = srv.getProjectVersions(issue, taskPane.createProgressCallback("Project versions"));
			List<Version> versions = pclass.getSelectList().stream()
					.map(idn -> {
						// A select-list entry missing from the project versions still becomes a
						// Version built from that entry, so it is still offered.
						Version value = all.get(idn.getId());
						return (value != null) ? value : new Version(idn);
					})
					.filter(idn -> !idn.isArchived())
					.collect(Collectors.toList());
			
			List<Version> releasedVersions = versions.stream().filter(idn -> idn.isReleased()).collect(Collectors.toList());
			List<Version> unreleasedVersions = versions.stream().filter(idn -> !idn.isReleased()).collect(Collectors.toList());

			allowedValues = new ArrayList<Version>();
			// For the versions field, released versions come first; for any other field,
			// unreleased ones lead. Within each group the select list's order is kept.
			if (propertyId.equals("versions")) {
				allowedValues.addAll(releasedVersions);
				allowedValues.addAll(unreleasedVersions);
			}
			else {
				allowedValues.addAll(unreleasedVersions);
				allowedValues.addAll(releasedVersions);
			}

		} catch (Exception e) {
			log.log(Level.WARNING, "Failed to assing issue to editor.", e);
		}
		// Created even after a failure, with whatever list was built (empty in that case), so
		// getSuggest does not return null once this has run. Each entry's text for the suggest
		// object is its name and description joined by a comma.
		suggest = new DefaultSuggest<Version>(allowedValues, value -> value.getName() + "," + value.getDescription());
	}

}
