/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk), which no registry serves. It does just what the
 * app calls: share reports onComplete, and showUser signs in a local stand-in account whose user
 * map goes to onComplete and whose token and data go to getDb(); the account stays valid until
 * removeAccount.
 */
package cn.sharesdk.framework;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {

	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	public static final int SHARE_WEBPAGE = 4;

	public static class ShareParams {

		private final HashMap<String, Object> params = new HashMap<String, Object>();

		public void setTitle(String title) {
			params.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			params.put("titleUrl", titleUrl);
		}

		public void setText(String text) {
			params.put("text", text);
		}

		public void setSite(String site) {
			params.put("site", site);
		}

		public void setSiteUrl(String siteUrl) {
			params.put("siteUrl", siteUrl);
		}

		public void setImageUrl(String imageUrl) {
			params.put("imageUrl", imageUrl);
		}

		public void setUrl(String url) {
			params.put("url", url);
		}

		public void setImageData(Bitmap imageData) {
			params.put("imageData", imageData);
		}

		public void setShareType(int shareType) {
			params.put("shareType", shareType);
		}
	}

	/** The stand-in account of this platform, the same for every sign-in in this process. */
	private final String userId = UUID.randomUUID().toString().replace("-", "");

	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;
	private boolean authValid;

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Empty here; in ShareSDK, true makes sign-in skip the platform's own client app.
	 */
	public void SSOSetting(boolean disable) {
	}

	/**
	 * Ignores sp and reports success without sending anything, unlike ShareSDK, which posts it to
	 * the platform.
	 */
	public void share(ShareParams sp) {
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	/** Signs in the stand-in account and reports its user map; account is ignored. */
	public void showUser(String account) {
		String nickname = getName() + " user " + userId.substring(0, 6);
		String token = UUID.randomUUID().toString().replace("-", "");
		db.clear();
		db.put("userID", userId);
		db.put("nickname", nickname);
		db.put("token", token);
		db.put("expiresIn", 7200);
		db.put("expiresTime", System.currentTimeMillis() + 7200 * 1000L);
		authValid = true;

		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("openid", userId);
		user.put("unionid", userId);
		user.put("nickname", nickname);
		if (listener != null) {
			listener.onComplete(this, ACTION_USER_INFOR, user);
		}
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isAuthValid() {
		return authValid;
	}

	public void removeAccount(boolean removeCookie) {
		db.clear();
		authValid = false;
	}
}
