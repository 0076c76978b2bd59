/*
 * Checks the server for a newer build of this app, downloads the package and hands it to the
 * system installer. getNewVersion stores the Context every later step uses and starts
 * GetVersionTask; when the server's version_code is higher than the installed one, WiFi triggers a
 * silent download followed by an install prompt, while other networks prompt first, then download
 * with a progress dialog and install directly. UpgradeTask streams the file on a background
 * thread, a Timer posts progress each second, and stop ends the read loop. installApk only opens
 * packages matching this app's name and signatures.
 */
package com.brireria.baby;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brireria.baby.jsbridge.WVJBWebView;
import com.brireria.baby.net.HttpGetAsyncTask;
import com.brireria.baby.util.FileManager;
import com.brireria.baby.util.NetworkUtil;
import com.brireria.baby.view.ProgressDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionManager {


    /**
     * Set only by getNewVersion; installApk, hasSameSignature and setProgressDialog read it, so
     * getNewVersion must run before any of them.
     */
    private Context context;

    private String       mDescription;
    private String       mDownloadUrl;
    private String       mFileName = "baby.apk";
    /**
     * Set by the download to where the package is written; while it is still empty, installApk
     * finds no file and does nothing.
     */
    private String       mFilePath = "";
    private ProgressDialog mUpgradeProgressDialog;
    /**
     * Written by stop on the UI thread and read by the download loop on another thread; volatile
     * makes the write visible to the loop.
     */
    private volatile boolean stop;
    /**
     * Created only for downloads that show progress; whichever of stop, the handler's finally
     * block or onPostExecute runs first cancels and clears it, each checking for null.
     */
    private Timer   mTimer;



    public void getNewVersion(Context context) {
        this.context = context;
        String url = String.format("%sclient", "http://api.photoapp.example/");
        Map<String, String> params = new HashMap<String, String>();
        // The query asks for the android mobile client entry; GetVersionTask.onPostExecute parses
        // the reply.
        params.put("query", "{\"platform\":\"android\",\"type\":\"mobile\"}");
        GetVersionTask task = new GetVersionTask(context,url);
        task.execute(params);
    }

    /**
     * isDownload tells the OK button whether the package is already on disk: true installs
     * mFilePath, false starts a visible download that installs itself when done. Cancel just
     * closes the dialog, and setCancelable(false) keeps the back key from dismissing it.
     */
    private void showVersionDialog(Context context, String description, boolean isDownload) {
        View view = LayoutInflater.from(context).inflate(R.layout.soft_update, null);
        TextView textView = (TextView) view.findViewById(R.id.descriptionTV);
        textView.setText(description);
        final boolean isDown = isDownload;
        // 构建对话框
        Dialog dialog = new AlertDialog.Builder(context).setTitle("软件升级")
                .setView(view).setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(isDown){
                            VersionManager.this.installApk(mFilePath);
                        }
                        else{
                            UpgradeTask task = new UpgradeTask(context,mDownloadUrl, true, true);
                            task.execute();
                        }

                    }
                }).setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setCancelable(false).create();// 创建

        // 显示对话框
        dialog.show();
    }

    /**
     * Opens the system installer through an ACTION_VIEW intent with the package archive MIME type;
     * a missing file or a failed signature check does nothing, with no message.
     */
    private void installApk(String path) {
        File apkFile = new File(path);
        if (apkFile.exists() && hasSameSignature(apkFile)) {
            Uri  uri      = Uri.fromFile(apkFile);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(installIntent);
        }
    }

    /**
     * Accepts the file only if it parses as a package, carries signatures, has this app's package
     * name and has a signature array equal, element by element in the same order, to the installed
     * app's; any missing piece or lookup failure returns false.
     */
    private boolean hasSameSignature(File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private class GetVersionTask extends HttpGetAsyncTask{


        private Context context;
        private WVJBWebView.WVJBResponseCallback callback;
        public GetVersionTask(Context context,String url) {
            super(url);
            this.context = context;
        }

        /**
         * Only the first data entry is read; getInt and getString throw if version_code, url or
         * description is missing, which skips the check. With installed versionCode 12 and server
         * version_code 13 an update starts; 13 against 13 does nothing.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            if(result != null) {
                try {
                    boolean success = result.getBoolean("success");
                    if (success) {
                        JSONArray dataArray = result.getJSONArray("data");
                        if (dataArray != null) {
                            if (dataArray.length() > 0) {
                                JSONObject obj = dataArray.getJSONObject(0);
                                int webVersion = obj.getInt("version_code");
                                mDownloadUrl = obj.getString("url");
                                mDescription = obj.getString("description");
                                int localVersion = 0;
                                try {
                                    PackageManager manager = context.getPackageManager();
                                    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                                    localVersion = info.versionCode;

                                    if (localVersion < webVersion) {
                                        // WiFi下静默下载，否则先询问用户
                                        if (NetworkUtil
                                                .getInstance(context)
                                                .isWifiConnected(
                                                        context)) {
                                            // Silent download with no progress dialog and no auto
                                            // install, so success ends in showVersionDialog with
                                            // isDownload true.
                                            UpgradeTask task = new UpgradeTask(context,
                                                    mDownloadUrl, false, false);
                                            task.execute();
                                        } else {
                                            showVersionDialog(context, mDescription, false);
                                        }
                                    }

                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Downloads url to a file and reports whether every announced byte arrived. mShowProgress adds
     * the dialog and timer; mAutoInstall chooses between installing at once and asking first.
     */
    private class UpgradeTask extends AsyncTask<Integer, Integer, Boolean> {

        private String url;
        private Context mContext;
        /**
         * Bytes written so far; the timer publishes it and onProgressUpdate reads it directly from
         * this field.
         */
        private int  hasRead;
        /**
         * Content length from the response; a negative value means the server did not send one.
         */
        private long total;
        private boolean mShowProgress;
        private boolean mAutoInstall;

        public UpgradeTask(Context context,String url, boolean show, boolean autoInstall) {
            this.mContext = context;
            this.url = url;
            this.mShowProgress = show;
            this.mAutoInstall = autoInstall;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A Stop pressed during an earlier download does not end this one.
            stop = false;
            if (mShowProgress) {
                setProgressDialog();
                mTimer = new Timer();
            }

        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            // Read timeout is 20 s and connect timeout 10 s; a timeout surfaces as an IOException,
            // caught below, and the task returns false.
            HttpClient httpClient = new DefaultHttpClient();
            HttpParams param      = httpClient.getParams();
            param.setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
            param.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
            HttpGet httpGet      = new HttpGet(url);
            try {
                return httpClient.execute(httpGet, new ResponseHandler<Boolean>() {
                    @Override
                    public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                        // Any status other than 200 returns false before a file is opened, so
                        // nothing is written.
                        if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                            return false;
                        } else {
                            BufferedOutputStream bufferedOutputStream = null;
                            InputStream inputStream = null;
                            total = response.getEntity().getContentLength();
                            try {
                                inputStream = response.getEntity().getContent();
                                // With external storage mounted the package goes under
                                // FileManager.APK_PATH; otherwise it goes to the app's private
                                // files directory under the same name.
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    mFilePath = FileManager.APK_PATH + "/" + mFileName;
                                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(mFilePath));
                                } else {
                                    mFilePath = mContext.getFilesDir() + "/" + mFileName;
                                    bufferedOutputStream = new BufferedOutputStream(mContext.openFileOutput(mFileName, Context.MODE_PRIVATE));
                                }

                                byte[] buf = new byte[8192];
                                int len;

                                // Scheduling under the same monitor as stop means a Stop that
                                // already cleared mTimer leaves nothing to schedule; the first
                                // tick fires at once, then one each second.
                                synchronized (VersionManager.this) {
                                    if (mTimer != null) {
                                        mTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                publishProgress(hasRead);
                                            }
                                        }, 0, 1000);
                                    }
                                }
                                // The loop ends at end of stream, on Stop, or when the thread is
                                // interrupted; Thread.interrupted also clears the interrupt flag.
                                while (!Thread.interrupted() && !stop) {
                                    len = inputStream.read(buf);
                                    if (len == -1) {
                                        break;
                                    }
                                    bufferedOutputStream.write(buf, 0, len);
                                    hasRead += len;
                                }

                                // Success means the byte count matches the announced length. A
                                // stopped download falls short, and an unknown length leaves total
                                // negative so it never matches; both return false. With total
                                // 5242880, a Stop after 3145728 bytes gives false and no install.
                                return hasRead == total;
                            } finally {
                                if (inputStream != null) {
                                    inputStream.close();
                                }

                                if (bufferedOutputStream != null) {
                                    bufferedOutputStream.close();
                                }

                                // The timer is cancelled in finally, so progress ticks end even
                                // when the read throws. Stop on the UI thread takes the same lock.
                                synchronized (VersionManager.this) {
                                    if (mTimer != null) {
                                        mTimer.cancel();
                                        mTimer = null;
                                    }
                                }
                            }
                        }
                    }
                });
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached only after a caught exception; false skips both the install and the prompt.
            return false;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mShowProgress) {
                // Uses the fields rather than the published value; total is cast to int, so -1
                // stays -1 for the unknown-length case.
                showDownloadProgress((int) total, hasRead);
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (mShowProgress) {
                mUpgradeProgressDialog.dismiss();
                // A non-200 answer or a failed connection never reaches the handler's finally.
                // The download thread is done here, and Stop runs on this thread too.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }

            // mAutoInstall is true only for the download the user started from the dialog, which
            // installs straight away; the silent WiFi download asks first.
            if (aBoolean) {
                if (mAutoInstall) {
                    installApk(mFilePath);
                }
                else {
                    showVersionDialog(mContext,mDescription,true);
                }
            }
        }
    }

    /**
     * Builds and shows the dialog for a visible UpgradeTask; the formatter turns 2621440 and
     * 5242880 bytes into 2.50MB/5.00MB, and the Stop button calls stop.
     */
    private void setProgressDialog() {
        mUpgradeProgressDialog = new ProgressDialog(context);
        // It starts indeterminate until a known total arrives.
        mUpgradeProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 水平进度条
        mUpgradeProgressDialog.setIndeterminate(true);
        mUpgradeProgressDialog.setMessage("软件下载");
        mUpgradeProgressDialog.setCancelable(false);
        mUpgradeProgressDialog.setProgressNumberFormatter(new ProgressDialog.Formatter() {
            @Override
            public String format(int hasRead, int total) {
                return String.format("%.2fMB/%.2fMB", hasRead / 1024.0 / 1024.0, total / 1024.0 / 1024.0);
            }
        });
        mUpgradeProgressDialog.setButton("停止", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stop();
            }
        });

        mUpgradeProgressDialog.setCancelable(false);
        mUpgradeProgressDialog.show();
    }

    /**
     * Runs on the UI thread when Stop is pressed; synchronized on the manager so it cannot cancel
     * mTimer while the download thread is scheduling on it or cancelling it.
     */
    private synchronized void stop() {
        // This flag belongs to the manager, not the task; the next download clears it when it starts.
        stop = true;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * With a known total, the first call switches to a determinate bar and fixes max to total, and
     * later calls only move progress. With total -1, max is reset to hasRead on every tick. Does
     * nothing if the dialog is missing or closed.
     */
    private void showDownloadProgress(int total, int hasRead) {
        if (mUpgradeProgressDialog != null && mUpgradeProgressDialog.isShowing()) {
            // 文件大小未知时使用不确定进度
            if (total == -1) {
                mUpgradeProgressDialog.setIndeterminate(true);
                mUpgradeProgressDialog.setMax(hasRead);
            } else {
                if (mUpgradeProgressDialog.isIndeterminate()) {
                    mUpgradeProgressDialog.setIndeterminate(false);
                    mUpgradeProgressDialog.setMessage("软件下载");
                    mUpgradeProgressDialog.setMax(total);
                }
            }
            mUpgradeProgressDialog.setProgress(hasRead);
        }
    }

}
