package com.torrinex.jiraddin;

import com.torrinex.itol.db.Attachment;
import com.torrinex.itol.db.Default;
import com.torrinex.itol.db.History;
import com.torrinex.itol.db.ISODate;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.ProgressCallback;
import com.torrinex.jiraddin.connect.JSObject;
import com.torrinex.jiraddin.connect.JiraConnection;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Entities;

/**
 * Renders the comments and worklogs of an issue as HTML pages. A comment that refers to attachments
 * carries, in a hidden span, each attachment ID wrapped in MARKER, which replyToComment looks for.
 */
public class IssueHistoryHelper {

	private static Logger log = Logger.getLogger("IssueHistoryHelper");

	/** renderComment flag: attachment references become links to the attachments' URLs. */
	public static final int RESOLVE_ATTACHMENTS = 1;
	public static final String MARKER = "8e942af8-9e06-4093-92b4-7c5efa212f8d";

	/** Image "!a.png!" or "!a.png|thumbnail!"; groups: name, options. */
	private static final Pattern IMAGE_REF = Pattern.compile("!([^!|\\s][^!|\\n]*?)(?:\\|([^!\\n]*))?!");
	/** Attachment link "[^a.txt]" or "[text|^a.txt]"; groups: text, name. */
	private static final Pattern FILE_REF = Pattern.compile("\\[(?:([^\\]|\\n]*)\\|)?\\^([^\\]\\n]+)\\]");
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT);
	private static final String PAGE_START = "<html><head><style>body{font-family:sans-serif;font-size:12px;margin:4px}"
			+ ".comment,.worklog{border-bottom:1px solid #dfe1e5;padding:4px 0}.header{color:#5e6c84;margin-bottom:2px}"
			+ ".author{font-weight:bold;color:#172b4d}</style></head><body>";
	private static final String PAGE_END = "</body></html>";

	private record Att(String id, String name, String url, String thumbnailUrl) {}

	/**
	 * Renders the history of the issue in js. Everything is read from the JSON.
	 */
	public static CompletableFuture<History> renderHistory(JiraConnection conn, JSObject js, ProgressCallback cb) {
		JSObject jsFields = js.getJSObject("fields");
		List<Att> atts = new ArrayList<>();
		JSObject jsAtts = jsFields != null ? jsFields.getJSObject(".attachment") : null;
		for (int i = 0; jsAtts != null && i < jsAtts.getInt(".length"); i++) {
			JSObject a = jsAtts.getJSObject(i);
			atts.add(new Att(a.getString(".id"), a.getString(".filename"), a.getString(".content"), a.getString(".thumbnail")));
		}
		List<JSObject> comments = items(jsFields, ".comment", ".comments");
		List<JSObject> worklogs = items(jsFields, ".worklog", ".worklogs");
		int total = comments.size() + worklogs.size();
		List<CompletableFuture<String>> fcomments = new ArrayList<>();
		for (JSObject c : comments) {
			fcomments.add(render(conn, c.getString(".body"), atts, cb.createChild(1.0 / total)));
		}
		List<CompletableFuture<String>> fworklogs = new ArrayList<>();
		for (JSObject w : worklogs) {
			fworklogs.add(render(conn, w.getString(".comment"), atts, cb.createChild(1.0 / total)));
		}
		if (total == 0) {
			cb.setFinished();
		}
		List<CompletableFuture<String>> all = new ArrayList<>(fcomments);
		all.addAll(fworklogs);
		return CompletableFuture.allOf(all.toArray(new CompletableFuture[0])).thenApply(unused -> {
			StringBuilder sbComments = new StringBuilder();
			for (int i = 0; i < comments.size(); i++) {
				JSObject c = comments.get(i);
				String visibility = c.getString(".visibility.value");
				sbComments.append("<div class=\"comment\" id=\"comment-").append(escape(c.getString(".id"))).append("\">")
					.append(header(c, visibility.isEmpty() ? "" : "(" + visibility + ")"))
					.append("<div class=\"body\">").append(fcomments.get(i).join()).append("</div>");
				StringBuilder markers = new StringBuilder();
				for (Att att : referredAttachments(c.getString(".body"), atts)) {
					markers.append(MARKER).append('-').append(att.id).append('-').append(MARKER).append(' ');
				}
				if (markers.length() > 0) {
					sbComments.append("<span class=\"attachments\" style=\"display:none\">").append(markers.toString().trim()).append("</span>");
				}
				sbComments.append("</div>");
			}
			StringBuilder sbWorklogs = new StringBuilder();
			for (int i = 0; i < worklogs.size(); i++) {
				JSObject w = worklogs.get(i);
				sbWorklogs.append("<div class=\"worklog\" id=\"worklog-").append(escape(w.getString(".id"))).append("\">")
					.append(header(w, w.getString(".timeSpent")))
					.append("<div class=\"body\">").append(fworklogs.get(i).join()).append("</div></div>");
			}
			History history = new History();
			history.setCommentsHtml(comments.isEmpty() ? "" : PAGE_START + sbComments + PAGE_END);
			history.setWorklogsHtml(worklogs.isEmpty() ? "" : PAGE_START + sbWorklogs + PAGE_END);
			// Flag 2 makes the editor show the worklogs first, when there are no comments.
			history.setFlags(comments.isEmpty() && !worklogs.isEmpty() ? 2 : 0);
			return history;
		});
	}

	/**
	 * Renders a wiki markup text to HTML. With RESOLVE_ATTACHMENTS, images and links that name an
	 * attachment of the issue point at its URL first, since the server renders without the issue.
	 */
	public static CompletableFuture<String> renderComment(JiraConnection conn, Issue issue, String text, int flags, ProgressCallback cb) {
		List<Att> atts = new ArrayList<>();
		if ((flags & RESOLVE_ATTACHMENTS) != 0 && issue != null && issue.getAttachments() != null) {
			for (Attachment a : issue.getAttachments()) {
				atts.add(new Att(a.getId(), Default.value(a.getFileName()), Default.value(a.getUrl()), Default.value(a.getThumbnailUrl())));
			}
		}
		return render(conn, text, atts, cb);
	}

	private static CompletableFuture<String> render(JiraConnection conn, String text, List<Att> atts, ProgressCallback cb) {
		String markup = text == null ? "" : text;
		markup = IMAGE_REF.matcher(markup).replaceAll(m -> {
			Att att = find(atts, m.group(1));
			if (att == null) return Matcher.quoteReplacement(m.group());
			String options = m.group(2) == null ? "" : m.group(2);
			boolean thumbnail = options.contains("thumbnail") && !att.thumbnailUrl.isEmpty();
			options = options.replaceAll("\\s*thumbnail\\s*,?", "").replaceAll(",\\s*$", "");
			return Matcher.quoteReplacement("!" + (thumbnail ? att.thumbnailUrl : att.url) + (options.isEmpty() ? "" : "|" + options) + "!");
		});
		markup = FILE_REF.matcher(markup).replaceAll(m -> {
			Att att = find(atts, m.group(2));
			return Matcher.quoteReplacement(att == null ? m.group() : "[" + (m.group(1) != null ? m.group(1) : att.name) + "|" + att.url + "]");
		});
		return conn.render(markup, cb).exceptionally(e -> {
			// A failed rendering still shows the text.
			log.log(Level.WARNING, "Failed to render text.", e);
			return "<pre>" + escape(text) + "</pre>";
		});
	}

	private static Att find(List<Att> atts, String name) {
		return atts.stream().filter(a -> !a.url.isEmpty() && a.name.equals(name.trim())).findFirst().orElse(null);
	}

	/** Attachments named in image or attachment-link markup of the text, in order, each once. */
	private static Set<Att> referredAttachments(String text, List<Att> atts) {
		Set<String> names = new LinkedHashSet<>();
		for (Matcher m = IMAGE_REF.matcher(text); m.find();) names.add(m.group(1).trim());
		for (Matcher m = FILE_REF.matcher(text); m.find();) names.add(m.group(2).trim());
		Set<Att> ret = new LinkedHashSet<>();
		for (String name : names) {
			atts.stream().filter(a -> a.name.equals(name)).forEach(ret::add);
		}
		return ret;
	}

	private static List<JSObject> items(JSObject jsFields, String field, String array) {
		List<JSObject> ret = new ArrayList<>();
		JSObject jsField = jsFields != null ? jsFields.getJSObject(field) : null;
		JSObject jsItems = jsField != null ? jsField.getJSObject(array) : null;
		for (int i = 0; jsItems != null && i < jsItems.getInt(".length"); i++) {
			ret.add(jsItems.getJSObject(i));
		}
		return ret;
	}

	/** Author, start or creation date, and an extra note, for a comment or a worklog. */
	private static String header(JSObject js, String extra) {
		String iso = js.getString(".started");
		iso = iso.isEmpty() ? js.getString(".created") : iso;
		String date = iso;
		try {
			date = ISODate.toLocalDateTime(iso).format(DATE_FORMAT);
		}
		catch (Exception e) {
			log.fine("Unparsable date " + iso);
		}
		return "<div class=\"header\"><span class=\"author\">" + escape(js.getString(".author.displayName")) + "</span> <span class=\"date\">"
				+ escape(date) + "</span>" + (extra.isEmpty() ? "" : " <span class=\"extra\">" + escape(extra) + "</span>") + "</div>";
	}

	private static String escape(String s) {
		return Entities.escape(s == null ? "" : s);
	}
}
