// Stand-in for the host application's class com.torrinex.itol.Globals (the host is not in this repo).
package com.torrinex.itol;

import com.torrinex.itol.db.Config;

import java.util.ResourceBundle;

/**
 * Application-wide objects: the texts and the configuration.
 */
public final class Globals {

	private static final AppInfo appInfo = new AppInfo();

	private Globals() {
	}

	/**
	 * The texts of com/torrinex/itol/Messages.properties.
	 */
	public static ResourceBundle getResourceBundle() {
		return ResourceBundle.getBundle("com.torrinex.itol.Messages");
	}

	public static AppInfo getAppInfo() {
		return appInfo;
	}

	public static class AppInfo {

		private final Config config = new Config();

		public Config getConfig() {
			return config;
		}
	}
}
