/*
 * Feeds Album.getAlbumFromJsonObjct a server-shaped album with a nested group object and checks
 * every getter. Position arrives as the string "3" and comes back as the int 3, while the absent
 * status and makingstatus keys stay null and 0.
 */
package com.brireria.baby.bin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

	/** The group object gives the group text and groupid; missing keys stay null or 0. */
	@Test
	public void parsesTheServersAlbum() throws Exception {
		JSONObject group = new JSONObject().put("_id", "g9").put("name", "class");
		JSONObject json = new JSONObject().put("_id", "a9").put("title", "trip").put("group", group).put("position", "3");
		Album album = Album.getAlbumFromJsonObjct(json);
		assertEquals("a9", album.get_id());
		assertEquals("trip", album.getTitle());
		// getGroup keeps the whole nested object as JSON text, while getGroupid takes only its
		// _id.
		assertEquals(group.toString(), album.getGroup());
		assertEquals("g9", album.getGroupid());
		assertEquals(3, album.getPosition());
		assertNull(album.getStatus());
		assertEquals(0, album.getMakingstatus());
	}
}
