// Stand-in for the host application's class com.torrinex.itol.db.PropertyClass (the host is not in this repo).
package com.torrinex.itol.db;

import java.io.Serializable;
import java.util.List;

/**
 * Describes a property of an issue: its type code, id, display name, default value and, for
 * selections, the list of allowed values.
 */
public class PropertyClass implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;
	private String id;
	private String name;
	private Object defaultValue;
	private List<IdName> selectList;
	private boolean readOnly;
	private boolean required;
	private transient Suggest<IdName> autoCompletionSuggest;

	public PropertyClass(int type, String id, String name) {
		this(type, id, name, null, null);
	}

	public PropertyClass(int type, String id, String name, Object defaultValue, List<IdName> selectList) {
		this.type = type;
		this.id = id;
		this.name = name;
		this.defaultValue = defaultValue;
		this.selectList = selectList;
	}

	public int getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public List<IdName> getSelectList() {
		return selectList;
	}

	public void setSelectList(List<IdName> selectList) {
		this.selectList = selectList;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * The suggest that was set, else one over the select list, else null.
	 */
	public Suggest<IdName> getAutoCompletionSuggest() {
		if (autoCompletionSuggest == null && selectList != null) {
			return new DefaultSuggest<IdName>(selectList, IdName::getName);
		}
		return autoCompletionSuggest;
	}

	public void setAutoCompletionSuggest(Suggest<IdName> autoCompletionSuggest) {
		this.autoCompletionSuggest = autoCompletionSuggest;
	}

	@Override
	public String toString() {
		return "[" + id + ", " + name + ", type=" + type + "]";
	}
}
