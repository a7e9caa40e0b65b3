/*
 * Suggests issues as Links built from the picker's sections: key as id, summary text as name,
 * image as URL. The search URL is pinned to the current issue, and if the combined result is empty
 * the filter is tried as an issue key.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.ProgressCallbackImpl;
import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Suggests issues from the issue picker, which returns the issues grouped in sections.
 * If nothing is found, the filter is tried as an issue key.
 */
public class SuggestIssueLink extends SuggestIssueField {

	public SuggestIssueLink(IssueServiceImpl issueServiceImpl, FieldClass pclass, Issue issue) {
		super(issueServiceImpl, pclass, issue);
	}

	@Override
	public List<IdName> find(String filter, int max, Collection<IdName> ignoreHits) {
		// The base result already contains matching default values and the UNASSIGNED entry for
		// optional single-valued fields, so the key lookup runs only when none of those apply
		// either.
		List<IdName> ret = super.find(filter, max, ignoreHits);
		if (ret.isEmpty()) {
			try {
				// The raw filter is used as the key, e.g. "ABC-12"; any failure, such as an
				// unknown key, is swallowed and the empty list is returned.
				Link link = srv.readIssueAsLink(filter, null, new ProgressCallbackImpl());
				// Arrays.asList gives a fixed-size list, so callers cannot add to this result.
				ret = Arrays.asList(link);
			} catch (Exception ignored) {
			}
		}

		return ret;
	}

	@Override
	protected List<IdNameUrl> collectResults(JSObject jsFields) {
		List<IdNameUrl> arr = new ArrayList<>();

		// A response without ".sections" yields an empty list.
		JSObject jsSections = jsFields.getJSObject(".sections");
		if (jsSections != null) {
			int nbOfSections = jsSections.getInt(".length");

			for (int sectionIndex = 0; sectionIndex < nbOfSections; sectionIndex++) {
				JSObject jsSection = jsSections.getJSObject(sectionIndex);
				JSObject jsIssues = jsSection.getJSObject(".issues");

				// Iterate issues
				int nbOfIssues = jsIssues.getInt(".length");
				for (int issueIndex = 0; issueIndex < nbOfIssues; issueIndex++) {
					JSObject jsField = jsIssues.getJSObject(issueIndex);
					String id = jsField.getString(".key");
					String name = jsField.getString(".summaryText");
					String url = jsField.getString(".img");
					Link idn = new Link(id, name, url);
					arr.add(idn);
				}
			}
		}
		return arr;
	}

	@Override
	protected String makeSearchUrl(String filter, int max) {
		String url = autoCompletionUrl;
		// The filter is appended after the last parameter, so the URL must already contain both
		// parameters and end with the query one; otherwise they are appended at the end and the
		// filter would land on currentIssueKey.
		url = insertParamIntoAutoCompletionUrl(url, QueryParam.currentProjectId, "");
		url = insertParamIntoAutoCompletionUrl(url, QueryParam.currentIssueKey, issue.getId());
		return url + filter;
	}

	@Override
	protected IdNameUrl getUNASSIGNED() {
		return Link.UNASSIGNED;
	}

}
