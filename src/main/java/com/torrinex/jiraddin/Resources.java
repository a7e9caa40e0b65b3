package com.torrinex.jiraddin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javafx.scene.image.Image;

/**
 * Images shipped with the add-in, loaded once from the resources next to this class.
 */
public class Resources {

	private static Resources instance;

	private final Image deleteImage = load("delete.png");
	private final Image deleteDisabledImage = load("delete-disabled.png");

	private Resources() {
	}

	public static synchronized Resources getInstance() {
		if (instance == null) {
			instance = new Resources();
		}
		return instance;
	}

	private static Image load(String name) {
		// Image reads an InputStream completely in its constructor.
		try (InputStream stream = Resources.class.getResourceAsStream(name)) {
			if (stream == null) {
				throw new IllegalStateException("Missing resource " + name);
			}
			return new Image(stream);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Image getDeleteImage() {
		return deleteImage;
	}

	public Image getDeleteDisabledImage() {
		return deleteDisabledImage;
	}
}
