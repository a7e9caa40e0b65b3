package com.torrinex.jiraddin.data;

import com.torrinex.jiraddin.connect.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts the values of array fields element by element with FieldValue, using the schema's item
 * type.
 */
public class FieldArray {

	/**
	 * Returns null for null input. Elements that convert to null are left out.
	 */
	public static List<Object> fromJS(JSObject jsArray, FieldClass pclass) {
		List<Object> ret = null;
		if (jsArray != null) {
			int length = jsArray.getInt(".length");
			ret = new ArrayList<>(length);
			for (int i = 0; i < length; i++) {
				Object value = FieldValue.fromJS(jsArray.getObject("[" + i + "]"), pclass, i);
				if (value != null) {
					ret.add(value);
				}
			}
		}
		return ret;
	}

	/**
	 * A list becomes a JSON array, leaving out elements that give no value. Null gives null, so the
	 * field is not sent.
	 */
	public static Object forUpdate(Object objField, FieldClass pclass) {
		Object ret = null;
		if (objField instanceof List<?>) {
			List<?> list = (List<?>) objField;
			JSONArray jsArray = new JSONArray();
			for (int i = 0; i < list.size(); i++) {
				Object value = FieldValue.forUpdate(list.get(i), pclass, i);
				if (value != null && !JSONObject.NULL.equals(value)) {
					jsArray.put(value);
				}
			}
			ret = jsArray;
		}
		return ret;
	}
}
