package com.torrinex.jiraddin;

import com.torrinex.itol.db.ProgressCallbackImpl;
import com.torrinex.jiraddin.connect.JSObject;
import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.FieldClass;
import com.torrinex.jiraddin.data.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The labels in use in one label field, each with the number of issues carrying it. They are read
 * from the server on first use and kept until invalidate().
 */
public class LabelCache {

	private static Logger log = Logger.getLogger("LabelCache");

	/** Issues per search request. */
	private static final int PAGE_SIZE = 100;
	/** At most this many issues are read to count the labels. */
	private static final int MAX_ISSUES = 1000;

	private final JiraConnection conn;
	private final FieldClass pclass;
	private Map<String, Label> labels;

	public LabelCache(JiraConnection conn, FieldClass pclass) {
		this.conn = conn;
		this.pclass = pclass;
	}

	/**
	 * The cached label of this name, or a new label with count 0 if no issue carries it. Blocks
	 * while the labels are read.
	 */
	public synchronized Label get(String name) {
		Label label = (labels != null ? labels : read()).get(name);
		return label != null ? label : new Label(name);
	}

	public synchronized void invalidate() {
		labels = null;
	}

	/**
	 * Searches the issues that have a value in the field, page by page, by posting to search for
	 * example {"jql":"labels is not EMPTY","fields":["labels"],"startAt":0,"maxResults":100}, and
	 * counts each label. A failure is logged and gives no counts; the next call reads again.
	 */
	private Map<String, Label> read() {
		Map<String, Label> ret = new HashMap<>();
		String fieldId = pclass.getId();
		int customId = pclass.getSchema().getCustomId();
		String jql = (customId != 0 ? "cf[" + customId + "]" : "labels") + " is not EMPTY";
		try {
			int startAt = 0;
			int total = 0;
			do {
				JSONObject jsSearch = new JSONObject();
				jsSearch.put("jql", jql);
				jsSearch.put("fields", new JSONArray().put(fieldId));
				jsSearch.put("startAt", startAt);
				jsSearch.put("maxResults", PAGE_SIZE);
				JSObject jsResult = conn.post("search", new JSObject(jsSearch), new ProgressCallbackImpl()).get();
				total = jsResult.getInt(".total");
				JSObject jsIssues = jsResult.getJSObject(".issues");
				int nbOfIssues = jsIssues != null ? jsIssues.getInt(".length") : 0;
				for (int i = 0; i < nbOfIssues; i++) {
					JSObject jsLabels = jsIssues.getJSObject(i).getJSObject(".fields." + fieldId);
					int nbOfLabels = jsLabels != null ? jsLabels.getInt(".length") : 0;
					for (int j = 0; j < nbOfLabels; j++) {
						Label label = ret.computeIfAbsent(jsLabels.getString("[" + j + "]"), Label::new);
						label.setCount(label.getCount() + 1);
					}
				}
				if (nbOfIssues == 0) break;
				startAt += nbOfIssues;
			} while (startAt < total && startAt < MAX_ISSUES);
			labels = ret;
		}
		catch (Exception e) {
			log.log(Level.WARNING, "Failed to read the labels of field " + fieldId, e);
		}
		return ret;
	}
}
