/*
 * Holds the priorities keyed by id, so adding a priority with an id already present replaces the
 * earlier one. It offers them as a type-6 select-list property class and picks a middle priority
 * as a default.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.PropertyClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

public class Priorities {
	
	private static final long serialVersionUID = -1506491228350847343L;
	private HashMap<String,Priority> map = new HashMap<>();
	
	public PropertyClass toPropertyClass() {
		return new PropertyClass(6, "IssueProperty.Priority", "Priority", null, new ArrayList<IdName>(values()));
	}
	
	public Priority get(String id) {
		return map.get(id);
	}
	
	/**
	 * Sorts the ids as strings and takes the one at index size / 2. With "1" to "5" that is index
	 * 2, "3"; with "1" to "4" it is also "3". String order puts "10" before "2". An empty map
	 * throws NoSuchElementException.
	 */
	public Priority getMediumPriority() throws NoSuchElementException {
		List<String> prios = new ArrayList<>(map.keySet());
		prios.sort((lhs,rhs) -> lhs.compareTo(rhs));
		
		if (prios.isEmpty()) {
			throw new NoSuchElementException();
		}
		
		int m = prios.size() / 2;
		
		String id = prios.get(m);
		return map.get(id);
	}
	
	public void add(Priority p) {
		map.put(p.getId(), p);
	}
	
	public Collection<Priority> values() {
		return map.values();
	}
	
	public boolean isEmpty() {
		return map.isEmpty();
	}
	
}
