/*
 * Suggests epics of the issue's project: the search URL gets project key, result limit and search
 * text filled in, and each entry of the response's ".epicNames" array becomes a Link with the epic
 * key as id.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.Issue;
import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JSObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SuggestEpics extends SuggestIssueField {
	
	/**
	 * Template whose parameters have empty values, so insertParamIntoAutoCompletionUrl replaces
	 * them in place; makeSearchUrl itself starts from the field's autoCompletionUrl, and any
	 * parameter missing there is appended with "&".
	 */
	public final static String DEFAULT_AUTO_COMPLETION_URL = "/rest/greenhopper/1.0/epics?projectKey="
			+ "&maxResults="
			+ "&searchQuery=";
	
	public SuggestEpics(IssueServiceImpl issueServiceImpl, FieldClass pclass, Issue issue) {
		super(issueServiceImpl, pclass, issue);
	}

	@Override
	protected List<IdNameUrl> collectResults(JSObject jsFields) {
		List<IdNameUrl> arr = new ArrayList<>();

		JSObject jsEpics = jsFields.getJSObject(".epicNames");
		// Without ".epicNames" the result is an empty list rather than an error.
		if (jsEpics != null) {
			int nbOfEpics = jsEpics.getInt(".length");

			for (int epicIndex = 0; epicIndex < nbOfEpics; epicIndex++) {
				JSObject jsEpic = jsEpics.getJSObject(epicIndex);
				
				String id = jsEpic.getString(".key");
				String name = jsEpic.getString(".name");
				Link idn = new Link(id, name, "");
				arr.add(idn);
			}
		}
		return arr;
	}

	@Override
	protected String makeSearchUrl(String filter, int max) {
		String url = autoCompletionUrl;
		// For a Project, getId is the key (e.g. "SAL"), which is what projectKey expects.
		url = insertParamIntoAutoCompletionUrl(url, QueryParam.projectKey, issue.getProject().getId());
		// max already includes the count of ignored hits added by find, which trims the list back
		// to max afterwards.
		url = insertParamIntoAutoCompletionUrl(url, QueryParam.maxResults, Integer.toString(max));
		// The filter comes URL-encoded, and insertParamIntoAutoCompletionUrl encodes it again.
		url = insertParamIntoAutoCompletionUrl(url, QueryParam.searchQuery, URLDecoder.decode(filter, StandardCharsets.UTF_8));
		return url;
	}
	
}
