/*
 * Keeps one shared store object that reads and writes album and group rows in the DBHelper
 * database. Each public read or write starts with registerDB, which raises a reference count and
 * opens the database if it is closed. Each ends in a finally block with closeDB, which closes the
 * database once the count falls back to zero. Reads turn cursor rows into Group or Album objects
 * by column position. Writes turn JSON or Album objects into ContentValues and replace a row by
 * deleting its key before inserting.
 */
package com.brireria.baby.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brireria.baby.bin.Album;
import com.brireria.baby.bin.Group;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBInstance {
	
	public static final String status_normal = "normal";
	
	public static final String status_block = "block";
	
	public static final String status_destroy = "destroy";
	
	private Context mContext;
	
	private DBHelper mDBHelper;
	
	private SQLiteDatabase mDb;
	
	/**
	 * Number of registerDB calls not yet matched by closeDB; the connection stays open while this
	 * is above zero.
	 */
	private int mReference; 
	
	private static DBInstance INSTANCE;
	
	private DBInstance(Context context) {
		// Holding the application context keeps this long-lived singleton from holding on to a
		// shorter-lived caller's context.
		mContext = context.getApplicationContext();
	}
	
	public static DBInstance getInstance(Context context) {
		// Locking on the class means two threads calling at once still get the same single
		// instance.
		synchronized (DBInstance.class) {
			if(INSTANCE == null) {
				INSTANCE = new DBInstance(context);
			}
			return INSTANCE;
		}
	}
	
	/**
	 * 数据库如果已经打开，则需要记录引用计数
	 * 
	 * @throws SQLException
	 */
	private synchronized void registerDB() throws SQLException {
		mReference ++;
		// Only the first caller opens the database; nested or concurrent callers reuse the open
		// mDb.
		if (null == mDBHelper) {
			mDBHelper = new DBHelper(mContext);
			mDb = mDBHelper.getWritableDatabase();
		}
	}
	
	private synchronized void closeDB() {
		// The count is decremented before the test, so two open callers take it 2 to 1, which
		// keeps the database open, then 1 to 0, which closes it.
		if (--mReference <= 0) {
			if ( null != mDBHelper) {
				mDb.close();
				mDBHelper.close();
				mDb = null;
				mDBHelper = null;
			}
		}
	}
	
	/**
	 * 生成本地ID：android_时间_随机数
	 * @return
	 */
	public static String getLocalID(){
		String localid = "android_";
		// Uses the 24-hour "HH", so 01:05 and 13:05 give different digits.
		String s = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
		localid += s;
		// Math.random() is in [0,1), so times 10000 plus 1 is in [1,10001) and floor gives 1 to
		// 10000. The result is "android_", then 14 date-time digits, then "_" and that number.
		String end = String.format("%s_%d",localid, (int)Math.floor(Math.random() * 10000 +1));
		return end;
	}

	public ArrayList<Group> getGroups(){
		String status = status_normal;   //只显示正常状态的相册
		String[] columns = new String[]{ 
				"avatar", "created", "description", "_id", "my", "status", "theme", "type", "updated", 
				"name"
		};
		Cursor cur = null;
		Group group = null;
		ArrayList<Group> list = new ArrayList<Group>();
		try {
			registerDB();
			cur = mDb.query(DBHelper.TABLE_GROUP, columns, "status = ?", new String[]{status}, null, null, null);
			// moveToFirst is false on an empty result, so the caller gets an empty list rather
			// than null.
			if(cur.moveToFirst()){
				do{group = getGroupFromCursor(cur);
					list.add(group); }while(cur.moveToNext());
			}
			
		}finally{
			if(cur!= null){
				cur.close();
			}
			// Closing in finally keeps the reference count balanced even when the query throws.
			closeDB();
		}
		return list;
	}
	
	public Group getGroup(String groupid){
		String status = status_normal;   //只显示正常状态的相册
		String[] columns = new String[]{ 
				"avatar", "created", "description", "_id", "my", "status", "theme", "type", "updated", 
				"name"
		};
		Cursor cur = null;
		Group group = null;
		try {
			registerDB();
			// Returns null when no row has this _id, or when its status is not normal.
			cur = mDb.query(DBHelper.TABLE_GROUP, columns, "status = ? and _id = ?", new String[]{status, String.valueOf(groupid)}, null, null, null);
			if(cur.moveToFirst()){
				group = getGroupFromCursor(cur);
			}
			
		}finally{
			if(cur!= null){
				cur.close();
			}
			closeDB();
		}
		return group;
	}
	
	/**
	 * Indexes follow the order of the columns array in getGroups and getGroup, so a column added
	 * there must be read here at the same position.
	 */
	private Group getGroupFromCursor(Cursor cur){
		Group group = new Group();
		group.setAvatar(cur.getString(0));
		group.setCreated(cur.getString(1));
		group.setDescription(cur.getString(2));
		group.set_id(cur.getString(3));
		group.setMy(cur.getString(4));
		group.setStatus(cur.getString(5));
		group.setTheme(cur.getString(6));
		group.setType(cur.getString(7));
		group.setUpdated(cur.getString(8));
		group.setName(cur.getString(9));
		return group;
	}
	
	
	/********************************************  Album ****************************************************/
	
	
	/**
	 * 相册排序（按照创建时间排序）
	 * @param groupid
	 * @param limit
	 * @param offset
	 * @return
	 */
	public ArrayList<Album> getAlbumsWithGroup(String groupid , int limit , int offset){
		String status = status_normal;   //只显示正常状态的相册
		String[] columns = new String[]{ 
				"agent", "_id", "comment", "created", "description", "files", "good", "groupstr", "groupid", "localid",
				"music", "my", "name", "status", "title", "updated", "makingstatus", "position"
		};
		ArrayList<Album> list = new ArrayList<Album>();
		Cursor cur = null;
		Album album = null;
		try {
			String strLimit = "";
			// With limit 0 or below the empty string means no LIMIT. With offset 20 and limit 10
			// it becomes "20,10", which SQLite reads as skip 20 rows and return 10. Rows are
			// ordered by the created TEXT column, so the order is by string value.
			if (limit > 0) {
				strLimit = offset + "," + limit;
			}
			registerDB();
			cur = mDb.query(DBHelper.TABLE_ALBUM, columns, "groupid = ? and status = ?", new String[]{String.valueOf(groupid), status}, null, 
					null, "created", strLimit);
			if(cur.moveToFirst()){
				do{album = getAlbumFromCursor(cur);
					list.add(album); }while(cur.moveToNext());
					 
			}
			
		}finally{
			if(cur!= null){
				cur.close();
			}
			closeDB();
		}
		
		return list;
	}
	
	/**
	 * Positions 0 to 17 match the columns array in getAlbumsWithGroup; the last two are the
	 * INTEGER columns, read with getInt.
	 */
	private Album getAlbumFromCursor(Cursor cur){
		Album album = new Album();
		album.setAgent(cur.getString(0));
		album.set_id(cur.getString(1));
		album.setComment(cur.getString(2));
		album.setCreated(cur.getString(3));
		album.setDescription(cur.getString(4));
		album.setFiles(cur.getString(5));
		album.setGood(cur.getString(6));
		album.setGroup(cur.getString(7));
		album.setGroupid(cur.getString(8));
		album.setLocalid(cur.getString(9));
		album.setMusic(cur.getString(10));
		album.setMy(cur.getString(11));
		album.setName(cur.getString(12));
		album.setStatus(cur.getString(13));
		album.setTitle(cur.getString(14));
		album.setUpdated(cur.getString(15));
		album.setMakingstatus(cur.getInt(16));
		album.setPosition(cur.getInt(17));
		return album;
	}
	
	
	public void saveAlbums(JSONArray array){
		if(array != null){
			try{
				registerDB();
				mDb.beginTransaction();
				for(int i = 0; i < array.length(); i++){
					JSONObject obj = array.getJSONObject(i);
					// Deleting by localid, or by _id when there is none, before inserting makes a
					// repeated save replace the row instead of adding a copy.
					if(obj.has("localid")){
						mDb.delete(DBHelper.TABLE_ALBUM, "localid = ?", new String[]{obj.getString("localid")});
					}else{
						mDb.delete(DBHelper.TABLE_ALBUM, "_id = ?", new String[]{obj.getString("_id")});
					}
					mDb.insert(DBHelper.TABLE_ALBUM, null, getAlbumCVByJson(obj));
				}
				// A JSONException jumps past this line, so endTransaction rolls back every delete
				// and insert made so far in the batch.
				mDb.setTransactionSuccessful();
				
			}catch (JSONException e) {
				e.printStackTrace();
			}finally {
				mDb.endTransaction();
				closeDB();
			}
		}
	}
	
	private ContentValues getAlbumCVByJson(JSONObject data){
		Album album = Album.getAlbumFromJsonObjct(data);
		// The parser makes a new localid; an album that has one keeps it, so saving it again replaces its row.
		if (data.has(Album.LOCALID)) {
			album.setLocalid(data.optString(Album.LOCALID));
		}
		ContentValues cv = getAlbumCV(album);
		return cv;
	}
	
	/**
	 * Keys must match the albums column names; the album's group value is stored in the groupstr
	 * column.
	 */
	private ContentValues getAlbumCV(Album album){
		ContentValues cv = new ContentValues();
		cv.put("agent", album.getAgent());
		cv.put("_id", album.get_id());
		cv.put("comment", album.getComment());
		cv.put("created", album.getCreated());
		cv.put("description", album.getDescription());
		cv.put("files", album.getFiles());
		cv.put("good", album.getGood());
		cv.put("groupstr", album.getGroup());
		cv.put("groupid", album.getGroupid());
		cv.put("localid", album.getLocalid());
		cv.put("music", album.getMusic());
		cv.put("my", album.getMy());
		cv.put("name", album.getName());
		cv.put("status", album.getStatus());
		cv.put("title", album.getTitle());
		cv.put("updated", album.getUpdated());
		cv.put("makingstatus", album.getMakingstatus());
		cv.put("position", album.getPosition());
		return cv;
	}
	
	
	
	public void saveGroups(JSONArray array){
		if(array!= null){
			try{
				registerDB();
				mDb.beginTransaction();
				// The whole table is cleared inside the transaction, so a JSONException part way
				// through rolls the delete back too and the old groups remain.
				mDb.delete(DBHelper.TABLE_GROUP, null, null);   //为了清楚老数据，插入新数据才能
				for(int i = 0; i < array.length(); i++){
					JSONObject obj = array.getJSONObject(i);
					mDb.insert(DBHelper.TABLE_GROUP, null, getGroupCV(obj));
				}
				mDb.setTransactionSuccessful();
			}catch (JSONException e) {
				e.printStackTrace();
			}finally {
				mDb.endTransaction();
				closeDB();
			}
		}
	}
	
	public void saveGroup(JSONObject obj){
		if(obj!= null){
			try{
				registerDB();
				mDb.beginTransaction();
				// Replaces only the group with this _id; a missing "_id" throws before anything is
				// deleted.
				mDb.delete(DBHelper.TABLE_GROUP, "_id = ?", new String[]{obj.getString("_id")});   //为了清楚老数据，插入新数据才能
				mDb.insert(DBHelper.TABLE_GROUP, null, getGroupCV(obj));
				mDb.setTransactionSuccessful();
			}catch (JSONException e) {
				e.printStackTrace();
			}finally {
				mDb.endTransaction();
				closeDB();
			}
		}
	}
	
	/**
	 * Parses the JSON into a Group first and then copies its fields under the groups column names.
	 */
	private ContentValues getGroupCV(JSONObject data){
		Group group = Group.getGroupFromJsonObjct(data);
		ContentValues cv = new ContentValues();
		cv.put("avatar", group.getAvatar());
		cv.put("created", group.getCreated());
		cv.put("description", group.getDescription());
		cv.put("_id", group.get_id());
		cv.put("my",group.getMy());
		cv.put("status", group.getStatus());
		cv.put("theme", group.getTheme());
		cv.put("type", group.getType());
		cv.put("updated", group.getUpdated());
		cv.put("name", group.getName());
		return cv;
	}
	
	
	public void saveAlbumTask(Album album){
		// Only albums with a non-empty localid are stored. This path has no transaction: the
		// delete and the insert each take effect on their own.
		if(album != null && !TextUtils.isEmpty(album.getLocalid())){
			try{
				registerDB();
				if(album.getLocalid() != null){
					mDb.delete(DBHelper.TABLE_ALBUM, "localid = ?", new String[]{album.getLocalid()});
				}else{
					mDb.delete(DBHelper.TABLE_ALBUM, "_id = ?", new String[]{String.valueOf(album.get_id())});
				}
				mDb.insert(DBHelper.TABLE_ALBUM, null, getAlbumCV(album));
			}finally {
				closeDB();
			}
		}
	}
}
