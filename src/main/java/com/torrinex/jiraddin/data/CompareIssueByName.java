package com.torrinex.jiraddin.data;

import java.util.Comparator;

/**
 * Orders names and summaries alphabetically, ignoring case.
 */
public class CompareIssueByName implements Comparator<String> {

	public static final CompareIssueByName instance = new CompareIssueByName();

	@Override
	public int compare(String lhs, String rhs) {
		if (lhs == null || rhs == null) {
			return lhs == rhs ? 0 : lhs == null ? -1 : 1;
		}
		int cmp = lhs.compareToIgnoreCase(rhs);
		return cmp != 0 ? cmp : lhs.compareTo(rhs);
	}
}
