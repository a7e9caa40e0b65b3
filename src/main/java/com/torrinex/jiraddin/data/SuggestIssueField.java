/*
 * Generic suggester for fields with an auto completion URL: the encoded filter is appended to that
 * URL, and each label under ".suggestions" becomes an entry whose id and name are both the label.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.Issue;
import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Suggests values from the auto completion URL of a field.
 * The label of each entry in "suggestions" is used as ID and name.
 */
public class SuggestIssueField extends SuggestBase {

	/**
	 * Protected and non-final so subclasses can swap in their own URL after construction, as
	 * SuggestParentIssue does.
	 */
	protected String autoCompletionUrl;
	private static Logger log = Logger.getLogger("SuggestIssueField");

	public SuggestIssueField(IssueServiceImpl issueServiceImpl, FieldClass pclass, Issue issue) {
		super(issueServiceImpl, pclass, issue);
		autoCompletionUrl = pclass.getAutoCompleteUrl();
	}

	@Override
	protected List<IdNameUrl> collectResults(JSObject jsFields) {
		List<IdNameUrl> arr = new ArrayList<>();

		if (log.isLoggable(Level.FINE))
			log.fine("collectResult=\n" + jsFields.toString(2));
		
		// A response without ".suggestions" yields an empty list.
		JSObject jsSuggestions = jsFields.getJSObject(".suggestions");
		if (jsSuggestions != null) {
			
			// A null length means ".suggestions" is a single object rather than an array, handled
			// by the else branch.
			Integer length = (Integer)jsSuggestions.getObject(".length");
			if (length != null) {
		
				for (int i = 0; i < length.intValue(); i++) {
					JSObject jsSuggestion = jsSuggestions.getJSObject("[" + i + "]");
					String name = jsSuggestion.getString(".label");
					IdNameUrl idn = new IdNameUrl(name, name, "");
					arr.add(idn);
				}
				
			} else {
				// Single suggestion object instead of an array
				JSObject jsSuggestion = jsSuggestions;
				String name = jsSuggestion.getString(".label");
				IdNameUrl idn = new IdNameUrl(name, name, "");
				arr.add(idn);
			}
			
		}
		
		return arr;
	}


	@Override
	protected String makeSearchUrl(String filter, int max) {
		// max is not sent; the server decides how many entries to return and find cuts the list to
		// max after removing ignored hits.
		return autoCompletionUrl + filter;
	}

	@Override
	protected IdNameUrl getUNASSIGNED() {
		return IdNameUrl.UNASSIGNED;
	}

}
