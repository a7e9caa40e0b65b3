/*
 * Edits a two-level selection property with two side-by-side combo boxes. Parent entries in the
 * select list have ids without a '.', and children have ids prefixed by "parentId.". setIssue must
 * run first: it loads the property class and fills both lists. updateData(false) then selects the
 * parent and child that match the issue's value, and updateData(true) writes the selected child
 * back to the issue. lockUpdate keeps the parent listener from firing while updateData changes the
 * selection itself.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.Globals;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.IssuePropertyEditor;
import com.torrinex.itol.db.PropertyClass;
import com.torrinex.jiraddin.IssueServiceImpl;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

public class CascadingListEditor implements IssuePropertyEditor {

	private static Logger log = Logger.getLogger("CascadingListEditor");
	
	private GridPane gridPane = new GridPane();
	private ComboBox<IdName> parentList = new ComboBox<>();
	private ComboBox<IdName> childList = new ComboBox<>();
	private IssueServiceImpl srv;
	private Issue issue;
	private String propertyId;
	private PropertyClass pclass;
	/**
	 * True only while updateData runs, so selection changes made by code are not handled as user
	 * choices.
	 */
	private boolean lockUpdate = false;
	
	public CascadingListEditor(IssueServiceImpl srv, String propertyId) {
		this.srv = srv;
		this.propertyId = propertyId;
		init();
	}
	
	private void init() {
		
		// When the user picks a parent, that parent's first child is stored as the issue value at
		// once and the lists are reloaded from it. This keeps the child combo in step with the
		// chosen parent.
		parentList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null && !lockUpdate) {
				IdName child = getFirstChild(newValue);
				issue.setPropertyIdName(propertyId, child);
				updateData(false);
			}
		});
		
		parentList.setPrefWidth(Double.MAX_VALUE);
		parentList.setMaxWidth(Double.MAX_VALUE);
		childList.setPrefWidth(Double.MAX_VALUE);
		childList.setMaxWidth(Double.MAX_VALUE);
		// Two columns of 50% each with an 8 px gap. Together with the unbounded widths above, each
		// combo box fills its half.
		GridPane.setColumnIndex(parentList, 0);
		GridPane.setColumnIndex(childList, 1);
		ColumnConstraints col1 = new ColumnConstraints();
		col1.setPercentWidth(50);
		ColumnConstraints col2 = new ColumnConstraints();
		col2.setPercentWidth(50);
		gridPane.getColumnConstraints().addAll(col1, col2);
		gridPane.setHgap(8);
		gridPane.getChildren().addAll(parentList,  childList);
	}

	public Node getNode() {
		return gridPane;
	}

	public void setFocus() {
		parentList.requestFocus();
	}

	public void updateData(boolean save) {
		// Reset in finally, so an exception during the update cannot leave the listener switched
		// off.
		lockUpdate = true;
		try {
			internalUpdateDataLockUpdate(save);
		}
		finally {
			lockUpdate = false;
		}
	}
		
	private void internalUpdateDataLockUpdate(boolean save) {
		if (!save) {
			IdName value = issue.getPropertyIdName(propertyId, (IdName) pclass.getDefaultValue());
			String parentId = "";
			if (value != null) {
				// Splits the value id at the first dot, e.g. "3.7" gives parentId "3". An id
				// without a dot is used whole.
				String[] ids = value.getId().split("\\.");
				parentId = ids.length > 0 ? ids[0] : "";
			}
				
			// With a null value, the first select-list entry is taken as it stands. Otherwise the
			// loop skips entries until one has id parentId. If no child equals the value, the
			// break leaves that parent selected with its children listed but none selected.
			for (IdName idn : pclass.getSelectList()) {
				if (value != null && !idn.getId().equals(parentId)) {
					continue;
				}
				parentList.getSelectionModel().select(idn);
				
				childList.getItems().clear();
				List<IdName> children = getChildren(idn);
				childList.getItems().addAll(children);
				for (IdName child : children) {
					if (value != null && !child.equals(value)) {
						continue;
					}
					childList.getSelectionModel().select(child);
					return;
				}
				break;
			}
		}
		
		else {
			// Only the child is stored; its id prefix carries the parent.
			IdName value = childList.getSelectionModel().getSelectedItem();
			issue.setPropertyIdName(propertyId, value);
		} 
	}

	@Override
	public void setIssue(Issue issue) {
		this.issue = issue;
		try {
			pclass = srv.getPropertyClass(propertyId, issue);
		}
		catch (Exception e) {
			// The failure is only logged; execution goes on to fill the lists from pclass.
			log.log(Level.WARNING, "Failed to get property class for propertyId=" + propertyId, e);
		}
		
		parentList.getItems().clear();
		List<IdName> parents = getParents();
		parentList.getItems().addAll(parents);
		
		childList.getItems().clear();
		// The child combo starts with the first parent's children. get(0) requires at least one
		// parent entry.
		List<IdName> children = getChildren(parents.get(0));
		childList.getItems().addAll(children);
	}

	private List<IdName> getParents() {
		List<IdName> selectList = pclass.getSelectList();
		List<IdName> parents = selectList.stream().filter(idn -> {
			return !idn.getId().contains(".");
		}).collect(Collectors.toList());
		return parents;
	}
	
	private List<IdName> getChildren(IdName parent) {
		String parentIdSub = parent.getId() + ".";
		List<IdName> selectList = pclass.getSelectList();
		List<IdName> childList = selectList.stream().filter(idn -> {
			return idn.getId().startsWith(parentIdSub);
		}).collect(Collectors.toList());
		// Gives an id such as "3.(none)" with a localised label. Arrays.asList returns a
		// fixed-size list.
		if (childList.isEmpty()) {
			// Parent without children gets a single placeholder entry
			ResourceBundle resb = Globals.getResourceBundle();
			IdName childNone = new IdName(
					parent.getId() + "." + "(none)", 
					resb.getString("FieldClass.selectList.noSelection"));
			childList = Arrays.asList(childNone);
		}
		return childList;
	}


	/**
	 * Never fails on an empty list, because getChildren always supplies at least the placeholder.
	 */
	private IdName getFirstChild(IdName parent) {
		return getChildren(parent).get(0);
	}
}
