/*
 * Suggests users for user-type issue fields. A static template URL is chosen once per deployment
 * type, the search URL is built from the field's own auto-completion URL plus the filter and issue
 * context, and JSON answers are turned into User entries. For an empty filter on assignee or
 * reporter, the current user is placed at the end of the result list.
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

public class SuggestUsers extends SuggestBase {
	
	public static String DEFAULT_AUTO_COMPLETION_URL = "";
	
	private static String DEFAULT_AUTO_COMPLETION_URL_SERVER = "user/viewissue/search?issueKey=&projectKey=&maxResults=&username=";
	private static String DEFAULT_AUTO_COMPLETION_URL_CLOUD = "/rest/api/3/user/viewissue/search?issueKey=&projectKey=&maxResults=&query=";

	private User currentUser;

	/**
	 * Only SERVER and CLOUD change the shared template; any other deployment type leaves
	 * DEFAULT_AUTO_COMPLETION_URL as it was.
	 */
	public static void initAutoCompletionUrl(ServerInfo serverInfo) {
        switch (serverInfo.getDeploymentType()) {
        case SERVER:
            DEFAULT_AUTO_COMPLETION_URL = DEFAULT_AUTO_COMPLETION_URL_SERVER;
        	break;
        case CLOUD:
            DEFAULT_AUTO_COMPLETION_URL = DEFAULT_AUTO_COMPLETION_URL_CLOUD;
        	break;
        }
	}

	public SuggestUsers(IssueServiceImpl issueServiceImpl, FieldClass pclass, Issue issue, User currentUser) {
		super(issueServiceImpl, pclass, issue);
		this.currentUser = currentUser;
	}

	@Override
	public List<IdName> find(String filter, int max, Collection<IdName> ignoreHits) {
	    List<IdName> list = super.find(filter, max, ignoreHits);
    	// The reordering happens only when nothing was typed. Removing before adding leaves one
    	// entry equal to currentUser, and it is always the last one.
    	if (filter.isEmpty()) {
            switch (pclass.getId()) {
            case "assignee":
            case "reporter":
                list.remove(currentUser);
                list.add(currentUser);
                break;
            }
	    }
        return list;
	}
	
	@Override
	protected IdNameUrl getUNASSIGNED() {
	    return User.UNASSIGNED;
	}

	@Override
	protected List<IdNameUrl> collectResults(JSObject jsResult) {
		List<IdNameUrl> arr = new ArrayList<IdNameUrl>();
		try {
			// Two response shapes are handled. An object with a users array is read with pclass,
			// so custom fields get neither email nor avatar. Otherwise the result itself is read
			// as the array, through User.fromJS without a field class.
			JSObject jsUsers = jsResult.getJSObject(".users");
			if (jsUsers != null) {
	            int length = jsUsers.getInt("length");
	            for (int i = 0; i < length; i++) {
	                JSObject jsUser = jsUsers.getJSObject("[" + i + "]");
	                User user = User.fromJS(pclass, jsUser);
	                arr.add(user);
	            }
			}
			else {
			    jsUsers = jsResult;
                int length = jsUsers.getInt("length");
                for (int i = 0; i < length; i++) {
                    JSObject jsUser = jsUsers.getJSObject("[" + i + "]");
                    User user = User.fromJS(jsUser);
                    arr.add(user);
                }
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return arr;
	}

	@Override
	protected String makeSearchUrl(String filter, int max) {
		StringBuilder url = new StringBuilder(pclass.getAutoCompleteUrl());
		String projectId = issue.getProject().getId();
		String issueId = issue.getId();
		// The filter is appended straight after the template, so the template must end with the
		// search parameter, such as username= or query=.
		url.append(filter);
		insertParamIntoAutoCompletionUrl(url, QueryParam.maxResults, Integer.toString(max));
		insertParamIntoAutoCompletionUrl(url, QueryParam.projectKey, projectId);
		// The project id fills both the projectKey and project parameters.
		insertParamIntoAutoCompletionUrl(url, QueryParam.project, projectId);
		insertParamIntoAutoCompletionUrl(url, QueryParam.issueKey, issueId);
		return url.toString();
	}
}
