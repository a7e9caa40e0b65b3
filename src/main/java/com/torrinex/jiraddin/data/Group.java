/*
 * Group value whose id is its name, read from the host JSON by name and written back as {"name":
 * ...} for updates. The AUTOMATIC and UNASSIGNED pseudo groups steer what forUpdate sends.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;
import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.connect.JSObject;

import org.json.JSONObject;

public class Group extends IdNameUrl {

	private static final long serialVersionUID = 8556018703110839991L;
	
	/** Pseudo group: no group value is sent on update.
	 */
	public static final Group AUTOMATIC = new Group(IdNameUrl.AUTOMATIC);

	/** Pseudo group: an empty group name is sent on update.
	 */
	public static final Group UNASSIGNED = new Group(IdNameUrl.UNASSIGNED);

	public Group(String name) {
		super(name, name, "");
	}

	public Group(String id, String name, String url) {
		super(id, name, url);
	}
	
	public Group(IdNameUrl idn) {
		super(idn);
	}
	
	/**
	 * A missing group object reads as UNASSIGNED, never as null.
	 */
	public static Group fromJS(JSObject jsGroup) {
		Group ret = null;
		if (jsGroup != null) {
			String  name = jsGroup.getString(".name");
			ret = new Group(name);
		}
		else {
			ret = UNASSIGNED;
		}
		return ret;
	}
	
	/**
	 * A null group or AUTOMATIC gives null, so no value is sent; UNASSIGNED gives {"name":""}; any
	 * other group gives {"name": id}.
	 */
	public static JSONObject forUpdate(IdName group) {
		JSONObject jsGroup = null;
		if (group != null && !group.equals(AUTOMATIC)) {
			jsGroup = new JSONObject();
			String groupId = group.getId();
			if (group.equals(UNASSIGNED)) {
				groupId = "";
			}
			jsGroup.put("name", groupId);
		}
		return jsGroup;
	}

}
