/*
 * Tests that drive SplashActivity through Host under Robolectric, with the server started by
 * Host.device and no session unless a test logs in. Host.settle(2500) moves the main looper's
 * clock past the splash delay, and Host.next then starts whatever the splash launched. The tests
 * cover three behaviours: the Dashboard starts the intro only the first time, the session values
 * stored by login decide where the splash goes, and a splash destroyed before its delay launches
 * nothing.
 */
package com.pellaria.chrysler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.SharedStorage;
import com.pellaria.chrysler.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The intro the Dashboard opens once, and the splash's session rule. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/**
	 * Host.next returns null when the splash started nothing, so a failure here shows up as a
	 * NullPointerException rather than as an assertion failure.
	 */
	private static String afterSplash() throws Exception {
		Activity splash = Host.open(SplashActivity.class, "Index");
		Host.settle(2500);
		assertTrue(splash.isFinishing());
		return Host.next(splash).getIntent().getStringExtra("_action");
	}

	@Test
	public void dashboardOpensTheIntroOnceAndSkipClosesIt() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		API.login(Host.context(), "carlos.ruiz@correo.example", "Motor1234");
		// Host.opened skips the Dashboard's other started intents and returns the one whose action
		// is "Intro". That intent then starts SplashActivity, so the intro runs in the same way
		// the Dashboard would open it.
		Activity splash = Host.start(SplashActivity.class, Host.opened(Host.open(StartActivity.class, "Dashboard"), "Intro"));
		assertTrue(Host.screen(splash).contains(splash.getString(R.string.MAS_TARDE)));
		Host.tap(splash, R.id.btn_saltar);
		assertTrue(splash.isFinishing());
		// A second Dashboard opened after the skip must start no intro, which shows that skipping
		// recorded the intro as seen.
		assertNull(Host.opened(Host.open(StartActivity.class, "Dashboard"), "Intro"));
	}

	@Test
	public void splashGoesToDashboardOnlyWithATokenAndNoExpiredSession() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		// This walks four states. A fresh install goes to Login. After API.login, with no
		// session_key stored, it goes to Dashboard. An expiry one minute ahead still goes to
		// Dashboard, and one minute in the past goes back to Login.
		assertEquals("Login", afterSplash());
		API.login(Host.context(), "carlos.ruiz@correo.example", "Motor1234");
		assertEquals("Dashboard", afterSplash());
		SharedStorage.put(Host.context(), "session_key", System.currentTimeMillis() + 60000);
		assertEquals("Dashboard", afterSplash());
		SharedStorage.put(Host.context(), "session_key", System.currentTimeMillis() - 60000);
		assertEquals("Login", afterSplash());
	}

	@Test
	public void aSplashClosedBeforeItsDelayOpensNothing() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		// The controller is built directly instead of through Host.start, because Host.start
		// settles the looper right away. Building it directly lets the activity be finished and
		// destroyed before the delayed launch can run.
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
				DalmeriaActivity.actionIntent(Host.context(), SplashActivity.class, "Index")).setup();
		splash.get().finish();
		splash.pause().stop().destroy();
		Host.settle(2500);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
