package com.torrinex.jiraddin;

import com.torrinex.jiraddin.connect.JiraConnection;
import com.torrinex.jiraddin.data.FieldClass;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One LabelCache per label field, by field id.
 */
public class LabelCaches {

	private final JiraConnection conn;
	private final Map<String, LabelCache> caches = new ConcurrentHashMap<>();

	public LabelCaches(JiraConnection conn) {
		this.conn = conn;
	}

	public LabelCache get(FieldClass pclass) {
		return caches.computeIfAbsent(pclass.getId(), id -> new LabelCache(conn, pclass));
	}
}
