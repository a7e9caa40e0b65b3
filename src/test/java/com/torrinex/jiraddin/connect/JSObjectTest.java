/*
 * Checks how JSObject reads values by path. A leading dot is optional, a key in brackets and
 * quotes can hold characters a dotted path cannot, and "[n]" and ".length" index arrays. Missing
 * paths and JSON null give defaults rather than errors.
 */
package com.torrinex.jiraddin.connect;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JSObjectTest {

	@Test
	void pathsReadObjectsArraysAndMissingValues() {
		JSObject js = new JSObject("{\"key\":\"ABC-1\",\"fields\":{\"summary\":\"Hi\",\"n\":3,\"sub\":true,"
				+ "\"avatarUrls\":{\"16x16\":\"http://x/a.png\"},\"labels\":[\"a\",\"b\"],\"none\":null}}");
		assertEquals("ABC-1", js.getString(".key"));
		// Without the leading dot the path reads the same key as ".key".
		assertEquals("ABC-1", js.getString("key"));
		assertEquals("Hi", js.getString(".fields.summary"));
		// The key 16x16 is quoted in brackets, so it is read as one key.
		assertEquals("http://x/a.png", js.getString(".fields.avatarUrls['16x16']"));
		// The number comes back as parsed, equal to the boxed Integer 3.
		assertEquals(3, js.getObject(".fields.n"));
		assertTrue(js.getBoolean(".fields.sub"));
		JSObject labels = js.getJSObject(".fields.labels");
		assertEquals(2, labels.getInt(".length"));
		assertEquals("b", labels.getString("[1]"));
		// A missing path gives "" from getString, null from getJSObject, and JSON null gives null
		// from getObject.
		assertEquals("", js.getString(".fields.missing"));
		assertNull(js.getObject(".fields.none"));
		assertNull(js.getJSObject(".fields.missing"));
	}

	@Test
	void arraysAndEmptyBodies() {
		JSObject arr = new JSObject("[{\"id\":\"1\"},{\"id\":\"2\"}]");
		assertEquals("2", arr.getJSObject(1).getString(".id"));
		// Setting an element to JSONObject.NULL makes getJSObject give null, while length stays 2.
		arr.set(0, org.json.JSONObject.NULL);
		assertNull(arr.getJSObject(0));
		assertEquals(2, arr.getInt("length"));
		// An empty body parses to an object with no element names.
		assertEquals(0, new JSObject("").getElementNames().size());
	}
}
