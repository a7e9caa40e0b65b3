/*
 * Exercises IssueServiceImpl the way its host calls it, against a Jira server that the inherited
 * fixture starts, with srv, jira, service, startJira and cb coming from JiraFixture. Tests that
 * change issues build a fresh service on a newly started server through fresh(), so their changes
 * stay away from the server other tests read. The static helpers wrap the common steps: save
 * passes the modified property ids to updateIssue, get reads a raw REST resource to check what was
 * really stored, and attachment and newLink build inputs for saving. Several tests depend on the
 * seed data's keys, ids and counts, and one waits out the service's issue cache.
 */
package com.torrinex.jiraddin;

import static org.junit.jupiter.api.Assertions.*;

import com.torrinex.itol.Globals;
import com.torrinex.itol.db.Attachment;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.PropertyClass;
import com.torrinex.jiraddin.connect.JSObject;
import com.torrinex.jiraddin.data.FieldClass;
import com.torrinex.jiraddin.data.FieldValue;
import com.torrinex.jiraddin.data.Link;
import com.torrinex.jiraddin.data.LinkType;
import com.torrinex.jiraddin.data.Project;
import com.torrinex.jiraddin.data.TimeTracking;
import com.torrinex.jiraddin.data.Worklog;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.jira.JiraStandIn;

/** The jobs of the issue service (JOBS.md 1-7, 12-15, 20), run as the host runs them against the Jira stand-in. */
class IssueServiceImplTest extends JiraFixture {

	/** A service of alice against a stand-in with fresh seed data, for a test that changes issues. */
	static IssueServiceImpl fresh() throws Exception {
		// The argument false starts the non-cloud variant; startJira(true) is the cloud one used
		// further down.
		return service(startJira(false));
	}

	static JSObject get(IssueServiceImpl s, String resource) throws Exception {
		// Goes around the service's conversion and blocks on the connection's future, so
		// assertions see the server's own JSON, such as comment bodies and visibility.
		return s.getConnection().get(resource, cb()).get();
	}

	static List<String> ids(Object values) {
		// Each element must be an IdName; a list of anything else fails with a ClassCastException.
		return ((List<?>) values).stream().map(v -> ((IdName) v).getId()).collect(Collectors.toList());
	}

	static Issue save(IssueServiceImpl s, Issue issue, List<String> warnings, String... modified) throws Exception {
		// The varargs become the list of property ids that updateIssue treats as changed; the
		// tests pass none when saving a new issue. Actions the update hands back are collected in
		// a list that is dropped here.
		return s.updateIssue(issue, Arrays.asList(modified), warnings, new ArrayList<>(), cb());
	}

	static Attachment attachment(String name, String text) throws Exception {
		// The content goes to a real temporary file, and its length is set from that file, so the
		// upload has something to read.
		File file = Files.createTempFile("att", ".txt").toFile();
		Files.writeString(file.toPath(), text);
		Attachment att = new Attachment();
		att.setFileName(name);
		att.setContentType("text/plain");
		att.setContentLength(file.length());
		att.setLocalFile(file);
		return att;
	}

	static Link newLink(IssueServiceImpl s, String key, String linkTypeId) throws Exception {
		// Picks the link type by id from the service's loaded link types; an unknown id makes
		// get() throw NoSuchElementException.
		LinkType type = s.getLinkTypes().values().stream().filter(t -> t.getId().equals(linkTypeId)).findFirst().get();
		return s.readIssueAsLink(key, type, cb());
	}

	@Test
	void initializeLoadsProjectsPrioritiesUserAndLinkTypes() throws Exception {
		// The project select list holds Project objects, so the cast gives access to issue types,
		// lead and service-desk state.
		Project demo = (Project) srv.getPropertyClass("IssueProperty.Project", new Issue()).getSelectList().stream()
				.filter(p -> p.getId().equals("DEMO")).findFirst().get();
		assertEquals(Arrays.asList("Task", "Bug", "Sub-task"), demo.getIssueTypes().values().stream().map(IdName::getName).collect(Collectors.toList()));
		assertEquals("alice", demo.getLead().getId());
		assertEquals("Ordinary software project.", demo.getDescription());
		assertTrue(demo.getProjectUrl().endsWith("projects/demo"), demo.getProjectUrl());
		assertNotNull(demo.getImage());
		assertFalse(demo.isServiceDeskProject());
		Issue sd = srv.readIssue("SD-1", cb());
		assertTrue(((Project) sd.getProject()).isServiceDeskProject());
		// The seed data has five priorities, which are read here for a service-desk issue.
		assertEquals(5, srv.getPropertyClass("IssueProperty.Priority", sd).getSelectList().size());
		assertEquals("alice", srv.getCurrentUser().getId());
		// Sorted, because the order in the map is not what is being checked.
		assertEquals(Arrays.asList("blocks", "is blocked by", "relates to"),
				srv.getLinkTypes().values().stream().map(IdName::getId).sorted().collect(Collectors.toList()));

		// Cloud, and a project named in the profile counts as service desk when the service-desk API says no.
		JiraStandIn cloud = startJira(true);
		// Per the comment above, the profile below names project id "10000", and DEMO-1 then
		// counts as service desk, so an id in that list is enough.
		JiraProfile profile = new JiraProfile(profile(cloud, "alice-pw"));
		profile.setServiceDeskProjects(Arrays.asList("10000"));
		IssueServiceImpl csrv = service(profile);
		// On cloud the current user's id is an account id, not a user name.
		assertEquals("557058:6a1f2c3e-alice", csrv.getCurrentUser().getId());
		assertTrue(((Project) csrv.readIssue("DEMO-1", cb()).getProject()).isServiceDeskProject());
		// A wrong password makes building the service throw, and the message carries the HTTP
		// status 401.
		Exception ex = assertThrows(Exception.class, () -> service(profile(cloud, "wrong")));
		assertTrue(ex.toString().contains("401"), ex.toString());
	}

	@Test
	void createIssueTakesProjectTypePriorityUsersAndDueDate() throws Exception {
		IssueServiceImpl s = fresh();
		JiraProfile profile = (JiraProfile) s.getProfile();
		profile.setSuggestProject(true);
		profile.setDefaultProject("DEMO");
		profile.setDefaultIssueType("10004");
		// With these defaults the first issue still lands in SD, because project suggestion is on
		// and the summary mentions the service desk.
		profile.setDefaultPriority("2");
		profile.setDefaultDueDays(3);
		// The description "a\n\nb" comes back as "a\nb", so the blank line is collapsed when the
		// issue is created.
		Issue issue = s.createIssue("Printer in Service Desk", "a\n\nb", null, null, cb());
		assertEquals("SD", issue.getProject().getId());
		assertEquals("Task", issue.getType().getName());
		assertEquals("High", issue.getPriority().getName());
		assertEquals("a\nb", issue.getDescription());
		assertEquals("alice", issue.getPropertyIdName("reporter", null).getId());
		assertEquals("alice", issue.getPropertyIdName("assignee", null).getId());
		// Three default due days give today plus three as a yyyy-MM-dd text.
		assertEquals(LocalDate.now().plusDays(3).toString(), issue.getPropertyString("duedate", ""));
		// A new service-desk issue is created also with internal notes.
		issue.setPropertyValue("IssueProperty.NotesVisibility", new IdName("internal", "Internal"));
		// A new issue is saved with no modified ids; the key prefix shows which project it was
		// created in.
		assertTrue(save(s, issue, new ArrayList<>()).getId().startsWith("SD-"));
		// Nothing in this summary points to a project, so the default project DEMO applies, and
		// type id 10004 reads as Bug there, while the SD issue above expects Task.
		issue = s.createIssue("Another mail", "", null, null, cb());
		assertEquals("DEMO", issue.getProject().getId());
		assertEquals("Bug", issue.getType().getName());

		// With every default cleared, the test only expects a type that is neither a subtask nor
		// an epic, priority Medium and no due date.
		profile.setDefaultProject("");
		profile.setDefaultIssueType("");
		profile.setDefaultPriority("");
		profile.setDefaultDueDays(0);
		issue = s.createIssue("Another mail", "", null, null, cb());
		assertFalse(issue.getType().getName().matches("Sub-task|Epic"));
		assertEquals("Medium", issue.getPriority().getName());
		assertEquals("", issue.getPropertyString("duedate", ""));

		// A subtask of DEMO-1 (High), saved.
		Issue parent = s.readIssue("DEMO-1", cb());
		// A subtask takes its project and priority from its parent and gets the Sub-task type and
		// a parent field; the parent survives saving.
		Issue sub = s.createIssue("Subtask", "", parent, null, cb());
		assertEquals("DEMO", sub.getProject().getId());
		assertEquals("Sub-task", sub.getType().getName());
		assertEquals("High", sub.getPriority().getName());
		assertEquals("DEMO-1", sub.getPropertyIdName("parent", null).getId());
		sub = save(s, sub, new ArrayList<>());
		assertTrue(sub.getId().startsWith("DEMO-"));
		assertEquals("DEMO-1", sub.getPropertyIdName("parent", null).getId());
	}

	@Test
	void validateIssueReplacesTypeAndAssignsDefaults() throws Exception {
		// This test reads the shared service only and saves nothing.
		Issue issue = srv.createIssue("Validate", "", null, null, cb());
		Project sd = (Project) srv.getPropertyClass("IssueProperty.Project", issue).getSelectList().stream()
				.filter(p -> p.getId().equals("SD")).findFirst().get();
		issue.setProject(sd);
		// The type is taken from DEMO-2 and the priority from the first choice, and validateIssue
		// has to sort out this mix for SD.
		issue.setType(srv.readIssue("DEMO-2", cb()).getType());
		issue.setPriority(srv.getPropertyClass("IssueProperty.Priority", issue).getSelectList().get(0));
		srv.validateIssue(issue);
		assertEquals("Task", issue.getType().getName());
		assertEquals("Medium", issue.getPriority().getName());
		assertNull(issue.getPropertyValue("priority", null));
		// Validation also fills customfield_10110 with the value the test expects as its default,
		// 10501.
		assertEquals("10501", issue.getPropertyIdName("customfield_10110", null).getId());
	}

	@Test
	void updateIssueCreatesNewIssueWithAllFieldsAttachmentsAndLinks() throws Exception {
		IssueServiceImpl s = fresh();
		Issue demo1 = s.readIssue("DEMO-1", cb());
		Issue issue = s.createIssue("New from mail", "Body", null, null, cb());
		List<String> fields = s.getPropertyDisplayOrder(demo1);
		for (String id : fields) {
			// Links and IssueProperty.* entries are left out of the copy; links are added below
			// through newLink, and project, type and priority are set directly.
			if (!id.matches("issuelinks|IssueProperty.*")) {
				issue.setPropertyValue(id, demo1.getPropertyValue(id, null));
			}
		}
		issue.setProject(demo1.getProject());
		issue.setType(demo1.getType());
		issue.setPriority(demo1.getPriority());
		issue.getAttachments().add(attachment("note.txt", "hello"));
		issue.setPropertyValue("issuelinks", new ArrayList<>(Arrays.asList(newLink(s, "DEMO-2", "blocks"))));
		List<String> warnings = new ArrayList<>();
		Issue saved = save(s, issue, warnings);
		assertEquals(new ArrayList<>(), warnings);
		// On fresh seed data the next free key is DEMO-5.
		assertEquals("DEMO-5", saved.getId());
		assertEquals("New from mail", saved.getSubject());
		assertEquals("Body", saved.getDescription());
		assertEquals("High", saved.getPriority().getName());
		for (String id : fields) {
			// Time tracking is left out of the value comparison and checked through its seconds
			// below.
			if (!id.matches("issuelinks|IssueProperty.*|timetracking")) {
				assertEquals(demo1.getPropertyValue(id, null), saved.getPropertyValue(id, null), id);
			}
		}
		TimeTracking tt = (TimeTracking) saved.getPropertyValue("timetracking", null);
		// 28800 s is 8 h original estimate and 21600 s is 6 h remaining.
		assertEquals(28800, tt.getOriginalEstimateSeconds());
		assertEquals(21600, tt.getRemainingEstimateSeconds());
		// A TimeTracking with nothing set is sent as an empty JSON object.
		assertEquals("{}", TimeTracking.forUpdate(new TimeTracking()).toString());
		assertEquals("note.txt", saved.getAttachments().get(0).getFileName());
		assertEquals(Arrays.asList("DEMO-2"), ids(saved.getPropertyValue("issuelinks", null)));

		Issue empty = s.createIssue("", "", null, null, cb());
		Exception ex = assertThrows(Exception.class, () -> save(s, empty, new ArrayList<>()));
		// An empty summary makes the server refuse the issue, and the exception text names the
		// field.
		assertTrue(ex.toString().contains("summary"), ex.toString());
	}

	@Test
	void updateIssueChangesAnExistingIssue() throws Exception {
		IssueServiceImpl s = fresh();
		Issue issue = s.readIssue("DEMO-2", cb());
		issue.setSubject("Crash on export");
		issue.setPropertyValue("IssueProperty.Notes", "Fixed *soon*");
		issue.setPropertyValue("IssueProperty.NotesVisibility", new IdName("all", "All"));
		issue.getAttachments().add(attachment("log.txt", "trace"));
		// The list is copied, so the read issue's own list is only replaced by setPropertyValue.
		// The first link is then marked deleted rather than removed, so that saving deletes it on
		// the server.
		List<Link> links = new ArrayList<>((List<Link>) issue.getPropertyValue("issuelinks", null));
		links.get(0).setDeleted(true);
		links.add(newLink(s, "DEMO-4", "relates to"));
		issue.setPropertyValue("issuelinks", links);
		assertTrue(ids(s.getPropertyClass("IssueProperty.NotesVisibility", issue).getSelectList()).containsAll(Arrays.asList("all", "Developers", "Users")));
		// Transition 21 is applied, yet the status read back below is still Open.
		IdName stop = s.getPropertyClass("IssueProperty.State", issue).getSelectList().stream().filter(t -> t.getId().equals("21")).findFirst().get();
		issue.setStatus(stop);
		List<String> warnings = new ArrayList<>();
		// Only the ids named here are written.
		issue = save(s, issue, warnings, "IssueProperty.Subject", "IssueProperty.Notes", "IssueProperty.Attachments", "issuelinks", "IssueProperty.State");
		assertEquals(new ArrayList<>(), warnings);
		assertEquals("Crash on export", issue.getSubject());
		assertEquals("Open", issue.getStatus().getName());
		assertEquals(Arrays.asList("DEMO-4"), ids(issue.getPropertyValue("issuelinks", null)));
		assertEquals("log.txt", issue.getAttachments().get(0).getFileName());

		// A comment for developers only, and a transition with a screen.
		issue.setPropertyValue("IssueProperty.Notes", "For devs");
		issue.setPropertyValue("IssueProperty.NotesVisibility", new IdName("Developers", "Developers"));
		issue.setStatus(s.getPropertyClass("IssueProperty.State", issue).getSelectList().stream().filter(t -> t.getId().equals("31")).findFirst().get());
		List<Runnable> actions = new ArrayList<>();
		issue = s.updateIssue(issue, Arrays.asList("IssueProperty.Notes", "IssueProperty.State"), warnings, actions, cb());
		// A transition with a screen is not executed: one warning names the screen, one action is
		// handed back, and the status stays Open.
		assertEquals(1, warnings.size());
		assertTrue(warnings.get(0).contains("Resolve Issue"), warnings.get(0));
		assertEquals(1, actions.size());
		assertEquals("Open", issue.getStatus().getName());
		JSObject comments = get(s, "issue/DEMO-2/comment").getJSObject("comments");
		int n = comments.getInt("length");
		// The comment from the first round is second to last; with visibility "all" it carries no
		// visibility object.
		assertEquals("Fixed *soon*", comments.getJSObject(n - 2).getString(".body"));
		assertNull(comments.getJSObject(n - 2).getJSObject(".visibility"));
		assertEquals("Developers", comments.getJSObject(n - 1).getString(".visibility.value"));

		// Changing project or type is refused.
		Issue refused = issue;
		// Project and issue type of an existing issue cannot change; each attempt throws, using
		// the resource bundle text as the message.
		Exception ex = assertThrows(UnsupportedOperationException.class, () -> save(s, refused, warnings, "IssueProperty.Project"));
		assertEquals(Globals.getResourceBundle().getString("Error.changeProject"), ex.getMessage());
		ex = assertThrows(UnsupportedOperationException.class, () -> save(s, refused, warnings, "IssueProperty.Type"));
		assertEquals(Globals.getResourceBundle().getString("Error.changeIssueType"), ex.getMessage());

		// Internal comment in the service desk.
		Issue sd = s.readIssue("SD-1", cb());
		sd.setPropertyValue("IssueProperty.Notes", "Internal note");
		// A service-desk issue offers exactly "internal" then "all" as note visibility.
		assertEquals(Arrays.asList("internal", "all"), ids(s.getPropertyClass("IssueProperty.NotesVisibility", sd).getSelectList()));
		sd.setPropertyValue("IssueProperty.NotesVisibility", new IdName("internal", "Internal"));
		sd.getAttachments().add(attachment("sd.txt", "internal"));
		assertEquals("sd.txt", save(s, sd, warnings, "IssueProperty.Notes", "IssueProperty.Attachments").getAttachments().get(0).getFileName());
		comments = get(s, "issue/SD-1/comment").getJSObject("comments");
		JSObject last = comments.getJSObject(comments.getInt("length") - 1);
		assertEquals("Internal note", last.getString(".body"));
		// An internal note is stored as a comment property whose value has internal = true.
		assertEquals(Boolean.TRUE, last.getObject(".properties[0].value.internal"));
		// Empty internal notes post no comment.
		sd.setPropertyValue("IssueProperty.Notes", "");
		// Saving empty notes adds no comment, so the count equals the one read before.
		save(s, sd, warnings, "IssueProperty.Notes");
		assertEquals(comments.getInt("length"), get(s, "issue/SD-1/comment").getJSObject("comments").getInt("length"));
	}

	@Test
	void updateIssueLogsWorkInEachRemainingEstimateMode() throws Exception {
		// Each round logs 1 h on DEMO-1 and checks the remaining estimate, which carries over
		// between rounds.
		IssueServiceImpl s = fresh();
		// DEMO-1 has 2h spent and 6h remaining.
		Object[][] modes = {
				{ TimeTracking.RemainingEstimateMode.Automatic, "", 5 * 3600 },
				{ TimeTracking.RemainingEstimateMode.Keep, "", 5 * 3600 },
				{ TimeTracking.RemainingEstimateMode.Set, "2h 30m", 9000 },
				{ TimeTracking.RemainingEstimateMode.Reduce, "30m", 2 * 3600 } };
		int spent = 7200;
		for (Object[] mode : modes) {
			Issue issue = s.readIssue("DEMO-1", cb());
			// A read issue already holds a Worklog under "worklog", so the test only fills it in.
			Worklog worklog = (Worklog) issue.getPropertyValue("worklog", null);
			worklog.setTimeSpentSeconds(3600);
			worklog.setRemainingEstimateMode((TimeTracking.RemainingEstimateMode) mode[0]);
			worklog.setRemainingEstimate((String) mode[1]);
			worklog.setComment("Work " + mode[0]);
			worklog.setVisibility(new IdName("Developers", "Developers"));
			List<String> warnings = new ArrayList<>();
			// Only "worklog" is marked modified, so the save posts just the work.
			issue = save(s, issue, warnings, "worklog");
			assertEquals(new ArrayList<>(), warnings);
			TimeTracking tt = (TimeTracking) issue.getPropertyValue("timetracking", null);
			// Spent time rises 1 h per round from the 2 h in the seed data.
			spent += 3600;
			assertEquals(spent, tt.getTimeSpentSeconds(), mode[0].toString());
			assertEquals(mode[2], tt.getRemainingEstimateSeconds(), mode[0].toString());
		}
		JSObject worklogs = get(s, "issue/DEMO-1/worklog").getJSObject("worklogs");
		// Only the last worklog's visibility is checked; the role id is sent as the visibility
		// value.
		assertEquals("Developers", worklogs.getJSObject(worklogs.getInt("length") - 1).getString(".visibility.value"));
	}

	@Test
	void readIssueConvertsEveryFieldAndWritesItBackUnchanged() throws Exception {
		IssueServiceImpl s = fresh();
		Issue issue = s.readIssue("DEMO-1", cb());
		// A second read of the same key within the cache time gives the same object.
		assertSame(issue, s.readIssue("DEMO-1", cb()));
		assertEquals("Login page shows an error after submit", issue.getSubject());
		assertEquals("High", issue.getPriority().getName());
		assertEquals("Open", issue.getStatus().getName());
		assertEquals("bob", issue.getPropertyIdName("assignee", null).getId());
		assertEquals(Arrays.asList("login", "ui"), ids(issue.getPropertyValue("labels", null)));
		assertEquals(Arrays.asList("10001"), ids(issue.getPropertyValue("components", null)));
		assertEquals(Arrays.asList("10000"), ids(issue.getPropertyValue("versions", null)));
		assertEquals(Arrays.asList("DEMO-3"), ids(issue.getPropertyValue("customfield_10100", null)));
		// A cascading select value is read as one IdName whose id joins parent and child ids with
		// a dot.
		assertEquals("10300.10302", issue.getPropertyIdName("customfield_10102", null).getId());
		assertEquals(Arrays.asList("10400", "10402"), ids(issue.getPropertyValue("customfield_10104", null)));
		assertEquals(Arrays.asList("bob", "carol"), ids(issue.getPropertyValue("customfield_10106", null)));
		assertEquals(Arrays.asList("jira-developers"), ids(issue.getPropertyValue("customfield_10107", null)));
		assertEquals(3.5, ((Number) issue.getPropertyValue("customfield_10109", null)).doubleValue());
		assertEquals("10500", issue.getPropertyIdName("customfield_10110", null).getId());
		assertEquals("2024-07-01", issue.getPropertyString("duedate", ""));
		assertEquals("http://127.0.0.1/specs/login", issue.getPropertyString("customfield_10103", ""));
		assertEquals(Arrays.asList("DEMO-2"), ids(issue.getPropertyValue("issuelinks", null)));
		assertEquals("steps.txt", issue.getAttachments().get(0).getFileName());

		List<String> fields = s.getPropertyDisplayOrder(issue);
		List<Object> before = fields.stream().map(id -> issue.getPropertyValue(id, null)).collect(Collectors.toList());
		// Every displayed field counts as modified except timetracking, so all the rest are
		// written back.
		List<String> modified = new ArrayList<>(fields);
		modified.remove("timetracking");
		Issue after = save(s, issue, new ArrayList<>(), modified.toArray(new String[0]));
		// Saving gives a new Issue object, whose values must equal those read before.
		assertNotSame(issue, after);
		assertEquals(before, fields.stream().map(id -> after.getPropertyValue(id, null)).collect(Collectors.toList()));
		// Writing DEMO-1 back leaves DEMO-4 as its subtask.
		assertEquals("DEMO-1", s.readIssue("DEMO-4", cb()).getPropertyIdName("parent", null).getId());
		// A cascading select whose schema says array is sent as one value.
		FieldClass cascade = FieldClass.fromJS("customfield_1", new JSObject("{\"schema\":{\"type\":\"array\",\"items\":\"option\",\"custom\":\"com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect\"}}"));
		// FieldValue.forUpdate splits "10300.10302" back into the parent id and a child object.
		assertTrue(new JSONObject("{\"id\":\"10300\",\"child\":{\"id\":\"10302\"}}").similar(FieldValue.forUpdate(new IdName("10300.10302", "Berlin"), cascade)));
		// Another key is read at once; the same key again only after 10 s.
		Issue demo2 = s.readIssue("DEMO-2", cb());
		// A raw PUT changes the summary outside the service, so the cached issue stays stale.
		s.getConnection().put("issue/DEMO-2", new JSObject("{\"fields\":{\"summary\":\"Changed\"}}"), cb()).get();
		assertSame(demo2, s.readIssue("DEMO-2", cb()));
		// Waits just over the 10 s the cache keeps an issue, so the next read fetches the changed
		// summary.
		Thread.sleep(10_100);
		assertEquals("Changed", s.readIssue("DEMO-2", cb()).getSubject());
	}

	@Test
	void findIssuesByProjectKeyIssueKeyAndSummary() throws Exception {
		// The lower-case "sd" finds the SD project's issue.
		assertEquals(Arrays.asList("SD-1"), found("sd", 10));
		// A project key gives issues of that project, limited to max, here 3, in the order the
		// service returns them.
		assertEquals(Arrays.asList("DEMO-4", "DEMO-2", "DEMO-1"), found("DEMO", 3));
		assertEquals(Arrays.asList("DEMO-3"), found("demo-3", 10));
		// A word of the summary also finds the issue.
		assertEquals(Arrays.asList("SD-1"), found("printer", 10));
	}

	@Test
	void setDefaultIssueIsUsedByTheNextCreateIssue() throws Exception {
		// Uses the fixture's server, as it saves no issue.
		IssueServiceImpl s = service(jira);
		Issue issue = s.readIssue("DEMO-2", cb());
		issue.setPriority(s.getPropertyClass("IssueProperty.Priority", issue).getSelectList().get(3));
		issue.setPropertyString("duedate", "2024-05-08");
		// The default issue's priority becomes the default for the next createIssue, and its due
		// date becomes a number of days from today; the test expects four.
		s.setDefaultIssue(issue);
		Issue created = s.createIssue("Mail", "", null, null, cb());
		assertEquals("DEMO", created.getProject().getId());
		assertEquals("Bug", created.getType().getName());
		assertEquals("Low", created.getPriority().getName());
		assertEquals(LocalDate.now().plusDays(4).toString(), created.getPropertyString("duedate", ""));
		issue.setPropertyValue("duedate", null);
		s.setDefaultIssue(issue);
		// Clearing the due date and setting the default issue again resets the default due days to
		// 0.
		assertEquals(0, s.getProfile().getDefaultDueDays());
	}

	@Test
	void subtaskTypesIssueUrlCurrentUserAndMention() throws Exception {
		assertEquals(Arrays.asList("Sub-task"), srv.getSubtaskTypes(srv.readIssue("DEMO-1", cb())).stream().map(IdName::getName).collect(Collectors.toList()));
		// DEMO-4 is itself a subtask of DEMO-1 and gets no subtask types; an unsaved new issue
		// gets none either.
		assertEquals(new ArrayList<>(), srv.getSubtaskTypes(srv.readIssue("DEMO-4", cb())));
		assertEquals(new ArrayList<>(), srv.getSubtaskTypes(srv.createIssue("New", "", null, null, cb())));
		assertEquals(jira.getBaseUrl() + "browse/DEMO-1", srv.getShowIssueUrl("DEMO-1"));
		assertEquals("Alice Adams - alice@example.org", srv.getCurrentUser().getName());
		// On a server a mention uses the user name; the cloud form below uses the account id.
		assertEquals("[~bob]", srv.getUserAsMention(new IdName("bob", "Bob")));
		IssueServiceImpl csrv = service(startJira(true));
		assertEquals("[~accountId:" + csrv.getCurrentUser().getId() + "]", csrv.getUserAsMention(csrv.getCurrentUser()));
	}

	/** The keys of the issues findIssues gives for the text. */
	static List<String> found(String text, int max) throws Exception {
		// Uses the fixture's shared service, since searching changes nothing.
		return srv.findIssues(text, max, cb()).stream().map(Issue::getId).collect(Collectors.toList());
	}

	static List<String> find(PropertyClass pclass, String filter, int max, IdName... ignore) {
		// The ignore list is passed on to the suggestion's find, which leaves those entries out of
		// the result.
		return pclass.getAutoCompletionSuggest().find(filter, max, Arrays.asList(ignore)).stream().map(IdName::getId).collect(Collectors.toList());
	}

	@Test
	void propertyClassesDisplayOrderAndSuggestions() throws Exception {
		Issue demo1 = srv.readIssue("DEMO-1", cb());
		for (String type : Arrays.asList("DEMO-1", "DEMO-2", "DEMO-4", "SD-1")) {
			Issue issue = srv.readIssue(type, cb());
			List<String> order = srv.getPropertyDisplayOrder(issue);
			assertFalse(order.isEmpty(), type);
			// From the tenth entry on, each displayed id must resolve to a property class for
			// every issue type in the seed data.
			for (String id : order.subList(9, order.size())) {
				assertNotNull(srv.getPropertyClass(id, issue), type + " " + id);
			}
		}
		assertNotNull(srv.getPropertyClass("parent", srv.readIssue("DEMO-4", cb())));
		// An optional select field offers "(none)" before its allowed values, as
		// FieldClass.makeSelectList puts it first.
		assertEquals(Arrays.asList("(none)", "10500", "10501", "10502"), ids(srv.getPropertyClass("customfield_10110", demo1).getSelectList()));
		assertEquals(Arrays.asList("bob"), find(srv.getPropertyClass("assignee", demo1), "b", 5));
		List<String> users = find(srv.getPropertyClass("assignee", demo1), "", 5, new IdName("bob", "Bob Baker"));
		// With an empty filter and the user with id "bob" ignored, the other users are returned,
		// with "(none)" among them.
		assertEquals(Arrays.asList("carol", "(none)", "alice"), users);
		assertEquals(Arrays.asList("bob", "carol"), find(srv.getPropertyClass("customfield_10106", demo1), "", 2, new IdName("alice", "")));
		assertEquals(Arrays.asList("jira-developers"), find(srv.getPropertyClass("customfield_10107", demo1), "jira-d", 5));
		assertEquals(Arrays.asList("DEMO-3"), find(srv.getPropertyClass("customfield_10100", demo1), "report", 5));
		// A summary is found from word beginnings, too.
		assertEquals(Arrays.asList("DEMO-3"), find(srv.getPropertyClass("customfield_10100", demo1), "reporting impr", 5));
		assertNull(srv.getPropertyEditor(new Object(), demo1, "customfield_99999"));
		assertEquals(Arrays.asList("DEMO-4"), find(srv.getPropertyClass("issuelinks", demo1), "regression", 5));
		// An issue link suggestion matches "10004" to SD-1.
		assertEquals(Arrays.asList("SD-1"), find(srv.getPropertyClass("issuelinks", demo1), "10004", 5));
		assertEquals(Arrays.asList("DEMO-2"), find(srv.getPropertyClass("parent", srv.readIssue("DEMO-4", cb())), "crash", 5));
		FieldClass labels = (FieldClass) srv.getPropertyClass("labels", demo1);
		assertEquals(Arrays.asList("login"), find(labels, "lo", 5));
		// The label cache counts the issues carrying each label; a label used by no issue has
		// count 0.
		assertEquals(1, srv.getConnection().getLabelCache(labels).get("reporting").getCount());
		assertEquals(0, srv.getConnection().getLabelCache(labels).get("brand-new").getCount());
		FieldClass tags = (FieldClass) srv.getPropertyClass("customfield_10108", demo1);
		assertEquals(Arrays.asList("frontend-team"), find(tags, "front", 5));
		assertEquals(1, srv.getConnection().getLabelCache(tags).get("frontend-team").getCount());
	}

	@Test
	void timeTrackingConfigFromServerOrDefaults() throws Exception {
		TimeTracking.Config config = srv.getTimeTrackingConfig();
		// 9 h formats as "1d 2h" with the server's configuration, which means a 7 h day.
		assertEquals("1d 2h", TimeTracking.format(config, 9 * 3600));
		JiraStandIn other = startJira(false);
		IssueServiceImpl s = service(other);
		// The server is stopped after the service exists, so reading the configuration fails and
		// defaults apply: with an 8 h day, 9 h gives "1d 1h".
		other.stop();
		assertEquals("1d 1h", TimeTracking.format(s.getTimeTrackingConfig(), 9 * 3600));
	}

	@Test
	void jiraProfileCloneAndAutoReplyField() {
		JiraProfile profile = new JiraProfile();
		profile.setServiceDeskProjects(new ArrayList<>(Arrays.asList("SD")));
		profile.setAutoReplyField("10100");
		profile.setDefaultProject("DEMO");
		profile.setDefaultIssueType("10004");
		profile.setDefaultPriority("2");
		profile.setDisallowImagesFromGravatar(true);
		profile.setServiceUrl("http://localhost/jira/");
		// The clone must keep every setting and hold its own copy of the service-desk project
		// list.
		JiraProfile clone = (JiraProfile) profile.clone();
		assertEquals("DEMO 10004 2 true http://localhost/jira/", clone.getDefaultProject() + " " + clone.getDefaultIssueType() + " "
				+ clone.getDefaultPriority() + " " + clone.isDisallowImagesFromGravatar() + " " + clone.getServiceUrl());
		clone.getServiceDeskProjects().add("X");
		// Adding to the clone's list leaves the original unchanged.
		assertEquals(Arrays.asList("SD"), profile.getServiceDeskProjects());
		assertEquals(Arrays.asList("SD", "X"), clone.getServiceDeskProjects());
		// A bare number given as the auto-reply field is read back with the "customfield_" prefix;
		// a full id stays as it is.
		assertEquals("customfield_10100", clone.getAutoReplyField());
		profile.setAutoReplyField("customfield_10200");
		assertEquals("customfield_10200", profile.getAutoReplyField());
	}
}
