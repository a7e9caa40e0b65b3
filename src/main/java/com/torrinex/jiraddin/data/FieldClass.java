package com.torrinex.jiraddin.data;

import com.torrinex.itol.Globals;
import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.PropertyClass;
import com.torrinex.jiraddin.connect.JSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Jira field of an issue type, built from its createmeta entry. The type code tells FieldValue
 * how to convert values its schema type has no converter for: 1 text ("string", "any"), 5 date,
 * 6 select or other IdName value, 7 list of texts (e.g. labels), 8 date and time, 9 number. For
 * arrays it is the code of the items.
 */
public class FieldClass extends PropertyClass {

	private static final long serialVersionUID = 6712465418113470315L;

	static final String CASCADING_SELECT = "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect";
	static final String EPIC_LINK = "com.pyxis.greenhopper.jira:gh-epic-link";
	private static final List<String> NONE_SELECTABLE_TYPES = Arrays.asList("option", "option-with-child", "resolution", "securitylevel");

	private final FieldSchema schema;
	private String autoCompleteUrl = "";
	private boolean hidden;

	public FieldClass(String id, String name, FieldSchema schema) {
		super(typeCode(schema), id, name);
		this.schema = schema;
	}

	/**
	 * Returns null for null input. The default value is converted like a field value. A field
	 * without allowedValues has no select list; an optional single select also offers "(none)".
	 */
	public static FieldClass fromJS(String id, JSObject js) {
		FieldClass ret = null;
		if (js != null) {
			String name = js.getString(".name");
			ret = new FieldClass(id, name.isEmpty() ? id : name, FieldSchema.fromJS(js.getJSObject(".schema")));
			ret.setRequired(js.getBoolean(".required"));
			ret.autoCompleteUrl = js.getString(".autoCompleteUrl");
			JSObject jsAllowedValues = js.getJSObject(".allowedValues");
			if (jsAllowedValues != null) {
				ret.setSelectList(ret.makeSelectList(jsAllowedValues));
			}
			Object jsDefaultValue = js.getObject(".defaultValue");
			if (jsDefaultValue != null) {
				ret.setDefaultValue(FieldValue.fromJS(jsDefaultValue, ret));
			}
		}
		return ret;
	}

	private static int typeCode(FieldSchema schema) {
		boolean array = schema.getType().equals("array") && !schema.getCustom().equals(CASCADING_SELECT);
		switch (array ? schema.getItems() : schema.getType()) {
		case "string":
			return array ? 7 : 1;
		case "any":
			return schema.getCustom().equals(EPIC_LINK) ? 6 : 1;
		case "date":
			return 5;
		case "datetime":
			return 8;
		case "number":
			return 9;
		default:
			return 6;
		}
	}

	/**
	 * A cascading select lists each parent "p" followed by its children "p.c".
	 */
	private List<IdName> makeSelectList(JSObject jsValues) {
		List<IdName> list = new ArrayList<>();
		int length = jsValues.getInt(".length");
		for (int i = 0; i < length; i++) {
			if (schema.getCustom().equals(CASCADING_SELECT)) {
				JSObject jsValue = jsValues.getJSObject(i);
				String parentId = jsValue.getString(".id");
				list.add(new IdName(parentId, jsValue.getString(".value")));
				JSObject jsChildren = jsValue.getJSObject(".children");
				int nbOfChildren = jsChildren != null ? jsChildren.getInt(".length") : 0;
				for (int j = 0; j < nbOfChildren; j++) {
					JSObject jsChild = jsChildren.getJSObject(j);
					list.add(new IdName(parentId + "." + jsChild.getString(".id"), jsChild.getString(".value")));
				}
			}
			else {
				Object value = FieldValue.fromJS(jsValues.getObject("[" + i + "]"), this, isArray() ? i : -1);
				if (value instanceof IdName) {
					list.add((IdName) value);
				}
			}
		}
		// FieldValue sends "(none)" as JSON null for options, cascades, resolutions and security levels.
		boolean noneSelectable = NONE_SELECTABLE_TYPES.contains(schema.getType()) || schema.getCustom().equals(CASCADING_SELECT);
		if (!list.isEmpty() && !isRequired() && noneSelectable) {
			list.add(0, new IdName("(none)", noSelectionName()));
		}
		return list;
	}

	/**
	 * The child entry that stands for "no child selected" under the given parent.
	 */
	public static IdName makeCascadingFieldNone(String parentId) {
		return new IdName(parentId + ".(none)", noSelectionName());
	}

	private static String noSelectionName() {
		return Globals.getResourceBundle().getString("FieldClass.selectList.noSelection");
	}

	public FieldSchema getSchema() {
		return schema;
	}

	/**
	 * The value is a list. A cascading select is one value even where its schema says array. The
	 * epic link is held as a list of one link.
	 */
	public boolean isArray() {
		return schema.getType().equals("array") && !schema.getCustom().equals(CASCADING_SELECT)
				|| schema.getCustom().equals(EPIC_LINK);
	}

	public boolean isLabelType() {
		return schema.getSystem().equals("labels") || schema.getCustom().equals("com.atlassian.jira.plugin.system.customfieldtypes:labels");
	}

	/**
	 * The field's own auto-completion URL, else the default search of the suggestion class that
	 * serves it, else "".
	 */
	public String getAutoCompleteUrl() {
		String ret = autoCompleteUrl;
		if (ret.isEmpty()) {
			String type = isArray() ? schema.getItems() : schema.getType();
			if (getId().equals("parent") || type.equals("issuelinks")) {
				ret = SuggestParentIssue.AUTO_COMPLETION_URL;
			}
			else if (schema.getCustom().equals(EPIC_LINK)) {
				ret = SuggestEpics.DEFAULT_AUTO_COMPLETION_URL;
			}
			else if (type.equals("user")) {
				ret = SuggestUsers.DEFAULT_AUTO_COMPLETION_URL;
			}
			else if (type.equals("group")) {
				ret = SuggestGroups.DEFAULT_AUTO_COMPLETION_URL;
			}
		}
		return ret;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
}
