/*
 * Converts field values between the JSON objects read from the host (JSObject) and the add-in's
 * Java value types, and back into org.json values for updates. fromJS picks a converter from the
 * field schema's type, or from its item type when an array element index is given, and falls back
 * on the field class's numeric type for plain values. forUpdate mirrors that choice in the other
 * direction, checking the epic link before anything else. Both public entry points pass -1 as the
 * index, so they read the top-level schema type. Id/name lookups share fromJS_IdName and
 * forUpdate_IdName, and "(none)" ids become JSON null or no value on the way out.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;
import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.connect.JSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FieldValue {
	
	private static Logger log = Logger.getLogger(FieldValue.class.getSimpleName());

	/**
	 * Convert the value object to an instance of the class type class.
	 * 
	 * @param objField Field value
	 * @param pclass Field class specifies the type of the value.
	 * @return class instance
	 */
	public static Object fromJS(Object objField, FieldClass pclass) {
		return fromJS(objField, pclass, -1);
	}
	
	/**
	 * An arrayIndex of 0 or more marks one element of an array field, so the schema's item type is
	 * used instead of its type. jsField is null unless the value is a JSObject, and strField is ""
	 * unless it is a String, so a null or non-string value reads as "" for the string types.
	 */
	protected static Object fromJS(Object objField, FieldClass pclass, int arrayIndex) {
		Object ret = null;
		FieldSchema schema = pclass.getSchema();
		String stype = arrayIndex >= 0 ? schema.getItems() : schema.getType();
		JSObject jsField = objField != null && objField instanceof JSObject ? (JSObject)objField : null;
		String strField = objField != null && objField instanceof String ? (String)objField : "";
		switch (stype) {
			case "array":
				// A cascading select is stored as an array in the schema but holds one
				// parent/child choice, so it goes to the id/name converter instead of FieldArray.
				switch (pclass.getSchema().getCustom()) {
				case FieldClass.CASCADING_SELECT:
					ret = fromJS_IdName(pclass, jsField);
					break;
				default:
					ret = FieldArray.fromJS(jsField, pclass);
					break;
				}
				break;
			case "user":
				ret = User.fromJS(pclass, jsField);
				break;
			case "group":
				ret = Group.fromJS(jsField);
				break;
			case "priority":
				ret = Priority.fromJS(jsField);
				break;
			case "issuelinks":
				ret = Link.fromJS(jsField);
				break;
			case "issuelink":
				ret = Link.fromIssueJS(jsField, LinkType.PARENT_LINK);
				break;
			case "subtasks":
				ret = Link.fromIssueJS(jsField, LinkType.SUBTASK_LINK);
				break;
			case "version":
				ret = Version.fromJS(jsField);
				break;
			case "project":
				ret = Project.fromJS(jsField);
				break;
			case "timetracking":
				ret = TimeTracking.fromJS(jsField);
				break;
			default:
				// Schema types not matched above fall back on the field class's numeric type;
				// types other than 1, 5, 6, 7, 8 and 9 leave the result null.
				switch (pclass.getType()) {
				case 1:
				case 7:
					if (pclass.isLabelType()) {
						ret = new Label(strField);
					}
					else {
						ret = strField;
					}
					break;
				case 5:
				case 8:
					ret = strField;
					break;
				case 6:
					// The epic link comes as the epic's key and is held as a list of one link.
					if (schema.getCustom().equals(FieldClass.EPIC_LINK)) {
						// An empty key gives null rather than an empty list; the link carries only
						// the key, with empty subject and icon and no priority, status or issue
						// type.
						ret = strField.isEmpty() ? null : new ArrayList<>(Arrays.asList(new Link(strField, "", "", LinkType.EPIC_LINK, "", null, null, null)));
					}
					else {
						ret = fromJS_IdName(pclass, jsField);
					}
					break;
				case 9:
					// A null value stays null; any other non-Number value fails the cast with a
					// ClassCastException.
					ret = (Number)objField;
					break;
				}
				break;
		}
		// Array values are not logged at this level; JSObjects are printed with an indent of 2.
		if (log.isLoggable(Level.INFO) && !stype.equals("array")) {
			String sobj =  "null";
			if (objField != null) {
				sobj = objField instanceof JSObject ? jsField.toString(2) : objField.toString();
			}
			log.info("fromJS(pclass=" + pclass + ", obj=\"" + sobj + "\")=\n" + ret);
		}
		return ret;
	}

	/**
	 * For a cascading select, the parent and child ids are joined with a dot, e.g. parent "10"
	 * with child "11" valued "Blue" gives IdName("10.11", "Blue"); without a child,
	 * makeCascadingFieldNone builds the value from the parent id alone. Otherwise the name comes
	 * from .name or else .value, and an empty id or name is filled from the other, so
	 * {"value":"Red"} gives id "Red", name "Red". A null input gives null.
	 */
	protected static Object fromJS_IdName(FieldClass pclass, JSObject jsField) {
		Object ret = null;
		if (jsField != null) {
			switch (pclass.getSchema().getCustom()) {
			case FieldClass.CASCADING_SELECT:
				String id = jsField.getString(".id");
				JSObject jsChild = jsField.getJSObject(".child");
				if (jsChild != null) {
					String childId = jsChild.getString(".id");
					String value = jsChild.getString(".value");
					ret = new IdName(id + "." + childId, value);
				}
				else {
					ret = FieldClass.makeCascadingFieldNone(id);
				}
				break;
			default:
				id = jsField.getString(".id");
				String name = jsField.getString(".name");
				String url = jsField.getString(".imageUrl");
				if (name.isEmpty()) {
					name = jsField.getString(".value");
				}
				if (id.isEmpty()) {
					id = name;
				}
				if (name.isEmpty()) {
					name = id;
				}
				ret = new IdNameUrl(id, name, url);
				break;
			}
		}
		return ret;
	}


	/**
	 * Convert the field value to a JavaScript object or to a instance of a basic Java class.
	 * @param objField Field value
	 * @param pclass Specifies the field.
	 * @return JavaScript data object or basic Java object
	 */
	public static Object forUpdate(Object objField, FieldClass pclass) {
		return forUpdate(objField, pclass, -1);
	}

	/**
	 * The epic link is tested before the schema type, so it wins whatever its type;
	 * cascading-select arrays are excluded from FieldArray and reach the type-6 branch instead.
	 */
	protected static Object forUpdate(Object objField, FieldClass pclass, int arrayIndex) {
		Object ret = null;
		FieldSchema schema = pclass.getSchema();
		String stype = arrayIndex >= 0 ? schema.getItems() : schema.getType();
		if (schema.getCustom().equals(FieldClass.EPIC_LINK)) {
			ret = forUpdate_epicLink(objField);
		}
		else if (stype.equals("array") && !schema.getCustom().equals(FieldClass.CASCADING_SELECT)) {
			ret = FieldArray.forUpdate(objField, pclass);
		}
		else if (stype.equals("user")) {
			// These branches cast the value to the class their converter expects; a value of
			// another class fails with a ClassCastException.
			ret = User.forUpdate((IdName)objField);
		}
		else if (stype.equals("group")) {
			ret = Group.forUpdate((IdName) objField);
		}
		else if (stype.equals("priority")) {
			ret = Priority.forUpdate((IdName)objField);
		}
		else if (stype.equals("project")) {
			ret = Project.forUpdate((Project)objField);
		}
		else if (stype.equals("version")) {
			ret = Version.forUpdate((IdName)objField);
		}
		else if (stype.equals("timetracking")) {
			ret = TimeTracking.forUpdate(objField);
		}
		else if (stype.equals("issuelink")) {
			// The parent issue is named by its key, e.g. {"key":"ABC-1"}.
			ret = objField != null ? new JSONObject().put("key", ((IdName)objField).getId()) : null;
		}
		else {
			// Plain fields fall back on the field class's numeric type; types 1 and 7 leave a null
			// value as Java null, and unlisted types give null.
			switch (pclass.getType()) {
			case 1:
			case 7:
				if (objField != null) {
					if (pclass.isLabelType()) {
						ret = ((Label)objField).getName();
					}
					else {
						ret = objField.toString();
					}
				}
				break;
			case 8:
			case 5:
				// Types 5 and 8 pass the value through unchanged, and a null value becomes
				// JSONObject.NULL so the field is sent as JSON null.
				ret = objField != null ? objField : JSONObject.NULL;
				break;
			case 6:
				if (schema.getCustom().equals(FieldClass.CASCADING_SELECT)) {
					ret = objField != null ? forUpdate_cascadingList((IdName)objField) : null;
				}
				else {
					ret = forUpdate_IdName(pclass, (IdName)objField);
				}
				break;
			case 9:
				ret = (Number)objField;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Sends the id of the first link in the list; a null value, a non-list value or an empty list
	 * all give JSONObject.NULL.
	 */
	private static Object forUpdate_epicLink(Object objField) {
		Object ret = JSONObject.NULL;
		if (objField != null && objField instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<IdName> list = (List<IdName>)objField;
			if (!list.isEmpty()) {
				IdName idn = list.get(0);
				ret = idn.getId();
			}
		}
		return ret;
	}

	/**
	 * A null value or the "(none)" id gives JSONObject.NULL; any other value gives {"id": id}.
	 */
	protected static Object forUpdate_IdName(FieldClass pclass, IdName idn) {
		Object obj = JSONObject.NULL;
		if (idn != null) {
			if (!idn.getId().equals("(none)")) {
				JSONObject jsObj = new JSONObject();
				jsObj.put("id", idn.getId());
				obj = jsObj;
			}
		}
		return obj;
	}

	/**
	 * Reverses the dotted id built by fromJS_IdName: "10.11" gives
	 * {"id":"10","child":{"id":"11"}}, "10.(none)" gives {"id":"10"}, and a "(none)" parent gives
	 * null. The id must contain a dot, or ids[1] is out of range; the split pattern escapes the
	 * dot so it matches only a literal dot.
	 */
	private static Object forUpdate_cascadingList(IdName idn) {
		Object obj = null;
		String[] ids = idn.getId().split("\\.");
		String parentId = ids[0];
		String childId = ids[1];
		switch (parentId) {
		case "(none)":
			// Do not add a value.
			break;
		default: 
			JSONObject jsValue = new JSONObject();
			jsValue.put("id", parentId);
			switch (childId) {
			case "(none)":
				// Do not add a child
				break;
			default: 
				JSONObject jsChildValue = new JSONObject();
				jsChildValue.put("id", childId);
				jsValue.put("child", jsChildValue);
				break;
			}
			obj = jsValue;
			break;
		}
		return obj;
	}
	
}
