// Stand-in for the host application's class com.torrinex.itol.db.IssuePropertyEditor (the host is not in this repo).
package com.torrinex.itol.db;

import javafx.scene.Node;

/**
 * Editor of one issue property, shown in the task pane's property grid.
 */
public interface IssuePropertyEditor {

	Node getNode();

	void setFocus();

	/**
	 * save=true writes the editor's value into the issue, false loads it from the issue.
	 */
	void updateData(boolean save);

	void setIssue(Issue issue);
}
