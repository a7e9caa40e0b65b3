package com.torrinex.jiraddin;

import com.torrinex.itol.db.Default;
import com.torrinex.jiraddin.connect.ContentStream;
import com.torrinex.jiraddin.connect.JiraConnection;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javafx.scene.image.Image;

/**
 * Caches icons and avatars by URL. Each URL is downloaded once, on the connection's executor.
 */
public class AvatarIcons {

	private static Logger log = Logger.getLogger("AvatarIcons");

	private final JiraConnection conn;
	private final Map<String, CompletableFuture<Image>> images = new ConcurrentHashMap<>();

	public AvatarIcons(JiraConnection conn) {
		this.conn = conn;
	}

	/**
	 * Returns the future image of the URL and starts its download if it is not known yet. An empty
	 * URL, or an image that cannot be loaded, gives a null image; the future never fails.
	 */
	public CompletableFuture<Image> add(String url) {
		if (Default.value(url).isEmpty()) {
			return CompletableFuture.completedFuture(null);
		}
		return images.computeIfAbsent(url, u -> CompletableFuture.supplyAsync(() -> load(u), conn.getExecutor()));
	}

	private Image load(String url) {
		Image image = null;
		try (ContentStream stream = conn.download(url)) {
			image = new Image(stream);
			if (image.isError()) {
				log.warning("Failed to load image " + url + ": " + image.getException());
				image = null;
			}
		}
		catch (Exception e) {
			log.warning("Failed to load image " + url + ": " + e);
		}
		return image;
	}
}
