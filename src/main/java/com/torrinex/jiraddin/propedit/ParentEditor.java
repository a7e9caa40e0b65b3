/*
 * Link editor for a Jira issue's parent. It hides the link-type choice and the selection-pane
 * label, allows a single parent that replaces any earlier one, and turns each picked item into a
 * parent link read from the service. Editing is possible only while the issue is new.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.ProgressCallbackImpl;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.Link;
import com.torrinex.jiraddin.data.LinkType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class ParentEditor extends IssueLinkEditor {

	private static Logger log  = Logger.getLogger("ParentEditor");
	
	public ParentEditor(IssueTaskPane taskPane, String propertyId, IssueServiceImpl srv, JiraConnection conn) {
		super(taskPane, propertyId, srv, conn);
	}

	/**
	 * Left empty so that no link-type selector is added to the filter row, since each added link
	 * is read as a parent link.
	 */
	@Override
	protected void addCbLinkTypesToHBoxFilter(HBox hboxFilter) {
	}

	// Make no link entry in the table of selected values.
	@Override
	protected Label makeLinkLabelInSelectionPane(Link link) {
		return null;
	}

	// The parent can only be chosen for new issues.
	@Override
	public void setIssue(Issue issue) {
		// Read-only is set before the base class loads the issue.
		setReadOnly(!issue.isNew());
		super.setIssue(issue);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List onBeforeAddingPropertyValues(List assignedItems) {
		// Replace all values (only one parent link can exist).
		return new ArrayList<>(0);
	}

	
	// Read Link data from database.
	@Override
	protected Object onBeforeAddingPropertyValue(List assignedItemsUnmodifiable, Object item) {
		Link ret = null;
		String issueId = ((IdName)item).getId();
		try {
			// On failure the error is logged and shown, and null is returned in place of a link.
			ret = srv.readIssueAsLink(issueId, LinkType.PARENT_LINK, new ProgressCallbackImpl());
		}
		catch (Exception e) {
			log.log(Level.WARNING, "Failed to read issue.", e);
			taskPane.showMessageBoxError(e.toString());
		}
		return ret;
	}

	/**
	 * Returning false keeps focus away from the link-type box, which is never added.
	 */
	@Override
	protected boolean focusCbLinkType() {
		return false;
	}

}
