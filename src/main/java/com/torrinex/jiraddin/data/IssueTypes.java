/*
 * Holds the issue types keyed by id, so adding a type with an id already present replaces the
 * earlier one. It offers them as a type-6 select-list property class and picks subtask or
 * non-subtask types out of them.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.PropertyClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

public class IssueTypes {
	
	private static final long serialVersionUID = 5279394393635685828L;
	private HashMap<String,IssueType> map = new HashMap<>();
	/**
	 * One property class is kept and reused; each toPropertyClass call refreshes its select list
	 * from the current types and returns the same instance.
	 */
	private PropertyClass pclass = new PropertyClass(6, "IssueProperty.Type", "Type", null, new ArrayList<IdName>(0));
	
	public PropertyClass toPropertyClass() {
		pclass.setSelectList(new ArrayList<IdName>(values()));
		return pclass;
	}
	public Collection<IssueType> values() {
		return map.values();
	}
	public void add(IssueType issueType) {
		map.put(issueType.getId(), issueType);
	}
	public IssueType get(String id) {
		return map.get(id);
	}
	
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * Returns some subtask type, with no set order among several; opt.get throws
	 * NoSuchElementException when none exists.
	 */
	public IssueType getAnySubTaskType() throws NoSuchElementException {
		Optional<IssueType> opt = 
				map.values().stream()
					.filter(issueType -> issueType.isSubTask())
					.findAny();
		
		return opt.get();
	}

	/**
	 * Unlike the getAny methods, gives an empty list when no subtask type exists.
	 */
	public List<IssueType> getSubTaskTypes() throws NoSuchElementException {
		return 
				map.values().stream()
					.filter(issueType -> issueType.isSubTask())
					.collect(Collectors.toList());
	}

	/**
	 * Throws NoSuchElementException when every type is a subtask type.
	 */
	public IssueType getAnyNonSubTaskType() throws NoSuchElementException {
		Optional<IssueType> opt = 
				map.values().stream()
					.filter(issueType -> !issueType.isSubTask())
					.findAny();
		
		return opt.get();
	}
	
}
