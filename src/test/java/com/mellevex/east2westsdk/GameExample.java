/*
 * Plays one session in the order a game would. The application hooks load the configuration, and
 * then the wrapper is initialised with a listener that records callbacks. After that it logs in,
 * buys an item, logs out, passes through pause, resume and exit, and prints each callback as it
 * arrives. The GameServer is started on the port of the configured LoginURL so that the wrapper's
 * requests reach it.
 */
package com.mellevex.east2westsdk;

import android.app.Activity;
import android.os.Process;

import gameserver.GameServer;

import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * The game's part, with Robolectric as its Android host and the stand-ins of stubs/ behind it:
 * mvn -B -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void play() throws Exception {
		// The game's Application
		WrapperApp.getInstance().attachBaseContext(RuntimeEnvironment.getApplication());
		// Both hooks run before anything reads ConfigParamEx, so LoginURL below already holds the
		// asset's value.
		WrapperApp.getInstance().Initialise(RuntimeEnvironment.getApplication());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// "sign-key" is the key GameServer signs its order replies with.
		GameServer server = new GameServer(new URL(ConfigParamEx.getInstance(activity).LoginURL).getPort(), "sign-key");
		BlockingQueue<String> callbacks = new LinkedBlockingQueue<String>();
		BaseWrapper wrapper = Wrapper.getInstance();
		wrapper.Initialise(activity, WrapperTest.recorder(callbacks));

		wrapper.login(Const.LoginType.LOGIN_HUAWEI_OPTIONAL);
		System.out.println("callback: " + callbacks.poll(5, TimeUnit.SECONDS));

		wrapper.purchase(WrapperTest.item(server, "1"));
		// This uses nextCallback rather than poll because the purchase result is posted to the
		// main looper, which has to be idled before it can run.
		System.out.println("callback: " + WrapperTest.nextCallback(callbacks));

		wrapper.logout();
		System.out.println("callback: " + callbacks.poll(5, TimeUnit.SECONDS));

		wrapper.onPause();
		wrapper.onResume();
		wrapper.exitGame();
		// Under Robolectric, ShadowProcess records a kill of this pid instead of ending the test
		// JVM, so the run goes on to onDestroy.
		System.out.println("process asked to end: " + ShadowProcess.wasKilled(Process.myPid()));
		wrapper.onDestroy();
		// Frees the port so that a later run can bind it again.
		server.stop();
	}
}
