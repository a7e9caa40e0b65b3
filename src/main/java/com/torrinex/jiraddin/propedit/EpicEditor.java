/*
 * Specialises the link editor for an epic link. It leaves out the link-type controls, shows no
 * link label in the selection pane, and reports the link-type combo as not focused. Each chosen
 * item is turned into a Link read from the server with type EPIC_LINK.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.IdName;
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

public class EpicEditor extends IssueLinkEditor {

	private static Logger log = Logger.getLogger("EpicEditor");
	
	public EpicEditor(IssueTaskPane taskPane, String propertyId, IssueServiceImpl srv, JiraConnection conn) {
		super(taskPane, propertyId, srv, conn);
	}

	@Override
	protected void addCbLinkTypesToHBoxFilter(HBox hboxFilter) {
	}
	
	@Override
	protected Label makeLinkLabelInSelectionPane(Link link) {
		return null;
	}

	@Override
	protected boolean focusCbLinkType() {
		return false;
	}
	
	/**
	 * Returns a new empty list instead of the assigned items passed in.
	 */
	@Override
	protected List onBeforeAddingPropertyValues(List assignedItems) {
		return new ArrayList(0);
	}

	/**
	 * The item must be an IdName; its id is read as an issue. On failure the error is logged and
	 * shown in a message box, and null is returned.
	 */
	@Override
	protected Object onBeforeAddingPropertyValue(List assignedItemsUnmodifiable, Object item) {
		Link ret = null;
		String issueId = ((IdName)item).getId();
		try {
			ret = srv.readIssueAsLink(issueId, LinkType.EPIC_LINK, new ProgressCallbackImpl());
		}
		catch (Exception e) {
			log.log(Level.WARNING, "Failed to read issue.", e);
			taskPane.showMessageBoxError(e.toString());
		}
		return ret;
	}
}
