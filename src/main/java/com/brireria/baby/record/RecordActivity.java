/*
 * Records microphone audio under a time-stamped WAV name, lets the user replay it, and hands it
 * back to the calling activity as a JSON result. Start and stop clicks drive the shared
 * AudioRecord through clsOscilloscope and toggle the buttons through setIsRecord. Stopping also
 * fixes the duration. On submit, the JSON either carries the local path directly or, when the
 * Upload extra is set, comes from a background WebFileTask that posts the file and returns the
 * server's data object. The recorder and the player are created up front and released in
 * onDestroy.
 */
package com.brireria.baby.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;

import com.brireria.baby.R;
import com.brireria.baby.net.Download;
import com.brireria.baby.util.MD5Util;
import com.brireria.baby.util.Utils;
import com.brireria.baby.view.ProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordActivity extends Activity implements View.OnClickListener {
	private static final String TAG="RecordActivity";
	private Button stopButton, startButton, nextButton, playButton, backButton;
	private SurfaceView energy;
	private Chronometer timer; //计时器
	private ProgressDialog dialog;
	private String fileName;
	/**
	 * Cancellation flag that WebFileTask reads between upload steps; stop sets it true and each
	 * new task's constructor resets it to false.
	 */
	private Boolean stopBuild;
	/**
	 * Read from the Upload intent extra; it chooses between returning the local path at once and
	 * uploading first.
	 */
	public boolean mUpload;
	/**
	 * Whole seconds of the last recording, set only when stop is clicked and sent with the result.
	 */
	private int duration;
	private MediaRecorder mMediaRecorder;
	public static String UPLOAD_KEY="Upload";
	/**
	 * A single player is reused for every replay and is reset before each new data source.
	 */
	private MediaPlayer mPlayer = new MediaPlayer();
	
	private boolean isRecord;
	private WebFileTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);
		mUpload=getIntent().getBooleanExtra(UPLOAD_KEY, false);
		stopButton = (Button) findViewById(R.id.stop);
		startButton = (Button) findViewById(R.id.start);
		playButton = (Button) findViewById(R.id.play);
		nextButton = (Button) findViewById(R.id.submit);
		backButton = (Button) findViewById(R.id.goback);
		energy = (SurfaceView) findViewById(R.id.music_record);
		timer = (Chronometer) findViewById(R.id.time);

		stopButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		// The buffer size is the platform minimum for 44100 Hz stereo 16-bit PCM; the same value
		// goes to the recorder and to clsOscilloscope.Start.
		recBufSize = AudioRecord.getMinBufferSize(frequency,
				channelConfiguration, audioEncoding);
		// One recorder serves the activity's whole lifetime and is reused by every start; it is
		// released only in onDestroy.
		audioRecord = new AudioRecord(
				MediaRecorder.AudioSource.MIC, frequency,
				channelConfiguration, audioEncoding, recBufSize);

		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(2);

		// Starts in the idle state: start is visible, stop is hidden, and play and submit are
		// enabled.
		setIsRecord(false);
		timer.setBase(SystemClock.elapsedRealtime());

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Stops the chronometer when replay reaches its end.
				timer.stop();
			}
		});
		
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener for it.
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stop: // 停止录制
			// The elapsed time is rounded up to whole seconds; 2900 ms gives 3.
			duration=(int) Math.ceil((SystemClock.elapsedRealtime() - timer.getBase())/1000.0);
			setIsRecord(false);
			stopRecording();
			break;
		case R.id.start: // 开始录制
			setIsRecord(true);
			startRecording();
			break;
		case R.id.play: // 回播
			try {
				// reset is needed before setDataSource on a player that was already used; it
				// replays the file named at the last start.
				mPlayer.reset();
				mPlayer.setDataSource(U.DATA_DIRECTORY + "/" + fileName);
				mPlayer.prepare();
				mPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
		case R.id.submit: // 提交录音
			String path=U.DATA_DIRECTORY + "/" + fileName;
			// Without the Upload extra, the result carries the local path with local set to true;
			// otherwise the task uploads and returns the server's data with local set to false.
			if(!mUpload){
				try {
					JSONObject json=new JSONObject();
					json.put("path", path);
					json.put("duration", duration);
					json.put("local", true);
					
					// Reuses the launching intent as the result and adds the JSON under the file
					// key.
					Intent data=getIntent();
					data.putExtra("file", json.toString());
					this.setResult(RESULT_OK, data);
					this.finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				webFileExecute(this, path, duration);
			}
			break;
		case R.id.goback: // 返回
			finish();
			break;
		}
	}
	private void startRecording() {
		if (!U.sdCardExists()) { // 无SD卡的处理
			startButton.setText("开始录音");
			startButton.setEnabled(true);
		} else {
			// Halts any replay before capture begins.
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			timer.setBase(SystemClock.elapsedRealtime());
			timer.start();
			// HH is the 24-hour clock, so a morning and an evening recording of the same day get
			// different names.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd_HHmmss");
			fileName=sdf.format(new Date(System.currentTimeMillis()))+".wav";
			// The baseline is half the surface height, so a 400 px view gives 200.
			clsOscilloscope.baseLine = energy.getHeight() / 2;
			clsOscilloscope.Start(audioRecord, recBufSize, energy, mPaint,
					fileName);
		}
	}

	private void stopRecording() {
		clsOscilloscope.Stop();
	}
	/**
	 * Keeps play and submit disabled while recording, so the file cannot be replayed or submitted
	 * before stop sets duration.
	 */
	private void setIsRecord(boolean isRecord) {
		this.isRecord = isRecord;
		if (isRecord) {
			startButton.setVisibility(View.GONE);
			stopButton.setVisibility(View.VISIBLE);
			playButton.setEnabled(false);
			playButton.setBackgroundDrawable(getResources().getDrawable(
					R.mipmap.play_disable));
			nextButton.setEnabled(false);
			nextButton.setBackgroundDrawable(getResources().getDrawable(
					R.mipmap.next_disable));
		} else {
			startButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.GONE);
			playButton.setEnabled(true);
			playButton.setBackgroundDrawable(getResources().getDrawable(
					R.mipmap.play_normal));
			nextButton.setEnabled(true);
			nextButton.setBackgroundDrawable(getResources().getDrawable(
					R.mipmap.next_normal));
		}
	}
	@Override
	protected void onDestroy() {
		// Stops capture before the recorder and the player are released so the activity does not
		// leave the recorder running.
		clsOscilloscope.Stop();
		audioRecord.release();
		timer.stop();
		if(mPlayer!=null)
			mPlayer.release();
		super.onDestroy();
	}
	
	/**
	 * Creates a new task for each submit; mTask keeps the latest one so that stop can cancel it.
	 */
	public void webFileExecute(Context context, String path, int duration) {
		mTask = new WebFileTask(context, path, duration);
		mTask.execute();

	}

	/**
	 * The flag is set first so that a running task sees it at its next check; the task is then
	 * cancelled with interruption and dropped.
	 */
	public void stop(Context context) {
		stopBuild = true;
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}private class WebFileTask extends AsyncTask<Void, Integer, Void> {
		private String mPath;
		private int mDuration;
		private JSONObject mFileJson;
		private int currentIndex;
		private Context context; 

		public WebFileTask(Context context, String path, int duration) {
			mPath = path;
			mDuration=duration;
			// Resets the shared flag, so a stop aimed at an earlier task does not block this one.
			stopBuild = false;
			// Keeps the application context rather than the activity for use on the background
			// thread.
			this.context = context.getApplicationContext();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(RecordActivity.this);
			dialog.setMessage("请稍等");
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (!stopBuild) {
					uploadSrcFile(context);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// mFileJson is set only after a successful upload; otherwise the dialog closes and the
			// activity stays open.
			if (mFileJson != null) {
					String json=mFileJson.toString();
					Intent data=getIntent();
					data.putExtra("file",json);
					RecordActivity.this.setResult(RESULT_OK, data);
					RecordActivity.this.finish();
			}
		}

		private boolean uploadSrcFile(Context context)throws JSONException {
			boolean success = false;
			String url = String.format("%sfile",
					"http://app.recorder.example/");
			if (!stopBuild) {
				File file = new File(mPath);
				// The upload uses the file returned by Utils.getTempFile for the recording, and
				// nothing is sent if that file does not exist.
				File tmpFile = Utils.getTempFile(file);
				if(tmpFile.exists()) {				
					// The MD5 is computed over the recording itself, while the length and the
					// uploaded body come from the temp file.
					String md5 = MD5Util.toFileMD5(file.getAbsolutePath());
					// Checks the flag again after hashing, which can take a while on a long
					// recording.
					if (stopBuild) {
						return false;
					}
					
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("length", Long.toString(tmpFile.length()));
					param.put("md5", md5);
					String json = Download.getResponseForPostFile(url, param, tmpFile).getResult();
					// An empty response, or a stop during the request, leaves success false and
					// mFileJson null.
					if(!TextUtils.isEmpty(json) && !stopBuild) {
						JSONObject jo = new JSONObject(json);
						boolean result_success = jo.getBoolean("success");
						if(result_success) {
							// deleteOnExit only schedules removal for when the VM exits.
							tmpFile.deleteOnExit();
							mFileJson = jo.optJSONObject("data");
							// Marks the result as held by the server, the counterpart of the local
							// flag on the non-upload path.
							mFileJson.put("local", false);
							success = true;
						}
					}
				}
			}
			return success;
		}

	}
    
    
    /**
     * 44100 Hz stereo 16-bit PCM comes to 44100 × 2 × 2 = 176400 bytes per second.
     */
    static final int frequency = 44100;
    static final int channelConfiguration = AudioFormat.CHANNEL_IN_STEREO;
    static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    int recBufSize;
    AudioRecord audioRecord;

    Paint mPaint;

    /**
     * Runs the capture through Start and Stop; it is shared by startRecording, stopRecording and
     * onDestroy.
     */
    private ClsOscilloscope clsOscilloscope = new ClsOscilloscope();
}
