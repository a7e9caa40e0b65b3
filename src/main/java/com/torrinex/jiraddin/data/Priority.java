/*
 * Priority value read from the host JSON by id, name and icon URL, and written back as {"id": ...}
 * for updates.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;
import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.connect.JSObject;

import org.json.JSONObject;

public class Priority extends IdNameUrl {

	private static final long serialVersionUID = -8661289060623243349L;
	
	public Priority(String id, String name, String url) {
		super(id, name, url);
	}

	public static Priority fromJS(JSObject jsPriority) {
		Priority ret = null;
		if (jsPriority != null) {
			String id = jsPriority.getString(".id");
			String name = jsPriority.getString(".name");
			String url = jsPriority.getString(".iconUrl");
			ret = new Priority(id, name, url);
		}
		return ret;
	}

	/**
	 * Always gives {"id": id} and has no pseudo values; the argument must not be null.
	 */
	public static Object forUpdate(IdName idn) {
		JSONObject jsObj = new JSONObject();
		jsObj.put("id", idn.getId());
		return jsObj;
	}
	
}
