/*
 * Shows and edits an issue's time-tracking property inside a property grid: a compact three-bar
 * summary with an edit button, and a pushed sub-grid for entering estimates, time spent, a work
 * comment and a start time. setIssue must run before editing, because it loads the service's
 * duration config, the field class and the issue's TimeTracking, and keeps a clone as
 * timeTrackingBase. Each edit field's listener calls computeTimeTracking, which derives a new
 * TimeTracking, stores it on the issue right away and redraws the edit-side bars. updateData
 * serves the view or the edit TimeTrackingViews depending on editMode. For existing issues it also
 * moves the time-spent delta, remaining-estimate mode, comment, visibility and start time into the
 * issue's worklog value.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.fx.util.DateTimePicker;
import com.torrinex.itol.Globals;
import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.PropertyGridView;
import com.torrinex.itol.db.ISODate;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.IssuePropertyEditor;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.FieldClass;
import com.torrinex.jiraddin.data.TimeTracking;
import com.torrinex.jiraddin.data.Worklog;

import java.text.MessageFormat;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TimeTrackingEditor implements IssuePropertyEditor {

	private static Logger log = Logger.getLogger("TimeTrackingEditor");
	
	private ResourceBundle resb = Globals.getResourceBundle();
	private IssueTaskPane taskPane;
	private JiraConnection conn;
	private IssueServiceImpl srv;
	private String propertyId;
	private FieldClass pclass;
	private Issue issue;
	/**
	 * Snapshot of the issue's time tracking taken in setIssue; edits of existing issues are
	 * computed against it, and the worklog's time spent is the difference to it.
	 */
	private TimeTracking timeTrackingBase;
	private HBox view_pane;
	/**
	 * Cached edit grid; setIssue resets it to null so it is rebuilt, because its layout depends on
	 * issue.isNew().
	 */
	private Node edit_pane;
	private Button view_bnEdit = new Button("...");
	/**
	 * Decides whether updateData serves the edit views and worklog or only the read-only views.
	 */
	private boolean editMode;
	/**
	 * Replaced by the service's config in setIssue; used to parse and format duration strings such
	 * as "1w 2d".
	 */
	private TimeTracking.Config timeTrackingConfig = new TimeTracking.Config();

	private Label lbTimeSpent;
	private TextField edTimeSpent;
	private TextField edOriginalEstimate;
	private ComboBox<String> cbRemainingEstimateMode;
	DateTimePicker dtStartTime;
	CommentEditor textAreaJira;
	
	
	/**
	 * Bars of the read-only pane; they receive the edited value only when an edit is saved.
	 */
	private final TimeTrackingViews view_timeTrackingViews;
	/**
	 * Bars inside the edit pane, redrawn live by computeTimeTracking.
	 */
	private final TimeTrackingViews edit_timeTrackingViews;

	public TimeTrackingEditor(IssueTaskPane taskPane, String propertyId,
			IssueServiceImpl srv, JiraConnection conn) { 
		this.taskPane = taskPane;
		this.propertyId = propertyId;
		this.srv = srv;
		this.conn = conn;
		
		view_timeTrackingViews = new TimeTrackingViews();
		edit_timeTrackingViews = new TimeTrackingViews();
		
		// Only the read-only pane is built here; the edit pane is built lazily because it needs
		// issue and pclass, which arrive with setIssue.
		view_pane = makeViewPane(view_timeTrackingViews);
		view_pane.getChildren().add(view_bnEdit);
		view_bnEdit.setOnAction((ev)->startEditMode());
	}
	
	/**
	 * Places the three bar rows in a bordered grid whose first column grows, and wraps it in an
	 * HBox so callers can append controls beside it, as the constructor does with the edit button.
	 */
	private HBox makeViewPane(TimeTrackingViews timeTrackingViews) {
		GridPane gridPane = new GridPane();
		gridPane.setStyle("-fx-border-width: 1; -fx-border-color: lightgrey");
		gridPane.setPadding(new Insets(8));
		
		{
			ColumnConstraints colLeft = new ColumnConstraints(); 
			colLeft.setMaxWidth(Double.MAX_VALUE);
			colLeft.setHgrow(Priority.ALWAYS);
			gridPane.getColumnConstraints().add(colLeft);
		}
		
		timeTrackingViews.init(gridPane);
		
		HBox hbox = new HBox();
		hbox.setSpacing(8);
		hbox.getChildren().add(gridPane);
		HBox.setHgrow(gridPane, Priority.ALWAYS);
		
		return hbox;
	}

	private Node makeEditPane(TimeTracking timeTracking) {
		// The edit pane is built once per issue and then cached, with the new-issue or
		// existing-issue layout.
		if (edit_pane == null) {
			GridPane gridPane = new GridPane();
			gridPane.setVgap(8);
			gridPane.setHgap(8);
			
			{
				// The three column percentages add up to 100, so the columns share the full width.
				ColumnConstraints column0 = new ColumnConstraints();
				column0.setHgrow(Priority.ALWAYS);
				column0.setPercentWidth(30);
				
				ColumnConstraints column1 = new ColumnConstraints();
				column1.setHgrow(Priority.ALWAYS);
				column1.setPercentWidth(35);
				
				ColumnConstraints column2 = new ColumnConstraints();
				column2.setHgrow(Priority.ALWAYS);
				column2.setPercentWidth(35);
				
				gridPane.getColumnConstraints().addAll(column0, column1, column2);
			}
			
			// Rows: 0 work description, 1 original estimate or time spent, 2 remaining estimate, 3
			// the bars, 4 the back button.
			int row = 0;
			
			VBox boxWorkDesc = new VBox();
			boxWorkDesc.setStyle("-fx-border-width: 1; -fx-border-color: lightgrey");
			// A column span of Integer.MAX_VALUE lets the description box cover every column.
			GridPane.setConstraints(boxWorkDesc, 0, row, Integer.MAX_VALUE, 1);
			textAreaJira = new CommentEditor();
			boxWorkDesc.getChildren().add(textAreaJira.getNode());
			
			row++;

			Label lbOriginalTime = new Label(resb.getString("TimeTrackingEditor.originalTime"));
			lbOriginalTime.setTooltip(new Tooltip(resb.getString("TimeTrackingEditor.originalTime.hint")));
			GridPane.setConstraints(lbOriginalTime, 0, row);

			edOriginalEstimate = new TextField();
			edOriginalEstimate.setPromptText("1w 2d 3h 4m");
			GridPane.setConstraints(edOriginalEstimate, 1, row);

			Label lbOriginalTimeDesc = new Label("e.g. 1w 2d 3h 4m");
			GridPane.setConstraints(lbOriginalTimeDesc, 2, row);

			
			// Time spent shares row 1 with the original estimate; only one of the two groups is
			// added to the grid, depending on isNew.
			lbTimeSpent = new Label(resb.getString("TimeTrackingEditor.requiredTime"));
			lbTimeSpent.setTooltip(new Tooltip(resb.getString("TimeTrackingEditor.requiredTime.hint")));
			GridPane.setConstraints(lbTimeSpent, 0, row);
			
			edTimeSpent = new TextField();
			edTimeSpent.setPromptText("1w 2d 3h 4m");
			GridPane.setConstraints(edTimeSpent, 1, row);
			
			// Starts at the current time; updateDataDateTimeValue overwrites it with the worklog's
			// start when data is loaded.
			dtStartTime = new DateTimePicker();
			dtStartTime.setDateTimeValue(LocalDateTime.now());
			dtStartTime.setMaxWidth(Double.MAX_VALUE);
			GridPane.setHgrow(dtStartTime, Priority.ALWAYS);
			GridPane.setConstraints(dtStartTime, 2, row);
			
			row++;

			Label lbRemainingEstimate = new Label(resb.getString("TimeTrackingEditor.estimatedRemaining"));
			lbRemainingEstimate.setTooltip(new Tooltip(resb.getString("TimeTrackingEditor.estimatedRemaining.hint")));
			GridPane.setConstraints(lbRemainingEstimate, 0, row);

			cbRemainingEstimateMode = new ComboBox<String>();
			// The item position is used as an index into
			// TimeTracking.RemainingEstimateMode.values(), so these four entries must stay in the
			// enum's order.
			cbRemainingEstimateMode.getItems().addAll(
						resb.getString("TimeTrackingEditor.er.automatic"),
						resb.getString("TimeTrackingEditor.er.keep"),
						resb.getString("TimeTrackingEditor.er.set"),
						resb.getString("TimeTrackingEditor.er.reduce"));
			
			TextField edRemainingEstimate = new TextField();
			edRemainingEstimate.setPromptText("1w 2d 3h 4m");

			Label lbRemainigEstimateDesc = new Label("e.g. 1w 2d 3h 4m");
			
			// A new issue has no logged work, so the mode is fixed at index 2 and disabled, and
			// the remaining field stays enabled.
			if (issue.isNew()) {
				GridPane.setConstraints(edRemainingEstimate, 1, row);
				GridPane.setConstraints(lbRemainigEstimateDesc, 2, row);
				cbRemainingEstimateMode.getSelectionModel().select(2);
				cbRemainingEstimateMode.setDisable(true);
			}
			else {
				cbRemainingEstimateMode.setMaxWidth(Double.MAX_VALUE);
				GridPane.setHgrow(cbRemainingEstimateMode, Priority.ALWAYS);
				GridPane.setConstraints(cbRemainingEstimateMode, 1, row);
				GridPane.setConstraints(edRemainingEstimate, 2, row);
				cbRemainingEstimateMode.getSelectionModel().select(0);
				// The field is disabled while 2 > selected index, i.e. for indices 0 and 1 (and -1
				// when nothing is selected); selecting index 3 makes 2 > 3 false, which enables
				// it.
				edRemainingEstimate.disableProperty().bind(Bindings.greaterThan(2, cbRemainingEstimateMode.getSelectionModel().selectedIndexProperty()));
			}
			
			row++;

			Label lbTimeTracking = new Label(pclass.getName());
			GridPane.setConstraints(lbTimeTracking, 0, row, 1, 1, HPos.LEFT, VPos.TOP);
			
			// The edit bars get the starting value before they are laid out, so the first draw has
			// data.
			edit_timeTrackingViews.setTimeTracking(timeTracking);
			HBox timeTrackingPane = makeViewPane(edit_timeTrackingViews);
			GridPane.setConstraints(timeTrackingPane, 1, row, 2, 1);
			
			row++;
			
			String bnBackCaption = "< " + resb.getString("IssuePropertyEditorJira.buttonBack");
			Button bnBack = new Button(bnBackCaption);
			bnBack.setCancelButton(true);
			bnBack.getStyleClass().add("sub-prop-back");
			bnBack.setOnAction((evt) -> endEditMode(false));
			GridPane.setConstraints(bnBack, 0, row, Integer.MAX_VALUE, 1, HPos.LEFT, VPos.CENTER);
				
			// A new issue gets estimate fields and the back button; an existing issue gets the
			// description, time spent and mode combo instead, and its back button comes from
			// CommentEditor's toolbar.
			if (issue.isNew()) {
				gridPane.getChildren().addAll(
						lbOriginalTime, edOriginalEstimate, lbOriginalTimeDesc, 
						lbRemainingEstimate, edRemainingEstimate, lbRemainigEstimateDesc, 
						lbTimeTracking, timeTrackingPane, bnBack);

			}
			else {
				gridPane.getChildren().addAll(
						boxWorkDesc, 
						lbTimeSpent, edTimeSpent, dtStartTime,
						lbRemainingEstimate, cbRemainingEstimateMode, edRemainingEstimate, 
						lbTimeTracking, timeTrackingPane); 
				
			}

			// For a new issue the original estimate is copied into the remaining estimate; that
			// setText fires the remaining-estimate listener too, so computeTimeTracking runs twice
			// per keystroke.
			edOriginalEstimate.textProperty().addListener((prop, oldValue, newValue) -> {
				if (issue.isNew()) {
					edRemainingEstimate.setText(newValue);
				}
				computeTimeTracking(edit_timeTrackingViews,
						newValue,
						edTimeSpent.getText(),
						cbRemainingEstimateMode.getSelectionModel().getSelectedIndex(),
						edRemainingEstimate.getText());
			});

			// Each listener passes its own new value and reads the other inputs' current state, so
			// every change recomputes from the full set of inputs.
			edTimeSpent.textProperty().addListener((prop, oldValue, newValue) -> {
				computeTimeTracking(edit_timeTrackingViews,
						edOriginalEstimate.getText(),
						newValue,
						cbRemainingEstimateMode.getSelectionModel().getSelectedIndex(),
						edRemainingEstimate.getText());
			});

			cbRemainingEstimateMode.getSelectionModel().selectedIndexProperty().addListener((prop, oldValue, newValue) -> {
				computeTimeTracking(edit_timeTrackingViews,
						edOriginalEstimate.getText(),
						edTimeSpent.getText(),
						newValue.intValue(),
						edRemainingEstimate.getText());
			});

			edRemainingEstimate.textProperty().addListener((prop, oldValue, newValue) -> {
				computeTimeTracking(edit_timeTrackingViews,
						edOriginalEstimate.getText(),
						edTimeSpent.getText(),
						cbRemainingEstimateMode.getSelectionModel().getSelectedIndex(),
						newValue);
			});
			
			edit_pane = gridPane;
		}
		return edit_pane;
	}

	/**
	 * Order matters: the pane is built (needing pclass and issue), the comment editor is bound,
	 * the pane is pushed, and editMode is set before updateData(false) so loading fills the edit
	 * views and worklog fields.
	 */
	private void startEditMode() {
		PropertyGridView propGridView = taskPane.getPropGridView();
		
		String title = pclass.getName();
		Node pane = makeEditPane(timeTrackingBase);
		textAreaJira.setIssue(issue);
		propGridView.pushPropertyGrid(pane, title, PropertyGridView.DEFAULT_PADDING);
		setEditMode(true);
		updateData(false);
		
		// Deferred with runLater so focus is requested after the current event has been handled.
		Platform.runLater(() -> {
			textAreaJira.setFocus();
		});
	}

	/**
	 * Saves the edit views and worklog while still in edit mode, then switches and reloads the
	 * read-only views; it does nothing when not editing, so setIssue can call it unconditionally.
	 */
	private void endEditMode(boolean ok) {
		if (isEditMode()) {
			updateData(true);
			setEditMode(false);
			updateData(false);
			PropertyGridView propGridView = taskPane.getPropGridView();
			propGridView.popPropertyGrid();
			
			Platform.runLater(() -> {
				view_bnEdit.requestFocus();
			});
		}
	}

	private boolean isEditMode() {
		return editMode;
	}
	
	private void setEditMode(boolean v) {
		editMode = v;
	}
	
	/**
	 * New issue: builds a TimeTracking from the original and remaining estimates and also makes it
	 * the new base. Existing issue: applies time spent and the chosen remaining mode to the
	 * unchanged base. Either way the result is stored on the issue immediately, not only on save.
	 */
	private void computeTimeTracking(TimeTrackingViews timeTrackingViewsEdit, 
			String originalEstimate, 
			String timeSpent,
			int cbEstimateRemainingIndex,
			String remainingEstimate) {
		TimeTracking timeTracking = null;
		if (issue.isNew()) {
			timeTracking = timeTrackingBase = TimeTracking.create(timeTrackingConfig, originalEstimate, remainingEstimate);
		}
		else {
			TimeTracking.RemainingEstimateMode mode = TimeTracking.RemainingEstimateMode.values()[cbEstimateRemainingIndex];
			timeTracking = TimeTracking.computeTimeTracking(timeTrackingBase, timeTrackingConfig, timeSpent, mode, remainingEstimate);
		}
		issue.setPropertyValue(propertyId, timeTracking);
		timeTrackingViewsEdit.setTimeTracking(timeTracking);
		timeTrackingViewsEdit.updateData(false);
	}
	
	@Override
	public Node getNode() {
		return view_pane;
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void updateData(boolean save) {
		// In edit mode a save also hands the edited TimeTracking to the read-only views, so the
		// summary shows it after returning.
		if (isEditMode()) {
			edit_timeTrackingViews.updateData(save);

			if (save) {
				view_timeTrackingViews.assignFrom(edit_timeTrackingViews);
			}
			
			TimeTracking tt = edit_timeTrackingViews.getTimeTracking();
			issue.getPropertyValue(propertyId, tt);

			// Worklog data exists only for existing issues; a new issue has no work to log.
			if (!issue.isNew()) {
				updateDataWorklog(save);
			}
		}
		else {
			view_timeTrackingViews.updateData(save);
		}
	}

	/**
	 * On save the worklog gets time spent as current minus base, e.g. base 3600 s and current 9000
	 * s give 5400 s. The comment and start time are then saved or loaded in both directions.
	 */
	private void updateDataWorklog(boolean save) {
		Worklog worklog = (Worklog)issue.getPropertyValue("worklog", new Worklog());
		
		if (save) {
			TimeTracking timeTracking = (TimeTracking)issue.getPropertyValue(propertyId, new TimeTracking());
			worklog.setTimeSpentSeconds(timeTracking.getTimeSpentSeconds() - timeTrackingBase.getTimeSpentSeconds());
			
			int cbEstimateRemainingIndex = cbRemainingEstimateMode.getSelectionModel().getSelectedIndex();
			TimeTracking.RemainingEstimateMode mode = TimeTracking.RemainingEstimateMode.values()[cbEstimateRemainingIndex]; 
			worklog.setRemainingEstimateMode(mode);
			
			if (mode == TimeTracking.RemainingEstimateMode.Reduce) {
				// Example: base remaining 7200 s and new remaining 3600 s reduce by 3600 s, sent
				// as formatted text such as "1h".
				int reduceBySeconds = timeTrackingBase.getRemainingEstimateSeconds() - timeTracking.getRemainingEstimateSeconds(); 
				// Only a non-negative reduction is written as text; a grown remaining estimate
				// is set instead.
				if (reduceBySeconds >= 0) {
					String reduceBy = TimeTracking.format(timeTrackingConfig, reduceBySeconds);
					worklog.setRemainingEstimate(reduceBy);
				}
				else {
					worklog.setRemainingEstimateMode(TimeTracking.RemainingEstimateMode.Set);
					worklog.setRemainingEstimate(timeTracking.getRemainingEstimate());
				}
			}
			else {
				worklog.setRemainingEstimate(timeTracking.getRemainingEstimate());
			}
		}
		
		textAreaJira.updateData(save);
		updateDataDateTimeValue(save);
	}
	
	/**
	 * Save writes the picker value as an ISO string; load parses the stored string, leaving the
	 * picker unchanged and logging a warning if parsing fails, and uses the current time when no
	 * start is stored.
	 */
	private void updateDataDateTimeValue(boolean save) {
		Worklog worklog = (Worklog)issue.getPropertyValue("worklog", new Worklog());
		if (save) {
			LocalDateTime ldate = dtStartTime.getDateTimeValue();
			worklog.setStartedIso(ISODate.toISO(ldate));
		}
		else {
			String iso = worklog.getStartedIso();
			if (iso != null && iso.length() != 0) {
				try {
					LocalDateTime ldate = ISODate.toLocalDateTime(iso);
					dtStartTime.setDateTimeValue(ldate);
				}
				catch (ParseException e) {
					log.log(Level.WARNING, "Failed to parse ISO date provided by JIRA for property worklog.started=" + iso, e);
				}
			}
			else {
				dtStartTime.setDateTimeValue(LocalDateTime.now());
			}
		}
	}
	
	/**
	 * Ending edit mode first saves pending edits into the previous issue, because this.issue is
	 * only replaced afterwards. Both views then share the loaded TimeTracking, while the base is a
	 * clone that later edits do not touch. A failure is logged and leaves the fields partly set.
	 */
	@Override
	public void setIssue(Issue issue) {
		endEditMode(false);
		this.issue = issue;
		edit_pane = null;
		try {
			timeTrackingConfig = srv.getTimeTrackingConfig();
			pclass = (FieldClass)srv.getPropertyClass(propertyId, issue);
			TimeTracking timeTracking = (TimeTracking)issue.getPropertyValue(propertyId, new TimeTracking());
			timeTracking.updateStringValues(timeTrackingConfig);
			view_timeTrackingViews.setTimeTracking(timeTracking);
			edit_timeTrackingViews.setTimeTracking(timeTracking);
			timeTrackingBase = (TimeTracking)timeTracking.clone();
		}
		catch (Exception e) {
			log.log(Level.SEVERE, "Failed to set issue.", e);
		}
	}
		
	/**
	 * Comment editor bound to the "worklog" property. A placeholder text stands for an empty
	 * comment, and any real text marks time spent as required.
	 */
	private class CommentEditor extends IssueEditorTextAreaJira {
		private String initialText = TimeTrackingEditor.this.resb.getString("TimeTrackingEditor.workdesc");
		
		public CommentEditor() {
			super(TimeTrackingEditor.this.taskPane, "worklog", TimeTrackingEditor.this.srv, TimeTrackingEditor.this.conn);
			insertButtonBack();
			textArea.textProperty().addListener((prop, oldValue, newValue) -> {
				// Required only when the text is non-empty and differs from the placeholder.
				boolean required = !newValue.isEmpty() && !newValue.equals(initialText);
				TimeTrackingEditor.this.setTimeSpentRequired(required);
			});
		}

		public void insertButtonBack() {
			String bnBackCaption = "< " + TimeTrackingEditor.this.resb.getString("IssuePropertyEditorJira.buttonBack");
			Button bnBack = new Button(bnBackCaption);
			bnBack.setCancelButton(true);
			bnBack.setOnAction((evt) -> TimeTrackingEditor.this.endEditMode(false));
			bnBack.getStyleClass().add("sub-prop-back");
			insertToolBarButton(0, bnBack);
		}
		
		/**
		 * Save turns the placeholder back into an empty comment. Load shows the placeholder for an
		 * empty comment and selects it all, so typing replaces it.
		 */
		@Override
		protected void updateTextArea(boolean save) {
			Worklog worklog = (Worklog)TimeTrackingEditor.this.issue.getPropertyValue("worklog", new Worklog());

			if (save) {
				String text = textArea.getText();
				if (text.equals(initialText)) {
					text = "";
				}
				worklog.setComment(text);
			}
			else {
				String text = worklog.getComment();
				textArea.setText(text.isEmpty() ? initialText : text);
				if (text.isEmpty()) {
					textArea.selectAll();
				}
			}
		}

		/**
		 * Only saving is handled; with no selection the worklog's visibility stays as it was.
		 */
		@Override
		protected void updateVisibility(boolean save) {
			Worklog worklog = (Worklog)TimeTrackingEditor.this.issue.getPropertyValue("worklog", new Worklog());
			if (save) {
				IdName idn = (IdName)cbAccess.getSelectionModel().getSelectedItem();
				if (idn != null) {
					worklog.setVisibility(idn);
				}
			}
		}
		
	}

	/**
	 * Appends " *" to the time-spent caption to mark the field as required.
	 */
	private void setTimeSpentRequired(boolean required) {
		String text = resb.getString("TimeTrackingEditor.requiredTime");
		if (required) {
			text = text + " *";
		}
		lbTimeSpent.setText(text);
	}
	
	/**
	 * The declaration order fixes the bar order and, through ordinal(), each element's grid rows.
	 */
	private enum TimeTrackingItemType {
		Estimated, Remaining, Logged; 
	}
	
	/**
	 * Three bar rows in enum order, held in an unmodifiable list. All three share one
	 * TimeTracking, so the first element's value stands for the group.
	 */
	private class TimeTrackingViews {
		private final List<TimeTrackingViewElement> views;
		
		TimeTrackingViews() {
			views = Collections.unmodifiableList(Arrays.asList(
					new TimeTrackingViewElement(TimeTrackingItemType.Estimated), 
					new TimeTrackingViewElement(TimeTrackingItemType.Remaining), 
					new TimeTrackingViewElement(TimeTrackingItemType.Logged)
					));
		}

		/**
		 * Hands over the other group's TimeTracking reference itself rather than a copy.
		 */
		public void assignFrom(TimeTrackingViews timeTrackingViews) {
			TimeTracking timeTracking = timeTrackingViews.views.get(0).getTimeTracking();
			for (TimeTrackingViewElement timeTrackingView : views) {
				timeTrackingView.setTimeTracking(timeTracking);
			}
		}
		
 		public TimeTracking getTimeTracking() {
			return views.get(0).getTimeTracking();
		}
		public void setTimeTracking(TimeTracking timeTracking) {
			for (TimeTrackingViewElement timeTrackingView : views) {
				timeTrackingView.setTimeTracking(timeTracking);
			}
		}
		
		void init(GridPane gridPane) {
			for (TimeTrackingViewElement timeTrackingView : views) {
				timeTrackingView.init(gridPane);
			}
		}
		
		void updateData(boolean save) {
			for (TimeTrackingViewElement timeTrackingView : views) {
				timeTrackingView.updateData(save);
			}
		}
	}

	private class TimeTrackingViewElement {
		TimeTrackingItemType type;
		Label lbCaption;
		GridPane boxProgress;
		Label lbValue;
		TimeTracking timeTracking;
		
		public TimeTrackingViewElement(TimeTrackingItemType type) {
			ResourceBundle resb = Globals.getResourceBundle();
			this.type = type;
			lbValue = new Label("");
			lbValue.setPadding(new Insets(0, 0, 0, 8));

			switch (type) {
			case Estimated:
				lbCaption = new Label(resb.getString("TimeTrackingEditor.estimated")); 
				break;
			case Remaining:
				lbCaption = new Label(resb.getString("TimeTrackingEditor.remaining")); 
				break;
			case Logged:
				lbCaption = new Label(resb.getString("TimeTrackingEditor.logged")); 
				break;
			}

			initProgress();
		}

		public void setTimeTracking(TimeTracking timeTracking) {
			this.timeTracking = timeTracking;
		}
		
		public TimeTracking getTimeTracking() {
			return timeTracking;
		}
		
		public void init(GridPane gridPane) {
			// Each type takes two rows: the caption on the even row, then the bar and value below
			// it; e.g. Logged (ordinal 2) uses rows 4 and 5.
			int rowIndex = type.ordinal() * 2;
			gridPane.getChildren().addAll(lbCaption, boxProgress, lbValue);
			GridPane.setConstraints(lbCaption, 0, rowIndex);
			GridPane.setConstraints(boxProgress, 0, rowIndex + 1);
			GridPane.setConstraints(lbValue, 1, rowIndex + 1);
		}
		
		public void updateData(boolean save) {
			if (!save) {
				switch (type) {
				// Left is the original estimate, right is any overrun of spent plus remaining over
				// it. Example: original 10h, spent 4h, remaining 8h gives max 12h and a split of
				// 10h to 2h, drawn as 83% and 17%.
				case Estimated: {
					int max = Math.max(
							timeTracking.getOriginalEstimateSeconds(), 
							timeTracking.getRemainingEstimateSeconds() + timeTracking.getTimeSpentSeconds());
					setProgress(
							timeTracking.getOriginalEstimateSeconds(), 
							max - timeTracking.getOriginalEstimateSeconds(),
							0);
					lbValue.setText(timeTracking.getOriginalEstimate());
				} break;

				// Remaining and Logged use the same spent/remaining/unused split; only
				// initProgress's colours differ, highlighting remaining for one and spent for the
				// other.
				case Remaining: 
				case Logged: {
					// Unused original estimate, clamped at zero once spent plus remaining exceed
					// it.
					int space = Math.max(0, 
							timeTracking.getOriginalEstimateSeconds() - 
							timeTracking.getTimeSpentSeconds() -
							timeTracking.getRemainingEstimateSeconds());
					setProgress(
							timeTracking.getTimeSpentSeconds(), 
							timeTracking.getRemainingEstimateSeconds(),
							space);
				} break;
				}
			}
			// Runs after the bars so its text replaces the value set in the Estimated case.
			updateDataText(save);
		}
		
		private void updateDataText(boolean save) {
			if (!save) {
				String value = "";
				String baseValue = "";
				switch (type) {
				case Estimated:
					value = timeTracking.getOriginalEstimate();
					baseValue = timeTrackingBase.getOriginalEstimate();
					break;
				case Remaining:
					value = timeTracking.getRemainingEstimate();
					baseValue = timeTrackingBase.getRemainingEstimate();
					break;
				case Logged:
					value = timeTracking.getTimeSpent();
					baseValue = timeTrackingBase.getTimeSpent();
					break;
				}
				// The base value is added in brackets only for existing issues when it is
				// non-empty and differs, e.g. "3h (2h)".
				String format = (issue.isNew() || value.equals(baseValue) || baseValue.isEmpty()) ? "{0}" : "{0} ({1})";
				// MessageFormat ignores {1} when the format is "{0}", so the same call serves both
				// cases.
				String text = MessageFormat.format(format, value, baseValue);
				lbValue.setText(text);
			}
		}

		/**
		 * Inputs are seconds. Each segment's percentage is rounded and clamped to 0–100, and the
		 * spacer takes what is left. Example: 14400, 28800, 0 give 33%, 67%, 0%.
		 */
		private void setProgress(double left, double right, double space) {
			double total = left + right + space;
			// Less than a minute in total: fill one bar completely
			if (total < 60) {
				total = 1;
				if (type == TimeTrackingItemType.Remaining) {
					left = 1;
				}
				else {
					right = 1;
				}
			}
			int percentLeft  = (int)Math.max(0, Math.min(100, Math.round(left / total * 100)));
			int percentRight = (int)Math.max(0, Math.min(100, Math.round(right / total * 100)));
			int percentSpace = 100 - percentLeft - percentRight;
			
			ColumnConstraints colLeft = boxProgress.getColumnConstraints().get(0);
			colLeft.setPercentWidth(percentLeft);

			ColumnConstraints colRight = boxProgress.getColumnConstraints().get(1);
			colRight.setPercentWidth(percentRight);

			ColumnConstraints colSpace = boxProgress.getColumnConstraints().get(2);
			colSpace.setPercentWidth(percentSpace);
		}
		
		/**
		 * Three label cells in percentage columns, starting at 33/33/34. The labels are stretched
		 * to full width so their background colours fill the columns, and the spacer stays
		 * transparent.
		 */
		private void initProgress() {
			boxProgress = new GridPane();
			boxProgress.setAlignment(Pos.CENTER_LEFT);
	
			{ 
				ColumnConstraints colLeft = new ColumnConstraints();
				colLeft.setPercentWidth(33);
				
				ColumnConstraints colRight = new ColumnConstraints();
				colRight.setPercentWidth(33);
				
				ColumnConstraints colSpace = new ColumnConstraints();
				colSpace.setPercentWidth(34);
				
				boxProgress.getColumnConstraints().addAll(colLeft, colRight, colSpace);

				Label rcLeft  = new Label("");
				Label rcRight = new Label("");
				Label rcSpace = new Label("");
	
				rcLeft.setMaxWidth(Double.MAX_VALUE);
				rcRight.setMaxWidth(Double.MAX_VALUE);
				rcSpace.setMaxWidth(Double.MAX_VALUE);
				
				boxProgress.getChildren().addAll(rcLeft, rcRight, rcSpace);
				
				GridPane.setConstraints(rcLeft, 0, 0);
				GridPane.setConstraints(rcRight, 1, 0);
				GridPane.setConstraints(rcSpace, 2, 0);
	
				// Per type, the coloured segment marks the meaningful share: original estimate in
				// blue, remaining in coral, logged time in green.
				switch (type) {
				case Estimated:
					rcLeft.setStyle("-fx-background-color: cornflowerblue");
					rcRight.setStyle("-fx-background-color: lightgrey");
					break;
				case Remaining:
					rcLeft.setStyle("-fx-background-color: lightgrey");
					rcRight.setStyle("-fx-background-color: coral");
					break;
				case Logged:
					rcLeft.setStyle("-fx-background-color: mediumseagreen");
					rcRight.setStyle("-fx-background-color: lightgrey");
					break;
				}
				rcSpace.setStyle("-fx-background-color: transparent");
			}
		}

	}

}
