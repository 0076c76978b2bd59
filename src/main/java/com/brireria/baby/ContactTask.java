/*
 * Reads the device contacts on a background thread and builds a JSON array with one object per
 * contact that has a non-empty display name and at least one phone number. Each object holds the
 * name, its pinyin, its initials, the first initial as a group letter and an array of phone
 * numbers with spaces removed. Contacts come out in localized display-name order, and each
 * contact's numbers come from a second query on the phone table keyed by the contact id. When the
 * work finishes, onPostExecute hands the array to the listener on the UI thread.
 */
package com.brireria.baby;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.brireria.baby.pinyin.PinYinUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactTask extends AsyncTask<Void, Void, Void> {
	
	private Context context;
	private JSONArray mContacts;
	private OnContactListener onContactListener;
	
	/**
	 * The listener must be non-null, because onPostExecute calls it unconditionally.
	 */
	public ContactTask(Context context,  OnContactListener onContactListener) {
		mContacts = new JSONArray();
		this.context = context;
		this.onContactListener = onContactListener;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		getAllContact();
		return null;
		
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		onContactListener.onContact(mContacts);
		
	}
	
	public interface OnContactListener {
		public void onContact(JSONArray contacts);
	}
	
	private void getAllContact() {
		ContentResolver cr = context.getContentResolver();
		// The projection order fixes the column indices used below: 0 is the id, 1 the display
		// name and 2 the has-phone flag.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
				new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER}, 
				null,
				null, 
				"display_name COLLATE LOCALIZED ASC");
		// If the cursor has no rows, the loop is skipped and the listener receives an empty array.
		if (cur.moveToFirst()) {
			do {
				String contactId = cur.getString(0);
				// A contact without a display name is skipped by the empty check below.
				String disPlayName = cur.isNull(1) ? "" : cur.getString(1).trim();
				if (TextUtils.isEmpty(disPlayName)) {
					// Inside a do-while, continue jumps to the moveToNext condition, so the loop
					// goes on to the next contact rather than repeating this one.
					continue;
				}
				// A contact whose phone flag is 0 is left out of the result without a phone query.
				int phoneCount = cur.getInt(2);
				if (phoneCount > 0) {
					try {
						String pinyin = PinYinUtil.getPinYin(disPlayName).toLowerCase();
						String jianpin = PinYinUtil.converterToFirstSpell(disPlayName).toLowerCase();
						// The group is the first letter of the initials, so initials "zs" give the
						// group "z".
						String firstLetter = jianpin.substring(0, 1);
						JSONObject contact = new JSONObject();
						contact.put("name", disPlayName);
						contact.put("group", firstLetter);
						contact.put("pinyin", pinyin);
						contact.put("jianpin", jianpin);
						
						JSONArray phoneArray = new JSONArray();
						// The contact id is put straight into the selection string, with no
						// selection arguments.
						Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE}, 
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, 
								null,
								null);
						
						if (phones.moveToFirst()) {
							do {
								String phoneNumber = phones.getString(0);
								if (TextUtils.isEmpty(phoneNumber)) {
									// As in the outer loop, continue moves on to the next phone
									// row, so blank numbers are dropped.
									continue;
								} else {
									//去掉中间的空格
									phoneNumber = phoneNumber.replaceAll(" ", "");
									// Only plain spaces are removed, so "123 4567" becomes
									// "1234567" while dashes or brackets stay.
									phoneArray.put(phoneNumber);
								}
							} while (phones.moveToNext());
						}
						
						if (phones != null) {
							phones.close();
						}
						
						contact.put("phone", phoneArray);
						mContacts.put(contact);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				} 
			} while (cur.moveToNext());
		}
		
		if (cur != null) {
			cur.close();
		}
		
	}
}
