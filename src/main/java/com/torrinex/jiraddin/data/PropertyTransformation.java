/*
 * Maps property ids between Jira fields and iTOL properties using a fixed table of six pairs,
 * scanned linearly in either direction.
 */
package com.torrinex.jiraddin.data;

/**
 * Assigns property IDs between Jira and iTOL.
 */
public class PropertyTransformation {
	private String jira;
	private String itol;
	
	private PropertyTransformation(String jira, String itol) {
		this.jira = jira;
		this.itol = itol;
	}
	
	private static final PropertyTransformation PROPERTY_TRANSFORMATION[] = {
			new PropertyTransformation("project", "IssueProperty.Project"),
			new PropertyTransformation("issuetype", "IssueProperty.Type"),
			new PropertyTransformation("summary", "IssueProperty.Subject"),
			new PropertyTransformation("description", "IssueProperty.Description"),
			new PropertyTransformation("priority", "IssueProperty.Priority"),
			new PropertyTransformation("status", "IssueProperty.State")
	};
	
	/**
	 * Returns the Jira id of the first matching entry, or the input unchanged, e.g.
	 * "IssueProperty.Subject" gives "summary", while an unlisted id passes through as is; null
	 * also comes back as null because equals(null) is false.
	 */
	public static String getJiraPropertyId(String propertyId) {
		for (PropertyTransformation pt : PROPERTY_TRANSFORMATION) {
			if (pt.itol.equals(propertyId)) {
				propertyId = pt.jira;
				break;
			}
		}
		return propertyId;
	}

	/**
	 * Same scan in the opposite direction, e.g. "status" gives "IssueProperty.State".
	 */
	public static String getItolPropertyId(String propertyId) {
		for (PropertyTransformation pt : PROPERTY_TRANSFORMATION) {
			if (pt.jira.equals(propertyId)) {
				propertyId = pt.itol;
				break;
			}
		}
		return propertyId;
	}
}
