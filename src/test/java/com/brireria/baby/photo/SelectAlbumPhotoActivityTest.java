/*
 * Robolectric tests of the album picker. setUp writes four 40×30 JPEGs, three in a Camera bucket
 * and one in Screenshots, and fills Media with one row for each. It registers Media under
 * MediaStore's authority and then initialises LocalPhotoManager. Each test opens
 * SelectAlbumPhotoActivity through open with a mode and a crop flag: 1002 in the multi-select
 * tests, 1001 for single pick. It then taps folders, grid cells and buttons through helpers that
 * idle the main looper after each tap, and checks the views or the "photos" list returned.
 */
package com.brireria.baby.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brireria.baby.Device;
import com.brireria.baby.LocalPhotoManager;
import com.brireria.baby.Page;
import com.brireria.baby.R;
import com.brireria.baby.bin.Photo;
import com.brireria.baby.util.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SelectAlbumPhotoActivityTest {

	/** The device's MediaStore, holding the test's pictures. */
	public static class Media extends Device.Provider {
		/**
		 * Static, so the registered provider class can reach it; setUp clears it first so rows
		 * don't pile up across tests.
		 */
		static final List<ContentValues> ROWS = new ArrayList<ContentValues>();

		/**
		 * Ignores the uri, selection, arguments and sort order and answers every row; the cursor
		 * has only the requested projection's columns.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : ROWS) {
				MatrixCursor.RowBuilder builder = cursor.newRow();
				for (String column : row.keySet()) {
					builder.add(column, row.get(column));
				}
			}
			return cursor;
		}
	}

	/**
	 * Index i holds the picture whose row has _ID i + 1: indexes 0 to 2 are Camera, 3 is
	 * Screenshots.
	 */
	private final List<String> paths = new ArrayList<String>();
	private SelectAlbumPhotoActivity activity;

	@Before
	public void setUp() throws Exception {
		Page.mountStorage();
		Media.ROWS.clear();
		// Each pair is a bucket id and the bucket's display name.
		String[][] pictures = { { "b1", "Camera" }, { "b1", "Camera" }, { "b1", "Camera" }, { "b2", "Screenshots" } };
		for (int i = 0; i < pictures.length; i++) {
			File file = Device.writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/" + pictures[i][1] + "/" + i + ".jpg"), 40, 30);
			paths.add(file.getPath());
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media._ID, String.valueOf(i + 1));
			row.put(MediaStore.Images.Media.DATA, file.getPath());
			row.put(MediaStore.Images.Media.BUCKET_ID, pictures[i][0]);
			row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, pictures[i][1]);
			row.put(MediaStore.Images.Media.WIDTH, 40);
			row.put(MediaStore.Images.Media.HEIGHT, 30);
			row.put(MediaStore.Images.Media.ORIENTATION, 0);
			Media.ROWS.add(row);
		}
		// Registered only after ROWS is filled, so queries made through the provider see all four
		// pictures.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		LocalPhotoManager.getInstance().init(RuntimeEnvironment.getApplication());
	}

	/**
	 * The crop size 200×100 is always passed; only the single-crop test checks that it reaches
	 * CropPhotoActivity.
	 */
	private void open(int type, boolean crop) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectAlbumPhotoActivity.class)
				.putExtra(Constants.SAPTYPE_KEY, type).putExtra(Constants.SAPCROP_KEY, crop)
				.putExtra(Constants.SAPCROP_WIDTH_KEY, 200).putExtra(Constants.SAPCROP_HEIGHT_KEY, 100);
		activity = Robolectric.buildActivity(SelectAlbumPhotoActivity.class, intent).setup().get();
	}

	private ListView folders() {
		return activity.findViewById(R.id.folder_listview);
	}

	/** Opens a folder as a tap on it does; answers the grid's first row. */
	private View openFolder(int position) {
		ListView folders = folders();
		// The position doubles as the item id. Idling the looper runs posted work, so the grid's
		// rows exist before getChildAt(0).
		folders.performItemClick(folders.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) activity.findViewById(R.id.select_photo_listview)).getChildAt(0);
	}

	/**
	 * Searches from the given view, so buttons outside a grid row are clicked through the window's
	 * decor view.
	 */
	private View click(View row, int id) {
		View view = row.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Photo> result() {
		// These checks come before the cast, so a test fails here if the screen did not finish
		// with RESULT_OK.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return (ArrayList<Photo>) shadowOf(activity).getResultIntent().getSerializableExtra("photos");
	}

	/** Folders: one row per MediaStore bucket with its name and its first picture as cover. */
	@Test
	public void foldersShowNamesAndCovers() throws Exception {
		open(1002, false);
		// Folders appear in row order: Camera, whose rows come first, then Screenshots.
		assertEquals("Camera", ((TextView) folders().getChildAt(0).findViewById(R.id.name)).getText());
		assertEquals("Screenshots", ((TextView) folders().getChildAt(1).findViewById(R.id.name)).getText());
		Device.until(() -> ((ImageView) folders().getChildAt(0).findViewById(R.id.cover)).getDrawable() != null
				&& ((ImageView) folders().getChildAt(1).findViewById(R.id.cover)).getDrawable() != null);
	}

	/** Grid: a folder shows its pictures four to a row with the count footer; another folder replaces them. */
	@Test
	public void folderOpensGridWithCount() {
		open(1002, false);
		View row = openFolder(0);
		// Camera has three pictures, so the row's third cell shows paths.get(2) and its fourth
		// cell is hidden.
		assertEquals(paths.get(2), row.findViewById(R.id.img3).getTag());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.img4).getVisibility());
		ListView grid = activity.findViewById(R.id.select_photo_listview);
		// The footer is the grid's second child, after its only row of pictures.
		assertEquals("共3张照片", ((TextView) grid.getChildAt(1)).getText());
		assertTrue(grid.isShown());

		// Back from the grid returns to the folder list and hides the grid, without finishing the
		// screen.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(grid.isShown());
		// Screenshots holds one picture, paths.get(3), which appears in the first cell; the footer
		// count falls to 1.
		assertEquals(paths.get(3), openFolder(1).findViewById(R.id.img1).getTag());
		assertEquals("共1张照片", ((TextView) grid.getChildAt(1)).getText());
	}

	/** Rule: tapping a cell's check selects it, tapping again unselects it. */
	@Test
	public void checkTogglesSelection() {
		open(1002, false);
		View row = openFolder(0);
		// The preview label shows the selection count, so one tap makes it "预览(1)" and a second
		// tap brings it back to "预览(0)".
		click(row, R.id.selected2);
		assertEquals("预览(1)", text(R.id.preview));
		assertEquals(View.VISIBLE, row.findViewById(R.id.select_img2).getVisibility());
		click(row, R.id.selected2);
		assertEquals("预览(0)", text(R.id.preview));
		assertEquals(View.GONE, row.findViewById(R.id.select_img2).getVisibility());
	}

	/** Pager: tapping an image opens it full screen at that picture; back closes it, not the screen. */
	@Test
	public void imageOpensPagerAndBackClosesIt() {
		open(1002, false);
		click(openFolder(0), R.id.img2);
		ViewPager pager = activity.findViewById(R.id.image_viewpager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		// img2 is the row's second cell, so the pager opens at item 1.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.GONE, activity.findViewById(R.id.bottom_layout).getVisibility());
		activity.onBackPressed();
		assertEquals(View.GONE, pager.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_layout).getVisibility());
		assertFalse(activity.isFinishing());
	}

	/** Preview: the selected pictures are shown in their own pager, starting at "1/N". */
	@Test
	public void previewShowsTheSelectedPictures() {
		open(1002, false);
		View row = openFolder(0);
		click(row, R.id.selected1);
		click(row, R.id.selected3);
		activity.findViewById(R.id.preview).performClick();
		ViewPager selected = activity.findViewById(R.id.selected_viewpager);
		assertEquals(View.VISIBLE, selected.getVisibility());
		// Two cells were checked, so the preview pager has two pages and its label starts at
		// "1/2".
		assertEquals(2, selected.getAdapter().getCount());
		assertEquals("1/2", text(R.id.photo_position));
	}

	/** Preview again after paging and a change of selection: no page of an unselected picture is left. */
	@Test
	public void previewAgainShowsTheChangedSelection() {
		open(1002, false);
		View row = openFolder(0);
		click(row, R.id.selected1);
		click(row, R.id.selected2);
		click(row, R.id.selected3);
		// The preview button isn't in a grid row, so click searches for it from the window's decor
		// view.
		View screen = activity.getWindow().getDecorView();
		click(screen, R.id.preview);
		ViewPager selected = activity.findViewById(R.id.selected_viewpager);
		// Paging to the second page before going back leaves the pager with pages built; the first
		// picture is then unselected.
		selected.setCurrentItem(1, false);
		activity.onBackPressed();
		click(row, R.id.selected1);
		click(screen, R.id.preview);
		// Every child page is checked, because the pager may keep pages it built during the first
		// preview.
		for (int i = 0; i < selected.getChildCount(); i++) {
			assertNotEquals(paths.get(0), selected.getChildAt(i).findViewById(R.id.photo_image).getTag());
		}
	}

	/** Done (tomake): the selected pictures are returned as "photos". */
	@Test
	public void tomakeReturnsTheSelectedPictures() {
		open(1002, false);
		View row = openFolder(0);
		click(row, R.id.selected3);
		click(row, R.id.selected1);
		activity.findViewById(R.id.tomake).performClick();
		ArrayList<Photo> photos = result();
		assertEquals(2, photos.size());
		// The list follows tap order: selected3 then selected1 gives paths 2, then 0.
		assertEquals(paths.get(2), photos.get(0).getPath());
		assertEquals(paths.get(0), photos.get(1).getPath());
		assertTrue(photos.get(0).getIsLocal());
	}

	/** Single mode (1001): no checks or toolbar; tapping a picture returns it at once. */
	@Test
	public void singleModePicksOnTap() {
		open(1001, false);
		View row = openFolder(0);
		assertEquals(View.GONE, activity.findViewById(R.id.bottom_layout).getVisibility());
		// In single mode the grid cells show no checks.
		assertEquals(View.GONE, row.findViewById(R.id.selected2).getVisibility());
		click(row, R.id.img2);
		ArrayList<Photo> photos = result();
		assertEquals(1, photos.size());
		assertEquals(paths.get(1), photos.get(0).getPath());
	}

	/** Single + crop: the tapped picture goes to CropPhotoActivity with the crop size; its result is returned. */
	@Test
	public void singleCropOpensCropAndReturnsItsResult() {
		open(1001, true);
		click(openFolder(0), R.id.img1);
		// The picker starts the crop screen for a result and stays open until that result comes
		// back.
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CropPhotoActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(paths.get(0), crop.intent.getStringExtra(CropPhotoActivity.IMAGE_PATH_KEY));
		assertEquals(200, crop.intent.getIntExtra(CropPhotoActivity.CROP_WIDTH_KEY, 0));
		assertEquals(100, crop.intent.getIntExtra(CropPhotoActivity.CROP_HEIGHT_KEY, 0));
		assertFalse(activity.isFinishing());

		ArrayList<Photo> cropped = new ArrayList<Photo>();
		cropped.add(new Photo());
		cropped.get(0).setPath("/cropped.jpg");
		// Stands in for the crop screen's reply; the picker passes its "photos" on as its own
		// result.
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("photos", cropped));
		assertEquals("/cropped.jpg", result().get(0).getPath());
	}
}
