/*
 * Caches users by id so each id maps to a single User instance. add parses JSON and returns the
 * instance already stored for that id if there is one.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.jiraddin.connect.JSObject;

import java.util.Collection;
import java.util.HashMap;

public class Users {
	
	private static final long serialVersionUID = -3395988671024020389L;
	
	private HashMap<String, User> map = new HashMap<String, User>();
	
	public Users() {
	}

	public Collection<User> values() {
		return map.values();
	}
	
	public User add(JSObject jsUser) {
		User user = null;
		if (jsUser != null) {
			user = User.fromJS(jsUser);
			user = addIfNotPresent(user);
		}
		return user;
	}
	
	/**
	 * The first User stored for an id is kept. Later duplicates are discarded and the stored
	 * instance is returned in their place.
	 */
	public User addIfNotPresent(User user) {
		User existingUser = map.get(user.getId());
		if (existingUser != null) {
			user = existingUser;
		}
		else {
			map.put(user.getId(), user);
		}
		return user;
	}
}
