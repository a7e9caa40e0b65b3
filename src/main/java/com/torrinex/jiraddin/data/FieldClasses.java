package com.torrinex.jiraddin.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The fields of an issue type by field id.
 */
public class FieldClasses extends LinkedHashMap<String, FieldClass> {

	private static final long serialVersionUID = -1967271235003150045L;

	/**
	 * Fields read and written by requests or code of their own, never as FieldClass values:
	 * project and issue type are set on the issue directly, status through transitions,
	 * attachments by upload, comments through the notes and work through the worklog.
	 */
	public static final Set<String> SPECIAL_HANDLED_FIELDS = Collections.unmodifiableSet(new TreeSet<>(
			Arrays.asList("project", "issuetype", "status", "attachment", "comment", "worklog")));

	public void add(FieldClass pclass) {
		put(pclass.getId(), pclass);
	}

	public List<FieldClass> getIssueEpicLinkFields() {
		return values().stream()
				.filter(pclass -> pclass.getSchema().getCustom().equals(FieldClass.EPIC_LINK))
				.collect(Collectors.toList());
	}
}
