/*
 * A sprint field suggestion source that builds its search URL by appending the typed filter to the
 * inherited autoCompletionUrl; the max argument is not used in the URL.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.Issue;
import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JSObject;

import java.util.ArrayList;
import java.util.List;

public class SuggestSprints extends SuggestIssueField {
	
	public static final String DEFAULT_AUTO_COMPLETION_URL = "/rest/greenhopper/1.0/sprint/picker?query=";
	
	public SuggestSprints(IssueServiceImpl issueServiceImpl, FieldClass pclass, Issue issue) {
		super(issueServiceImpl, pclass, issue);
	}

	@Override
	protected List<IdNameUrl> collectResults(JSObject jsFields) {
		List<IdNameUrl> arr = new ArrayList<IdNameUrl>();
		System.out.println("ret=" + jsFields.toString(2));
		return arr;
	}

	@Override
	protected String makeSearchUrl(String filter, int max) {
		return autoCompletionUrl + filter;
	}

}
