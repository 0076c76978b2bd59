/*
 * Shares a title, link, text and optional image to one of four targets picked by a type string.
 * share decides how the image travels: the QQ and QZone types pass the image URL straight on,
 * while the two Wechat types first load it as a Bitmap on a background task and share once it
 * arrives. shareTask fills ShareSDK share parameters per target, resolves the platform through
 * getPlatformByType and routes the SDK callbacks to the caller's OnShareListener. The two static
 * checks scan installed packages for the Wechat and QQ client apps.
 */
package com.brireria.baby;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.brireria.baby.imagecache.ImageAsyncTask;

import java.util.HashMap;
import java.util.List;

public class ShareManager {
	
	/**
	 * Callback for share outcomes; shareTask reports success, error and cancel all through
	 * onComplete, telling them apart by the success flag and the message.
	 */
	public interface OnShareListener {

		public void onError(Platform platform, boolean success, String msg);
		public void onComplete(Platform platform, boolean success, String msg);
		public void onCancel(Platform platform, boolean success, String msg);

	}
	
	public static final String SSDKPlatformSubTypeWechatTimeline = "weixintimeline";
	
	public static final String SSDKPlatformSubTypeWechatSession = "weixinsession";

	public static final String SSDKPlatformSubTypeQQFriend = "qq";

	public static final String SSDKPlatformSubTypeQZone = "qzone";
	
	/**
	 * type must not be null, since equals is called on it. A null or empty imageUrl shares without
	 * an image for every type; otherwise type "qq" with an image URL shares at once, while
	 * "weixinsession" waits for the image load.
	 */
	public void share(Context context,String type,final String title,final String url, final String text, String imageUrl, final OnShareListener listener) {

		if(imageUrl!=null && imageUrl.length()>0){

			if (type.equals(SSDKPlatformSubTypeQQFriend) || type.equals(SSDKPlatformSubTypeQZone)) {
				shareTask(type,title,url,text,null,imageUrl,listener);

			} else {

				// 微信分享需要先下载图片数据
				ImageAsyncTask bgTask = new ImageAsyncTask(context, null, "activity") {
					protected void onPostExecute(Bitmap result) {
						super.onPostExecute(result);

						// Runs after the image task finishes; the delivered Bitmap becomes the
						// image data and the image URL is passed as null.
						shareTask(type,title,url,text,result,null,listener);
					}
				};
				bgTask.execute(imageUrl);
			}
		}
		else{

			shareTask(type,title,url,text,null, null,listener);
		}
	}

	/**
	 * Each target uses only one image source: URL fields for QQ and QZone, the Bitmap plus the
	 * webpage share type for Wechat. An unknown type leaves the params with just a title and a
	 * null platform, so nothing is shared and the listener is never called.
	 */
	private void shareTask(String type,String title,String url, String text,Bitmap imageBmp,String imageUrl, final OnShareListener listener){


		Platform platform = getPlatformByType(type);

		// ShareParams
		Platform.ShareParams sp = new Platform.ShareParams();

		sp.setTitle(title);
		if (type.equals(SSDKPlatformSubTypeQQFriend) || type.equals(SSDKPlatformSubTypeQZone)) {

			sp.setTitleUrl(url); // 标题的超链接
			sp.setText(text);
			sp.setSite(title);
			sp.setSiteUrl(url);
			sp.setImageUrl(imageUrl);

		} else if(type.equals(SSDKPlatformSubTypeWechatSession) || type.equals(SSDKPlatformSubTypeWechatTimeline)) {

			sp.setUrl(url);
			sp.setText(text);
			sp.setImageData(imageBmp);
			sp.setShareType(Platform.SHARE_WEBPAGE);
		}

		if (platform != null) {
			platform.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
					listener.onComplete(platform, true, "分享成功");
				}

				@Override
				public void onError(Platform platform, int i, Throwable throwable) {
					// The throwable's message may be null, which Log.v does not take.
					Log.v("share", String.valueOf(throwable.getMessage()));
					listener.onComplete(platform, false, "分享失败");
				}

				@Override
				public void onCancel(Platform platform, int i) {
					listener.onComplete(platform, false, "取消分享");
				}
			});
			// 执行图文分享
			platform.share(sp);
		}

	}

	/**
	 * 根据分享类型获取对应的平台，未知类型返回null
	 */
	public Platform getPlatformByType(String type){

		if (type.equals(SSDKPlatformSubTypeQQFriend)) {

			return ShareSDK.getPlatform(QQ.NAME);

		}else if (type.equals(SSDKPlatformSubTypeQZone)) {

			return ShareSDK.getPlatform(QZone.NAME);

		}else if (type.equals(SSDKPlatformSubTypeWechatSession)) {

			return ShareSDK.getPlatform(Wechat.NAME);

		}else if (type.equals(SSDKPlatformSubTypeWechatTimeline)) {

			return ShareSDK.getPlatform(WechatMoments.NAME);

		}

		return null;
	}



	/**
	 * 判断微信客户端是否存在
	 *
	 * @param context 上下文
	 * @return 存在：true 不存在：false
	 */
	public static boolean isWeixinAvilible(Context context) {
		// Walks every installed package and returns true on the first exact package name match; a
		// null list counts as not installed.
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if (pn.equals("com.tencent.mm")) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 判断qq是否可用
	 *
	 * @param context 上下文
	 * @return 已安装：true 未安装：false
	 */
	public static boolean isQQClientAvailable(Context context) {
		// Same scan as isWeixinAvilible, matching the QQ client package instead.
		final PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		if(pinfo != null){
			for(int i = 0; i < pinfo.size(); i++){
				String pn = pinfo.get(i).packageName;
				if(pn.equals("com.tencent.mobileqq")){
					return true;
				}
			}
		}
		return false;
	}
	
	
}
