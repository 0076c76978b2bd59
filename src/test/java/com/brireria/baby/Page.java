package com.brireria.baby;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowEnvironment;

/** Plays the page's side of the bridge against a WebView, as the page script would. */
public class Page {

	/**
	 * Prefix of the url the app loads to deliver a message to the page; lastMessage strips it and
	 * the trailing "');".
	 */
	private static final String CALL = "javascript:WebViewJavascriptBridge._handleMessageFromJava('";

	private final WebView webView;
	private int callbackId;

	public Page(WebView webView) {
		this.webView = webView;
	}

	/** Marks external storage mounted, as on a device; every BaseActivity needs it. */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Sends one message to the app's handler, as the page's queue fetch would. */
	public void send(String handlerName, String dataJson) throws Exception {
		// Ids run cb_1, cb_2 and on; answer() accepts only a reply to the newest one.
		JSONObject message = new JSONObject().put("handlerName", handlerName).put("callbackId", "cb_" + (++callbackId));
		if (dataJson != null) {
			message.put("data", new JSONObject(dataJson));
		}
		queue(message);
	}

	/** Hands the app the page's queued messages as they are (calls without callbackId, answers with responseId). */
	public void queue(JSONObject... messages) {
		// Order matters: the first url tells the app messages are queued, and the second returns
		// the queue as a url-encoded JSON array.
		navigate("wvjbscheme://__WVJB_QUEUE_MESSAGE__");
		navigate("wvjbscheme://return/_fetchQueue/" + Uri.encode(new JSONArray(Arrays.asList(messages)).toString()));
	}

	/** Idles the main looper until the app answers the page's last message, as background work ends; fails after 10 s. */
	public Object awaitAnswer() throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			// Idling first lets answers that background work posted to the main thread get loaded.
			shadowOf(Looper.getMainLooper()).idle();
			Object answer = answer();
			if (answer != null) {
				return answer;
			}
			Thread.sleep(10);
		}
		// An AssertionError, so JUnit reports a failure naming the unanswered id.
		throw new AssertionError("no answer to cb_" + callbackId);
	}

	public void navigate(String url) {
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		// Runs the handler's main-thread work before returning, so an answer given there can be
		// read right away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last message the app sent to the page, or null when the last load was no message. */
	public JSONObject lastMessage() throws Exception {
		String url = shadowOf(webView).getLastLoadedUrl();
		if (url == null || !url.startsWith(CALL)) {
			return null;
		}
		// Assumes the url ends with "');", the close of the call CALL opens.
		String text = url.substring(CALL.length(), url.length() - "');".length());
		StringBuilder json = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Undoes backslash escapes: \n, \r and \f become control characters, and any other
			// escaped character is kept, so \' gives ' and \\ gives \.
			if (c == '\\') {
				c = text.charAt(++i);
				json.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c == 'f' ? '\f' : c);
			} else {
				json.append(c);
			}
		}
		return new JSONObject(json.toString());
	}

	/** The app's answer to the page's last message. */
	public Object answer() throws Exception {
		JSONObject message = lastMessage();
		// A reply to an older message, or a message with no responseId, counts as no answer.
		if (message == null || !("cb_" + callbackId).equals(message.optString("responseId"))) {
			return null;
		}
		return message.opt("responseData");
	}
}
