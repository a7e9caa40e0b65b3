package com.torrinex.jiraddin.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The components of a project by id.
 */
public class Components {

	/**
	 * Marks components not read yet. It is compared by identity, so an empty list read from the
	 * server is not taken for it.
	 */
	public static final Components INVALID = new Components();

	private final Map<String, Component> map = new LinkedHashMap<>();

	public void add(Component component) {
		map.put(component.getId(), component);
	}

	public Component get(String id) {
		return map.get(id);
	}

	@Override
	public String toString() {
		return map.values().toString();
	}
}
