/*
 * Issue status built from a JS object's id and name; fromJS returns null for null input and always
 * leaves the URL empty.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.connect.JSObject;

public class Status extends IdNameUrl {

	private static final long serialVersionUID = -8661289060623243349L;

	public Status(String id, String name, String url) {
		super(id, name, url);
	}
	
	public static Status fromJS(JSObject jsStatus) {
		Status ret = null;
		if (jsStatus != null) {
			String id = jsStatus.getString(".id");
			String name = jsStatus.getString(".name");
			String url = "";
			ret = new Status(id, name, url);
		}
		return ret;
	}

}
