/*
 * Edits an issue's project property against a Jira connection. setIssue first lets the superclass
 * take the issue, then looks up the property class for "IssueProperty.Project" and keeps its
 * auto-completion suggest, which getSuggest passes back to the superclass. makeTableSuggestions
 * builds the table of candidate projects: a hidden id column, a name column with the project icon,
 * and a lead column that fills the remaining width. makeBrowseUrl turns a chosen Project into the
 * connection's summary URL for that project.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.IssueApplication;
import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.PropertyClass;
import com.torrinex.itol.db.Suggest;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.FieldClass;
import com.torrinex.jiraddin.data.Project;
import com.torrinex.jiraddin.data.User;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class IssueProjectEditor extends IssuePropertyEditorJira {
	
	private static Logger log = Logger.getLogger("IssueProjectEditor");
	/**
	 * Stays null until a setIssue call fetches it successfully; a failed lookup leaves whatever
	 * value an earlier call stored.
	 */
	private Suggest<IdName> suggest;
	
	public IssueProjectEditor(IssueTaskPane taskPane, String propertyId, IssueServiceImpl srv, JiraConnection conn) throws Exception {
		super(taskPane, propertyId, srv, conn);
	}

	
	@Override
	public void setIssue(Issue issue) {
		// The superclass gets the issue before the lookup, so it is set even when the property
		// class cannot be fetched.
		super.setIssue(issue);
		try {
			PropertyClass pclass = srv.getPropertyClass("IssueProperty.Project", issue);
			suggest = pclass.getAutoCompletionSuggest();
		} catch (Exception e) {
			log.log(Level.WARNING, "Failed to get property class of IssueProperty.Project", e);
		}

	}

	@Override
	protected TableView makeTableSuggestions() {
		
		TableView<Project> tableView = new TableView<Project>();

		TableColumn<Project,String> columnId = new TableColumn<Project,String>("ID");
		columnId.setCellValueFactory(new PropertyValueFactory<Project,String>("id"));
	    // The id stays in the columns as data but is not shown to the user.
	    columnId.setVisible(false);

	    TableColumn<Project,String> columnName = new TableColumn<Project,String>(resb.getString("IssuePropertyEditorJira.project.name"));
		columnName.setCellValueFactory(new PropertyValueFactory<Project,String>("name"));
		// The cell's own item is just the name string, so the icon has to come from the Project in
		// the row.
		columnName.setCellFactory(column -> {
	        return new TableCell<Project, String>() {
	        	@Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Clears text and graphic because cells are reused for other rows and for
                    // empty rows.
                    if (item == null || empty) {
                    	setText(null);
                    	setGraphic(null);
                    } else {
                        TableRow tableRow = getTableRow();
                        // The row's item can be null, for example before the row is bound; the
                        // else branch then shows the name without an icon.
                        Project project = (Project) tableRow.getItem();
                        if (project != null) {
                        	Image image = project.getImage();
                        	ImageView imageView = new ImageView(image);
                        	// The project image is scaled to 16 by 16 pixels so it fits inside a
                        	// text row.
                        	imageView.setFitHeight(16);
                        	imageView.setFitWidth(16);
                        	boolean withLink = false;
                        	if (withLink && !project.getProjectUrl().isEmpty()) {
                        		Hyperlink link = new Hyperlink(item);
                        		link.setPadding(new Insets(0));
                        		link.setGraphic(imageView);
                        		link.setOnAction((ActionEvent e) -> {
                        			IssueApplication.showDocument(project.getProjectUrl());
                        		});
                        		setGraphic(link);
                        	} else {
                        		setText(item);
                        		setGraphic(imageView);
                        	}
                        } else {
                        	setText(item);
                        	setGraphic(null);
                        }
                    }
                }
            };
	    });
	    
		columnName.setPrefWidth(200);
		

		TableColumn<Project,User> columnLead = new TableColumn<Project,User>(resb.getString("IssuePropertyEditorJira.project.lead"));
		columnLead.setCellValueFactory(new PropertyValueFactory<Project,User>("lead"));
	    // The cell value is the whole User from the "lead" property, so the cell shows it through
	    // getName.
	    columnLead.setCellFactory(column -> {
	        return new TableCell<Project, User>() {
	        	@Override
                protected void updateItem(User item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null || empty) {
                    	setText(null);
                    	setGraphic(null);
                    } else {
                        setText(item.getName());
                    }
                }
            };
	    });
	    
		// The name column's width is read once here, so it must be set above first; later
		// changes to it do not move this column. With a 500-pixel table the lead column gets 500 -
		// (200 + 2) = 298, so the two visible columns stay 2 pixels short of the table width.
		columnLead.prefWidthProperty().bind(tableView.widthProperty().subtract(columnName.getPrefWidth() + 2));

		
		tableView.getColumns().addAll(columnId, columnName, columnLead);
		// Fills the table once with an empty filter string before it is returned, so the
		// suggestions are populated when the table first appears.
		setTableItemsForFilter(tableView, "");
		// Lets the table take all spare vertical space when it is placed in a VBox.
		VBox.setVgrow(tableView, Priority.ALWAYS);
		
		return tableView;
	}
	
	@Override
	protected Suggest getSuggest() {
		// Returns null if no setIssue call has yet fetched the suggest.
		return suggest;
	}

	@Override
	protected String makeBrowseUrl(FieldClass pclass, Object propValue) throws UnsupportedEncodingException {
		// The property value must be a Project, since any other type throws ClassCastException
		// here; the field class argument is not used.
		return conn.getProjectSummaryUrl(((Project)propValue).getId());
	}


}
