/*
 * Holds a group's fields, all as strings, and builds a Group from a server JSON object. Each key
 * read by getGroupFromJsonObjct is copied only when present, and getString yields text whatever
 * the JSON value's type.
 */
package com.brireria.baby.bin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of albums, as stored in DBInstance's groups table.
 */
public class Group {

	private String avatar;
	private String created;
	private String description;
	/**
	 * Named with an underscore to match the server's "_id" key, read in getGroupFromJsonObjct.
	 */
	private String _id;
	private String my;
	private String status;
	private String theme;
	private String type;
	private String updated;
	private String name;

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String id) {
		this._id = id;
	}

	public String getMy() {
		return my;
	}

	public void setMy(String my) {
		this.my = my;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Never returns null. Absent keys leave their fields null; nested values are kept as JSON text.
	 */
	public static Group getGroupFromJsonObjct(JSONObject json) {
		// Created before the try so that a parse error part way through still returns the fields
		// read up to that point.
		Group group = new Group();
		try {
			// The has() guard skips absent keys instead of letting getString throw and end the
			// copying early.
			if (json.has("avatar"))
				group.setAvatar(json.getString("avatar"));
			if (json.has("created"))
				group.setCreated(json.getString("created"));
			if (json.has("description"))
				group.setDescription(json.getString("description"));
			if (json.has("_id"))
				group.set_id(json.getString("_id"));
			if (json.has("my"))
				group.setMy(json.getString("my"));
			if (json.has("status"))
				group.setStatus(json.getString("status"));
			if (json.has("theme"))
				group.setTheme(json.getString("theme"));
			if (json.has("type"))
				group.setType(json.getString("type"));
			if (json.has("updated"))
				group.setUpdated(json.getString("updated"));
			if (json.has("name"))
				group.setName(json.getString("name"));
		} catch (JSONException e) {
			// An exception ends the copying at the failing key, so that key and every key after it
			// in this order stay null.
			e.printStackTrace();
		}
		return group;
	}
}
