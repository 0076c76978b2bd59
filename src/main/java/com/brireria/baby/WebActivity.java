/*
 * Hosts the app's web pages in a bridged WebView and answers the page's named bridge requests with
 * native work: camera, album and recorder screens, login and push binding, sharing, installed-app
 * checks, cache and data clearing, and closing. onCreate calls initView, which sets up the view,
 * registers the bridge handlers, then loads either the URL (and optional POST body) passed in the
 * Intent or the home page. Handlers that open another screen store their response callback in
 * mCallback. onActivityResult later turns the returned photos or recording into JSON and answers
 * through that stored callback. The two web clients share isError and errorUrl, so a failed load
 * shows a bundled error page and then reports the failing URL to the page.
 */
package com.brireria.baby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.friends.Wechat;

import com.umeng.analytics.MobclickAgent;
import com.brireria.baby.baidupush.BPushManager;
import com.brireria.baby.baidupush.MyPushMessageReceiver;
import com.brireria.baby.bin.Album;
import com.brireria.baby.bin.Group;
import com.brireria.baby.bin.Photo;
import com.brireria.baby.camera.CameraActivity;
import com.brireria.baby.db.DBInstance;
import com.brireria.baby.httpserver.MyServer;
import com.brireria.baby.jsbridge.WVJBChromeClient;
import com.brireria.baby.jsbridge.WVJBWebView;
import com.brireria.baby.jsbridge.WVJBWebView.WVJBHandler;
import com.brireria.baby.jsbridge.WVJBWebView.WVJBResponseCallback;
import com.brireria.baby.jsbridge.WVJBWebViewClient;
import com.brireria.baby.net.HttpGetAsyncTask;
import com.brireria.baby.photo.SelectAlbumPhotoActivity;
import com.brireria.baby.record.RecordActivity;
import com.brireria.baby.util.Constants;
import com.brireria.baby.util.FileManager;
import com.brireria.baby.util.JSONHelper;
import com.brireria.baby.util.Utils;
import com.brireria.baby.wxapi.LoginApi;
import com.brireria.baby.wxapi.OnLoginListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity keeps one WVJBWebView for its whole life; every bridge handler closes over it, so
 * mCallback, isError and errorUrl are shared by all handlers and by both web clients.
 */
public class WebActivity extends BaseActivity {

	private WVJBWebView webView;
	
	private String ErrorHtml = "file:///android_asset/Error.html";
	
	private MyWebViewClient webViewClient;
	
	/**
	 * Response callback of the last request that launched a screen for result; a newer homepage,
	 * camera, photo or record request replaces it, so only the latest caller gets the answer from
	 * onActivityResult.
	 */
	private WVJBResponseCallback mCallback;
	
	/**
	 * Intent action string broadcast by the clean_camera_history_req handler.
	 */
	public static final String clean_action = "clean.action";
	
	/**
	 * Action broadcast by logout_req after push unbinding reports back.
	 */
	public static final String logout_action = "logout.action";
	
	/**
	 * Intent extra key for a URL to open instead of the home page; read once in initView.
	 */
	public static String NEWURL = "Url";
	
	/**
	 * Intent extra key for a request body; when it is present together with a URL, the page is
	 * loaded by POST instead of GET.
	 */
	public static String POSTDATA = "PostString";
	
	public String mUrl;
	
	public String mPostString;
	
	private DBInstance mDBInstance;
	
	/**
	 * Set when a load failed, either in onReceivedError or from a title reporting no connection,
	 * and cleared by a later normal title; onPageFinished reads it to tell the page which URL
	 * failed.
	 */
	private boolean isError;
	
	/**
	 * The failed URL, sent to the page under the key url.
	 */
	private String errorUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		// Database handle used by the album handlers and GetALbumsTask; it must be set before
		// initView, because handlers registered there can run as soon as the first page loads.
		mDBInstance = DBInstance.getInstance(this);
		initView();
	}

	private void initView() {

		webView = (WVJBWebView) findViewById(R.id.webview);
		initWebViewSettings();
		
		// This plain chrome client is replaced further down by MyWebChromeClient; only the later
		// setWebChromeClient call stays in effect.
		webView.setWebChromeClient(new WebChromeClient());

		// Remote debugging of the page and its bridge only in a debuggable build.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		// Kept in a field so MyWebChromeClient can call its onReceivedError directly.
		webViewClient=new MyWebViewClient(webView);
		webView.setWebViewClient(webViewClient);

		webView.setWebChromeClient(new MyWebChromeClient(webView));

		// Handlers are registered before any URL is loaded, so the first page can call them at
		// once.
		registerHandler();

		// Two test buttons: one picks a server from a list, the other reloads the page; both are
		// hidden just below, so this code only matters if those visibility lines change.
		final Button button1 = (Button) findViewById(R.id.button1);
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(WebActivity.this)
						.setTitle("单选框")
						.setItems(
								new String[] { "本地测试", "正式--登录", "正式--测试", "正式--首页" },
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// which is the index into the item array, 0 to 3; any
										// other value loads nothing and only closes the dialog.
										switch (which) {
										case 0:
											webView.loadUrl("http://192.168.8.101:2000/login/");
											break;
										case 1:
											webView.loadUrl("http://app.babyalbum.example/login");
											break;
										case 2:
											webView.loadUrl("http://app.babyalbum.example/test");
											break;
										case 3:
											webView.loadUrl("http://app.babyalbum.example/homepage");
											break;
										default:
											break;
										}
										dialog.dismiss();
									}
								}).setNegativeButton("取消", null).show();
			}
		});
		final Button button2 = (Button) findViewById(R.id.button2);
		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		
		button1.setVisibility(View.GONE);
		button2.setVisibility(View.GONE);
		
		// Both extras may be absent; a null or empty URL means the home page is loaded.
		mUrl = getIntent().getStringExtra(NEWURL);
		
		mPostString = getIntent().getStringExtra(POSTDATA);
		
		if(mUrl != null && mUrl.length() > 0){
			if(mPostString != null && mPostString.length() > 0){
				// postUrl takes a byte body, so the post string is turned into bytes before the
				// request is sent.
				webView.postUrl(mUrl, EncodingUtils.getBytes(mPostString,  "BASE64"));
			}
			else{
				webView.loadUrl(mUrl);
			}
			
		}
		else {
			// With no URL passed in, the home page loads and a check for a newer app version
			// starts; the version check runs only on this path.
			webView.loadUrl("http://app.babyalbum.example/homepage");
			new VersionManager().getNewVersion(this);
		}
	}
	
	
	
	/**
	 * 配置WebView的设置
	 */

	private void initWebViewSettings() {
		WebSettings settings = webView.getSettings();
		String ua = settings.getUserAgentString();
		// The agent from Utils.getAgent is put in brackets ahead of the default user agent, for
		// example (agent)Mozilla/5.0..., so every request carries it before the stock string.
		settings.setUserAgentString("(" + Utils.getAgent(this) + ")" + ua);
		// looked up by reflection so it also runs where the method is missing
		Class<? extends WebSettings> cls = settings.getClass();
		try {
			// When the method is absent, getMethod throws NoSuchMethodException, which is caught
			// below and only logged, leaving the setting at its default.
			Method method = cls.getMethod("setMediaPlaybackRequiresUserGesture", boolean.class);  
			if(method != null)  
			{  
				// Passing false lets media on the page start playing without a tap.
				method.invoke(settings, false);  
			} 
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean intercept = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back is not handled natively: the page receives goback_req and decides what to do,
			// and the empty callback ignores its reply.
			webView.callHandler("goback_req", null, new WVJBResponseCallback() {
				
				@Override
				public void callback(Object data) {
				}
			});
			// Consuming the event keeps the activity from closing on back; any other key falls
			// through to the base class.
			intercept = true;
		}
		if (!intercept) {
			intercept = super.onKeyDown(keyCode, event);
		}
		return intercept;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Analytics sessions pause and resume together with the activity.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed screen produces no reply, so the stored callback is left
		// unanswered.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// 1001 is single selection: only the first photo is sent, wrapped in a one-element
			// array; an empty or missing list gets no reply.
			case 1001:
				try {

					ArrayList<Photo> photos = (ArrayList<Photo>) data
							.getSerializableExtra("photos");
					if (photos != null && photos.size() > 0) {
						
						Photo photo = photos.get(0);

						JSONObject json = new JSONObject();
						// Local files are served by the in-app HTTP server, so path becomes
						// MyServer.HOST plus the file path and local_path keeps the raw path; for
						// example, /a.jpg becomes HOST + /a.jpg.
						if (photo.getIsLocal()) {
							json.put("path", MyServer.HOST + photo.getPath());
							json.put("local_path", photo.getPath());
						} else {
							json.put("path", photo.getPath());
						}
						json.put("width", photo.getWidth());
						json.put("height", photo.getHeight());
						json.put("local", photo.getIsLocal());
						// _id is added only in single selection, and only when the photo has one.
						if(photo.getId()!=null){
							json.put("_id", photo.getId());
						}

						JSONArray array = new JSONArray();
						array.put(json);
						mCallback.callback(array);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// 1002 is multiple selection: each photo becomes one JSON object in the array, in list
			// order; an empty list is answered with an empty array.
			case 1002:
				try {
					ArrayList<Photo> photos = (ArrayList<Photo>) data
							.getSerializableExtra("photos");
					JSONArray array = new JSONArray();
					for (Photo photo : photos) {
						JSONObject json = new JSONObject();
						if (photo.getIsLocal()) {
							json.put("path", MyServer.HOST + photo.getPath());
							json.put("local_path", photo.getPath());
						} else {
							json.put("path", photo.getPath());
						}
						json.put("width", photo.getWidth());
						json.put("height", photo.getHeight());
						json.put("local", photo.getIsLocal());
						
						array.put(json);
					}
					mCallback.callback(array);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// 1003 builds the same array as 1002 from the photos extra.
			case 1003:
				ArrayList<Photo> localPhotos = (ArrayList<Photo>) data
						.getSerializableExtra("photos");

				try {
					JSONArray array = new JSONArray();
					for (Photo photo : localPhotos) {
						JSONObject json = new JSONObject();
						if (photo.getIsLocal()) {
							json.put("path", MyServer.HOST + photo.getPath());
							json.put("local_path", photo.getPath());
						} else {
							json.put("path", photo.getPath());
						}
						json.put("width", photo.getWidth());
						json.put("height", photo.getHeight());
						json.put("local", photo.getIsLocal());
						
						array.put(json);
					}
					mCallback.callback(array);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// 1004 is the recorder result: the file extra is a JSON string whose local flag
			// decides whether path is rewritten to the local server, as for photos; an empty or
			// missing string gets no reply.
			case 1004:
				try {
					String strJson = data.getStringExtra("file");
					if (strJson != null && strJson.length() > 0) {
						JSONObject json = new JSONObject(strJson);
						// getBoolean throws if local is absent, and that exception skips the
						// reply.
						boolean isLocal = json.getBoolean("local");
						if(isLocal){
							String path = json.getString("path");
							json.put("path", MyServer.HOST + path);
							json.put("local_path", path);
						}
						mCallback.callback(json);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Reads the stream one byte at a time until read returns -1, then decodes all the bytes with
	 * the platform default charset; the caller closes the stream.
	 */
	private String inputStream2String(InputStream is) throws IOException { 
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		int i=-1; 
		while((i=is.read())!=-1){ 
			baos.write(i); 
		} 
		return baos.toString(); 
	} 
	
	
	/**
	 * 响应js请求
	 */
	private void registerHandler() {
		// homepage_req replaces this screen with HomePageActivity; each optional button object
		// needs both title and url, or getString throws and nothing starts. finish() runs only
		// after startActivity.
		webView.registerHandler("homepage_req", new WVJBHandler() {

			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				mCallback = callback;
				try {
					Intent intent = new Intent(WebActivity.this, HomePageActivity.class);
					JSONObject json = (JSONObject) data;

					if (json.has("left_button")) {
						JSONObject obj = json.getJSONObject("left_button");
						String title = obj.getString("title");
						String url = obj.getString("url");
						intent.putExtra(HomePageActivity.LEFT_TITLE, title);
						intent.putExtra(HomePageActivity.LEFT_URL, url);
					}
					if (json.has("right_button")) {
						JSONObject obj = json.getJSONObject("right_button");
						String title = obj.getString("title");
						String url = obj.getString("url");
						intent.putExtra(HomePageActivity.RIGHT_TITLE, title);
						intent.putExtra(HomePageActivity.RIGHT_URL, url);
					}
					if (json.has("title")) {
						String title = json.getString("title");
						intent.putExtra(HomePageActivity.TITLE, title);
					}
					startActivity(intent);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// clean_camera_history_req only broadcasts clean_action and answers success true at once,
		// without waiting for any receiver.
		webView.registerHandler("clean_camera_history_req", new WVJBHandler() {

			@Override
			public void request(Object data, WVJBResponseCallback callback) {

				Intent intent = new Intent(clean_action);
				sendBroadcast(intent);

				JSONObject result = new JSONObject();
				try {
					result.put("success", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (callback != null) {
					callback.callback(result);
				}
			}
		});
		// camera_req maps type 0, or a missing type, to request code 1001 and any other value to
		// 1002; the code doubles as the selection-type extra, so onActivityResult can tell single
		// selection from multiple.
		webView.registerHandler("camera_req", new WVJBHandler() {

			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				mCallback = callback;
				try {
					int type = 1001;
					JSONObject json = (JSONObject) data;
					if(json.has("type")){
						int t = json.getInt("type");
						if(t==0){
							type = 1001;
						}
						else{
							type = 1002;
						}
					}
					
					// upload and crop default to false when their keys are missing.
					boolean upload=false, crop = false;
					if(json.has("upload")){
						upload = json.getBoolean("upload");
					}
					
					Intent intent = new Intent(WebActivity.this, CameraActivity.class);
					intent.putExtra(Constants.SAPTYPE_KEY, type);
					intent.putExtra(Constants.SAPUPLOAD_KEY, upload);
					
					if(json.has("crop")){
						JSONObject cropObj = json.getJSONObject("crop");
						int width=0,  height=0;
						// Crop is turned on only when width and height are both present and
						// positive; for example, width 300 with height 0 leaves crop false and
						// adds no size extras.
						if(cropObj !=null && cropObj.has("width") && cropObj.has("height")){
							width = cropObj.getInt("width");
							height = cropObj.getInt("height");
						}
						if(width>0 && height>0){
							crop = true;
							intent.putExtra(Constants.SAPCROP_WIDTH_KEY, width);
							intent.putExtra(Constants.SAPCROP_HEIGHT_KEY, height);
						}
						
					}
					intent.putExtra(Constants.SAPCROP_KEY, crop);
				
					startActivityForResult(intent, type);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// photo_req opens the album picker; unlike camera_req, type is required here, and a
		// missing key throws and opens nothing.
		webView.registerHandler("photo_req", new WVJBHandler() {

			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				mCallback = callback;
				try {
					int type = 0;
					JSONObject json = (JSONObject) data;
					if(json.getInt("type") == 0){
						type = 1001;
					}
					else{
						type = 1002;
					}
					
					boolean upload=false, crop = false;
					if(json.has("upload")){
						// the flag is read but upload stays off for album selection
						json.getBoolean("upload");
					}
					
					Intent intent = new Intent(WebActivity.this, SelectAlbumPhotoActivity.class);
					intent.putExtra(Constants.SAPTYPE_KEY, type);
					intent.putExtra(Constants.SAPUPLOAD_KEY, upload);
					
					if(json.has("crop")){
						JSONObject cropObj = json.getJSONObject("crop");
						int width=0,  height=0;
						if(cropObj !=null && cropObj.has("width") && cropObj.has("height")){
							width = cropObj.getInt("width");
							height = cropObj.getInt("height");
						}
						if(width>0 && height>0){
							crop = true;
							intent.putExtra(Constants.SAPCROP_WIDTH_KEY, width);
							intent.putExtra(Constants.SAPCROP_HEIGHT_KEY, height);
						}
						
					}
					intent.putExtra(Constants.SAPCROP_KEY, crop);
					
					startActivityForResult(intent, type);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// record_req takes no arguments and answers later through onActivityResult with request
		// code 1004.
		webView.registerHandler("record_req", new WVJBHandler() {

			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				mCallback = callback;
				Intent intent = new Intent(WebActivity.this, RecordActivity.class);
				
				startActivityForResult(intent, 1004);
			}
		});
		
		// weixin_auth_req answers with an object holding user and auth on success, and with null
		// on error or cancel; the callback is final because the listener fires after this method
		// returns.
		webView.registerHandler("weixin_auth_req", new WVJBHandler() {

			@Override
			public void request(Object data, final WVJBResponseCallback callback) {
				
				
				LoginApi api = new LoginApi();
				api.setPlatform(Wechat.NAME);
				api.setOnLoginListener(new OnLoginListener() {
					
					@Override
					public void onLogin(String platformName, JSONObject userData,
							JSONObject authData) {
						
						try {
							JSONObject resultJson = new JSONObject();
							resultJson.put("user", userData);
							resultJson.put("auth", authData);
							
							callback.callback(resultJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					
					@Override
					public void onLoginError(String error) {
						callback.callback(null);
					}
					
					@Override
					public void onLoginCancel() {
						callback.callback(null);
					}
				});
				api.login(WebActivity.this);
			}
		});
		
		// address_book_req runs ContactTask and passes the JSON array it delivers straight to the
		// callback.
		webView.registerHandler("address_book_req", new WVJBHandler() {

			@Override
			public void request(Object data, final WVJBResponseCallback callback) {
				
				ContactTask task = new ContactTask(WebActivity.this, new ContactTask.OnContactListener() {
					
					@Override
					public void onContact(JSONArray array) {
						callback.callback(array);
					}
				});
				task.execute();
			}
		});
		
		// create_group_album_req requires the sync and album keys. The album gets a created time
		// in yyyy/MM/dd HH:mm:ss local time, status normal, the agent and makingstatus 1, is saved
		// to the database, and is then handed to MakeAlbumTask.
		webView.registerHandler("create_group_album_req", new WVJBHandler() {

			@Override
			public void request(Object data, final WVJBResponseCallback callback) {
				try {

					JSONObject json = (JSONObject) data;
					// only checked for presence; the value is not used
					json.getBoolean("sync");
					JSONObject albumJson = json.getJSONObject("album");
					albumJson.put("created", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
					albumJson.put("status", "normal");
					albumJson.put("agent", Utils.getAgent(WebActivity.this));
					albumJson.put("makingstatus", 1);
					
					
					Album album = Album.getAlbumFromJsonObjct(albumJson);
					mDBInstance.saveAlbumTask(album);
					
					// Type 0 is for an album without an _id and type 1 for one that already has an
					// id; for example, an album whose non-empty _id is already known gives type 1.
					int type = 0;
					if(album.get_id()!=null && album.get_id().length()>0){
						type = 1;
					}
					MakeAlbumTask task = new MakeAlbumTask(WebActivity.this, album, type,  new MakeAlbumTask.MakeAlbumListener() {
						
						@Override
						public void onProgress(Album album) {
						}
						
						@Override
						public void onComplete(boolean isFinish, Album album) {
							// The finished album is serialized by JSONHelper and parsed back into
							// a JSONObject, and a null album is answered with null; onProgress
							// does nothing, so the page gets a single reply.
							try {
								if (album != null) {
									JSONObject obj = new JSONObject(JSONHelper.toJSON(album));
									callback.callback(obj);
								} else {
									callback.callback(null);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					});
					task.execute();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// query_group_album_req needs group, offset and limit; without group it sends no reply at
		// all.
		webView.registerHandler("query_group_album_req", new WVJBHandler() {

			@Override
			public void request(Object data, final WVJBResponseCallback callback) {
				try {

					JSONObject json = (JSONObject) data;

					if (json.has("group")) {
						String groupid = json.getString("group");
						int offset = json.getInt("offset");
						int limit = json.getInt("limit");
						
						String url = String.format("%sgroup/%s/album", "http://app.babyalbum.example/", groupid);
						
						// A limit of 0 or less requests all albums with no paging parameters; for
						// example, limit 20 and offset 40 append ?limit=20&offset=40.
						if(limit >0){
							url = String.format("%s?limit=%d&offset=%d", url, limit, offset);
						}
						
						// GetALbumsTask combines the network result with the local database and
						// answers the callback.
						new GetALbumsTask(WebActivity.this, url, groupid, offset, limit, callback).execute();

					} 

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		
		// login_req binds push with the user and channel values held as statics in
		// MyPushMessageReceiver, then answers with the success and msg reported by the binding.
		webView.registerHandler("login_req", new WVJBHandler() {

			@Override
			public void request(Object data, final WVJBResponseCallback callback) {
				BPushManager pushManager = new BPushManager();
				pushManager.bindingPush(WebActivity.this, MyPushMessageReceiver.baidu_user, MyPushMessageReceiver.channel, new BPushManager.OnBPushListener() {
					
					@Override
					public void onComplete(boolean isSuccess, String msg) {
						JSONObject result = new JSONObject();
						try {
							result.put("success", isSuccess);
							result.put("msg", msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						callback.callback(result);
					}
				});
			}
		});
		
		// logout_req unbinds push, answers the page first, then broadcasts logout_action whatever
		// the outcome.
		webView.registerHandler("logout_req", new WVJBHandler() {

			@Override
			public void request(Object data, final WVJBResponseCallback callback) {
				
				BPushManager pushManager = new BPushManager();
				
				pushManager.unBindingPush(WebActivity.this, new BPushManager.OnBPushListener() {
					
					@Override
					public void onComplete(boolean isSuccess, String msg) {
						
						JSONObject result = new JSONObject();
						try {
							result.put("success", isSuccess);
							result.put("msg", msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						callback.callback(result);
						
						//手动发生一个退出程序的广播
						Intent intent = new Intent(logout_action);
						sendBroadcast(intent);
					}
				});
			
			}
		});
		
		// app_installed_req answers with an object whose single key is the requested type: the
		// session and timeline types share one check, qq and qzone share another, and any other
		// type gets false.
		webView.registerHandler("app_installed_req", new WVJBHandler() {

			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				try {
					JSONObject json = (JSONObject) data;
					String type = json.getString("type");
					boolean result = false;
					if(type.equals("weixinsession")){
						result = ShareManager.isWeixinAvilible(WebActivity.this);
					}
					else if(type.equals("weixintimeline")){
						result = ShareManager.isWeixinAvilible(WebActivity.this);
					}
					else if(type.equals("qq")){
						result = ShareManager.isQQClientAvailable(WebActivity.this);
					}
					else if(type.equals("qzone")){
						result = ShareManager.isQQClientAvailable(WebActivity.this);
					}
					
					JSONObject resultJson = new JSONObject();
					resultJson.put(type, result);
					
					callback.callback(resultJson);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		// apps_installed_req checks each name in types the same way and collects one boolean per
		// name in a single object; a repeated name just writes the same key again.
		webView.registerHandler("apps_installed_req", new WVJBHandler() {
			
			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				try {
					JSONObject json = (JSONObject) data;
					JSONArray types = json.getJSONArray("types");
					
					JSONObject resultJson = new JSONObject();
					
					for (int i = 0; i < types.length(); i++) {
						String type = types.getString(i);
						boolean result = false;
						if(type.equals("weixinsession")){
							result = ShareManager.isWeixinAvilible(WebActivity.this);
						}
						else if(type.equals("weixintimeline")){
							result = ShareManager.isWeixinAvilible(WebActivity.this);
						}
						else if(type.equals("qq")){
							result = ShareManager.isQQClientAvailable(WebActivity.this);
						}
						else if(type.equals("qzone")){
							result = ShareManager.isQQClientAvailable(WebActivity.this);
						}
						
						resultJson.put(type, result);
					}
					callback.callback(resultJson);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// share_req needs all five strings, and a missing one throws so the page gets no reply;
		// error, complete and cancel all answer with the same success and msg shape.
		webView.registerHandler("share_req", new WVJBHandler() {
			
			@Override
			public void request(Object data, final WVJBResponseCallback callback) {
				
				try {
					JSONObject json = (JSONObject) data;
					String type = json.getString("type");
					String text = json.getString("text");
					String imageUrl = json.getString("imageurl");
					String url = json.getString("url");
					String title = json.getString("title");

					ShareManager shareManager = new ShareManager();
					shareManager.share(WebActivity.this, type, title, url, text, imageUrl, new ShareManager.OnShareListener() {
						
						@Override
						public void onError(Platform platform, boolean isSuccess, String msg) {
							JSONObject result = new JSONObject();
							try {
								result.put("success", isSuccess);
								result.put("msg", msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							callback.callback(result);
						}
						
						@Override
						public void onComplete(Platform platform, boolean isSuccess, String msg) {
							JSONObject result = new JSONObject();
							try {
								result.put("success", isSuccess);
								result.put("msg", msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							callback.callback(result);
						}
						
						@Override
						public void onCancel(Platform platform, boolean isSuccess, String msg) {
							JSONObject result = new JSONObject();
							try {
								result.put("success", isSuccess);
								result.put("msg", msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							callback.callback(result);
						}
					});
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// clear_webcache_req also removes the disk cache, because clearCache is passed true.
		webView.registerHandler("clear_webcache_req", new WVJBHandler() {
			
			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				
				webView.clearCache(true);
				
				JSONObject result = new JSONObject();
				try {
					result.put("success", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				callback.callback(result);
				
			}
		});
		
		// clean_data_req calls FileManager.deleteFolderFile on ROOT_PATH, then answers success
		// true.
		webView.registerHandler("clean_data_req", new WVJBHandler() {
			
			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				
				FileManager.deleteFolderFile(FileManager.ROOT_PATH, false);
				
				JSONObject result = new JSONObject();
				try {
					result.put("success", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(callback!=null){
					callback.callback(result);
				}
			}
		});
		
		// close_webview_req answers first, then loads a blank document and finishes the activity.
		webView.registerHandler("close_webview_req", new WVJBHandler() {
			
			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				
				JSONObject result = new JSONObject();
				try {
					result.put("success", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(callback!=null){
					callback.callback(result);
				}
				
				webView.loadData("about:blank", "text/html", "utf-8");
				finish();
				
			}
		});
		
		// webview_reload_req loads the given url and answers success; without url nothing loads
		// and no reply is sent.
		webView.registerHandler("webview_reload_req", new WVJBHandler() {
			
			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				
				try {
					JSONObject json = (JSONObject) data;
					if (json.has("url")) {
						String url = json.getString("url");
						webView.loadUrl(url);

						JSONObject result = new JSONObject();
						result.put("success", true);
						callback.callback(result);

					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// uuid_req answers with success true and data holding uuid from Utils.getId.
		webView.registerHandler("uuid_req", new WVJBHandler() {
			
			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				
				JSONObject result = new JSONObject();
				try {
					result.put("success", true);
					JSONObject value = new JSONObject();
					value.put("uuid", Utils.getId(WebActivity.this));
					result.put("data", value);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				callback.callback(result);
				
			}
		});
		
		// close_app_req answers, finishes, then ends the whole process with System.exit(0).
		webView.registerHandler("close_app_req", new WVJBHandler() {
			
			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				
				JSONObject result = new JSONObject();
				try {
					result.put("success", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(callback!=null){
					callback.callback(result);
				}
				
				finish();
				
				System.exit(0);
			}
		});
	}
	
	
	/**
	 * Fetches one page of a group's albums, falling back to the local database when the request
	 * yields null, and answers the page in the same data, group and total shape on both paths.
	 */
	private class GetALbumsTask extends HttpGetAsyncTask{
		private Context context;
		private String groupid;
		private int offset, limit;
		private WVJBResponseCallback callback;
		/**
		 * offset and limit are kept so the same slice can be read back from the database after
		 * saving.
		 */
		public GetALbumsTask(Context context, String url, String groupid, int offset, int limit, WVJBResponseCallback callback) {
			super(url);
			this.context = context;
			this.groupid = groupid;
			this.offset = offset;
			this.limit = limit;
			this.callback = callback;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// A null result takes the offline path: the slice comes from
			// getAlbumsWithGroup(groupid, limit, offset), and total is the size of the list the
			// same call returns with limit and offset 0.
			if(result==null){
				try {
					ArrayList<Album> array = mDBInstance.getAlbumsWithGroup(groupid, limit, offset);
					ArrayList<Album> all = mDBInstance.getAlbumsWithGroup(groupid, 0, 0);
					Group group = mDBInstance.getGroup(groupid);
					JSONObject groupJson = null;
					if(group!=null){
						groupJson = new JSONObject(JSONHelper.toJSON(group));
					}
					
					JSONArray resultArray = new JSONArray();
					for (int i = 0; i < array.size(); i++) {
						Album album = array.get(i);
						JSONObject obj = new JSONObject(JSONHelper.toJSON(album));
						resultArray.put(obj);
					}
					JSONObject resultJson = new JSONObject();
					resultJson.put("data", resultArray);
					// group is included only when that group is stored locally.
					if(groupJson!=null){
						resultJson.put("group", groupJson);
					}
					resultJson.put("total", all.size());
					callback.callback(resultJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else{
				try {
					boolean success = result.getBoolean("success");
					if(success){
						
						// Server albums and the group are saved first, then the reply is read back
						// from the database, so both paths return albums serialized by JSONHelper;
						// total still comes from the server.
						JSONArray dataArray = result.getJSONArray("data");
						JSONObject groupJson = result.optJSONObject("group");
						int total = result.getInt("total");
						if(groupJson!=null){
							mDBInstance.saveGroup(groupJson);
						}
						
						if(dataArray!=null){
							mDBInstance.saveAlbums(dataArray);
							ArrayList<Album> array = mDBInstance.getAlbumsWithGroup(groupid, limit, offset);
							JSONArray resultArray = new JSONArray();
							for (int i = 0; i < array.size(); i++) {
								Album album = array.get(i);
								JSONObject obj = new JSONObject(JSONHelper.toJSON(album));
								resultArray.put(obj);
							}
							
							JSONObject resultJson = new JSONObject();
							resultJson.put("data", resultArray);
							// groupJson may be null here; JSONObject.put with a null value removes
							// the key, so the reply then has no group.
							resultJson.put("group", groupJson);
							resultJson.put("total", total);
							callback.callback(resultJson);
						}
					} else {
						// the backend's refusal, with its success false, goes to the page
						callback.callback(result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	


	/**
	 * Adds error handling to the bridge's WebView client: an error swaps in a bundled error page,
	 * and once that page finishes loading, the page is told which URL failed.
	 */
	class MyWebViewClient extends WVJBWebViewClient{

		public MyWebViewClient(WVJBWebView wvjbWebView) {
			super(wvjbWebView);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// isError is still true when the error page itself finishes, so failurl_req is sent
			// from the error page with the saved URL.
			if (isError) {
				JSONObject data=new JSONObject();
				try {
					data.put("url", errorUrl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				webView.callHandler("failurl_req", data, new WVJBResponseCallback() {

					@Override
					public void callback(Object data) {

					}
				});
			}
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// no error page for an unsupported scheme
			if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME){
				isError = true;
				errorUrl = failingUrl;
				try {
					// Error.html is read from assets and loaded as data with an empty base URL; if
					// reading fails, the exception is only logged and the view keeps whatever it
					// was already showing.
					InputStream inputStream=	view.getContext().getAssets().open("Error.html");
					String str=inputStream2String(inputStream);
					inputStream.close();
					view.loadDataWithBaseURL("",str,"text/html","utf-8","");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			return super.shouldOverrideUrlLoading(view, url);
        }
	}


	/**
	 * Watches page titles to catch a failed connection to the app's own host that still loaded as
	 * an ordinary page.
	 */
	class MyWebChromeClient extends WVJBChromeClient{
		public MyWebChromeClient(WVJBWebView wvjbWebView) {
			super(wvjbWebView);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			String url = webView.getUrl();
			// A title containing could not connect, in any letter case, on the app's host is
			// treated as a failed load and routed through onReceivedError with code 502; any other
			// title clears the error state, so the flag lasts only until the next normal page.
			if(url.contains("http://app.babyalbum.example/") && title.toLowerCase().contains("could not connect")){
				isError = true;
				errorUrl = url;
				webViewClient.onReceivedError(view, 502,title, url);
			}
			else{
				isError = false;
				errorUrl = null;
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			super.onProgressChanged(view, newProgress);
		}
	}
}
