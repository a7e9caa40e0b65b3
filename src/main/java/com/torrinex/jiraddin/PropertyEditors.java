package com.torrinex.jiraddin;

import com.torrinex.itol.db.IssuePropertyEditor;

import java.util.HashMap;
import java.util.Map;

/**
 * The property editors of each task pane by property id. A task pane is known by its hash code,
 * so its editors can be released without holding the pane.
 */
public class PropertyEditors {

	private final Map<Integer, Map<String, IssuePropertyEditor>> editors = new HashMap<>();

	public synchronized IssuePropertyEditor getPropertyEditor(Object parent, String propertyId) {
		Map<String, IssuePropertyEditor> map = editors.get(parent.hashCode());
		return map != null ? map.get(propertyId) : null;
	}

	public synchronized void setPropertyEditor(Object parent, String propertyId, IssuePropertyEditor editor) {
		editors.computeIfAbsent(parent.hashCode(), k -> new HashMap<>()).put(propertyId, editor);
	}

	public synchronized void releasePropertyEditors(int parentHashCode) {
		editors.remove(parentHashCode);
	}
}
