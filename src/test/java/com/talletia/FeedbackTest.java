/*
 * Drives the feedback screen under Robolectric, starting from the main screen. The test clicks the
 * fifth menu row and follows the started intent into the feedback activity. It then sends three
 * text replies and checks the list rows and their time headers. Last, a pull-up gesture starts a
 * sync. The send button's enabled state follows the input box. After each click the test idles the
 * main looper so posted work reaches the list adapter before the count is read.
 */
package com.talletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talletia.Talletia.FeedbackActivity;
import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.view.pullToRefresh.PullToRefreshListView;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Reply;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Test
	public void feedbackMenuOpensAConversationThatSendsOnlyText() {
		// launchToMain gives a controller, and get() returns the running main activity whose menu
		// is clicked next.
		MainActivity main = AppStart.launchToMain().get();
		ListView menu = (ListView) main.findViewById(R.id.activity_main_menu);
		// Position 4 is zero-based, so this is the fifth menu row. The click only records an
		// intent, which the next line turns into a live activity.
		shadowOf(menu).performItemClick(4);
		FeedbackActivity feedback = AppStart.follow(FeedbackActivity.class, shadowOf(main).getNextStartedActivity()).get();
		assertEquals("意见反馈", ((TextView) feedback.findViewById(R.id.content_title)).getText().toString());

		EditText content = (EditText) feedback.findViewById(R.id.activity_feedback_content);
		View send = feedback.findViewById(R.id.activity_feedback_send_btn);
		// A text of only spaces must still leave send disabled, so blank input counts as empty.
		content.setText("   ");
		assertFalse(send.isEnabled());
		PullToRefreshListView pull = (PullToRefreshListView) feedback.findViewById(R.id.activity_feedback_list);
		ListView list = pull.getRefreshableView();
		String[] replies = { "车座太硬", "地图加载慢", "希望加夜间模式" };
		for (int i = 0; i < replies.length; i++) {
			content.setText(replies[i]);
			assertTrue(send.isEnabled());
			send.performClick();
			// Each send clears the box, and a cleared box disables the button again, ready for the
			// next iteration's setText.
			assertEquals("", content.getText().toString());
			assertFalse(send.isEnabled());
			// Idling runs posted work so the reply lands in the adapter; without it the count
			// below would fall short of 3.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, list.getAdapter().getCount());
		// the last reply came eleven minutes after the one before
		List<Reply> sent = new FeedbackAgent(feedback).getDefaultConversation().getReplyList();
		// The offset is 11 * 60 * 1000 = 660000 ms. The check below relies on the adapter reading
		// these same Reply objects, since getView is called without any refresh.
		sent.get(2).created_at = sent.get(1).created_at + 11 * 60 * 1000;
		// Expected header per row: the first row shows one and the second, sent right after it,
		// shows none. The third shows one again after the 660000 ms gap set above.
		int[] headers = { View.VISIBLE, View.GONE, View.VISIBLE };
		for (int i = 0; i < replies.length; i++) {
			// A null convertView makes getView build a fresh row each time, so no recycled state
			// carries between checks.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(replies[i], ((TextView) row.findViewById(R.id.item_feedback_reply_content)).getText().toString());
			assertEquals(View.VISIBLE, row.findViewById(R.id.item_feedback_reply_user_avatar).getVisibility());
			assertEquals(headers[i], row.findViewById(R.id.item_feedback_reply_ctime).getVisibility());
		}

		// pulling up at the end syncs the conversation
		long now = SystemClock.uptimeMillis();
		// Each step is {action, y} with x fixed at 100: press at 300, drag to 250 and then to 50,
		// and release at 50. The finger moves 250 px upward in all.
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 250 },
				{ MotionEvent.ACTION_MOVE, 50 }, { MotionEvent.ACTION_UP, 50 } }) {
			// All events share 'now' as down time and event time, so only the positions shape the
			// gesture.
			pull.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 100, step[1], 0));
		}
		// The progress view is found under the pull view's third child; it must show while the
		// sync runs, and idling the looper lets the sync finish and hide it.
		View progress = pull.getChildAt(2).findViewById(R.id.pull_to_refresh_progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, progress.getVisibility());
	}
}
