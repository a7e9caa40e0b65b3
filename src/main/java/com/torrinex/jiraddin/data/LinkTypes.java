/*
 * List of link types, which may hold duplicates and keeps the order they were added in. It offers
 * them as a type-6 select-list property class with the key "issuelinktype".
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.PropertyClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class LinkTypes {

	private static final long serialVersionUID = 410509092119495469L;
	private List<LinkType> arr = new ArrayList<>();
	
	public PropertyClass toPropertyClass() {
		// Builds a new property class on each call, so later additions appear only in later calls.
		return new PropertyClass(6, "issuelinktype", "Issue Link Type", null, new ArrayList<IdName>(values()));
	}
	
	/**
	 * Searches the list one entry at a time and returns null when no id matches.
	 */
	public LinkType get(String id) {
		Optional<LinkType> opt = arr.stream().filter(linkType -> { return linkType.getId().equals(id); }).findAny();
		return opt.isPresent() ? opt.get() : null;
	}
	
	public void add(LinkType p) {
		arr.add(p);
	}
	
	public Collection<LinkType> values() {
		return arr;
	}

	public void addAll(Collection<LinkType> values) {
		arr.addAll(values);
	}

}
