/*
 * Editor for group-valued properties. Suggestions appear in a table with a hidden ID column and a
 * visible name column that sorts with CompareIssueByName. The browse link for a value is the
 * group's profile URL from the connection. setIssue only delegates to the base class.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.Issue;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.CompareIssueByName;
import com.torrinex.jiraddin.data.FieldClass;
import com.torrinex.jiraddin.data.Group;
import com.torrinex.jiraddin.data.Link;

import java.io.UnsupportedEncodingException;
import java.util.logging.Logger;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class GroupListEditor extends IssuePropertyEditorJira {
	@SuppressWarnings("unused")
	private static Logger log = Logger.getLogger("GroupListEditor");
	
	public GroupListEditor(IssueTaskPane taskPane, String propertyId, IssueServiceImpl srv, JiraConnection conn) {
		super(taskPane, propertyId, srv, conn);
	}
	
	@Override
	public void setIssue(Issue issue) {
		super.setIssue(issue);
	}
	
	@Override
	protected TableView makeTableSuggestions() {
		TableView<Link> tableView = new TableView<Link>();
		TableColumn<Link, String> columnId = new TableColumn<>("ID");
		columnId.setCellValueFactory(new PropertyValueFactory<>("id"));
		columnId.setVisible(false);
		TableColumn<Link, String> columnName = new TableColumn<>(resb.getString("IssuePropertyEditorJira.user.name"));
		columnName.setCellValueFactory(new PropertyValueFactory<>("name"));
		columnName.setComparator(CompareIssueByName.instance);
		tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		// Under the constrained resize policy, the hidden column is capped at zero width and the
		// name column has a near-unbounded maximum, so the name column takes all of the table's
		// width.
		columnId.setMaxWidth(0);
		columnName.setMaxWidth(Integer.MAX_VALUE * 100.0);
		tableView.getColumns().addAll(columnId, columnName);
		// Fills the table for an empty filter string before it is first shown.
		setTableItemsForFilter(tableView, "");
		VBox.setVgrow(tableView, Priority.ALWAYS);
		return tableView;
	}
	
	@Override
	protected String makeBrowseUrl(FieldClass pclass, Object propValue) throws UnsupportedEncodingException {
		// propValue must be a Group, otherwise the cast throws ClassCastException.
		Group group = (Group) propValue;
		return conn.getGroupProfileUrl(group.getId());
	}
}
