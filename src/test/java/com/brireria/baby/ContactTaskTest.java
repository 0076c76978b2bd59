package com.brireria.baby;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactTaskTest {

	/** The device's Contacts provider with this test's rows: contacts, and phones in the data table. */
	public static class Contacts extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
			db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT, data2 INTEGER)");
			db.execSQL("INSERT INTO contacts VALUES (1, ' 张三 ', 1), (2, '阿明', 0), (3, '李四', 1)");
			db.execSQL("INSERT INTO phones VALUES (1, '138 0013 8000', 2), (3, '', 2), (1, '010 6552 9988', 1), (3, '139-1234-5678', 2)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			return db.query(phones ? "phones" : "contacts", projection, selection, args, null, null, null);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Contacts with phones come with name, pinyin, jianpin, group and phones without spaces; one without a phone is left out. */
	@Test
	public void readsContactsWithPhones() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		final JSONArray[] answer = new JSONArray[1];
		new ContactTask(RuntimeEnvironment.getApplication(), new ContactTask.OnContactListener() {
			@Override
			public void onContact(JSONArray contacts) {
				answer[0] = contacts;
			}
		}).execute();
		Tasks.settle();

		assertEquals(2, answer[0].length());
		JSONObject zhang = answer[0].getJSONObject(0);
		assertEquals("张三", zhang.getString("name"));
		assertEquals("zhangsan", zhang.getString("pinyin"));
		assertEquals("zs", zhang.getString("jianpin"));
		assertEquals("z", zhang.getString("group"));
		assertEquals("[\"13800138000\",\"01065529988\"]", zhang.getJSONArray("phone").toString());
		JSONObject li = answer[0].getJSONObject(1);
		assertEquals("李四", li.getString("name"));
		assertEquals("l", li.getString("group"));
		assertEquals("[\"139-1234-5678\"]", li.getJSONArray("phone").toString());
	}
}
