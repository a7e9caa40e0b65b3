/*
 * Suggests groups: the field's auto completion URL plus the encoded filter and a result limit is
 * queried, and each entry under ".groups" is turned into a Group.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JSObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SuggestGroups extends SuggestBase {

	public static String DEFAULT_AUTO_COMPLETION_URL = "groups/picker?query=";
	
	public SuggestGroups(IssueServiceImpl issueServiceImpl, FieldClass pclass, Issue issue) {
		super(issueServiceImpl, pclass, issue);
	}
	
	@Override
	public List<IdName> find(String filter, int max, Collection<IdName> ignoreHits) {
		return super.find(filter, max, ignoreHits);
	}
	
	@Override
	protected IdNameUrl getUNASSIGNED() {
		// The base find offers this entry only when the field is single-valued, not required and
		// the filter matches its name.
		return Group.UNASSIGNED;
	}
	
	@Override
	protected List<IdNameUrl> collectResults(JSObject jsResult) {
		List<IdNameUrl> arr = new ArrayList<>();
		
		JSObject jsGroups = jsResult.getJSObject(".groups");
		// The length is read with "length", without the leading dot used elsewhere.
		int length = jsGroups.getInt("length");
		for (int i = 0; i < length; i++) {
			Group idn = Group.fromJS(jsGroups.getJSObject(i));
			arr.add(idn);
		}

		return arr;
	}

	@Override
	protected String makeSearchUrl(String filter, int max) {
		// The filter arrives URL-encoded from find and is appended raw, so the URL must end with
		// the query parameter, e.g. "groups/picker?query=" with filter "dev team" and max 20 gives
		// "groups/picker?query=dev+team&maxResults=20".
		StringBuilder url = new StringBuilder(pclass.getAutoCompleteUrl());
		url.append(filter);
		url.append("&maxResults=").append(max);
		return url.toString();
	}
	
}
