package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.ISODate;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.PropertyClass;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import org.json.JSONObject;

/**
 * The work logged in one edit of an existing issue: time spent, how the remaining estimate
 * changes, comment, visibility and start. It is the issue property "worklog", posted by
 * IssueServiceImpl.updateWorklog.
 */
public class Worklog implements Serializable {

	private static final long serialVersionUID = -4766106460409587512L;

	private int timeSpentSeconds;
	private TimeTracking.RemainingEstimateMode remainingEstimateMode = TimeTracking.RemainingEstimateMode.Automatic;
	private String remainingEstimate = "";
	private String comment = "";
	private IdName visibility;
	private String startedIso = "";

	public static PropertyClass toPropertyClass() {
		return new PropertyClass(1, "worklog", "Worklog");
	}

	/**
	 * Prepares the worklog for posting and tells whether there is one: Jira takes no worklog
	 * without time spent. A missing start becomes now.
	 */
	public boolean beforeWrite() {
		if (timeSpentSeconds <= 0) {
			return false;
		}
		if (startedIso.isEmpty()) {
			startedIso = ISODate.toISO(LocalDateTime.now());
		}
		return true;
	}

	/**
	 * Query parameters of the add-worklog request for the remaining estimate mode, for example
	 * "adjustEstimate=new&newEstimate=1h%2030m". An empty estimate is sent as "0m".
	 */
	public String getAddWorklogUrlParams() {
		String estimate = URLEncoder.encode(remainingEstimate.isEmpty() ? "0m" : remainingEstimate, StandardCharsets.UTF_8).replace("+", "%20");
		switch (remainingEstimateMode) {
		case Keep:
			return "adjustEstimate=leave";
		case Set:
			return "adjustEstimate=new&newEstimate=" + estimate;
		case Reduce:
			return "adjustEstimate=manual&reduceBy=" + estimate;
		default:
			return "adjustEstimate=auto";
		}
	}

	/**
	 * The request body. Time spent is sent in whole minutes, at least one. Visibility "all" (and
	 * the service desk's "internal", which worklogs always are) sends no restriction; any other
	 * id is the project role allowed to see the work.
	 */
	public static JSONObject forUpdate(Worklog worklog) {
		JSONObject jsObj = new JSONObject();
		jsObj.put("timeSpent", Math.max(1, Math.round(worklog.timeSpentSeconds / 60.0)) + "m");
		jsObj.put("comment", worklog.comment);
		if (!worklog.startedIso.isEmpty()) {
			jsObj.put("started", worklog.startedIso);
		}
		IdName idn = worklog.visibility;
		if (idn != null && !idn.getId().equals("all") && !idn.getId().equals("internal")) {
			JSONObject jsVisibility = new JSONObject();
			jsVisibility.put("type", "role");
			jsVisibility.put("value", idn.getId());
			jsObj.put("visibility", jsVisibility);
		}
		return jsObj;
	}

	public void setTimeSpentSeconds(int timeSpentSeconds) {
		this.timeSpentSeconds = timeSpentSeconds;
	}

	public void setRemainingEstimateMode(TimeTracking.RemainingEstimateMode remainingEstimateMode) {
		this.remainingEstimateMode = remainingEstimateMode;
	}

	public void setRemainingEstimate(String remainingEstimate) {
		this.remainingEstimate = remainingEstimate != null ? remainingEstimate : "";
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment != null ? comment : "";
	}

	public void setVisibility(IdName visibility) {
		this.visibility = visibility;
	}

	public String getStartedIso() {
		return startedIso;
	}

	public void setStartedIso(String startedIso) {
		this.startedIso = startedIso != null ? startedIso : "";
	}
}
