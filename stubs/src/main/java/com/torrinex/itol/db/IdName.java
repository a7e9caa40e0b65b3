// Stand-in for the host application's class com.torrinex.itol.db.IdName (the host is not in this repo).
package com.torrinex.itol.db;

import java.io.Serializable;

import javafx.scene.image.Image;

/**
 * A value with an id and a display name, optionally with an image. Equal by id.
 */
public class IdName implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private transient Image image;

	public IdName(String id, String name) {
		this.id = Default.value(id);
		this.name = Default.value(name);
	}

	public IdName(IdName rhs) {
		this(rhs.id, rhs.name);
		this.image = rhs.image;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IdName && ((IdName) obj).id.equals(id);
	}

	@Override
	public String toString() {
		return name;
	}
}
