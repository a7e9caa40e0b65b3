/*
 * Issue type read from the host JSON, with its id, name, icon URL and subtask flag. It also holds
 * the field classes known for the type, which drive the display order and the epic check; both
 * depend on getFields() having been filled first.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.connect.JSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class IssueType extends IdNameUrl {

	private static final long serialVersionUID = 3965405026273316871L;
	/**
	 * Starts empty; it must be filled through getFields() before isEpic is called.
	 */
	private FieldClasses fields = new FieldClasses();
	private boolean subTask;

	public IssueType(String id, String name, String url, boolean subTask) {
		super(id, name, url);
		setSubTask(subTask);
	}
	
	public static IssueType fromJS(JSObject js) {
		IssueType ret = null;
		if (js != null) {
			String id = js.getString(".id");
			String name = js.getString(".name");
			String url = js.getString(".iconUrl");
			boolean subTask = js.getBoolean(".subtask");
			ret = new IssueType(id, name, url, subTask);
		}
		return ret;
	}

	public FieldClasses getFields() {
		return fields;
	}
	
	/**
	 * Builds the order in three steps: the fixed first properties always come first, even when the
	 * type has no such field or the field is hidden. Next come the visible fields that are in
	 * neither the first nor the hidden list, sorted by name ignoring case, e.g. "alpha" before
	 * "Beta". Summary, description, priority, status and attachment never appear.
	 */
	public List<String> getPropertyDisplayOrder() {
		Set<String> visibleFieldIds = 
				fields.values().stream()
						.filter(pclass -> !pclass.isHidden())
						.map(pclass -> pclass.getId())
						.collect(Collectors.toSet());
		
		List<String> firstProperties = Arrays.asList("parent", "reporter", 
				"components", "fixVersions", "labels", "environment", "versions", "issuelinks", "assignee");
		visibleFieldIds.removeAll(firstProperties);

		List<String> hiddenProperties = Arrays.asList("attachment", "summary", "description", "priority", "status");
		visibleFieldIds.removeAll(hiddenProperties);

		List<FieldClass> displFields = 
				fields 
					.values().stream()
					.filter(pclass -> visibleFieldIds.contains(pclass.getId()))
					.collect(Collectors.toList());
		    	
        displFields.sort((lhs,rhs)->{
        	return lhs.getName().compareToIgnoreCase(rhs.getName());
        });
        
        List<String> fieldIds = displFields.stream().map(pclass->pclass.getId()).collect(Collectors.toList());
        
        List<String> ret = new ArrayList<>();
        ret.addAll(firstProperties);
        ret.addAll(fieldIds);
		
        return ret;
	}

	/**
	 * Throws when no field classes are loaded, because with no fields the answer cannot be told.
	 * The type counts as an epic when any of its fields has the epic-label custom type.
	 */
	public boolean isEpic() {
		if (fields.values().isEmpty()) {
			throw new IllegalStateException("Cannot detect whether issue type=" + this + " is an Epic.");
		}
		Optional<FieldClass> optIsIssueTypeEigenschaft = 
				fields
					.values().stream()
					.filter(pclass -> pclass.getSchema().getCustom().equals("com.pyxis.greenhopper.jira:gh-epic-label"))
					.findAny();
		
		return optIsIssueTypeEigenschaft.isPresent();
	}

	public boolean isSubTask() {
		return subTask;
	}

	public void setSubTask(boolean subTask) {
		this.subTask = subTask;
	}

}
