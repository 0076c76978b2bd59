/*
 * Checks that BPushManager.bindingPush answers its listener only when it has a user id. Each
 * callback is recorded as "success msg" in answers, and bindings are read back from a local
 * BackendServer that is started before each test and stopped after it.
 */
package com.brireria.baby.baidupush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackendServer;

import com.brireria.baby.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BPushManagerTest {

	private BackendServer backend;
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> answers = new ArrayList<String>();
	private final BPushManager.OnBPushListener listener = new BPushManager.OnBPushListener() {
		@Override
		public void onComplete(boolean success, String msg) {
			// Joining the flag and message lets a whole run of callbacks be compared as one list
			// string, for example "[false 绑定失败]".
			answers.add(success + " " + msg);
		}
	};

	@Before
	public void setUp() throws Exception {
		backend = new BackendServer();
		backend.start();
	}

	@After
	public void tearDown() {
		if (backend != null) {
			backend.stop();
		}
	}

	/** No user id: no request and no answer; backend down: false 绑定失败. */
	@Test
	public void noUserAnswersNothingAndBackendDownFails() throws Exception {
		new BPushManager().bindingPush(context, null, "channel-8", listener);
		new BPushManager().bindingPush(context, "", "channel-8", listener);
		// The checks run only after Tasks.settle, so an answer made by background work would
		// already be in the list.
		Tasks.settle();
		assertTrue(answers.isEmpty());
		// Both null and "" count as no user id: neither reaches the backend.
		assertTrue(backend.getBindings().isEmpty());

		backend.stop();
		// Clearing the field keeps tearDown from stopping the same server a second time.
		backend = null;
		new BPushManager().bindingPush(context, "user-8", "channel-8", listener);
		Tasks.settle();
		assertEquals("[false 绑定失败]", answers.toString());
	}
}
