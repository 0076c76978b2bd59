/*
 * Robolectric test of the voice recorder. The Microphone shadow replaces AudioRecord's native
 * calls: it reports a quarter-second minimum buffer and hands out a ramp signal no faster than
 * real time at 44100 Hz, stereo, 16-bit. The test records for about a second, stops, plays and
 * submits, then reads the WAV header field by field. Timestamps taken around the start and stop
 * clicks bound the data size from below and above.
 */
package com.brireria.baby.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;

import com.brireria.baby.Page;
import com.brireria.baby.R;
import com.brireria.baby.WebActivity;
import com.brireria.baby.util.FileManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordActivityTest.Microphone.class)
public class RecordActivityTest {

	/** A microphone as on a device: a frame-aligned minimum buffer (a quarter second), and a signal whose reads wait for the clock. */
	@Implements(AudioRecord.class)
	public static class Microphone {
		/**
		 * start is the wall time of the first read; handed counts the bytes delivered since then.
		 */
		private long start, handed;

		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
			// At 44100 Hz in stereo this is 44100 / 4 * 2 * 2 = 44100 bytes, a quarter second. The
			// buffer always holds whole 4-byte frames.
			return sampleRate / 4 * channelCount * 2;
		}

		@Implementation
		protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
			for (int i = 0; i < size; i++) {
				// Sample i is (short) (i * 331), so the second sample in the data chunk reads 331.
				data[offset + i] = (short) (i * 331);
			}
			if (handed == 0) {
				start = System.nanoTime();
			}
			handed += size * 2;
			// ahead is how many milliseconds the delivered audio runs ahead of the clock. For
			// example, a first read of 22050 shorts gives 44100 * 1000 / 176400 = 250 ms, so the
			// read sleeps about 250 ms.
			long ahead = handed * 1000 / BYTE_RATE - (System.nanoTime() - start) / 1000000;
			try {
				Thread.sleep(Math.max(0, ahead));
			} catch (InterruptedException e) {
			}
			return size;
		}
	}

	/**
	 * 44100 samples per second × 2 channels × 2 bytes.
	 */
	private static final int BYTE_RATE = 44100 * 4;

	private static String tag(ByteBuffer b) {
		byte[] text = new byte[4];
		b.get(text);
		return new String(text);
	}

	/** Record, stop, play, submit: a WAV of the recorded time is written, played and returned as "file". */
	@Test
	public void recordStopPlayAndSubmit() throws Exception {
		Page.mountStorage();
		Robolectric.buildActivity(WebActivity.class).setup();
		MediaPlayer[] player = new MediaPlayer[1];
		// Keeps the player the activity creates, so its data source and state can be checked after
		// play.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		// Every source reports a 1000 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();

		long t0 = System.nanoTime();
		record.findViewById(R.id.start).performClick();
		long t1 = System.nanoTime();
		// The real sleep lets the recording thread pull audio, and idleFor advances the main
		// looper's clock by the same span.
		Thread.sleep(1050);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
		long t2 = System.nanoTime();
		record.findViewById(R.id.stop).performClick();
		long t3 = System.nanoTime();
		record.findViewById(R.id.play).performClick();
		record.findViewById(R.id.submit).performClick();

		assertTrue(record.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
		JSONObject file = new JSONObject(shadowOf(record).getResultIntent().getStringExtra("file"));
		assertEquals(2, file.getInt("duration"));
		assertTrue(file.getBoolean("local"));
		File wav = new File(file.getString("path"));
		assertEquals(new File(FileManager.RECORD_PATH), wav.getParentFile());
		assertEquals(DataSource.toDataSource(wav.getPath()), shadowOf(player[0]).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());

		// WAV fields are little-endian.
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int length = b.remaining();
		assertEquals("RIFF", tag(b));
		// The RIFF size counts everything after its own 8-byte header.
		assertEquals(length - 8, b.getInt());
		assertEquals("WAVE", tag(b));
		assertEquals("fmt ", tag(b));
		assertEquals(16, b.getInt());
		// Format 1 is PCM. The fields that follow are 2 channels, the sample rate, the byte rate,
		// a block align of 4 bytes and 16 bits per sample.
		assertEquals(1, b.getShort());
		assertEquals(2, b.getShort());
		assertEquals(44100, b.getInt());
		assertEquals(BYTE_RATE, b.getInt());
		assertEquals(4, b.getShort());
		assertEquals(16, b.getShort());
		assertEquals("data", tag(b));
		int data = b.getInt();
		assertEquals(length - 44, data);
		// The data must end on a whole stereo frame.
		assertEquals(0, data % 4);
		// At least the audio that the clock allowed between the start click returning and the stop
		// click beginning.
		assertTrue(data + " bytes", data >= (t2 - t1) * BYTE_RATE / 1000000000L);
		// At most the time from just before start to just after stop, plus one recording buffer
		// that can still be in flight.
		assertTrue(data + " bytes", data <= (t3 - t0) * BYTE_RATE / 1000000000L + record.recBufSize);
		// Offset 46 is 44 header bytes plus one 2-byte sample, so it is the second sample.
		assertEquals(331, b.getShort(46));
	}
}
