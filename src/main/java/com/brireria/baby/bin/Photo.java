/*
 * Holds one photo or video item's metadata, builds it from server JSON, and orders and compares
 * items. getPhotoFromJsonObject copies the keys that are present into fields. compare sorts by
 * index, while equals and hashCode use only the id, so hash-based collections treat photos with
 * the same id as one. albumId, localPath, isLocal and orientation are set only through setters;
 * the parser never sets them.
 */
package com.brireria.baby.bin;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because the class is itself a Comparator, any instance, even an empty new Photo(), can be passed
 * where a comparator is needed; compare ignores the fields of the instance it is called on.
 */
public class Photo implements Comparator<Photo>, Serializable {

    public static final String ALBUMID = "albumid";
    public static final String EXTENSION = "extension";
    public static final String GALLERYID = "galleryid";
    public static final String HEIGHT = "height";
    public static final String INDEX = "index";
    public static final String LENGTH = "length";
    public static final String LOCALPATH = "localpath";
    public static final String NAME = "name";
    public static final String PATH = "path";
    public static final String PHOTOID = "photoid";
    public static final String RECYCLED = "recycled";
    /**
     * TEXT holds "phototext", but the parser reads the plain "text" key.
     */
    public static final String TEXT = "phototext";
    public static final String WIDTH = "width";

    private String albumId;
    private String extension;
    private int height;
    private String id;
    private int index;
    private String name;
    private String path;
    private int width;
    private String text;
    private boolean recycled;
    private int length;
    private String galleryId;
    private String localPath;
    /**
     * Not set by the parser, so a parsed photo reports false here until setIsLocal is called.
     */
    private boolean isLocal;
    private int orientation;

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * The check is strictly taller than wide: 100 wide by 200 high gives true, and a 100 by 100
     * square gives false.
     */
    public boolean isHeightPic() {
        if (height > width) {
            return true;
        }
        return false;
    }

    public boolean isMp4() {
        // The match is exact and case-sensitive. The parser lowercases the extension, so "MP4"
        // from JSON becomes "mp4", but setExtension stores its value unchanged.
        if (!TextUtils.isEmpty(extension) && extension.equals("mp4")) {
            return true;
        }
        return false;
    }

    public String getGalleryId() {
        return galleryId;
    }

    public void setGalleryId(String galleryId) {
        this.galleryId = galleryId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isRecycled() {
        return recycled;
    }

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public boolean getIsLocal() {
        return isLocal;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public static Photo getPhotoFromJsonObject(JSONObject json) {
        // A null input yields null; otherwise a Photo is always returned, possibly only partly
        // filled.
        if (json == null) return null;
        Photo photo = new Photo();
        try {
            if (json.has("_id")) photo.setId(json.getString("_id"));
            if (json.has(Photo.WIDTH)) photo.setWidth(json.getInt(Photo.WIDTH));
            if (json.has(Photo.HEIGHT)) photo.setHeight(json.getInt(Photo.HEIGHT));
            if (json.has(Photo.PATH)) photo.setPath(json.getString(Photo.PATH));
            if (json.has(Photo.EXTENSION)) photo.setExtension(json.getString(Photo.EXTENSION).toLowerCase());
            if (json.has(Photo.NAME)) photo.setName(json.getString(Photo.NAME));
            if (json.has("text")) photo.setText(json.getString("text"));
            if (json.has(Photo.RECYCLED)) photo.setRecycled(json.getBoolean(Photo.RECYCLED));
            if (json.has(Photo.INDEX)) photo.setIndex(json.getInt(Photo.INDEX));
            if (json.has(Photo.LENGTH)) photo.setLength(json.getInt(Photo.LENGTH));
            if (json.has("gallery")) {
                // getJSONObject throws when "gallery" is not an object, and that exception is
                // caught below. optString yields an empty string when "_id" is missing, unlike
                // Album's groupid, which stays null.
                photo.setGalleryId(json.getJSONObject("gallery").optString("_id"));
            }

        }
        catch (JSONException e) {
            // The first failing key stops the copy, so the fields read after it keep their
            // defaults.
            e.printStackTrace();
        }
        return photo;
    }

    @Override
    public int compare(Photo lhs, Photo rhs) {
        // Ascending by index: lhs index 3 and rhs index 5 give -2, so the photo with index 3 sorts
        // first; equal indexes give 0, and their order then depends on the sort used.
        return lhs.getIndex() - rhs.getIndex();
    }

    @Override
    public boolean equals(Object photo) {
        if (photo == null || !(photo instanceof Photo)) return false;
        // Equality depends only on the id; a photo without an id equals only itself.
        return photo == this || id != null && id.equals(((Photo) photo).getId());
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, and photos that are equal share an id, so they always share a
        // hash.
        return id == null ? 0 : id.hashCode();
    }
}
