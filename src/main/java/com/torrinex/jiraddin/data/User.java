/*
 * Represents a user as id, display name and avatar URL. It is built from server JSON by fromJS and
 * turned back into update JSON by forUpdate. AUTOMATIC and UNASSIGNED serve as special values that
 * both methods treat separately.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.Default;
import com.torrinex.itol.db.IdName;
import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.connect.JSObject;

import org.json.JSONObject;

public class User extends IdNameUrl {
	
	private static final long serialVersionUID = -6286834767972128692L;
	
	public static final User AUTOMATIC = new User(IdNameUrl.AUTOMATIC);
	public static final User UNASSIGNED = new User(IdNameUrl.UNASSIGNED);
	
	
	public User(String id, String name, String url) {
		super(id, name, url);
	}

	public User(IdNameUrl idn) {
		super(idn);
	}
	
	public static User fromJS(JSObject objUser) {
		return fromJS(null, objUser);
	}
	
	public static User fromJS(FieldClass pclass, JSObject jsUser) {
		User ret = null;
		if (jsUser != null) {
			// The legacy name is the id unless a non-empty accountId is present, in which case
			// accountId wins.
			String id = jsUser.getString(".name");
			String accountId = jsUser.getString(".accountId");
			if (!Default.value(accountId).isEmpty()) {
				id = accountId;
			}
			String name = Default.value(jsUser.getString(".displayName"));
			if (name.isEmpty()) {
				name = id;
			}
			String imageUrl = "";
			// For fields whose schema has a non-zero custom id, the name gets no email suffix and
			// the image URL stays empty. Other users get "Name - email" when an email is present,
			// plus the 16x16 avatar.
			if (pclass != null && pclass.getSchema().getCustomId() != 0) {
				imageUrl = "";
			}
			else {
				String email = Default.value(jsUser.getString(".emailAddress"));
				if (!email.isEmpty()) {
					name += " - " + email;
				}
				if (jsUser.getObject(".avatarUrls") != null) {
					imageUrl = jsUser.getString(".avatarUrls['16x16']");
				}
			}
			ret = new User(id, name, imageUrl);
		}
		else {
			// A missing JSON user maps to the shared UNASSIGNED instance, not null.
			ret = UNASSIGNED;
		}
		return ret;
	}

	/**
	 * Returns null for null or AUTOMATIC, and an empty name for UNASSIGNED. Otherwise it sets both
	 * name and accountId to the same id, so the payload carries whichever key the server uses.
	 */
	public static Object forUpdate(IdName user) {
		JSONObject jsUser = null;
		if (user != null && !user.equals(AUTOMATIC)) {
			jsUser = new JSONObject();
			String userId = user.getId();
			if (user.equals(UNASSIGNED)) {
				jsUser.put("name", "");
			}
			else {
				jsUser.put("name", userId);
				jsUser.put("accountId", userId);
			}
		}
		return jsUser;
	}
}
