/*
 * Runs the add-in's history rendering, mail-subject key handling, reply-mail building, attachment
 * download and HTML-to-markup conversion against the Jira server and service that JiraFixture
 * starts once for the class. Setup goes through the service's own connection: attachments,
 * comments and worklogs are posted first, and then the issue is read again with reread so the
 * add-in sees them. All test methods share one service and one server, so data posted by one test
 * stays on its issues for later tests.
 */
package com.torrinex.jiraddin;

import static org.junit.jupiter.api.Assertions.*;

import com.torrinex.itol.db.Attachment;
import com.torrinex.itol.db.History;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.MailInfo;
import com.torrinex.jiraddin.connect.ContentStreamWrapper;
import com.torrinex.jiraddin.connect.JSObject;
import com.torrinex.jiraddin.connect.JiraConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;


/** Jobs 6 (history), 8-11: mail subjects, reply mails, attachment download, mail body to markup. */
class MailJobsTest extends JiraFixture {

	/** Uploads the file to the issue as updateIssue does. */
	static void attach(String key, String name, byte[] data) throws Exception {
		// The upload returns a future, and get() waits for it, so the next read of the issue
		// already lists the file.
		srv.getConnection().upload("issue/" + key + "/attachments", new ContentStreamWrapper(new ByteArrayInputStream(data), name, null, data.length), cb()).get();
	}

	/** Reads the issue from the server, not from the add-in's cache of the last read issue. */
	static Issue reread(String key) throws Exception {
		// Reading a different issue first replaces the add-in's cached last issue, so the
		// following read of key is fetched again.
		srv.readIssue("SD-1", cb());
		return srv.readIssue(key, cb());
	}

	@Test
	void job6History() throws Exception {
		Issue demo1 = srv.readIssue("DEMO-1", cb());
		// History arrives as a CompletableFuture stored in an issue property, and history() blocks
		// on it.
		History h = history(demo1);
		assertTrue(h.getCommentsHtml().contains("I can reproduce this with <b>any</b> user."), h.getCommentsHtml());
		assertTrue(h.getCommentsHtml().matches("(?s).*Bob.*Developers.*Internal note.*"), h.getCommentsHtml());
		assertTrue(h.getWorklogsHtml().matches("(?s).*Alice.*2h.*Analysis.*"), h.getWorklogsHtml());
		assertEquals(0, h.getFlags());
		h = history(srv.readIssue("DEMO-4", cb()));
		// An issue with no comments or worklogs renders both parts as empty strings.
		assertEquals("", h.getCommentsHtml() + h.getWorklogsHtml());
		String html = IssueHistoryHelper.renderComment(srv.getConnection(), demo1, "see _[^steps.txt]_",
				IssueHistoryHelper.RESOLVE_ATTACHMENTS, cb()).get();
		// With RESOLVE_ATTACHMENTS the attachment reference is resolved to its download URL, and
		// the underscores become <em> around the bracketed link.
		assertTrue(html.matches("(?s).*<em>\\[steps.txt\\|http\\S*/secure/attachment/10000/steps.txt\\]</em>.*"), html);
	}

	@Test
	void job8Subjects() throws Exception {
		assertEquals("DEMO-12", srv.extractIssueIdFromMailSubject("RE: [DEMO-12] Login fails"));
		// Two keys come back joined by a space in no fixed order, so they are compared as sets.
		assertEquals(Set.of("SD-1", "DEMO-2"), Set.of(srv.extractIssueIdFromMailSubject("AW: (SD-1) (DEMO-2) Printer").split(" ")));
		// A lower-case key in running text is still found and returned in upper case.
		assertEquals("DEMO-2", srv.extractIssueIdFromMailSubject("Fwd: about demo-2, please"));
		Issue iss = new Issue();
		iss.setId("DEMO-4");
		String s = srv.injectIssueIdIntoMailSubject("RE: Test", iss);
		assertEquals("(DEMO-4) RE: Test", s);
		// Injecting a key into a subject that already starts with "(DEMO-4)" leaves it unchanged.
		assertEquals(s, srv.injectIssueIdIntoMailSubject(s, iss));
		assertEquals("DEMO-4", srv.extractIssueIdFromMailSubject(s));
	}

	@Test
	void job9ReplyToComment() throws Exception {
		attach("DEMO-2", "a.txt", "A".getBytes());
		attach("DEMO-2", "b.txt", "B".getBytes());
		srv.getConnection().post("issue/DEMO-2/comment",
				new JSObject(new JSONObject().put("body", "Please check *this*: [^b.txt]")), cb()).get();
		Issue iss = reread("DEMO-2");
		// The text of the last .comment element is the comment just posted, with its markup
		// already rendered.
		String comment = Jsoup.parse(history(iss).getCommentsHtml()).select(".comment").last().text();
		// The recipient string is split at its TO:, CC: and BCC: labels into the three address
		// fields.
		MailInfo mail = srv.replyToComment(iss, "TO: a@x.org; b@x.org CC: c@x.org BCC: d@x.org", comment, cb());
		assertEquals("(DEMO-2) Crash when exporting the monthly report", mail.getSubject());
		assertTrue(mail.getHtmlBody().startsWith("<p>") && mail.getHtmlBody().contains("Please check this"), mail.getHtmlBody());
		assertEquals("a@x.org; b@x.org|c@x.org|d@x.org", mail.getTO() + "|" + mail.getCC() + "|" + mail.getBCC());
		// Only b.txt is referenced in the comment, so a.txt is not attached to the mail.
		assertEquals(List.of("b.txt"), mail.getAttachments().stream().map(Attachment::getFileName).toList());
	}

	@Test
	void job10DownloadAttachment() throws Exception {
		// Non-ASCII characters and mixed CRLF and LF line ends make any charset or line-end
		// conversion on download show up as a byte difference.
		byte[] text = "Grüße\r\nline 2\n".getBytes(StandardCharsets.UTF_8);
		byte[] bin = new byte[70000];
		// The values vary and wrap past 127; for example, i = 7 gives 7*31 + 1 = 218, which is
		// stored as -38.
		for (int i = 0; i < bin.length; i++) bin[i] = (byte) (i * 31 + i / 7);
		attach("DEMO-4", "notes.txt", text);
		attach("DEMO-4", "data.bin", bin);
		for (Attachment a : reread("DEMO-4").getAttachments()) {
			byte[] got = Files.readAllBytes(new File(srv.downloadAttachment(a.getUrl(), cb())).toPath());
			// Every attachment other than data.bin is expected to equal the text bytes.
			assertArrayEquals(a.getFileName().equals("data.bin") ? bin : text, got, a.getFileName());
		}
	}

	@Test
	void job11ConvertHtmlBodyToMarkup() throws Exception {
		String html = "<html><head><style>p{margin:0}</style></head><body><h2>Report</h2>"
				+ "<p>Hello <b>all</b>,<br>this is <i>urgent</i> and <u>new</u>, <s>old</s>, <span style=\"color:red\">red</span>.</p>"
				+ "<p>See <a href=\"http://x.org/a\">the spec</a>.</p>"
				+ "<ul><li>one</li><li>two</li></ul><ol><li>first</li></ol>"
				+ "<table><tr><th>Name</th><th>Value</th></tr><tr><td>a</td><td>1</td></tr></table>"
				+ "<p><img src=\"cid:image001.png@01D3A5C1.2F6B1E40\"></p></body></html>";
		// The head style is dropped, red becomes #ff0000, and the inline cid image keeps only the
		// file name before the @.
		assertEquals("h2. Report\n\nHello *all*,\nthis is _urgent_ and +new+, -old-, {color:#ff0000}red{color}.\n\n"
				+ "See [the spec|http://x.org/a].\n\n* one\n* two\n\n# first\n\n||Name||Value||\n|a|1|\n\n!image001.png!",
				srv.convertHtmlBodyToMarkup(html));
		// Empty HTML converts to empty markup.
		assertEquals("", srv.convertHtmlBodyToMarkup(""));
	}

	@Test
	void historyRules() throws Exception {
		JiraConnection conn = srv.getConnection();
		// Creating a new issue keeps this test independent of attachments and comments added to
		// the seed issues, and .key is read from the JSON answer.
		String key = conn.post("issue", new JSObject(new JSONObject("{fields:{project:{key:'DEMO'},issuetype:{id:'10002'},summary:'h'}}")), cb()).get().getString(".key");
		conn.post("issue/" + key + "/worklog", new JSObject(new JSONObject("{timeSpent:'1h',comment:'Fixed'}")), cb()).get();
		History h = history(reread(key));
		// An issue with only a worklog gives empty comment HTML and flags 2, while once a comment
		// exists the flags are 0.
		assertEquals("|2", h.getCommentsHtml() + "|" + h.getFlags());
		assertTrue(h.getWorklogsHtml().contains("Fixed"));
		attach(key, "shot.png", new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		attach(key, "log.txt", "x".getBytes());
		attach(key, "other.txt", "y".getBytes());
		conn.post("issue/" + key + "/comment", new JSObject(new JSONObject().put("body", "!shot.png|thumbnail! and [the log|^log.txt]")), cb()).get();
		Issue iss = reread(key);
		h = history(iss);
		assertEquals(0, h.getFlags());
		// Each attachment that the comment references yields a marker built from its id, and
		// other.txt is left out because it is not referenced.
		String ids = iss.getAttachments().stream().filter(a -> !a.getFileName().equals("other.txt"))
				.map(a -> IssueHistoryHelper.MARKER + "-" + a.getId() + "-" + IssueHistoryHelper.MARKER).collect(Collectors.joining(" "));
		assertTrue(h.getCommentsHtml().contains(">" + ids + "<"), h.getCommentsHtml());
		// The image reference is rewritten to a thumbnail URL, and the labelled link keeps its
		// label with the resolved file URL.
		assertTrue(h.getCommentsHtml().matches("(?s).*!http\\S*/secure/thumbnail/\\d+/\\S*png! and \\[the log\\|http\\S*/log.txt\\].*"), h.getCommentsHtml());
		// With options 0, the attachment reference stays as written.
		assertEquals("<p>see [^log.txt]</p>", IssueHistoryHelper.renderComment(conn, iss, "see [^log.txt]", 0, cb()).get().trim());
	}

	@Test
	void subjectRules() throws Exception {
		assertEquals(Set.of("DEMO-1", "XY-3"), Set.of(srv.extractIssueIdFromMailSubject("Re: (DEMO-1) [XY-3]").split(" ")));
		assertEquals("DEMO-12", srv.extractIssueIdFromMailSubject("Straße demo-12"));
		// The key comes back as SD-7 with its leading zeros removed, and abc-1 in brackets is not
		// returned.
		assertEquals("SD-7", srv.extractIssueIdFromMailSubject("Re: [External] [abc-1] sd-007: printer"));
		// A key without digits is not matched, so the result is the empty string.
		assertEquals("", srv.extractIssueIdFromMailSubject("Re: [External] DEMO-x (hello)"));
		Issue iss = new Issue();
		iss.setId("DEMO-1");
		// A different key already in the subject does not stop DEMO-1 from being prefixed.
		assertEquals("(DEMO-1) Re: (DEMO-12)", srv.injectIssueIdIntoMailSubject("Re: (DEMO-12)", iss));
		// The issue's own key in parentheses anywhere in the subject leaves the subject as it is.
		assertEquals("Login (DEMO-1)", srv.injectIssueIdIntoMailSubject("Login (DEMO-1)", iss));
	}

	@Test
	void replyRules() throws Exception {
		Issue iss = srv.readIssue("DEMO-1", cb());
		// Addresses before any label go to TO, and an empty recipient string leaves all three
		// fields empty.
		String[][] cases = { { "a@x.org CC: c@x.org", "a@x.org|c@x.org|" }, { "TO: a@x.org BCC: d@x.org", "a@x.org||d@x.org" }, { "", "||" } };
		for (String[] c : cases) {
			MailInfo mail = srv.replyToComment(iss, c[0], "Hi *there*", cb());
			assertEquals(c[1], mail.getTO() + "|" + mail.getCC() + "|" + mail.getBCC());
			assertEquals("<p>Hi <b>there</b></p>", mail.getHtmlBody().trim());
			// A comment without attachment references gives an empty attachment list.
			assertEquals(List.of(), mail.getAttachments());
		}
	}
}
