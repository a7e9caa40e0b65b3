/*
 * Lets the user edit one Jira issue property: a compact view lists the current values as
 * hyperlinks, and an edit pane adds a filter box, a suggestion table and removable value links.
 * setIssue must run before any display, because it sets the issue and field class that every read
 * and write relies on. Pressing the "..." button pushes a freshly built edit pane onto the task
 * pane's property grid. Typing in the filter fetches suggestions asynchronously through a
 * DeferredSuggest, and the results are applied on the FX thread. Chosen items are written back to
 * the issue, and leaving edit mode rebuilds the view and pops the grid. Subclasses supply the
 * suggestion table and, for links, the search field.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.Globals;
import com.torrinex.itol.IssueApplication;
import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.PropertyGridView;
import com.torrinex.itol.db.DeferredSuggest;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.IssuePropertyEditor;
import com.torrinex.itol.db.Suggest;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.Resources;
import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.FieldClass;
import com.torrinex.jiraddin.data.Version;

import java.awt.Robot;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public abstract class IssuePropertyEditorJira implements IssuePropertyEditor {
	/**
	 * Millisecond value handed to each DeferredSuggest this class creates.
	 */
	private static final int DEFER_SUGGESTION_MILLIS = 100;
	private static Logger log = Logger.getLogger("IssuePropertyEditorJira");

	private static final int IMAGE_SIZE = 16;

	public static final String BUTTON_BACK_STYLE_CLASS = "sub-prop-back";

	/**
	 * Localized captions and tooltips for this editor come from this bundle.
	 */
	protected ResourceBundle resb = Globals.getResourceBundle();
	protected IssueTaskPane taskPane;
	protected JiraConnection conn;
	protected IssueServiceImpl srv;
	protected String propertyId;
	protected FieldClass pclass;
	protected Issue issue;
	/**
	 * Suggestion count read from the current profile once, at construction; setTableItemsForFilter
	 * reads the profile again on each lookup instead.
	 */
	protected int nbOfSuggestions;
	/**
	 * Created on first lookup and reset to null by setIssue, so a new issue gets a new suggester
	 * built from its own field class.
	 */
	protected DeferredSuggest<IdName> deferredSuggest;

	/**
	 * Read and written only through isEditMode and setEditMode; it decides whether value links get
	 * delete buttons and which pane is refreshed.
	 */
	private boolean editMode_accessWithGetSet;
	private HBox view_hbox;

	private Button view_bnEdit;
	protected Pane view_paneSelection;

	private TextField edit_edFilter;
	protected Button edit_bnBack2;
	private TableView edit_tableView;
	protected Pane edit_paneSelection;

	protected Image deleteImage = Resources.getInstance().getDeleteImage();
	protected Image deleteImageDisabled = Resources.getInstance().getDeleteDisabledImage();

	public IssuePropertyEditorJira(IssueTaskPane taskPane, String propertyId, IssueServiceImpl srv,
			JiraConnection conn) {
		this.taskPane = taskPane;
		this.propertyId = propertyId;
		this.srv = srv;
		this.conn = conn;
		nbOfSuggestions = Globals.getAppInfo().getConfig().getCurrentProfile().getNbOfSuggestions();
	}

	/**
	 * Pane for the value links in view mode; it grows to take the row's spare width, leaving the
	 * "..." button at the right.
	 */
	protected Pane makeSelectionPaneView() {
		FlowPane flowPane = new FlowPane();
		flowPane.setHgap(4);
		flowPane.setVgap(0);
		flowPane.setStyle("-fx-padding: 0;");
		HBox.setHgrow(flowPane, Priority.ALWAYS);
		return flowPane;
	}

	protected Pane makeSelectionPaneEdit() {
		FlowPane flowPane = new FlowPane();
		flowPane.setPadding(new Insets(2));
		flowPane.setHgap(4);
		flowPane.setVgap(0);
		return flowPane;
	}

	/**
	 * Also creates edit_edFilter as a side effect, so this must run before makePropertyEditor adds
	 * its text listener. The first back button is the cancel button, so Escape ends editing
	 * without adding anything.
	 */
	protected HBox makePropertyEditorHBoxFilter() {
		HBox hboxFilter = new HBox();
		hboxFilter.setAlignment(Pos.CENTER_LEFT);
		hboxFilter.setSpacing(8);

		String bnBackCaption = "< " + resb.getString("IssuePropertyEditorJira.buttonBack");
		Button bnBack = new Button(bnBackCaption);
		bnBack.setCancelButton(true);
		bnBack.getStyleClass().add(BUTTON_BACK_STYLE_CLASS);
		bnBack.setOnAction(actionEvent -> {
			endEditMode(false);
		});
		hboxFilter.getChildren().add(bnBack);
		bnBack.setMinWidth(70);

		Label lbFilter = new Label(resb.getString("IssuePropertyEditorJira.filter"));
		hboxFilter.getChildren().add(lbFilter);

		edit_edFilter = new TextField();
		edit_edFilter.setTooltip(new Tooltip(resb.getString("IssuePropertyEditorJira.filter.hint")));
		// Enter in the filter adds the table's current selection and then leaves edit mode.
		edit_edFilter.setOnKeyPressed(keyEvent -> {
			switch (keyEvent.getCode()) {
			case ENTER:
				endEditMode(true);
				keyEvent.consume();
				break;
			default:
				break;
			}
		});
		HBox.setHgrow(edit_edFilter, Priority.ALWAYS);
		hboxFilter.getChildren().add(edit_edFilter);
		return hboxFilter;
	}

	/**
	 * Builds a new edit pane each time editing starts, and reassigns the edit_ fields to the new
	 * controls. The upper part of the split, 62% at first, holds the filter and the suggestion
	 * table; the lower part holds a second back button and the scrollable links of the current
	 * values.
	 */
	private Node makePropertyEditor() {
		SplitPane splitPane = new SplitPane();
		splitPane.setOrientation(Orientation.VERTICAL);
		splitPane.setStyle("-fx-background-color: transparent");
		splitPane.setDividerPosition(0, 0.62);

		String bnBackCaption = "< " + resb.getString("IssuePropertyEditorJira.buttonBack");

		VBox vboxSelect = new VBox();
		vboxSelect.setSpacing(8);
		vboxSelect.setPadding(new Insets(0, 0, 8, 0));

		HBox hboxFilter = makePropertyEditorHBoxFilter();
		vboxSelect.getChildren().add(hboxFilter);

		edit_tableView = makeTableSuggestions();
		edit_tableView.setTooltip(new Tooltip(resb.getString("IssuePropertyEditorJira.tableView.hint")));
		edit_tableView.setPlaceholder(new Label(""));
		// Space adds the selection and stays in edit mode; Enter adds it and leaves; Escape leaves
		// without adding.
		edit_tableView.setOnKeyPressed(keyEvent -> {
			switch (keyEvent.getCode()) {
			case SPACE:
				addSelectedItemsFromTableView(edit_tableView);
				keyEvent.consume();
				break;
			case ESCAPE:
				endEditMode(false);
				keyEvent.consume();
				break;
			case ENTER:
				endEditMode(true);
				keyEvent.consume();
				break;
			default:
				break;
			}
		});
		edit_tableView.setOnMouseClicked(mouseEvent -> {
			if (mouseEvent.getClickCount() == 2) {
				addSelectedItemsFromTableView(edit_tableView);
			}
		});
		// Each filter edit starts a new suggestion lookup; results fill the table later, on the FX
		// thread.
		edit_edFilter.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				setTableItemsForFilter(edit_tableView, newValue);
			}
		});
		vboxSelect.getChildren().add(edit_tableView);

		splitPane.getItems().add(vboxSelect);

		HBox hboxSelection = new HBox();
		hboxSelection.setSpacing(8);
		hboxSelection.setPadding(new Insets(8, 0, 0, 0));

		// This default button also ends editing without adding the table selection.
		edit_bnBack2 = new Button(bnBackCaption);
		edit_bnBack2.setDefaultButton(true);
		edit_bnBack2.getStyleClass().add(BUTTON_BACK_STYLE_CLASS);
		edit_bnBack2.setOnAction(actionEvent -> {
			endEditMode(false);
		});
		hboxSelection.getChildren().add(edit_bnBack2);
		edit_bnBack2.setMinWidth(70);
		HBox.setHgrow(edit_bnBack2, Priority.NEVER);

		edit_paneSelection = makeSelectionPaneEdit();
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setContent(edit_paneSelection);
		scrollPane.setFitToWidth(true);
		scrollPane.setFitToHeight(true);
		scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scrollPane.setStyle("-fx-padding: 0;");

		HBox.setHgrow(scrollPane, Priority.ALWAYS);
		hboxSelection.getChildren().add(scrollPane);
		splitPane.getItems().add(hboxSelection);

		return splitPane;
	}

	/**
	 * Short select lists go straight to the table: with 9 entries the table is focused, while with
	 * 10 or more, or with no select list, the filter field is.
	 */
	protected void focusFirstControl() {
		List<IdName> selectList = pclass.getSelectList();
		Node node = (selectList != null) && (selectList.size() < 10) ? edit_tableView : edit_edFilter;
		focusControl(node);
	}

	/**
	 * The focus request runs once, 200 ms later, from a Timeline on the FX thread, not at once.
	 */
	protected void focusControl(Node node) {
		Timeline timeline = new Timeline(
				new KeyFrame(Duration.millis(200), actionEvent -> node.requestFocus()));
		timeline.play();
	}

	/**
	 * The current values are copied before changes, since getPropertyValues can return the issue's
	 * own list or a fixed-size list. For a non-array field the list starts empty, so the selection
	 * replaces the value: value A with B selected gives [B]. For an array field with [A],
	 * selecting A and B gives [A, B], since the duplicate check also sees items added earlier in
	 * this loop.
	 */
	protected void addSelectedItemsFromTableView(TableView tableView) {
		List selectedItems = tableView.getSelectionModel().getSelectedItems();
		List assignedItems = getPropertyValues();
		assignedItems = onBeforeAddingPropertyValues(assignedItems);
		assignedItems = new ArrayList(assignedItems);
		if (!pclass.isArray()) {
			assignedItems = new ArrayList();
		}
		for (Object item : selectedItems) {
			item = onBeforeAddingPropertyValue(assignedItems, item);
			if (item != null)
				assignedItems.add(item);
		}
		setPropertyValues(assignedItems);
		updateData(false);
	}

	protected List onBeforeAddingPropertyValues(List assignedItems) {
		return assignedItems;
	}

	/**
	 * Returning null drops the item; subclasses can override this to change how duplicates are
	 * detected, since the default uses List.contains and so equals.
	 */
	protected Object onBeforeAddingPropertyValue(List assignedItemsUnmodifiable, Object item) {
		Object ret = item;
		if (assignedItemsUnmodifiable.contains(item)) {
			// Property value already exists, do not add it again.
			ret = null;
		}
		return ret;
	}

	/**
	 * Create a TableView to display the suggestions.
	 */
	protected abstract TableView makeTableSuggestions();

	/**
	 * The field class's auto-completion source; setTableItemsForFilter wraps it in a
	 * DeferredSuggest.
	 */
	protected Suggest getSuggest() {
		return pclass.getAutoCompletionSuggest();
	}

	/**
	 * Update the items of the table view.
	 * @param filter Value in filter box
	 */
	protected void setTableItemsForFilter(TableView tableView, String filter) {
		if (deferredSuggest == null) {
			Suggest suggest = getSuggest();
			deferredSuggest = new DeferredSuggest<IdName>(suggest, DEFER_SUGGESTION_MILLIS);
		}

		// The future may complete off the FX thread, so the table is changed only inside
		// Platform.runLater. The results are copied into a new list before being shown.
		int max = Globals.getAppInfo().getConfig().getCurrentProfile().getNbOfSuggestions();
		CompletableFuture<List<IdName>> cf = deferredSuggest.find(filter, max, null);
		cf.thenApply((items) -> {
			Platform.runLater(() -> {
				tableView.getItems().clear();
				ObservableList obsItems = FXCollections.observableList(new ArrayList<>(items));
				tableView.setItems(obsItems);
				selectTableViewItems(tableView, filter);
			});
			return null;
		});
	}

	/**
	 * Update the selection of the table view.
	 * @param filter Value in filter box
	 */
	protected void selectTableViewItems(TableView tableView, String filter) {
		// Selecting the first row lets Space or Enter act on the top suggestion without any arrow
		// key.
		List items = tableView.getItems();
		if (!items.isEmpty()) {
			tableView.getSelectionModel().select(0);
		}
	}

	/**
	 * The edit mode flag is set before updateData, so the refresh fills the new edit selection
	 * pane with deletable links instead of the view pane.
	 */
	private void startEditMode() {
		PropertyGridView propGridView = taskPane.getPropGridView();
		String title = pclass.getName();

		// Show edit tab
		Node pane = makePropertyEditor();
		propGridView.pushPropertyGrid(pane, title, PropertyGridView.DEFAULT_PADDING);

		setEditMode(true);
		updateData(false);

		// Focus the first control
		focusFirstControl();
	}

	/**
	 * The order matters: items are added while still in edit mode, the save pass runs, then the
	 * flag is cleared so the next refresh rebuilds the view pane, and only then is the edit pane
	 * popped. Focus goes back to the "..." button after the current event has been handled.
	 */
	private void endEditMode(boolean addSelectedItems) {
		if (addSelectedItems) {
			addSelectedItemsFromTableView(edit_tableView);
		}
		updateData(true);
		setEditMode(false);
		updateData(false);
		PropertyGridView propGridView = taskPane.getPropGridView();
		propGridView.popPropertyGrid();
		Platform.runLater(() -> view_bnEdit.requestFocus());
	}

	/**
	 * Leaves edit mode without saving or adding; setIssue calls it so a pushed edit pane never
	 * outlives the issue it was built for.
	 */
	private void cancelEditMode() {
		if (isEditMode()) {
			setEditMode(false);
			updateData(false);
			PropertyGridView propGridView = taskPane.getPropGridView();
			propGridView.popPropertyGrid();
		}
	}

	/**
	 * Builds the view row only once; later calls return the same HBox. updateData and setReadOnly
	 * call it so the view controls exist before they are used.
	 */
	public Node getNode() {
		if (view_hbox == null) {
			view_hbox = new HBox();

			view_paneSelection = makeSelectionPaneView();

			view_bnEdit = new Button();
			view_bnEdit.setText("...");
			view_bnEdit.setOnAction(actionEvent -> {
				startEditMode();
			});

			view_hbox.getChildren().addAll(view_paneSelection, view_bnEdit);
		}
		return view_hbox;
	}

	public void setFocus() {
	}

	/**
	 * Errors from the refresh are logged, not thrown, so a value whose link cannot be built leaves
	 * the editor in place without failing the caller.
	 */
	public void updateData(boolean save) {
		getNode(); // init
		try {
			updateDataSelection(save);
		} catch (Exception e) {
			log.log(Level.WARNING, "Failed to initialize property editor for propertyId=" + propertyId, e);
		}
	}

	/**
	 * With save true the base class does nothing; only a load rebuilds links. The view pane is
	 * hidden and removed from layout when there are no values, in either mode.
	 */
	protected void updateDataSelection(boolean save) throws Exception {
		if (!save) {

			List propValues = getPropertyValues();

			boolean hasItems = !propValues.isEmpty();
			view_paneSelection.setManaged(hasItems);
			view_paneSelection.setVisible(hasItems);

			List<Node> childNodes = makeChildNodesForValues(pclass, propValues);

			if (isEditMode())
				updateDataSelectionPane(edit_paneSelection, childNodes);
			else
				updateDataSelectionPane(view_paneSelection, childNodes);
		}
	}

	protected void updateDataSelectionPane(Node pane, List<Node> childNodes) {
		((Pane)pane).getChildren().setAll(childNodes);
	}

	/**
	 * Returns an empty list when no issue is set or the value is null. Array fields return the
	 * stored list itself; single values are wrapped in a fixed-size one-element list.
	 */
	protected List getPropertyValues() {
		List propValues = new ArrayList(0);
		if (issue != null) {
			Object value = issue.getPropertyValue(propertyId, null);
			if (value != null) {
				if (pclass.isArray()) {
					propValues = (List) value;
				} else {
					propValues = Arrays.asList(value);
				}
			}
		}
		return propValues;
	}

	/**
	 * For a non-array field an empty list stores null, which clears the value, and only the first
	 * element of a longer list is kept.
	 */
	protected void setPropertyValues(List values) {
		Object propValue = null;
		if (pclass.isArray()) {
			propValue = values;
		} else {
			if (!values.isEmpty())
				propValue = values.get(0);
		}
		issue.setPropertyValue(propertyId, propValue);
	}

	@Override
	public void setIssue(Issue issue) {
		// Any open edit pane is closed first, while the old issue is still set.
		cancelEditMode();
		this.issue = issue;
		deferredSuggest = null;
		try {
			// If the lookup throws, pclass keeps its previous value.
			pclass = (FieldClass) srv.getPropertyClass(propertyId, issue);
		} catch (Exception e) {
		}
	}

	protected List<Node> makeChildNodesForValues(FieldClass pclass, List propValues) throws Exception {
		List<Node> childNodes = new ArrayList<>();
		for (Object propValue : propValues) {
			Node node = makeChildNodeForValue(pclass, propValue);
			if (node != null) {
				childNodes.add(node);
			}
		}
		return childNodes;
	}

	/**
	 * Values whose text is empty produce null and are skipped by makeChildNodesForValues.
	 * makeBrowseUrl is called for every other value, so the default getBrowseSearchField throws,
	 * which reaches updateData's catch. Links are focusable only in edit mode, where each gets a
	 * delete button.
	 */
	protected HBox makeChildNodeForValue(FieldClass pclass, Object propValue) throws Exception {
		HBox ret = null;
		String text = propValue.toString();
		if (!text.isEmpty()) {
			String browseUrl = makeBrowseUrl(pclass, propValue);

			HBox hboxLink = ret = new HBox();
			hboxLink.setAlignment(Pos.CENTER_LEFT);
			hboxLink.setPadding(new Insets(0));
			Hyperlink hyperlink = new Hyperlink(text);
			hyperlink.setFocusTraversable(isEditMode());
			hboxLink.getChildren().add(hyperlink);
			if (propValue instanceof IdName) {
				Image image = ((IdName) propValue).getImage();
				if (image != null) {
					ImageView imageView = makeItemImageView((IdName) propValue);
					hyperlink.setGraphic(imageView);
				}
			}

			if (!browseUrl.isEmpty()) {
				// Action to launch the Jira page of the item
				hyperlink.setOnAction(actionEvent -> {
					IssueApplication.showDocument(browseUrl);
				});
			}

			if (isEditMode()) {
				Button bnDelete = new Button();
				bnDelete.setFocusTraversable(false);
				hboxLink.getChildren().add(bnDelete);
				bnDelete.getStyleClass().add("smallImageButton");
				bnDelete.setPadding(new Insets(2));
				boolean isDisabled = false;
				// Archived versions show a disabled delete image with a tooltip and get no delete
				// action or key handler.
				if (propValue instanceof Version) {
					isDisabled = ((Version)propValue).isArchived();
				}
				if (isDisabled) {
					bnDelete.setGraphic(new ImageView(deleteImageDisabled));
					bnDelete.setTooltip(new Tooltip(resb.getString("IssuePropertyEditorJira.tooltip.removeArchivedVersion")));
				} else {
					bnDelete.setGraphic(new ImageView(deleteImage));
					bnDelete.setOnAction(actionEvent -> {
						removeSelectedLink(propValue, hboxLink);
					});
					
					// Delete removes this value; Right and Left send Tab and Shift+Tab so the
					// arrow keys move focus between links.
					hyperlink.setOnKeyPressed(keyEvent -> {
						switch (keyEvent.getCode()) {
						case DELETE:
							removeSelectedLink(propValue, hboxLink);
							break;
						case RIGHT:
							simulateTab(false);
							break;
						case LEFT:
							simulateTab(true);
							break;
						default:
							break;
						}
					});
				}

			}
		}
		return ret;
	}

	protected ImageView makeItemImageView(IdName idn) {
		Image image = idn.getImage();
		ImageView imageView = new ImageView(image);
		imageView.setFitHeight(IMAGE_SIZE);
		imageView.setFitWidth(IMAGE_SIZE);
		return imageView;
	}

	/**
	 * Sends OS-level Tab key events through AWT Robot; if the Robot cannot be created or used,
	 * nothing happens.
	 */
	protected void simulateTab(boolean shift) {
		try {
			Robot robot = new Robot();
			if (shift)
				robot.keyPress(java.awt.event.KeyEvent.VK_SHIFT);
			robot.keyPress(java.awt.event.KeyEvent.VK_TAB);
			robot.keyRelease(java.awt.event.KeyEvent.VK_TAB);
			if (shift)
				robot.keyRelease(java.awt.event.KeyEvent.VK_SHIFT);
		} catch (Exception e) {
		}
	}

	/**
	 * indexOf finds the first value equal to this one; the removal itself runs later on the FX
	 * thread.
	 */
	protected void removeSelectedLink(Object propValue, HBox hboxLink) {
		List propertyValues = getPropertyValues();
		int removeAtIndex = propertyValues.indexOf(propValue);
		if (removeAtIndex >= 0) {
			Platform.runLater(() -> {
				onRemoveValue(removeAtIndex);
			});
		}
	}

	/**
	 * Rather than rebuilding the pane, the node at the same index is removed, so the links are
	 * taken to follow the values' order. Focus then moves to the link now at that index, or the
	 * last one: with three links, removing index 2 leaves two and focuses index 1. When none
	 * remain the lower back button gets focus.
	 */
	protected void onRemoveValue(int removeAtIndex) {
		List propertyValues = new ArrayList(getPropertyValues());
		propertyValues.remove(removeAtIndex);
		setPropertyValues(propertyValues);

		// Update the selection of links
		List<Node> hboxesOfLinks = edit_paneSelection.getChildren();
		if (removeAtIndex < hboxesOfLinks.size()) {
			hboxesOfLinks.remove(removeAtIndex);
			if (hboxesOfLinks.isEmpty()) {
				edit_bnBack2.requestFocus();
			} else {
				int nextIndex = Math.min(removeAtIndex, hboxesOfLinks.size() - 1);
				HBox nextBox = (HBox) hboxesOfLinks.get(nextIndex);
				for (Node child : nextBox.getChildren()) {
					if (child instanceof Hyperlink) {
						child.requestFocus();
					}
				}
			}
		}
	}

	protected String getBrowseSearchField(FieldClass pclass, Object propValue) {
		throw new UnsupportedOperationException();
	}

	protected String makeBrowseUrl(FieldClass pclass, Object propValue) throws UnsupportedEncodingException {

		String text = propValue.toString();
		String searchField = getBrowseSearchField(pclass, propValue);

		// Text containing a space is quoted, so a component named Web UI gives "project = <id> AND
		// <field> = "Web UI"", while one-word text stays unquoted.
		String qt = text.indexOf(" ") >= 0 ? "\"" : ""; // Allow for components names with spaces
		StringBuilder jql = new StringBuilder();
		jql.append("project = ").append(issue.getProject().getId());
		jql.append(" AND ");
		jql.append(searchField).append(" = ").append(qt).append(text).append(qt);

		String query = jql.toString();
		return conn.getSearchIssuesUrl(query);
	}

	protected boolean isEditMode() {
		return editMode_accessWithGetSet;
	}

	private void setEditMode(boolean editMode) {
		editMode_accessWithGetSet = editMode;
	}

	/**
	 * Depends on the view button, so getNode must have run before this is called.
	 */
	protected boolean isReadOnly() {
		return !view_bnEdit.isVisible();
	}

	protected void setReadOnly(boolean v) {
		getNode(); // init
		view_bnEdit.setVisible(!v);
		view_bnEdit.setManaged(!v);
	}

}
