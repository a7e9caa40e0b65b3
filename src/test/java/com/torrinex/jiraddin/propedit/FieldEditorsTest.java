/*
 * Drives the cascading select, URL and time tracking editors of an IssueTaskPane the way a user
 * would: through Fx, so every node is touched on the FX thread. Each test opens a pane on an issue
 * and changes controls, often on a page pushed by "...", then leaves with "< Back". It checks the
 * pane's issue before saving and again after Fx.save, which fails on any warning and returns the
 * issue read back. The last test also reads the raw issue JSON from the connection to see what was
 * sent.
 */
package com.torrinex.jiraddin.propedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrinex.fx.util.DateTimePicker;
import com.torrinex.itol.IssueTaskPane;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.jiraddin.JiraFixture;
import com.torrinex.jiraddin.connect.JSObject;
import com.torrinex.jiraddin.data.TimeTracking;

import java.time.LocalDateTime;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;


/** Cascading select, URL and time tracking, driven as in the task pane. */
class FieldEditorsTest extends JiraFixture {

	/**
	 * Builds an unsaved issue with no parent or type.
	 */
	static IssueTaskPane newIssue() throws Exception {
		Issue issue = srv.createIssue("New", "text", null, null, cb());
		// The new issue is placed in DEMO-1's project and validated before the pane shows it, so
		// the editors are built for that project.
		issue.setProject(srv.readIssue("DEMO-1", cb()).getProject());
		srv.validateIssue(issue);
		return Fx.pane(srv, issue);
	}

	/** Opens the edit page of the editor's "..." and gives the page once it has text fields. */
	static Node edit(IssueTaskPane pane, String propertyId) throws Exception {
		// Any TextField on the pushed page ends the wait. The page is then read inside Fx.call,
		// since nodes are read on the FX thread only.
		Fx.open(pane, propertyId, TextField.class, t -> true);
		return Fx.call(() -> Fx.page(pane));
	}

	@Test
	void cascadingSelect() throws Exception {
		IssueTaskPane pane = Fx.pane(srv, "DEMO-1");
		Fx.run(() -> {
			// The first box holds the parent values and the second the child values of the
			// cascading field.
			List<ComboBox> boxes = Fx.all(pane.getEditor("customfield_10102").getNode(), ComboBox.class, c -> true);
			assertEquals("Europe Berlin", boxes.get(0).getValue() + " " + boxes.get(1).getValue());
			ComboBox<IdName> parent = boxes.get(0);
			// Picking a parent changes the issue at once, before any save, to a child under it,
			// New York.
			parent.getSelectionModel().select(parent.getItems().stream().filter(i -> i.getName().equals("America")).findFirst().get());
			assertEquals("New York", pane.getIssue().getPropertyIdName("customfield_10102", null).getName());
			// Child index 1. The saved id joins parent and child ids with a dot, as in
			// "10301.10305".
			boxes.get(1).getSelectionModel().select(1);
		});
		assertEquals("10301.10305 Toronto", str(Fx.save(pane).getPropertyIdName("customfield_10102", null)));
	}

	/**
	 * Id and name in one string, for a single assertion.
	 */
	static String str(IdName idn) {
		return idn.getId() + " " + idn.getName();
	}

	@Test
	void url() throws Exception {
		IssueTaskPane pane = Fx.pane(srv, "DEMO-1");
		Node node = pane.getEditor("customfield_10103").getNode();
		Fx.run(() -> {
			// For this field "..." edits inside the editor node itself, with no pushed page, and
			// OK writes the text into the issue.
			Fx.button(node, "...").fire();
			Fx.first(node, TextField.class, t -> true).setText("http://127.0.0.1/specs/v2");
			Fx.button(node, "OK").fire();
		});
		assertEquals("http://127.0.0.1/specs/v2", pane.getIssue().getPropertyString("customfield_10103", ""));
		// Cancel keeps the value
		Fx.run(() -> {
			// A second edit is opened, typed into and cancelled.
			Fx.button(node, "...").fire();
			Fx.first(node, TextField.class, t -> true).setText("http://127.0.0.1/other");
			Fx.button(node, "Cancel").fire();
		});
		// The saved value is the one from the first edit, so Cancel wrote nothing.
		assertEquals("http://127.0.0.1/specs/v2", Fx.save(pane).getPropertyString("customfield_10103", ""));
	}

	@Test
	void timeTrackingNewIssue() throws Exception {
		IssueTaskPane pane = newIssue();
		Node page = edit(pane, "timetracking");
		Fx.run(() -> {
			List<TextField> fields = Fx.all(page, TextField.class, t -> true);
			// On a new issue, typing the first field (original estimate) also fills the second
			// (remaining).
			fields.get(0).setText("3h");
			assertEquals("3h", fields.get(1).getText());
			// Back commits the page. The remaining estimate is then 3 * 3600 = 10800 seconds.
			Fx.back(pane);
		});
		assertEquals(3 * 3600, ((TimeTracking) pane.getIssue().getPropertyValue("timetracking", null)).getRemainingEstimateSeconds());
		Issue back = Fx.save(pane);
		TimeTracking tt = (TimeTracking) back.getPropertyValue("timetracking", null);
		assertEquals("3h 3h", tt.getOriginalEstimate() + " " + tt.getRemainingEstimate());
		// the saved issue, shown again in the same pane, offers the work log
		Fx.run(() -> pane.showIssue(back));
		Node page2 = edit(pane, "timetracking");
		assertEquals(1, Fx.call(() -> Fx.all(page2, TextArea.class, t -> true).size()));
	}

	@Test
	void reduceRemainingEstimate() throws Exception {
		// the editor sends the amount typed for "reduce by", not the work logged; a raise is set
		for (Object[] pair : new Object[][] { { "30m", 1800 }, { "-1h", -3600 } }) {
			String reduceBy = (String) pair[0];
			IssueTaskPane pane = Fx.pane(srv, "DEMO-1");
			int before = ((TimeTracking) pane.getIssue().getPropertyValue("timetracking", null)).getRemainingEstimateSeconds();
			Node page = edit(pane, "timetracking");
			Fx.run(() -> {
				// Only visible fields are counted, so hidden ones do not shift the indices: 0 is
				// time spent, 2 the amount for the chosen mode.
				List<TextField> fields = Fx.all(page, TextField.class, t -> t.isVisible());
				fields.get(0).setText("1h");
				((ComboBox<?>) Fx.first(page, ComboBox.class, c -> c.getItems().size() == 4 && c.getItems().get(0) instanceof String)).getSelectionModel().select(3);
				// Mode 3 of the four-item combo is used here, and the amount goes in field 2.
				fields.get(2).setText(reduceBy);
				Fx.back(pane);
			});
			// For "30m" the result is before - 1800, for "-1h" before + 3600. The 1h logged is not
			// taken off.
			assertEquals(before - (int) pair[1], ((TimeTracking) Fx.save(pane).getPropertyValue("timetracking", null)).getRemainingEstimateSeconds());
		}
	}

	@Test
	void timeTrackingExistingIssue() throws Exception {
		IssueTaskPane pane = Fx.pane(srv, "DEMO-1");
		// Time already spent, the base for the check after logging one hour.
		int spent = ((TimeTracking) pane.getIssue().getPropertyValue("timetracking", null)).getTimeSpentSeconds();
		Node page = edit(pane, "timetracking");
		Fx.run(() -> {
			Fx.first(page, TextArea.class, t -> true).setText("Fixed the session");
			List<TextField> fields = Fx.all(page, TextField.class, t -> t.isVisible());
			fields.get(0).setText("1h"); // time spent
			((ComboBox<?>) Fx.first(page, ComboBox.class, c -> c.getItems().size() == 4 && c.getItems().get(0) instanceof String)).getSelectionModel().select(2); // set to
			fields.get(2).setText("4h"); // remaining, after the start time picker's field
			// This start time appears in the work log HTML as "Jun 3, 2024, 9:30 AM".
			Fx.first(page, DateTimePicker.class, d -> true).setDateTimeValue(LocalDateTime.of(2024, 6, 3, 9, 30));
			// The visibility combo is the first visible, non-empty ComboBox whose items are
			// IdName. Its "Developers" entry is chosen by id.
			ComboBox<IdName> access = Fx.first(page, ComboBox.class, c -> c.isVisible() && !c.getItems().isEmpty() && c.getItems().get(0) instanceof IdName);
			access.getItems().stream().filter(i -> i.getId().equals("Developers")).forEach(access.getSelectionModel()::select);
			Fx.back(pane);
		});
		Issue back = Fx.save(pane);
		TimeTracking tt = (TimeTracking) back.getPropertyValue("timetracking", null);
		// Spent grows by 3600 seconds, and remaining is the 4h set in mode 2.
		assertEquals((spent + 3600) + " 4h", tt.getTimeSpentSeconds() + " " + tt.getRemainingEstimate());
		String worklogs = history(back).getWorklogsHtml();
		assertTrue(worklogs.matches("(?s).*Jun 3, 2024, 9:30 AM.*Fixed the session.*"), worklogs);
		// The raw issue JSON is read from the connection to check what the server stored.
		JSObject logged = srv.getConnection().get("issue/DEMO-1", cb()).get().getJSObject(".fields.worklog.worklogs");
		// The new entry is the last one, at index length - 1, and its visibility is the chosen
		// group.
		assertEquals("Developers", logged.getJSObject(logged.getInt(".length") - 1).getString(".visibility.value"));
	}
}
