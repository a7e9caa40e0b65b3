package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.PropertyClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * The list of all projects is read from the JIRA server. 
 * And the list is also passed to internal functions as PropertyClass 
 * which holds the valid selection of projects 
 *
 */
public class Projects {
	private static final long serialVersionUID = 410509092119495469L;
	/**
	 * Projects are keyed by getId(), the project key for those built by Project.fromJS. Adding a
	 * project with an existing key replaces the old one.
	 */
	private HashMap<String,Project> map = new HashMap<>();
	private PropertyClass pclass = new PropertyClass(6, "IssueProperty.Project", "Project", null, new ArrayList<>(0));

	public Projects() {
	}
	
	/**
	 * The select list is rebuilt from the current projects on every call, and the same
	 * PropertyClass instance is returned each time.
	 */
	public PropertyClass toPropertyClass() {
		pclass.setSelectList(new ArrayList<>(values()));
		return pclass;
	}

	public Project get(String id) {
		return map.get(id);
	}

	public void add(Project p) {
		map.put(p.getId(), p);
	}

	public Collection<Project> values() {
		return map.values();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * Throws NoSuchElementException when empty. Which project comes back is not defined, because
	 * HashMap has no order.
	 */
	public Project getAnyProject() throws NoSuchElementException {
		return map.values().stream().findAny().get();
	}

}
