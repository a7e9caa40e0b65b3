/*
 * Edits a Jira label field by offering label suggestions in a table with a usage-count column.
 * When the filter text is empty, a single lookup is made. Otherwise the filter is split on
 * whitespace and each token is looked up concurrently through the field's auto-completion suggest.
 * Each hit name is resolved to a cached Label, and a new-label entry for the token is added unless
 * an equal one was already found. The per-token results are merged without duplicates and sorted
 * by count, then by name. setIssue installs a fresh suggester that getSuggest hands to the base
 * editor, and makeBrowseUrl turns a value into a JQL search.
 */
package com.torrinex.jiraddin.propedit;

import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.Suggest;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.LabelCache;
import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.FieldClass;
import com.torrinex.jiraddin.data.Label;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class IssueLabelEditor extends IssuePropertyEditorJira {

    private static Logger log = Logger.getLogger("IssueLabelEditor");
    /**
     * Stays null until setIssue runs, so getSuggest returns null before an issue has been set.
     */
    private SuggestAsLabel suggest;

    public IssueLabelEditor(IssueTaskPane taskPane, String propertyId, IssueServiceImpl srv, JiraConnection conn) {
        super(taskPane, propertyId, srv, conn);
    }

    @Override
    public void setIssue(Issue issue) {
        super.setIssue(issue);
        // A new suggester is created for every issue that is shown in the editor.
        suggest = new SuggestAsLabel();
    }

    @Override
    protected Suggest getSuggest() {
        return suggest;
    }

    @Override
    protected TableView makeTableSuggestions() {
        TableView tableView = new TableView();

        // Multiple selection lets selectTableViewItems select one row for each matching filter
        // token at the same time.
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        TableColumn<Label, String> columnId = new TableColumn<>("ID");
        columnId.setCellValueFactory(new PropertyValueFactory<>("id"));
        columnId.setVisible(false);

        TableColumn<Label, String> columnName = new TableColumn<>(resb.getString("IssuePropertyEditorJira.Label.name"));
        columnName.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<Label, Integer> columnCount = new TableColumn<>(resb.getString("IssuePropertyEditorJira.Label.count"));
        columnCount.setCellValueFactory(new PropertyValueFactory<>("count"));
        columnCount.setCellFactory(new Callback<TableColumn<Label, Integer>, TableCell<Label, Integer>>() {
            @Override
            public TableCell<Label, Integer> call(TableColumn<Label, Integer> column) {
                TableCell<Label, Integer> cell = new TableCell<Label, Integer>() {
                    @Override
                    protected void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            String text = "";
                            // A count of -1 shows the localized NEW text. Counts above 100 get a
                            // ">" prefix, so 101 is shown as ">101". Counts up to 100 are shown as
                            // they are.
                            if (item == -1) {
                                text = IssueLabelEditor.this.resb.getString("IssuePropertyEditorJira.Label.NEW");
                            } else if (item > 100) {
                                text = ">" + item.toString();
                            } else {
                                text = item.toString();
                            }
                            setText(text);
                        } else {
                            setText(null);
                        }
                    }
                };

                return cell;
            }
        });

        // The columns are not fixed widths: the policy divides the table's width among them.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        columnId.setMaxWidth(0);
        // Multiplying by 1d first makes the product a double, so Integer.MAX_VALUE * 60 cannot
        // overflow int. The 60:30 proportion of the max widths sets the name-to-count width split.
        columnName.setMaxWidth(1d * Integer.MAX_VALUE * 60);
        columnCount.setMaxWidth(1d * Integer.MAX_VALUE * 30);
        tableView.getColumns().addAll(columnName, columnCount);
        // Fills the table with the unfiltered suggestions when it is first built.
        setTableItemsForFilter(tableView, "");

        VBox.setVgrow(tableView, Priority.ALWAYS);

        return tableView;
    }




    @SuppressWarnings("unchecked")
    @Override
    protected void selectTableViewItems(TableView tableView, String filter) {

        // Select marked items.
        List<Label> items = tableView.getItems();
        // Each whitespace-separated token selects every row whose name matches it ignoring case.
        // For example, the filter "bug ui" selects the rows named "Bug" and "UI".
        StringTokenizer stok = new StringTokenizer(filter);
        while (stok.hasMoreTokens()) {
            String filterToken = stok.nextToken();
            for (int i = 0; i < items.size(); i++) {
                if (filterToken.equalsIgnoreCase(items.get(i).getName())) {
                    tableView.getSelectionModel().select(i);
                }
            }
        }

        // When no token matched and the table has rows, the first row is selected so that a choice
        // is always highlighted.
        if (tableView.getSelectionModel().getSelectedIndices().size() == 0 && !items.isEmpty()) {
            tableView.getSelectionModel().select(0);
        }

    }

    @Override
    protected String makeBrowseUrl(FieldClass pclass, Object propValue) throws UnsupportedEncodingException {
        String text = propValue.toString();
        StringBuilder jql = new StringBuilder();
        // A custom field is queried as cf[id], and the built-in field as labels.
        Integer customId = pclass.getSchema().getCustomId();
        if (customId != 0)
            jql.append("cf[").append(customId).append("]");
        else
            jql.append("labels");
        // Quotes are added only when the value contains a space. For example, custom id 10020 with
        // "my label" gives cf[10020] = "my label", while "bug" alone gives cf[10020] = bug.
        String qt = (text.indexOf(" ") >= 0) ? "\"" : "";
        jql.append(" = ").append(qt).append(text).append(qt);
        String query = jql.toString();
        return conn.getSearchIssuesUrl(query);
    }


    private class InnerSuggestAsLabel implements Suggest<Label> {
        @Override
        public Collection<Label> find(String text, int max, Collection<Label> ignoreLabels) {
            // The ignore collection is copied into a set of IdName for the auto-completion call. A
            // null collection stays null.
            Set<IdName> ignoreHits = (ignoreLabels != null) ? new HashSet(ignoreLabels) : null;

            // The field's auto-completion returns IdName hits. Each hit name is then looked up in
            // the label cache for this field, so the table can show a Label with its count.
            Collection<IdName> idns = pclass.getAutoCompletionSuggest().find(text, max, ignoreHits);

            LabelCache labelCache = srv.getConnection().getLabelCache(pclass);
            ArrayList<Label> labels = new ArrayList<>();
            for (IdName idn : idns) {
                Label label = labelCache.get(idn.getName());
                labels.add(label);
            }
            return labels;
        }
    }

    private class SuggestAsLabel implements Suggest<Label> {

        private InnerSuggestAsLabel innerSuggest = new InnerSuggestAsLabel();

        @Override
        public Collection<Label> find(String filter, int max, Collection<Label> ignoreLabels) {

            Collection<Label> allSuggestions = null;

            // With an empty filter, one lookup is made using nbOfSuggestions as the limit, and no
            // new-label entry is added.
            if (filter.isEmpty()) {
                allSuggestions = innerSuggest.find("", nbOfSuggestions, ignoreLabels);
            } else {
                StringTokenizer stok = new StringTokenizer(filter);

                List<CompletableFuture<Collection<Label>>> cfs = new ArrayList<CompletableFuture<Collection<Label>>>();

                while (stok.hasMoreTokens()) {
                    String filterToken = stok.nextToken();
                    // Each token is looked up on the common fork-join pool. A Label for the token
                    // itself, marked new, is appended unless the results already contain an equal
                    // label, so the typed text can always be chosen.
                    CompletableFuture<Collection<Label>> cf = CompletableFuture.supplyAsync(() -> {
                        Collection<Label> suggestions = innerSuggest.find(filterToken, nbOfSuggestions, ignoreLabels);
                        Label newLabel = new Label(filterToken);
                        newLabel.setNew(true);
                        if (!suggestions.contains(newLabel)) {
                            suggestions.add(newLabel);
                        }
                        return suggestions;
                    });
                    cfs.add(cf);
                }

                // The HashSet drops labels found by more than one token. Each get() blocks until
                // its lookup finishes. A failed lookup is only logged, so the other tokens still
                // contribute their results.
                Set<Label> setOfAllSuggestions = new HashSet<>();
                for (CompletableFuture<Collection<Label>> cf : cfs) {
                    try {
                        setOfAllSuggestions.addAll(cf.get());
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Find suggestions failed.", e);
                    }
                }

                allSuggestions = new ArrayList<>(setOfAllSuggestions);
                ((List<Label>) allSuggestions).sort(new Comparator<Label>() {
                    @Override
                    public int compare(Label lhs, Label rhs) {
                        // Sorts by descending count, so a label with count 12 comes before one
                        // with count 5. Labels with equal counts are ordered by name, ignoring
                        // case.
                        int cmp = rhs.getCount() - lhs.getCount();
                        if (cmp == 0)
                            cmp = lhs.getName().compareToIgnoreCase(rhs.getName());
                        return cmp;
                    }
                });
            }
            return allSuggestions;
        }
    }
}
