/*
 * Carries messages between Java and page script in both directions. callHandler holds messages in
 * the start-up queue until executeMessage has injected the bridge script; after that, each message
 * goes straight out through dispatchMessage as a javascript: URL. Page messages are fetched by
 * flushMessageQueue and arrive in handlerReturnData, which either resolves a stored response
 * callback by responseId or runs the registered handler with a callback that replies under the
 * page's callbackId. Every script goes through executeJavascript, which keeps loadUrl on the main
 * thread.
 */
package com.brireria.baby.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView side of the bridge. Page messages arrive as wvjbscheme URLs (see WVJBWebViewClient),
 * app messages leave through javascript: URLs handled by assets/WebViewJavascriptBridge.js.
 */
public class WVJBWebView extends WebView {

	private static final String RETURN_FETCH_QUEUE = "wvjbscheme://return/_fetchQueue/";

	/**
	 * Handler name to Java handler; registering the same name again replaces the earlier handler.
	 */
	private Map<String, WVJBHandler> messageHandlers = new HashMap<String, WVJBHandler>();

	/**
	 * Pending Java callbacks keyed by callbackId; each is removed when its response arrives, so it
	 * runs at most once.
	 */
	private Map<String, WVJBResponseCallback> responseCallbacks = new HashMap<String, WVJBResponseCallback>();

	/** Messages sent before the page's bridge is up; null once executeMessage() has sent them. */
	private ArrayList<WVJBMessage> startupMessageQueue = new ArrayList<WVJBMessage>();

	/**
	 * Incremented before use, so the first callbackId is "java_cb_1".
	 */
	private long uniqueId = 0;

	private boolean executeLocalJs = true;

	private String bridgeScript;

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface WVJBHandler {
		void request(Object data, WVJBResponseCallback callback);
	}

	public interface WVJBResponseCallback {
		void callback(Object data);
	}

	public WVJBWebView(Context context) {
		super(context);
		init();
	}

	public WVJBWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		getSettings().setJavaScriptEnabled(true);
	}

	public void registerHandler(String handlerName, WVJBHandler handler) {
		messageHandlers.put(handlerName, handler);
	}

	public void callHandler(String handlerName, Object data, WVJBResponseCallback responseCallback) {
		WVJBMessage message = new WVJBMessage();
		message.handlerName = handlerName;
		message.data = data;
		if (responseCallback != null) {
			String callbackId = "java_cb_" + (++uniqueId);
			responseCallbacks.put(callbackId, responseCallback);
			message.callbackId = callbackId;
		}
		// Before executeMessage the message waits in the queue; after it, the message is
		// dispatched at once.
		if (startupMessageQueue != null) {
			startupMessageQueue.add(message);
		} else {
			dispatchMessage(message);
		}
	}

	public void setExecuteLocalJs(boolean executeLocalJs) {
		this.executeLocalJs = executeLocalJs;
	}

	public boolean isExecuteLocalJs() {
		return executeLocalJs;
	}

	/**
	 * Injects the page-side script, then sends the start-up queue once.
	 */
	public void executeMessage() {
		// The script is read from assets once and kept; a read failure returns before anything is
		// sent, so the queue stays for a later call.
		if (bridgeScript == null) {
			try {
				InputStream is = getContext().getAssets().open("WebViewJavascriptBridge.js");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = is.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				is.close();
				bridgeScript = out.toString("UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		executeJavascript("javascript:" + bridgeScript);

		// The queue is cleared before the loop, so later calls inject the script again but never
		// resend these messages.
		if (startupMessageQueue != null) {
			ArrayList<WVJBMessage> queue = startupMessageQueue;
			startupMessageQueue = null;
			for (WVJBMessage message : queue) {
				dispatchMessage(message);
			}
		}
	}

	/** The page has queued messages: ask it for them; it answers with a return URL. */
	public void flushMessageQueue() {
		executeJavascript("javascript:WebViewJavascriptBridge._fetchQueue();");
	}

	/** Handles "wvjbscheme://return/_fetchQueue/" + the URI-encoded JSON array of page messages. */
	public void handlerReturnData(String url) {
		if (!url.startsWith(RETURN_FETCH_QUEUE)) {
			return;
		}
		// Uri.decode keeps "+" as is, as encodeURIComponent expects
		String queue = Uri.decode(url.substring(RETURN_FETCH_QUEUE.length()));
		try {
			JSONArray messages = new JSONArray(queue);
			for (int i = 0; i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				String responseId = getString(message, "responseId");
				// A responseId means the page is answering an earlier callHandler, so there is no
				// handler to run for it.
				if (responseId != null) {
					WVJBResponseCallback callback = responseCallbacks.remove(responseId);
					if (callback != null) {
						// The isNull check turns a missing key or JSON null into Java null rather
						// than JSONObject.NULL.
						callback.callback(message.isNull("responseData") ? null : message.get("responseData"));
					}
					continue;
				}
				WVJBHandler handler = messageHandlers.get(getString(message, "handlerName"));
				// Messages for unregistered names are dropped without any reply.
				if (handler == null) {
					continue;
				}
				final String callbackId = getString(message, "callbackId");
				handler.request(message.isNull("data") ? null : message.get("data"), new WVJBResponseCallback() {

					@Override
					public void callback(Object data) {
						// When the page sent no callbackId, the handler's answer is discarded.
						if (callbackId != null) {
							WVJBMessage response = new WVJBMessage();
							response.responseId = callbackId;
							response.responseData = data;
							dispatchMessage(response);
						}
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static String getString(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? null : json.getString(key);
	}

	private void dispatchMessage(WVJBMessage message) {
		JSONObject json = new JSONObject();
		try {
			// put() leaves out null values
			json.put("handlerName", message.handlerName);
			json.put("data", message.data);
			json.put("callbackId", message.callbackId);
			json.put("responseId", message.responseId);
			json.put("responseData", message.responseData);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// Escapes the JSON so it survives as a single-quoted JavaScript string inside the URL.
		// Backslashes are replaced first, so the backslashes added by later steps are not doubled;
		// {"a":1} becomes {\"a\":1}.
		String messageJSON = json.toString()
				.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("'", "\\'")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\f", "\\f")
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
		executeJavascript("javascript:WebViewJavascriptBridge._handleMessageFromJava('" + messageJSON + "');");
	}

	/** loadUrl on the UI thread, posting it there when called from another thread. */
	private void executeJavascript(final String script) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			loadUrl(script);
		} else {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					loadUrl(script);
				}
			});
		}
	}
}
