package com.brireria.baby;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Collection;

/** Waits for the app's AsyncTasks as a device runs them: on AsyncTask's serial executor, then the main looper. */
public class Tasks {

	/** Returns once the serial executor has no task running or waiting and the main looper has nothing due. */
	public static void settle() throws Exception {
		// Reads the private fields of the platform's serial executor: mActive is the running task
		// and mTasks the queue.
		Object serial = AsyncTask.SERIAL_EXECUTOR;
		Field active = serial.getClass().getDeclaredField("mActive");
		Field waiting = serial.getClass().getDeclaredField("mTasks");
		active.setAccessible(true);
		waiting.setAccessible(true);
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy;
			// The executor's execute and scheduleNext synchronize on it, so both fields are read
			// in one consistent state.
			synchronized (serial) {
				busy = active.get(serial) != null || !((Collection<?>) waiting.get(serial)).isEmpty();
			}
			// Both must hold in the same pass, because a finished task posts its result to the
			// main looper, where it may still be due.
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			Thread.sleep(5);
		}
		fail("background work still running");
	}
}
