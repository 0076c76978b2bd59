package com.brireria.baby.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	/**
	 * JSON text of the object's own instance fields under their field names; static fields are
	 * left out and null values are kept as JSON null.
	 */
	public static String toJSON(Object obj) throws JSONException {
		JSONObject json = new JSONObject();
		// Only fields declared on the runtime class are included; superclass fields are left out.
		for (Field field : obj.getClass().getDeclaredFields()) {
			// Synthetic fields, such as an inner class's link to its outer instance, are not data.
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
				continue;
			}
			// Needed to read private fields.
			field.setAccessible(true);
			try {
				Object value = field.get(obj);
				json.put(field.getName(), value == null ? JSONObject.NULL : value);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return json.toString();
	}
}
