// Stand-in for the host application's class com.torrinex.itol.db.Default (the host is not in this repo).
package com.torrinex.itol.db;

/**
 * Replaces null by a default value.
 */
public final class Default {

	private Default() {
	}

	public static String value(String s) {
		return s != null ? s : "";
	}
}
