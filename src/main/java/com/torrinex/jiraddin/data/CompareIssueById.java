package com.torrinex.jiraddin.data;

import java.util.Comparator;

/**
 * Orders issue keys by project, then by number, so ABC-9 comes before ABC-10.
 */
public class CompareIssueById implements Comparator<String> {

	public static final CompareIssueById instance = new CompareIssueById();

	@Override
	public int compare(String lhs, String rhs) {
		if (lhs == null || rhs == null) {
			return lhs == rhs ? 0 : lhs == null ? -1 : 1;
		}
		int cmp = project(lhs).compareToIgnoreCase(project(rhs));
		if (cmp == 0) {
			cmp = Long.compare(number(lhs), number(rhs));
		}
		if (cmp == 0) {
			cmp = lhs.compareTo(rhs);
		}
		return cmp;
	}

	private static String project(String key) {
		int p = key.lastIndexOf('-');
		return p >= 0 ? key.substring(0, p) : key;
	}

	/**
	 * -1 for a key without a number.
	 */
	private static long number(String key) {
		try {
			return Long.parseLong(key.substring(key.lastIndexOf('-') + 1));
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}
}
