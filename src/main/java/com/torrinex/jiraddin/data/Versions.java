package com.torrinex.jiraddin.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The versions of a project by id.
 */
public class Versions {

	/**
	 * Marks versions not read yet. It is compared by identity, so an empty list read from the
	 * server is not taken for it.
	 */
	public static final Versions INVALID = new Versions();

	private final Map<String, Version> map = new LinkedHashMap<>();

	public void add(Version version) {
		map.put(version.getId(), version);
	}

	public Version get(String id) {
		return map.get(id);
	}

	@Override
	public String toString() {
		return map.values().toString();
	}
}
