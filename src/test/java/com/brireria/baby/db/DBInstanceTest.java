/*
 * Exercises DBInstance on the Robolectric application's database by saving album and group JSON
 * and reading it back. The album helper builds minimal server-shaped albums carrying a group _id,
 * a created time and a status. ids turns a getAlbumsWithGroup page into a list of ids. Each test
 * uses its own group name, so albums saved by another test never match its queries.
 */
package com.brireria.baby.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brireria.baby.bin.Album;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBInstanceTest {

	private final DBInstance db = DBInstance.getInstance(RuntimeEnvironment.getApplication());

	private static JSONObject album(String group, String id, String created, String status) throws Exception {
		return new JSONObject().put("_id", id).put("created", created).put("status", status)
				.put("group", new JSONObject().put("_id", group));
	}

	private List<String> ids(String group, int limit, int offset) {
		List<String> ids = new ArrayList<String>();
		for (Album album : db.getAlbumsWithGroup(group, limit, offset)) {
			ids.add(album.get_id());
		}
		return ids;
	}

	/** Albums of a group in created order, normal ones only; limit and offset page them, limit 0 gives all. */
	@Test
	public void pagesAlbumsOfAGroup() throws Exception {
		// In group "page", x is blocked and o belongs to "other", so the normal albums ordered by
		// created are a, b, c, d. Note that b's 11:00 time sorts it after a.
		db.saveAlbums(new JSONArray()
				.put(album("page", "c", "2024/01/03 10:00:00", "normal"))
				.put(album("page", "a", "2024/01/01 10:00:00", "normal"))
				.put(album("page", "x", "2024/01/02 10:00:00", "block"))
				.put(album("page", "d", "2024/01/04 10:00:00", "normal"))
				.put(album("page", "b", "2024/01/02 11:00:00", "normal"))
				.put(album("other", "o", "2024/01/01 09:00:00", "normal")));
		// With limit 2 and offset 0 the page is [a, b]. Offset 2 gives [c, d].
		assertEquals("[a, b]", ids("page", 2, 0).toString());
		assertEquals("[c, d]", ids("page", 2, 2).toString());
		// Limit 3 from offset 3 runs past the end and returns only d.
		assertEquals("[d]", ids("page", 3, 3).toString());
		// Limit 0 returns every album and ignores offset 2.
		assertEquals("[a, b, c, d]", ids("page", 0, 2).toString());
	}

	/** saveAlbums replaces the stored album with the same localid, or with the same _id when there is none. */
	@Test
	public void saveAlbumsUpserts() throws Exception {
		// u1 has no localid, so the second save must match it by _id. u2 is matched by its
		// localid.
		db.saveAlbums(new JSONArray().put(album("upsert", "u1", "1", "normal").put("title", "old"))
				.put(album("upsert", "u2", "2", "normal").put("localid", "android_local_u2").put("title", "old")));
		db.saveAlbums(new JSONArray().put(album("upsert", "u1", "1", "normal").put("title", "new"))
				.put(album("upsert", "u2", "2", "normal").put("localid", "android_local_u2").put("title", "new")));
		// There are still exactly two rows, so neither album was duplicated. The created values
		// "1" and "2" put u1 first.
		List<Album> albums = db.getAlbumsWithGroup("upsert", 0, 0);
		assertEquals(2, albums.size());
		assertEquals("new", albums.get(0).getTitle());
		assertEquals("new", albums.get(1).getTitle());
	}

	/** saveGroup replaces the group with the same _id; getGroup gives normal groups only. */
	@Test
	public void savesAndGetsGroups() throws Exception {
		db.saveGroup(new JSONObject().put("_id", "g1").put("status", "normal").put("name", "old"));
		db.saveGroup(new JSONObject().put("_id", "g1").put("status", "normal").put("name", "new"));
		// This group is saved with status block.
		db.saveGroup(new JSONObject().put("_id", "g2").put("status", "block").put("name", "blocked"));
		assertEquals("new", db.getGroup("g1").getName());
		// A blocked group is stored but getGroup returns null for it.
		assertNull(db.getGroup("g2"));
	}
}
