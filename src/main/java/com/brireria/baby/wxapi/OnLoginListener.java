/*
 * Callbacks that LoginApi invokes on the main thread with the login result.
 */
package com.brireria.baby.wxapi;

import org.json.JSONObject;

public interface OnLoginListener {
    void onLogin(String platform, JSONObject user, JSONObject auth);
    void onLoginCancel();
    void onLoginError(String error);
}
