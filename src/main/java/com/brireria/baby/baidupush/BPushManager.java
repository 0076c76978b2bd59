/*
 * Sends push-channel binding and unbinding requests to the app's server and reports the outcome
 * through a callback. bindingPush builds a parameter map from the device id, the push user id and
 * the channel id, then hands it to a BindingPushTask. unBindingPush starts an UnBindingPushTask
 * with no arguments. Each task's onPostExecute reads a boolean "success" field from the JSON
 * response and calls OnBPushListener.onComplete with that flag and a matching success or failure
 * message. A null response or a parse error is reported as a failure.
 */
package com.brireria.baby.baidupush;

import android.content.Context;

import com.brireria.baby.net.HttpPostAsyncTask;
import com.brireria.baby.util.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BPushManager {

    public interface OnBPushListener {
        /**
         * Called once per finished request; success is true only when the response's "success"
         * field was true, and msg is the user-facing text that matches the flag.
         */
        public void onComplete(boolean success, String msg);
    }

    public void bindingPush(Context context, String userId, String channelId, OnBPushListener l) {
        // A null or empty userId returns before any task starts, so the listener is never called
        // in that case; channelId is sent as given, even if it is null.
        if (userId == null || userId.length() == 0) return;

        // The endpoint is the base address with "push" appended, so "%spush" becomes the base URL
        // followed by "push".
        String url = String.format("%spush", "http://app.photobook.example/");
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("uuid", Utils.getId(context));
        args.put("platform", "android");
        args.put("baidu_user", userId);
        args.put("channel", channelId);
        args.put("type", "baidu");
        // The listener travels with the task, so the caller is notified only after the response
        // arrives, not when this method returns.
        BindingPushTask task = new BindingPushTask(context, url, l);
        task.execute(args);
    }

    public void unBindingPush(Context context, OnBPushListener l) {
        String url = String.format("%sunbound", "http://app.photobook.example/");
        UnBindingPushTask task = new UnBindingPushTask(context, url, l);
        // Unlike binding, no device id, user id or channel is passed to the task here.
        task.execute();
    }

    private class BindingPushTask extends HttpPostAsyncTask {

        private Context context;
        private OnBPushListener listener;

        public BindingPushTask(Context context, String url, OnBPushListener listener) {
            super(url);
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Base-class handling runs first, then the listener is notified.
            super.onPostExecute(json);
            // A null result counts as a failed binding.
            if (json == null) {
                if (listener != null) listener.onComplete(false, "绑定失败");
            }
            else {
                try {
                    // The response must carry a boolean "success" key. If it is missing or not a
                    // boolean, the listener is told the binding failed.
                    boolean success = json.getBoolean("success");
                    if (success) {
                        if (listener != null) listener.onComplete(success, "绑定成功");
                    }
                    else {
                        if (listener != null) listener.onComplete(success, "绑定失败");
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response is reported the same way as an explicit false from the
                    // server.
                    if (listener != null) listener.onComplete(false, "绑定失败");
                }
            }
        }
    }


    private class UnBindingPushTask extends HttpPostAsyncTask {

        private Context context;
        private OnBPushListener listener;

        public UnBindingPushTask(Context context, String url, OnBPushListener listener) {
            super(url);
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            // A null result counts as a failed unbinding.
            if (json == null) {
                if (listener != null) listener.onComplete(false, "解绑失败");
            }
            else {
                try {
                    // Same contract as binding: a missing or non-boolean "success" key reports a
                    // failure.
                    boolean success = json.getBoolean("success");
                    if (success) {
                        if (listener != null) listener.onComplete(success, "解绑成功");
                    }
                    else {
                        if (listener != null) listener.onComplete(success, "解绑失败");
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response is reported the same way as an explicit false from the
                    // server.
                    if (listener != null) listener.onComplete(false, "解绑失败");
                }
            }
        }
    }
}
