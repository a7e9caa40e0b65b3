// Stand-in for the host application's class com.torrinex.itol.WebViewHelper (the host is not in this repo).
package com.torrinex.itol;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Helpers for web views showing issue content.
 */
public final class WebViewHelper {

	private static final Logger log = Logger.getLogger("WebViewHelper");

	private WebViewHelper() {
	}

	/**
	 * After each load, a click on a link of the web view opens it with
	 * IssueApplication.showDocument instead of inside the view. Relative links are resolved
	 * against the service URL of the task pane's profile.
	 */
	public static void addClickHandlerToWebView(WebView webView, IssueTaskPane taskPane) {
		EventListener onClick = evt -> {
			String href = ((Element) evt.getCurrentTarget()).getAttribute("href");
			if (href == null || href.isEmpty() || href.startsWith("#")) {
				return;
			}
			evt.preventDefault();
			IssueApplication.showDocument(resolve(href, taskPane));
		};
		// The web engine keeps only weak references to listeners, so the view holds this one.
		webView.getProperties().put(WebViewHelper.class, onClick);
		webView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
			Document doc = webView.getEngine().getDocument();
			if (newState == Worker.State.SUCCEEDED && doc != null) {
				NodeList links = doc.getElementsByTagName("a");
				for (int i = 0; i < links.getLength(); i++) {
					((EventTarget) links.item(i)).addEventListener("click", onClick, false);
				}
			}
		});
	}

	private static String resolve(String href, IssueTaskPane taskPane) {
		try {
			if (!URI.create(href).isAbsolute() && taskPane != null && taskPane.getIssueService().getProfile() != null) {
				String base = taskPane.getIssueService().getProfile().getServiceUrl();
				return URI.create(base.endsWith("/") ? base : base + "/").resolve(href).toString();
			}
		}
		catch (RuntimeException e) {
			log.log(Level.FINE, "Cannot resolve " + href, e);
		}
		return href;
	}
}
