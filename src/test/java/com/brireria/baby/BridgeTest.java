/*
 * Robolectric tests of the JavaScript bridge in WebActivity's WVJBWebView. Each test drives the
 * bridge through Page, which plays the web page's part: it navigates to the bridge-loaded URL,
 * sends handler calls, queues replies, and reads the last message or answer the app delivered. The
 * tests cover back-key handling, load errors, escaping, and answer delivery.
 */
package com.brireria.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.brireria.baby.jsbridge.WVJBWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	/**
	 * Navigating here marks the page's bridge as ready, which releases the messages held in the
	 * start-up queue.
	 */
	private static final String BRIDGE_LOADED = "wvjbscheme://__BRIDGE_LOADED__";

	private WebActivity activity;
	private WVJBWebView webView;
	private Page page;

	/**
	 * Each test gets a fresh activity with storage mounted and a Page bound to its web view.
	 */
	@Before
	public void setUp() {
		Page.mountStorage();
		activity = Robolectric.buildActivity(WebActivity.class).setup().get();
		webView = activity.findViewById(R.id.webview);
		page = new Page(webView);
	}

	/** goback_req on back: held in the start-up queue until the page's bridge is up, then sent; later presses go at once. */
	@Test
	public void backKeySendsGobackReqOnceBridgeIsUp() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The back key is consumed and the activity stays open, yet the page receives nothing
		// while its bridge is not loaded.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(activity.isFinishing());
		assertNull(page.lastMessage());

		page.navigate(BRIDGE_LOADED);
		JSONObject message = page.lastMessage();
		assertEquals("goback_req", message.getString("handlerName"));
		assertTrue(message.getString("callbackId").length() > 0);

		page.send("uuid_req", "{}");
		// This second press comes after other bridge traffic and is delivered at once, since the
		// bridge is already up.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("goback_req", page.lastMessage().getString("handlerName"));
	}

	/** failurl_req: an unsupported-scheme error is ignored; another error shows Error.html and tells the page the failed url. */
	@Test
	public void failedLoadShowsErrorPageAndSendsFailurlReq() throws Exception {
		page.navigate(BRIDGE_LOADED);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// An unsupported scheme, such as a link meant for another app, must leave the page
		// unchanged and send nothing.
		client.onReceivedError(webView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported", "weixin://x");
		client.onPageFinished(webView, "weixin://x");
		assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
		assertNull(page.lastMessage());

		// The code -2 equals WebViewClient.ERROR_HOST_LOOKUP. The failed URL must come from this
		// call, because onPageFinished below gets an empty URL.
		client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://app.babyalbum.example/homepage");
		client.onPageFinished(webView, "");
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("网页加载失败"));
		JSONObject message = page.lastMessage();
		assertEquals("failurl_req", message.getString("handlerName"));
		assertEquals("http://app.babyalbum.example/homepage", message.getJSONObject("data").getString("url"));
	}

	/** Escaping both ways: quotes, backslash, newline, '+' and '%' reach the handler intact and come back intact. */
	@Test
	public void specialCharactersSurviveTheRoundTrip() throws Exception {
		// The string holds a double quote, single quote, backslash, newline, '+' and a percent
		// escape, each needing care in JSON, JavaScript strings or URL encoding.
		String type = "a\"b'c\\d\ne+f%20g";
		page.send("app_installed_req", new JSONObject().put("type", type).toString());
		JSONObject answer = (JSONObject) page.answer();
		assertEquals(1, answer.length());
		// The answer is keyed by the type string itself, so one key that matches exactly, with
		// value false, proves the round trip.
		assertFalse(answer.getBoolean(type));
	}

	/** A page answer reaches the app's kept callback once; a repeated answer and an unknown handler name do nothing. */
	@Test
	public void answersAreDeliveredOnceAndUnknownHandlersIgnored() throws Exception {
		page.navigate(BRIDGE_LOADED);
		final List<Object> received = new ArrayList<Object>();
		webView.callHandler("ask_req", new JSONObject().put("q", 1), new WVJBWebView.WVJBResponseCallback() {

			@Override
			public void callback(Object data) {
				received.add(data);
			}
		});
		String callbackId = page.lastMessage().getString("callbackId");
		JSONObject reply = new JSONObject().put("responseId", callbackId).put("responseData", new JSONObject().put("ok", true));
		// The same reply is queued twice, but the callback must run only once, so the app drops a
		// callback after its first answer.
		page.queue(reply);
		page.queue(reply);
		assertEquals(1, received.size());
		assertTrue(((JSONObject) received.get(0)).getBoolean("ok"));

		// An unknown handler name gets no answer and leaves the activity open.
		page.send("no_such_req", "{}");
		assertNull(page.lastMessage());
		assertFalse(activity.isFinishing());
	}
}
