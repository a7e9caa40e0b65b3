// Stand-in for the host application's class com.torrinex.itol.db.History (the host is not in this repo).
package com.torrinex.itol.db;

/**
 * The history of an issue as HTML: comments and worklogs. Flag bit 2 asks to show the worklogs.
 */
public class History {

	private String commentsHtml = "";
	private String worklogsHtml = "";
	private int flags;

	public String getCommentsHtml() {
		return commentsHtml;
	}

	public void setCommentsHtml(String commentsHtml) {
		this.commentsHtml = Default.value(commentsHtml);
	}

	public String getWorklogsHtml() {
		return worklogsHtml;
	}

	public void setWorklogsHtml(String worklogsHtml) {
		this.worklogsHtml = Default.value(worklogsHtml);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
}
