package com.brireria.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	private WebActivity activity;
	private Page page;

	@Before
	public void setUp() {
		Page.mountStorage();
		ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
		activity = controller.get();
		page = new Page(activity.findViewById(R.id.webview));
	}

	@Test
	public void uuidReqAnswersTheInstallId() throws Exception {
		page.send("uuid_req", "{}");
		JSONObject answer = (JSONObject) page.answer();
		assertTrue(answer.getBoolean("success"));
		assertEquals(com.brireria.baby.util.Utils.getId(activity), answer.getJSONObject("data").getString("uuid"));
	}
}
