/*
 * Runs a login through ShareSDK for the platform named by setPlatform. If that platform already
 * holds a valid authorization, login removes the account and does not log in. Otherwise it
 * installs a listener and calls showUser to authorize and fetch the user's info. The SDK callbacks
 * react only to ACTION_USER_INFOR and post a message to a Handler on the main looper.
 * handleMessage then unpacks the message and calls the OnLoginListener on the main thread.
 */
package com.brireria.baby.wxapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.brireria.baby.util.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** 登录 */
public class LoginApi implements Handler.Callback {

    /** 授权取消的操作 */
    private static final int MSG_AUTH_CANCEL = 1;
    /** 授权出错的操作 */
    private static final int MSG_AUTH_ERROR= 2;
    /** 授权完成的操作 */
    private static final int MSG_AUTH_COMPLETE= 3;

    /**
     * Name given to ShareSDK.getPlatform; while it is null, login does nothing.
     */
    private String platform;
    private Context context;
    private Handler handler;
    private OnLoginListener loginListener;

    public LoginApi() {
        // Binding to the main looper delivers results on the UI thread whatever thread creates
        // this object or runs the SDK callbacks.
        handler = new Handler(Looper.getMainLooper(), this);
    }

    /** 用指定的平台名称设置需要授权的平台 */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /** 设置授权回调 */
    public void setOnLoginListener(OnLoginListener login) {
        loginListener = login;
    }

    /** 开始授权 */
    public void login(Context context) {
        // Holding the application context keeps this object from referencing an Activity.
        this.context = context.getApplicationContext();

        if (platform != null) {
            Platform plat = ShareSDK.getPlatform(platform);
            if (plat != null) {
                // A stored authorization is only cleared here, so a second login call is needed to
                // start authorization.
                if (plat.isAuthValid()) {
                    plat.removeAccount(true);
                }
                else {
                    plat.SSOSetting(false);

                    plat.setPlatformActionListener(new PlatformActionListener() {
                        public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                            if(action==Platform.ACTION_USER_INFOR) {
                                // If a JSONException is thrown, user or auth stays null and is
                                // still posted, so the listener must accept nulls.
                                String jsonString = Utils.hashMapToJson(res);

                                JSONObject user = null;
                                JSONObject auth = null;
                                try {
                                    user = new JSONObject(jsonString);
                                    // The auth object is the platform's exported stored data with
                                    // the access token added.
                                    auth = new JSONObject(plat.getDb().exportData());
                                    auth.put("access_token", plat.getDb().getToken());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Message msg = new Message();
                                msg.what = MSG_AUTH_COMPLETE;
                                msg.arg2 = action;
                                // handleMessage reads this array by position: name, user, auth.
                                msg.obj = new Object[] { plat.getName(), user, auth };
                                handler.sendMessage(msg);
                            }


                        }
                        public void onError(Platform plat, int action, Throwable t) {
                            if (action == Platform.ACTION_USER_INFOR) {
                                Message msg = new Message();
                                msg.what = MSG_AUTH_ERROR;
                                msg.arg2 = action;
                                msg.obj = t;
                                handler.sendMessage(msg);
                            }
                            // The stack trace is printed for errors of any action, not just user
                            // info.
                            t.printStackTrace();

                        }
                        public void onCancel(Platform plat, int action) {
                            if (action == Platform.ACTION_USER_INFOR) {
                                Message msg = new Message();
                                msg.what = MSG_AUTH_CANCEL;
                                msg.arg2 = action;
                                msg.obj = plat;
                                handler.sendMessage(msg);
                            }
                        }
                    });

                    plat.showUser(null);// 授权并获取用户信息
                }
            }
        }
    }

    /**
     * Runs on the main thread. Returning false lets the Handler's own handleMessage run as well,
     * and a plain Handler's version does nothing.
     */
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case MSG_AUTH_CANCEL: {
                // 取消授权
                if (loginListener != null) {
                    loginListener.onLoginCancel();
                }
            }
            break;
            case MSG_AUTH_ERROR: {
                // 授权失败
                Throwable t = (Throwable) msg.obj;
                // The error text may be null; it is passed on as is.
                String text =  t.getMessage();

                if (loginListener != null) {
                    loginListener.onLoginError(text);
                }
            }
            break;
            case MSG_AUTH_COMPLETE: {
                // 授权成功
                Object[] objs = (Object[]) msg.obj;

                String platform = (String) objs[0];
                JSONObject user = (JSONObject) objs[1];
                JSONObject auth = (JSONObject) objs[2];

                if (loginListener != null) {
                    loginListener.onLogin(platform, user, auth);
                }
            }
            break;
        }
        return false;
    }

}
