package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;
import com.torrinex.jiraddin.connect.JSObject;

import org.json.JSONObject;

/**
 * A project version.
 */
public class Version extends IdName {

	private static final long serialVersionUID = 2250347211452232658L;

	private String description = "";
	private boolean archived;
	private boolean released;

	public Version(String id, String name) {
		super(id, name);
	}

	public Version(IdName idn) {
		super(idn);
	}

	/**
	 * Returns null for null input.
	 */
	public static Version fromJS(JSObject js) {
		Version ret = null;
		if (js != null) {
			ret = new Version(js.getString(".id"), js.getString(".name"));
			ret.description = js.getString(".description");
			ret.archived = js.getBoolean(".archived");
			ret.released = js.getBoolean(".released");
		}
		return ret;
	}

	/**
	 * Sends only the id. Null becomes JSON null, which clears a single version field.
	 */
	public static Object forUpdate(IdName idn) {
		Object ret = JSONObject.NULL;
		if (idn != null) {
			JSONObject jsObj = new JSONObject();
			jsObj.put("id", idn.getId());
			ret = jsObj;
		}
		return ret;
	}

	public String getDescription() {
		return description;
	}

	public boolean isArchived() {
		return archived;
	}

	public boolean isReleased() {
		return released;
	}
}
