/*
 * Edits the issue links of a Jira issue. The suggestion table lists issues by icon, id and
 * summary, and a link-type combo box is inserted into the filter bar. Adding a suggested issue
 * builds a Link of the chosen type through the service. If a link with the same type and issue id
 * is already assigned, that link is un-deleted instead. Links that are not deleted are shown one
 * per grid row as a type label, a hyperlink and, in edit mode, a delete button. Removing a link
 * drops it if it is new, otherwise flags it deleted, then hides its row and moves focus to a
 * neighbouring control.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.IssueApplication;
import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.ProgressCallbackImpl;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.CompareIssueById;
import com.torrinex.jiraddin.data.CompareIssueByName;
import com.torrinex.jiraddin.data.FieldClass;
import com.torrinex.jiraddin.data.Link;
import com.torrinex.jiraddin.data.LinkType;
import com.torrinex.jiraddin.data.LinkTypes;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class IssueLinkEditor extends IssuePropertyEditorJira {

	private static Logger log = Logger.getLogger("IssueLinkEditor");
	/**
	 * Created once per editor and refilled each time the filter bar is built.
	 */
	private ComboBox<LinkType> cbLinkType = new ComboBox<LinkType>();
	
	public IssueLinkEditor(IssueTaskPane taskPane, String propertyId, IssueServiceImpl srv, JiraConnection conn) {
		super(taskPane, propertyId, srv, conn);
		// Down opens the closed drop-down and consumes the key, so it does not also change the
		// selection. Once the list is open, Down reaches the list as usual.
		cbLinkType.setOnKeyPressed(keyEvent -> {
			switch (keyEvent.getCode()) {
			case DOWN:
				if (!cbLinkType.isShowing()) {
					cbLinkType.show();
					keyEvent.consume();
				}
				break;
			default:
				break;
			}
		});
	}
	
	@Override
	protected Pane makeSelectionPaneView() {
	GridPane pane = new GridPane();
	HBox.setHgrow(pane, Priority.ALWAYS);
	applyGridLayout(pane);
	return pane;
}
	
	@Override
	protected Pane makeSelectionPaneEdit() {
		GridPane pane = new GridPane();
		HBox.setHgrow(pane, Priority.ALWAYS);
	applyGridLayout(pane);
	return pane;
}
	
	/**
	 * These constraints cover the first two grid columns, which hold the link-type label and the
	 * hyperlink. The first column has a minimum width of 70 and always takes extra space.
	 */
	private void applyGridLayout(GridPane pane) {
    ColumnConstraints col1 = new ColumnConstraints();
    col1.setMinWidth(70);
    col1.setHgrow(Priority.ALWAYS);
	ColumnConstraints col2 = new ColumnConstraints();
    col2.setHgrow(Priority.SOMETIMES);
    pane.getColumnConstraints().addAll(col1, col2);
	}
	
	@Override 
	public void setIssue(Issue issue) {
		super.setIssue(issue);
	}

	@Override
	protected TableView makeTableSuggestions() {
		TableView tableView = new TableView();
		
		TableColumn<Link, String> columnId = new TableColumn<>("ID");
		columnId.setCellValueFactory(new PropertyValueFactory<>("id"));
		// The cell shows the id text with the row item's image. Cells are reused, so an empty cell
		// must clear both the text and the graphic.
		columnId.setCellFactory(column -> new TableCell<Link, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
	            if (item != null && !empty) {
	                setText(item);
	                TableRow tableRow = getTableRow();
	                if (tableRow != null) {
		                IdName issueLink = (IdName) tableRow.getItem();
		                if (issueLink != null) {
		                	Image image = issueLink.getImage();
			                setGraphic(new ImageView(image));
		                }
	                }
	            } else {
	                setText(null);
	                setGraphic(null);
	            }
			}
		});
		// Sorting by these columns uses the issue comparators instead of plain string order.
		columnId.setComparator(CompareIssueById.instance);
		
		TableColumn<Link, String> columnName = new TableColumn<>(resb.getString("IssuePropertyEditorJira.link.summary"));
		columnName.setCellValueFactory(new PropertyValueFactory<>("issueSubject"));
		columnName.setComparator(CompareIssueByName.instance);

		tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The 20:80 max-width proportion splits the width between the id and summary columns. The
        // 1d factor keeps the product from overflowing int.
        columnId.setMaxWidth(1d * Integer.MAX_VALUE * 20);
        columnName.setMaxWidth(1d * Integer.MAX_VALUE * 80);
		tableView.getColumns().addAll(columnId, columnName);

        setTableItemsForFilter(tableView, "");

		VBox.setVgrow(tableView, Priority.ALWAYS);

		return tableView;
	}

	@Override
	protected HBox makePropertyEditorHBoxFilter() {
		HBox hboxFilter = super.makePropertyEditorHBoxFilter();
		addCbLinkTypesToHBoxFilter(hboxFilter);
		return hboxFilter;
	}
	
	protected void addCbLinkTypesToHBoxFilter(HBox hboxFilter) {
		try {
			LinkTypes linkTypes = srv.getLinkTypes();
			// Clearing first keeps a rebuilt filter bar from listing each type twice. The combo is
			// placed at child index 1 with its first type selected. If the types cannot be read,
			// the failure is logged and the combo is left out of the bar.
			cbLinkType.getItems().clear();
			cbLinkType.getItems().addAll(linkTypes.values());
			cbLinkType.getSelectionModel().select(0);
			hboxFilter.getChildren().add(1, cbLinkType);
		}
		catch (Exception e) {
			log.log(Level.WARNING, "Failed to get link types.", e);
		}
	}
	
	@Override
	protected void updateDataSelection(boolean save) throws Exception {
		List<Link> propValues = new ArrayList<Link>(getPropertyValues());
		// Links flagged deleted stay in the property values until they are saved, but they are not
		// shown.
		propValues = propValues.stream().filter(link -> !link.isDeleted()).collect(Collectors.toList());
		// The view pane is hidden when there are no links. When saving in edit mode, its
		// visibility is left unchanged.
		if (save) {
			if (!isEditMode()) {
				boolean hasItems = !propValues.isEmpty();
				view_paneSelection.setManaged(hasItems);
				view_paneSelection.setVisible(hasItems);
			}
		} 
		else {
			boolean hasItems = !propValues.isEmpty();
			view_paneSelection.setManaged(hasItems);
			view_paneSelection.setVisible(hasItems);
		}
		// Assumes both selection panes are the GridPanes built by makeSelectionPaneView and
		// makeSelectionPaneEdit.
		GridPane gridPane = (GridPane)(isEditMode() ? edit_paneSelection : view_paneSelection);
		updateDataSelectionPane(gridPane, propValues, isEditMode(), save);
	}
	
	protected Label makeLinkLabelInSelectionPane(Link link) {
		Label lbLinkName = new Label();
		lbLinkName.setText(link.getLinkType().getName());
		lbLinkName.setStyle("-fx-font-style: italic;");
		lbLinkName.setMinWidth(30.0);
		return lbLinkName;
	}
	
	private void updateDataSelectionPane(GridPane gridPane, List<Link> propValues, boolean hasDeleteButton, boolean save) {
		// The grid is rebuilt only when loading data. A save keeps the rows already shown,
		// including rows hidden by onRemoveValue.
		if (!save) {
			gridPane.getChildren().clear();
			
			for (int i = 0; i < propValues.size(); i++) {
				Link link = propValues.get(i);
				int columnIndex = 0;
				int rowIndex = i;
				
				Label lbLinkName = makeLinkLabelInSelectionPane(link);
				// If a subclass returns null here, the label is omitted and the hyperlink moves to
				// column 0.
				if (lbLinkName != null) {
					gridPane.add(lbLinkName, columnIndex++, rowIndex);
				}
				
				Hyperlink hyperlink = new Hyperlink();
				hyperlink.setText(link.getName());
				hyperlink.setGraphic(new ImageView(link.getImage()));
				// Hyperlinks can take keyboard focus only in edit mode, which is when
				// hasDeleteButton is true.
				hyperlink.setFocusTraversable(hasDeleteButton);
				hyperlink.setOnAction(event -> {
					String browseUrl = conn.getIssueBrowserUrl(link.getId());
					IssueApplication.showDocument(browseUrl);
				});
				gridPane.add(hyperlink, columnIndex++, rowIndex);
	
				if (hasDeleteButton) {
					Button bnDelete = new Button();
					bnDelete.getStyleClass().add("smallImageButton");
					bnDelete.setGraphic(new ImageView(deleteImage));
					bnDelete.setFocusTraversable(false);
					// Both the delete button and the Delete key remove the row, and the arrow keys
					// move focus the way Tab and Shift+Tab do.
					bnDelete.setOnAction(event -> onRemoveValue(link, lbLinkName, hyperlink, bnDelete));
					gridPane.add(bnDelete, columnIndex++, rowIndex);
					
					hyperlink.setOnKeyPressed(keyEvent -> {
						switch (keyEvent.getCode()) {
						case DELETE:
							onRemoveValue(link, lbLinkName, hyperlink, bnDelete);
							break;
						case RIGHT:
						case DOWN:
							simulateTab(false);
							break;
						case LEFT:
						case UP:
							simulateTab(true);
							break;
						default:
						}
					});

				}
			}
		}
	}
	
	@Override
	protected String makeBrowseUrl(FieldClass pclass, Object propValue) throws UnsupportedEncodingException {
		Link link = (Link) propValue;
		return conn.getIssueBrowserUrl(link.getId());
	}
	
	@Override
	protected Object onBeforeAddingPropertyValue(List assignedItemsUnmodifiable, Object item) {
		Link ret = null;
		String issueId = ((IdName)item).getId();
		LinkType linkType = cbLinkType.getSelectionModel().getSelectedItem();
		if (linkType != null) {		
			try {
				boolean alreadyExists = false;
				List<Link> links = assignedItemsUnmodifiable;
				for (Iterator<Link> it = links.iterator(); it.hasNext(); ) {
					Link link = it.next(); 
					// A link that matches on both type and issue id is restored instead of being
					// added again. Only the element is changed, not the unmodifiable list.
					if (link.getLinkType().equals(linkType) && link.getId().equals(issueId)) {
						link.setDeleted(false);
						alreadyExists = true;
						break;
					}
				}
				
				if (!alreadyExists) {
					ret = srv.readIssueAsLink(issueId, linkType, new ProgressCallbackImpl());
				}
			}
			catch (Exception e) {
				log.log(Level.WARNING, "Failed to read issue.", e);
				taskPane.showMessageBoxError(e.toString());
			}
		}
		return ret;
	}

	@Override
	protected void onRemoveValue(int removeAtIndex) {
		// Removal by index is not supported; rows call the Link overload instead.
		throw new UnsupportedOperationException();
	}
	
	protected void onRemoveValue(Link link, Node... nodesOfRow) {
		List<Link> propValues = getPropertyValues();
		// A new link has never been saved, so it is removed from a copy of the list. An existing
		// link is flagged deleted and stays in the values.
		if (link.isNew()) {
			ArrayList<Link> newValues = new ArrayList<Link>(propValues);
			newValues.remove(link);
			setPropertyValues(newValues);
		}
		else {
			link.setDeleted(true);
		}
		
		// Hide the nodes of the removed row
		for (Node node : nodesOfRow) {
			if (node != null) {
				node.setManaged(false);
				node.setVisible(false);
			}
		}

		// Select next node to focus
		List<Node> gridNodes = edit_paneSelection.getChildren();
		// Focus moves to the next visible, focusable node after the removed row, or else the
		// previous one, or else edit_bnBack2. Type labels and delete buttons do not take focus, so
		// deleting a middle row focuses the next row's hyperlink.
		int removedNodeIndex = gridNodes.indexOf(nodesOfRow[0]);
		Node nodeToFocus = null;
		for (int index = removedNodeIndex + 1; index < gridNodes.size() && nodeToFocus == null; index++) {
			Node gridNode = gridNodes.get(index);
			if (gridNode.isVisible() && gridNode.isFocusTraversable()) {
				nodeToFocus = gridNode;
			}
		}
		for (int index = removedNodeIndex - 1; index >= 0 && nodeToFocus == null; index--) {
			Node gridNode = gridNodes.get(index);
			if (gridNode.isVisible() && gridNode.isFocusTraversable()) {
				nodeToFocus = gridNode;
			}
		}
		if (nodeToFocus == null) {
			nodeToFocus = edit_bnBack2;
		}
		nodeToFocus.requestFocus();
	}
	
	/**
	 * Always returns true, so focusFirstControl always focuses the link-type combo and never falls
	 * back to the base editor's first control.
	 */
	protected boolean focusCbLinkType() {
		focusControl(cbLinkType);
		return true;
	}

	@Override
	protected void focusFirstControl() {
		if (!focusCbLinkType()) {
			super.focusFirstControl();
		}
	}


}
