package com.brireria.baby.record;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioRecord;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records 16-bit stereo PCM at 44100 Hz from an AudioRecord into a WAV file on a thread of its own
 * and draws each buffer as a wave around baseLine on a SurfaceView.
 */
public class ClsOscilloscope {
	private static final int RATE = 44100;
	private static final int CHANNELS = 2;
	/**
	 * 44100 samples × 2 channels × 2 bytes = 176400 bytes per second.
	 */
	private static final int BYTE_RATE = RATE * CHANNELS * 2;

	/** Y coordinate of the wave's zero line. */
	public int baseLine;

	private volatile boolean mRecording;
	private Thread mThread;
	private AudioRecord mAudioRecord;
	private RandomAccessFile mFile;
	private long mDataLen;

	public void Start(final AudioRecord audioRecord, int recBufSize, final SurfaceView sfv,
			final Paint mPaint, String fileName) {
		try {
			File file = new File(U.DATA_DIRECTORY + "/" + fileName);
			file.getParentFile().mkdirs();
			mFile = new RandomAccessFile(file, "rw");
			mFile.setLength(0);
			// A header with length 0 is written first so the PCM starts at byte 44. Stop rewrites
			// the header with the real length.
			mFile.write(header(0));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		mAudioRecord = audioRecord;
		mDataLen = 0;
		// recBufSize counts bytes and each 16-bit sample takes two, so 4096 bytes gives 2048
		// shorts.
		final short[] buf = new short[recBufSize / 2];
		audioRecord.startRecording();
		mRecording = true;
		mThread = new Thread() {
			@Override
			public void run() {
				// WAV stores samples little-endian, whatever the device's byte order.
				ByteBuffer bytes = ByteBuffer.allocate(buf.length * 2).order(ByteOrder.LITTLE_ENDIAN);
				try {
					while (mRecording) {
						int n = audioRecord.read(buf, 0, buf.length);
						// A negative count is an error code. The loop ends, and Stop still
						// completes the header.
						if (n < 0) {
							break;
						}
						bytes.clear();
						bytes.asShortBuffer().put(buf, 0, n);
						mFile.write(bytes.array(), 0, n * 2);
						// Only this thread writes mDataLen. Stop reads it after join(), which
						// makes the final value visible.
						mDataLen += n * 2;
						draw(sfv, mPaint, buf, n);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		mThread.start();
	}

	/** Ends the recording and completes the WAV header; does nothing when not recording. */
	public void Stop() {
		if (!mRecording) {
			return;
		}
		mRecording = false;
		try {
			// The thread must finish its last write before the header is rewritten at offset 0.
			mThread.join();
		} catch (InterruptedException e) {
		}
		mAudioRecord.stop();
		try {
			mFile.seek(0);
			// WAV sizes are 32-bit; at 176400 bytes per second the int holds about 3.4 hours.
			mFile.write(header((int) mDataLen));
			mFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void draw(SurfaceView sfv, Paint paint, short[] buf, int n) {
		Canvas canvas = sfv.getHolder().lockCanvas();
		if (canvas == null) {
			return;
		}
		canvas.drawColor(Color.BLACK);
		int width = canvas.getWidth();
		// One point per pixel, taken from the left channel.
		int step = Math.max(CHANNELS, n / Math.max(1, width) / CHANNELS * CHANNELS);
		// Maps the full range ±32768 to ±baseLine, so the wave spans 0 to 2×baseLine.
		float scale = baseLine / 32768f;
		float lastX = 0;
		float lastY = baseLine;
		for (int i = 0, x = 0; i < n && x < width; i += step, x++) {
			float y = baseLine - buf[i] * scale;
			canvas.drawLine(lastX, lastY, x, y, paint);
			lastX = x;
			lastY = y;
		}
		sfv.getHolder().unlockCanvasAndPost(canvas);
	}

	/** 44-byte RIFF/WAVE header for dataLen bytes of PCM. */
	private static byte[] header(int dataLen) {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file length minus 8: the 44-byte header minus 8 gives 36, plus the
		// data.
		b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) CHANNELS)
				.putInt(RATE).putInt(BYTE_RATE).putShort((short) (CHANNELS * 2)).putShort((short) 16);
		b.put("data".getBytes()).putInt(dataLen);
		return b.array();
	}
}
