// Stand-in for the host application's class com.torrinex.itol.IssueApplication (the host is not in this repo).
package com.torrinex.itol;

import java.awt.Desktop;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host application.
 */
public class IssueApplication {

	private static final Logger log = Logger.getLogger("IssueApplication");

	/**
	 * Opens the URL in the desktop's browser, in the background; without a browser it is only
	 * logged.
	 */
	public static void showDocument(String url) {
		log.info("showDocument(" + url + ")");
		CompletableFuture.runAsync(() -> {
			try {
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					Desktop.getDesktop().browse(new URI(url));
				}
				else {
					log.info("No desktop browser to show " + url);
				}
			}
			catch (Exception e) {
				log.log(Level.WARNING, "Failed to show " + url, e);
			}
		});
	}
}
