/*
 * Parent issue suggester that uses its own picker URL instead of the field's and limits the search
 * to the issue's project.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.Issue;
import com.torrinex.jiraddin.IssueServiceImpl;

public class SuggestParentIssue extends SuggestIssueLink {

	/**
	 * Every parameter is present, so inserts replace values in place and the filter is appended
	 * after the final "query=".
	 */
	public final static String AUTO_COMPLETION_URL = "issue/picker?currentProjectId="
			+ "&showSubTaskParent=true"
			+ "&showSubTasks=true"
			+ "&currentIssueKey=" 
			+ "&query=";

	public SuggestParentIssue(IssueServiceImpl issueServiceImpl, FieldClass pclass, Issue issue) {
		super(issueServiceImpl, pclass, issue);
		autoCompletionUrl = AUTO_COMPLETION_URL;
	}
	
	@Override
	protected String makeSearchUrl(String filter, int max) {
		// The cast requires the issue's project to be a Project; its numeric projectId, not the
		// key, goes into currentProjectId.
		Project project = (Project) issue.getProject();
		String url = autoCompletionUrl;
		url = insertParamIntoAutoCompletionUrl(url, QueryParam.currentProjectId, project.getProjectId());
		url = insertParamIntoAutoCompletionUrl(url, QueryParam.currentIssueKey, issue.getId());
		return url + filter;
	}

}
