package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;
import com.torrinex.jiraddin.connect.JSObject;

/**
 * A project component with description, lead and default assignee.
 */
public class Component extends IdName {

	private static final long serialVersionUID = -3371570296512409016L;

	private String description = "";
	private String leadName = "";
	private String assigneeName = "";

	public Component(String id, String name) {
		super(id, name);
	}

	public Component(IdName idn) {
		super(idn);
	}

	/**
	 * Returns null for null input.
	 */
	public static Component fromJS(JSObject js) {
		Component ret = null;
		if (js != null) {
			ret = new Component(js.getString(".id"), js.getString(".name"));
			ret.description = js.getString(".description");
			ret.leadName = js.getString(".lead.displayName");
			ret.assigneeName = js.getString(".assignee.displayName");
		}
		return ret;
	}

	public String getDescription() {
		return description;
	}

	public String getLeadName() {
		return leadName;
	}

	public String getAssigneeName() {
		return assigneeName;
	}
}
