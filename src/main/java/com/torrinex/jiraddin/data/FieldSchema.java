package com.torrinex.jiraddin.data;

import com.torrinex.jiraddin.connect.JSObject;

import java.io.Serializable;

/**
 * The "schema" of a Jira field: its type, the item type of arrays, the custom type with its id,
 * and the system field name. Missing parts are "" or 0.
 */
public class FieldSchema implements Serializable {

	private static final long serialVersionUID = -5312853018409213405L;

	private String type = "";
	private String items = "";
	private String custom = "";
	private int customId;
	private String system = "";

	public static FieldSchema fromJS(JSObject js) {
		FieldSchema ret = new FieldSchema();
		if (js != null) {
			ret.type = js.getString(".type");
			ret.items = js.getString(".items");
			ret.custom = js.getString(".custom");
			ret.customId = js.getInt(".customId");
			ret.system = js.getString(".system");
		}
		return ret;
	}

	public String getType() {
		return type;
	}

	public String getItems() {
		return items;
	}

	public String getCustom() {
		return custom;
	}

	public int getCustomId() {
		return customId;
	}

	public String getSystem() {
		return system;
	}
}
