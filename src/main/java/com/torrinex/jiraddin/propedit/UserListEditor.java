/*
 * Edits a Jira user-list property, offering users in a suggestion table whose name column shows
 * each user's avatar beside the name. Suggestions come from the field class's auto-completion
 * suggest, which setIssue captures, so getSuggest returns null until an issue has been set. The
 * add hooks keep the AUTOMATIC user from being mixed with real users, and browse URLs lead to a
 * user's profile page.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.Suggest;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.CompareIssueByName;
import com.torrinex.jiraddin.data.FieldClass;
import com.torrinex.jiraddin.data.Link;
import com.torrinex.jiraddin.data.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * List editor for user list properties.
 */
public class UserListEditor extends IssuePropertyEditorJira {
	
	private static Logger log = Logger.getLogger("UserListEditor");
	private Suggest<IdName> suggest;
	
	public UserListEditor(IssueTaskPane taskPane, String propertyId, IssueServiceImpl srv, JiraConnection conn) {
		super(taskPane, propertyId, srv, conn);
	}
	
	@Override
	public void setIssue(Issue issue) {
		super.setIssue(issue);
		// This is the only place suggest is assigned, so it must run before any suggestion lookup.
		this.suggest = pclass.getAutoCompletionSuggest();
	}

	@Override
	protected TableView makeTableSuggestions() {
		TableView table = new TableView();

		TableColumn<Link, String> columnId = new TableColumn<>("ID");
		columnId.setCellValueFactory(new PropertyValueFactory<>("id"));
		columnId.setVisible(false);

		TableColumn<Link, String> columnName = new TableColumn<>(resb.getString("IssuePropertyEditorJira.user.name"));
		columnName.setCellValueFactory(new PropertyValueFactory<>("name"));
		// The avatar comes from the row's item rather than the cell value, so every row item must
		// be a User or the cast fails; when there is no row or no item, the cell shows only the
		// text.
		columnName.setCellFactory(column -> {
			return new TableCell<Link, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if (item == null || empty) {
						setText(null);
						setGraphic(null);
					} else {
						setText(item);
						
						// Find user avatar icon
						TableRow tableRow = getTableRow();
						if (tableRow != null) {
							User idn = (User) tableRow.getItem();
							if (idn != null) 
							{
								ImageView imageView = makeItemImageView(idn);
								setGraphic(imageView);
							}
						}
						
					}
				}
			};
		});
		columnName.setComparator(CompareIssueByName.instance);

		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		// With the constrained resize policy, a zero max width keeps the hidden ID column from
		// taking space, while the very large max width lets the name column absorb all the
		// remaining width.
		columnId.setMaxWidth(0);
		columnName.setMaxWidth(1d * Integer.MAX_VALUE * 80);
		table.getColumns().addAll(columnId, columnName);
		// Fills the table at creation with an empty filter.
		setTableItemsForFilter(table, "");
		VBox.setVgrow(table, Priority.ALWAYS);
		return table;
	}

	@Override
	protected Suggest getSuggest() {
		return suggest;
	}


	// Remove the AUTOMATIC user from the assigned items, if present.
	@Override
	protected List onBeforeAddingPropertyValues(List assignedItems) {
		List ret = super.onBeforeAddingPropertyValues(assignedItems);
		// Only the first AUTOMATIC entry is removed, and the list is copied first so the list
		// returned by the superclass stays unchanged.
		for (int i = 0; i < ret.size(); i++) {
			Object prevItem = ret.get(i);
			if (prevItem.equals(User.AUTOMATIC)) {
				ret = new ArrayList(ret);
				ret.remove(i);
				break;
			}
		}
		return ret;
	}

	@Override
	protected Object onBeforeAddingPropertyValue(List assignedValuesUnmodifiable, Object item) {
		item = super.onBeforeAddingPropertyValue(assignedValuesUnmodifiable, item);
		// For example, AUTOMATIC with nothing assigned is kept, but with one user already assigned
		// it becomes null.
		if (item != null && item.equals(User.AUTOMATIC) && !assignedValuesUnmodifiable.isEmpty()) {
			// The Automatic item is not added if other items are already assigned.
			item = null;
		}
		return item;
	}

	@Override
	protected String makeBrowseUrl(FieldClass pclass, Object propValue) throws UnsupportedEncodingException {
		String ret = "";
		User user = (User) propValue;
		// AUTOMATIC has no profile, so it keeps the empty URL.
		if (!user.equals(User.AUTOMATIC)) {
			ret = conn.getUserProfileUrl(user.getId());
		}
		return ret;
	}

}
