/*
 * Tests that Login opens the Prelogin pages and the Dashboard opens the Instructions pages until
 * the user swipes through them. After one swipe the pages screen finishes a little later. A stored
 * flag then marks the pages as shown, and opening the same screen again no longer starts them.
 * swipeLeft feeds a synthetic touch sequence to the pager, and tapLink fires a text's first
 * clickable span.
 */
package com.pellaria.chrysler.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.studio.data.SharedStorage;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.account.AccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pages Login and the Dashboard open until they have been paged through. */
@RunWith(RobolectricTestRunner.class)
public class InstructionsTest {

	/** A finger sweeping from right to left across the pager. */
	static void swipeLeft(View pager) {
		// All events share the down time t, and each later event's time is offset from it.
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves of 50 px each, 10 ms apart, take the finger from x 300 to 50, a 250 px
			// leftward sweep.
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 50, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, y, 0));
		Host.settle(0);
	}

	static void tapLink(Activity activity, int id) {
		TextView text = (TextView) activity.findViewById(id);
		((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
	}

	@Test
	public void loginOpensPreloginUntilPagedToTheEnd() throws Exception {
		// The device location is set before Login opens.
		Host.device(Host.LAT, Host.LNG);
		// Takes what Login opened with the Prelogin action and starts it as InstructionsActivity.
		Activity pages = Host.start(InstructionsActivity.class, Host.opened(Host.open(AccountActivity.class, "Login"), "Prelogin"));
		assertTrue(Host.screen(pages).contains(pages.getString(R.string.intro_text_1)));
		tapLink(pages, R.id.txt_intro_1);
		Intent site = shadowOf(pages).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.benefits-program.example", site.getDataString());
		swipeLeft(pages.findViewById(R.id.wrapper));
		// Finishing does not happen during the swipe itself. It happens only once 100 ms have been
		// settled.
		assertFalse(pages.isFinishing());
		Host.settle(100);
		assertTrue(pages.isFinishing());
		assertTrue(SharedStorage.getBoolean(pages, "prelogin_screen_shown", false));
		// Once prelogin_screen_shown is stored, a new Login opens no Prelogin screen.
		assertNull(Host.opened(Host.open(AccountActivity.class, "Login"), "Prelogin"));
	}

	@Test
	public void dashboardOpensInstructionsUntilPagedToTheEnd() throws Exception {
		// This test sets no stored flags, so the Dashboard opens Instructions.
		Host.signIn("carlos.ruiz@correo.example", "Motor1234");
		Activity pages = Host.start(InstructionsActivity.class, Host.opened(Host.open(StartActivity.class, "Dashboard"), "Instructions"));
		swipeLeft(pages.findViewById(R.id.wrapper));
		Host.settle(100);
		assertTrue(pages.isFinishing());
		assertNull(Host.opened(Host.open(StartActivity.class, "Dashboard"), "Instructions"));
	}
}
