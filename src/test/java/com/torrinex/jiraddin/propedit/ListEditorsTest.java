/*
 * Drives the editors that choose values from suggestion tables, mostly on DEMO-1. Fx.choose opens
 * the edit page, types a filter, waits for a matching row, adds it with Space and goes back. The
 * tests check the value held by the pane's issue, then the value after Fx.save. Helpers turn
 * collection values and links into sorted comma-joined strings, so server order does not matter.
 * Removal goes through Fx.remove, and one test checks that a saved link and a link only added are
 * both gone after the save.
 */
package com.torrinex.jiraddin.propedit;

import static com.torrinex.jiraddin.propedit.Fx.choose;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.Issue;
import com.torrinex.jiraddin.JiraFixture;
import com.torrinex.jiraddin.data.Link;
import com.torrinex.jiraddin.data.LinkType;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;


/** The editors that choose values from suggestions, driven through their edit mode on DEMO-1. */
class ListEditorsTest extends JiraFixture {

	/**
	 * A missing value defaults to an empty list, which gives "". Other collections give their
	 * element strings sorted and joined by commas, and a non-collection gives its toString.
	 */
	static String names(Issue issue, String propertyId) {
		Object value = issue.getPropertyValue(propertyId, List.of());
		return value instanceof Collection ? ((Collection<?>) value).stream().map(String::valueOf).sorted().collect(Collectors.joining(",")) : value.toString();
	}

	/** Chooses the row named so for the property, checks the issue, saves and checks the issue read back. */
	static void addAndSave(String propertyId, String filter, String row, String expected) throws Exception {
		// choose adds a row, so the expected string holds the values already on DEMO-1 as well.
		IssueTaskPane pane = Fx.pane(srv, "DEMO-1");
		choose(pane, propertyId, filter, o -> o.toString().equals(row));
		assertEquals(expected, names(pane.getIssue(), propertyId));
		// The check is repeated on the issue read back after the save, not only on the pane's
		// copy.
		assertEquals(expected, names(Fx.save(pane), propertyId));
	}

	/**
	 * Each link becomes "type id", sorted, for example "blocks DEMO-2".
	 */
	static String links(Issue issue, String propertyId) {
		List<Link> links = (List<Link>) issue.getPropertyValue(propertyId, List.of());
		return links.stream().map(l -> l.getLinkType().getName() + " " + l.getId()).sorted().collect(Collectors.joining(","));
	}

	/** A new issue of DEMO (a subtask of the parent if given). */
	static IssueTaskPane newIssue(Issue parent) throws Exception {
		Issue demo1 = srv.readIssue("DEMO-1", cb());
		// A subtask type, the first of DEMO-1's, is passed only when a parent is given.
		Issue issue = srv.createIssue("New", "text", parent, parent != null ? srv.getSubtaskTypes(demo1).get(0) : null, cb());
		issue.setProject(demo1.getProject());
		srv.validateIssue(issue);
		return Fx.pane(srv, issue);
	}

	@Test
	void issueLinks() throws Exception {
		IssueTaskPane pane = Fx.pane(srv, "DEMO-1");
		// The issue links page starts with a link type combo. The type must be chosen before the
		// target issue.
		ComboBox<LinkType> types = Fx.open(pane, "issuelinks", ComboBox.class, c -> true);
		Fx.run(() -> types.getSelectionModel().select(types.getItems().stream().filter(t -> t.getName().equals("relates to")).findFirst().get()));
		// A null property makes choose skip "...", because the page opened above is still showing.
		choose(pane, null, "DEMO-3", o -> o.toString().startsWith("DEMO-3"));
		// The link DEMO-1 already had, "blocks DEMO-2", is kept beside the new one.
		assertEquals("blocks DEMO-2,relates to DEMO-3", links(pane.getIssue(), "issuelinks"));
		Issue back = Fx.save(pane);
		assertEquals("blocks DEMO-2,relates to DEMO-3", links(back, "issuelinks"));
		// a saved link is removed on the server, one only added is just dropped
		IssueTaskPane again = Fx.pane(srv, back);
		// DEMO-2 is a saved link, while DEMO-4 below is added and removed before the save. Only
		// DEMO-3 is left after the save.
		Fx.remove(again, "issuelinks", "DEMO-2");
		choose(again, "issuelinks", "DEMO-4", o -> o.toString().startsWith("DEMO-4"));
		Fx.remove(again, "issuelinks", "DEMO-4");
		assertEquals("relates to DEMO-3", links(Fx.save(again), "issuelinks"));
	}

	@Test
	void epicAndParent() throws Exception {
		IssueTaskPane pane = newIssue(null);
		// An empty filter is enough here. The epic shows as a link of type "Epic".
		choose(pane, "customfield_10100", "", o -> o.toString().startsWith("DEMO-3"));
		assertEquals("Epic DEMO-3", links(pane.getIssue(), "customfield_10100"));
		assertEquals("Epic DEMO-3", links(Fx.save(pane), "customfield_10100"));

		// A new subtask of DEMO-1, so the parent editor accepts a choice.
		pane = newIssue(srv.readIssue("DEMO-1", cb()));
		choose(pane, "parent", "DEMO-2", o -> o.toString().startsWith("DEMO-2"));
		assertEquals("DEMO-2", ((Link) pane.getIssue().getPropertyValue("parent", null)).getId());
		Issue back = Fx.save(pane);
		assertEquals("DEMO-2", ((Link) back.getPropertyValue("parent", null)).getId());
		// an existing issue shows its parent read-only
		IssueTaskPane subtask = Fx.pane(srv, back);
		// Once the subtask exists, its parent editor hides "...".
		assertFalse(Fx.call(() -> Fx.button(subtask.getEditor("parent").getNode(), "...").isVisible()));
	}

	/** The names of the suggestions the editor offers for an empty filter. */
	static String rows(IssueTaskPane pane, String propertyId) throws Exception {
		// Fx.until polls until the table lists anything. Fx.back then returns to the grid, so the
		// next call can open another editor.
		TableView<?> table = Fx.open(pane, propertyId, TableView.class, t -> true);
		String ret = Fx.until(() -> table.getItems().stream().map(String::valueOf).collect(Collectors.joining(",")), r -> !r.isEmpty());
		Fx.run(() -> Fx.back(pane));
		return ret;
	}

	@Test
	void components() throws Exception {
		// Frontend is already on DEMO-1, so adding Backend gives both.
		addAndSave("components", "", "Backend", "Backend,Frontend");
		IssueTaskPane pane = Fx.pane(srv, "DEMO-1");
		// the view shows the values when loaded before getNode, as the host does
		assertEquals("Backend,Frontend", Fx.call(() -> Fx.all(pane.getEditor("components").getNode(), Hyperlink.class, h -> true)
				.stream().map(Hyperlink::getText).sorted().collect(Collectors.joining(","))));
		// Frontend is removed by its link in the edit page, then checked in the pane and after the
		// save.
		Fx.remove(pane, "components", "Frontend");
		assertEquals("Backend", names(pane.getIssue(), "components"));
		assertEquals("Backend", names(Fx.save(pane), "components"));
	}

	@Test
	void versions() throws Exception {
		// archived versions are not offered; released ones come first for affected, last for fix versions
		IssueTaskPane pane = Fx.pane(srv, "DEMO-1");
		// Affected versions list 1.0 before 2.0, fix versions 2.0 before 1.0. No third version is
		// offered.
		assertEquals("1.0,2.0 2.0,1.0", rows(pane, "versions") + " " + rows(pane, "fixVersions"));
		addAndSave("versions", "", "2.0", "1.0,2.0");
	}

	@Test
	void labels() throws Exception {
		// The filter is the exact label, so the row named "export" is the one added.
		addAndSave("labels", "export", "export", "export,login,ui");
		addAndSave("customfield_10108", "backend-team", "backend-team", "backend-team,frontend-team");
		// each typed word selects its row; a word no issue carries is offered as new; Enter adds them
		IssueTaskPane pane = Fx.pane(srv, "DEMO-1");
		// open waits for the filter TextField of the labels page.
		TextField filter = Fx.open(pane, "labels", TextField.class, t -> true);
		// Two words, one already in use and one no issue carries.
		Fx.run(() -> filter.setText("login brand-new"));
		// Waits until the cells show "login" with a count of 1 and "brand-new" marked "new".
		Fx.until(() -> Fx.all(Fx.page(pane), TableCell.class, c -> c.getText() != null).stream().map(TableCell::getText).collect(Collectors.toList()),
				l -> l.containsAll(List.of("login", "1", "brand-new", "new")));
		// Enter in the filter adds the rows the words selected.
		Fx.run(() -> filter.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
		// Both typed labels are added to the labels already saved.
		assertEquals("brand-new,export,login,ui", names(Fx.save(pane), "labels"));
	}

	@Test
	void multiSelect() throws Exception {
		// A partial filter such as "Chr" is enough to offer the row. The row is matched by its
		// toString.
		addAndSave("customfield_10104", "Chr", "Chrome", "Chrome,Firefox,Safari");
	}

	@Test
	void users() throws Exception {
		// Users are matched by display name, after filtering on part of it.
		addAndSave("customfield_10106", "ali", "Alice Adams", "Alice Adams,Bob Baker,Carol Clark");
	}

	@Test
	void groups() throws Exception {
		addAndSave("customfield_10107", "users", "jira-users", "jira-developers,jira-users");
	}

	@Test
	void project() throws Exception {
		// The project row shows as name with key in parentheses.
		addAndSave("customfield_10111", "demo", "Demo Project (DEMO)", "Demo Project (DEMO)");
	}
}
