/*
 * Holds one album's data as string and int fields and builds it from server JSON.
 * getAlbumFromJsonString parses raw text and delegates to getAlbumFromJsonObjct. That method first
 * assigns a local id from DBInstance, then copies each key present in the JSON into the matching
 * field, in a fixed order. The public constants name the JSON keys the parser reads, except GROUP,
 * GROUPID and LOCALID, which it never looks up. The class implements Serializable, and every field
 * is a String or an int.
 */
package com.brireria.baby.bin;

import com.brireria.baby.db.DBInstance;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Album implements Serializable {

    /**
     * The server's identifier key; it is read into _id, separate from the locally assigned
     * localid.
     */
    public static final String ID = "_id";
    public static final String AGENT = "agent";
    public static final String COMMENT = "comment";
    public static final String CREATED = "created";
    public static final String DESCRIPTION = "description";
    public static final String FILES = "files";
    public static final String GOOD = "good";
    /**
     * The value "groupstr" differs from the literal "group" key that the parser reads.
     */
    public static final String GROUP = "groupstr";
    public static final String GROUPID = "groupid";
    /**
     * Not a JSON key the parser reads; localid comes from DBInstance instead.
     */
    public static final String LOCALID = "localid";
    public static final String MUSIC = "music";
    public static final String MY = "my";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String TITLE = "title";
    public static final String UPDATED = "updated";
    public static final String MAKINGSTATUS = "makingstatus";
    public static final String POSITION = "position";

    /**
     * Fields stay null until set, and the parser leaves a field at null whenever its key is absent
     * from the JSON.
     */
    private String _id;
    private String agent;
    private String comment;
    private String created;
    private String description;
    private String files;
    private String good;
    private String group;
    private String groupid;
    private String localid;
    private String music;
    private String my;
    private String name;
    private String status;
    private String title;
    private String updated;
    /**
     * makingstatus and position are ints, so a missing key leaves 0, which cannot be told apart
     * from an explicit 0 in the JSON.
     */
    private int makingstatus;
    private int position;

    public String get_id() {
        return _id;
    }

    public void set_id(String id) {
        this._id = id;
    }

    public String getAgent() {
        return agent;
    }

    public String getComment() {
        return comment;
    }

    public String getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public String getFiles() {
        return files;
    }

    public String getGood() {
        return good;
    }

    public String getGroup() {
        return group;
    }

    public String getGroupid() {
        return groupid;
    }

    public String getLocalid() {
        return localid;
    }

    public String getMusic() {
        return music;
    }

    public String getMy() {
        return my;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdated() {
        return updated;
    }

    public int getMakingstatus() {
        return makingstatus;
    }

    public int getPosition() {
        return position;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFiles(String files) {
        this.files = files;
    }

    public void setGood(String good) {
        this.good = good;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public void setLocalid(String localid) {
        this.localid = localid;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    public void setMy(String my) {
        this.my = my;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setMakingstatus(int makingstatus) {
        this.makingstatus = makingstatus;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Returns null when the text is not a valid JSON object; otherwise it returns whatever
     * getAlbumFromJsonObjct builds, which is never null.
     */
    public static Album getAlbumFromJsonString(String jsonString) {
        Album album = null;

        try {
            JSONObject json = new JSONObject(jsonString);
            album = getAlbumFromJsonObjct(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return album;
    }

    /**
     * json must not be null, since json.has would throw a NullPointerException that is not caught
     * here. Any JSONException is caught below, and the method still returns an album.
     */
    public static Album getAlbumFromJsonObjct(JSONObject json) {

        Album album = new Album();

        try {
            // The local id is fetched before any JSON is read, so every parsed album gets one,
            // even when the JSON object is empty.
            album.setLocalid(DBInstance.getLocalID());
            if (json.has(Album.ID))
                album.set_id(json.getString(Album.ID));
            if (json.has(Album.AGENT))
                album.setAgent(json.getString(Album.AGENT));
            if (json.has(Album.COMMENT))
                album.setComment(json.getString(Album.COMMENT));
            if (json.has(Album.CREATED))
                album.setCreated(json.getString(Album.CREATED));
            if (json.has(Album.DESCRIPTION))
                album.setDescription(json.getString(Album.DESCRIPTION));
            if (json.has(Album.FILES))
                album.setFiles(json.getString(Album.FILES));
            if (json.has(Album.GOOD))
                album.setGood(json.getString(Album.GOOD));
            // The raw "group" value is stored in group, and its nested "_id" becomes groupid; for
            // example {"group":{"_id":"g1"}} gives a groupid of "g1".
            if (json.has("group")) {
                album.setGroup(json.getString("group"));
                // groupid stays null when "group" is not an object or lacks "_id"; the fields after
                // it are still read.
                JSONObject group = json.optJSONObject("group");
                if (group != null) album.setGroupid(group.optString(Album.ID, null));
            }

            if (json.has(Album.MUSIC))
                album.setMusic(json.getString(Album.MUSIC));
            if (json.has(Album.MY))
                album.setMy(json.getString(Album.MY));
            if (json.has(Album.NAME))
                album.setName(json.getString(Album.NAME));
            if (json.has(Album.STATUS))
                album.setStatus(json.getString(Album.STATUS));
            if (json.has(Album.TITLE))
                album.setTitle(json.getString(Album.TITLE));
            if (json.has(Album.UPDATED))
                album.setUpdated(json.getString(Album.UPDATED));
            // getInt throws when the value cannot be read as a number, which ends the copy here
            // and leaves position at 0.
            if (json.has(Album.MAKINGSTATUS))
                album.setMakingstatus(json.getInt(Album.MAKINGSTATUS));
            if (json.has(Album.POSITION))
                album.setPosition(json.getInt(Album.POSITION));

        } catch (JSONException e) {
            // The first failing key stops the copy. Fields earlier in the order keep their values,
            // later ones stay at their defaults, and the partly filled album is still returned.
            e.printStackTrace();
        }

        return album;
    }

}
