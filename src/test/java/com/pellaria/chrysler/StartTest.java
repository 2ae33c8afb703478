package com.pellaria.chrysler;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.dalmeria.studio.Dispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app as the launcher starts it: Dispatcher, then the splash, then after 2500 ms the
 * screen it chooses; Login opens the prelogin pages on top until they are seen. Also the README
 * start command, which prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherLandsOnLoginOnAFreshInstall() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		Activity dispatcher = Host.start(Dispatcher.class, new Intent(Intent.ACTION_MAIN));
		Activity splash = Host.next(dispatcher);
		assertEquals(SplashActivity.class, splash.getClass());
		Host.settle(2500);
		Activity login = Host.next(splash);
		System.out.println(Host.screen(login));
		assertEquals("Login", login.getIntent().getStringExtra("_action"));
		assertEquals("Prelogin", Host.next(login).getIntent().getStringExtra("_action"));
	}
}
