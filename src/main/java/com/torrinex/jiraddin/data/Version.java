/*
 * Holds one project version, built from a server JSON object by fromJS, and turns a version
 * reference into an update value with forUpdate. fromJS calls the IdName constructor and then sets
 * the other fields directly, since no setters exist; with no object it returns null rather than an
 * empty version, so callers must check for null.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;
import com.torrinex.jiraddin.connect.JSObject;

import org.json.JSONObject;

/**
 * A project version. Start and release dates are the server's "yyyy-MM-dd" texts, "" if not set.
 */
public class Version extends IdName {

	private static final long serialVersionUID = 2250347211452232658L;

	/**
	 * The text fields start as "" for versions made with either constructor, which set only id and
	 * name.
	 */
	private String description = "";
	private String startDate = "";
	private String releaseDate = "";
	private boolean archived;
	private boolean released;

	public Version(String id, String name) {
		super(id, name);
	}

	public Version(IdName idn) {
		super(idn);
	}

	public static Version fromJS(JSObject js) {
		Version ret = null;
		if (js != null) {
			ret = new Version(js.getString(".id"), js.getString(".name"));
			ret.description = js.getString(".description");
			ret.startDate = js.getString(".startDate");
			ret.releaseDate = js.getString(".releaseDate");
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
			// For example, a version with id "10001" is sent as {"id":"10001"}.
			JSONObject jsObj = new JSONObject();
			jsObj.put("id", idn.getId());
			ret = jsObj;
		}
		return ret;
	}

	public String getDescription() {
		return description;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public boolean isArchived() {
		return archived;
	}

	public boolean isReleased() {
		return released;
	}
}
