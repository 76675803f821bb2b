/*
 * Drives each call of Wrapper.getInstance() against UCGameSdk and GameServer. It watches the
 * results through a recording listener, the "e2w" log tag, toasts and ShadowProcess. One
 * GameServer serves the whole class: the first setUp starts it on LoginURL's port, and stopServer
 * closes it. Each test gets a new activity and re-initialises the shared wrapper with its own
 * queue. Other tests post UCGameSdk events directly to reach the wrapper's receiver paths without
 * any real SDK screen.
 */
package com.mellevex.east2westsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;

import cn.gundam.sdk.shell.open.UCOrientation;
import cn.uc.gamesdk.UCGameSdk;

import gameserver.GameServer;

import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The game's calls through Wrapper.getInstance(), against the SDK and game server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WrapperTest {
	/**
	 * Static and started only once, because a second HttpServer bound to the same port would fail
	 * with a BindException.
	 */
	private static GameServer server;
	private Activity activity;
	/**
	 * JUnit builds a new instance for each test, so every test starts with an empty queue.
	 */
	private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<String>();

	/** Records each callback as one line. */
	static Callback.CallbackListener recorder(final BlockingQueue<String> callbacks) {
		return new Callback.CallbackListener() {
			public void onLoginSuccessCallBack(String payload) {
				callbacks.add("login " + payload);
			}

			public void onLoginFailedCallBack() {
				callbacks.add("login failed");
			}

			public void onPurchaseSuccessCallBack(Const.GameItem item) {
				callbacks.add("paid " + item.cpOrderID + " " + item.index);
			}

			public void onPurchaseFailedCallBack(Const.GameItem item) {
				callbacks.add("unpaid " + item.cpOrderID + " " + item.index);
			}
		};
	}

	/** The next callback within 5 s, running meanwhile what other threads post to the UI thread. */
	static String nextCallback(BlockingQueue<String> callbacks) throws InterruptedException {
		// Makes 100 tries of a 50 ms poll, which gives at most 5 s. Each try idles the main looper
		// first, so work posted to the UI thread can produce its callback.
		for (int tries = 0; tries < 100; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			String callback = callbacks.poll(50, TimeUnit.MILLISECONDS);
			if (callback != null) {
				return callback;
			}
		}
		return null;
	}

	/** An item whose order and trade state go to server. */
	static ConfigProducts.Item item(GameServer server, String index) {
		ConfigProducts.Item item = new ConfigProducts.Item();
		item.sProductIndex = index;
		item.sProductName = "60 gems";
		item.sProductPrice = "6";
		item.sServerId = "1";
		item.sRequestOrderInfoURL = server.url("/order");
		item.sQueryTradeStateURL = server.url("/query");
		return item;
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		if (server == null) {
			server = new GameServer(new URL(ConfigParamEx.getInstance(activity).LoginURL).getPort(), "sign-key");
		}
		// Re-initialising for each test makes the shared wrapper report to this test's queue
		// rather than an earlier one.
		Wrapper.getInstance().Initialise(activity, recorder(callbacks));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static boolean logged(String prefix) {
		// Matches on the message prefix under "e2w", the tag Logger writes with.
		return ShadowLog.getLogsForTag("e2w").stream().anyMatch(log -> log.msg.startsWith(prefix));
	}

	@Test
	public void initialiseStartsTheSdkWithTheAssetsGameIdInLandscape() {
		// 123456 is the GameID from the parameter asset, and UCGameSdk keeps these parameters only
		// after an initSdk that succeeded.
		assertEquals(123456, UCGameSdk.defaultSdk().getGameParams().getGameId());
		assertEquals(UCOrientation.LANDSCAPE, UCGameSdk.defaultSdk().getGameParams().getOrientation());
		assertTrue(logged("init success"));
	}

	@Test
	public void initialiseOfflineToastsAndStartsNothing() {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline. Clearing the log drops the "init
		// success" line written by setUp.
		shadowOf(manager).setActiveNetworkInfo(null);
		ShadowLog.clear();

		Wrapper.getInstance().Initialise(activity, recorder(callbacks));

		assertEquals("网络连接失败！", ShadowToast.getTextOfLatestToast());
		assertFalse(logged("init success"));
	}

	@Test
	public void loginReportsTheAccountThatTheServerChecked() throws Exception {
		Wrapper.getInstance().login(Const.LoginType.LOGIN_HUAWEI_OPTIONAL);

		// The \1 backreference requires the uid to equal the digits after "player"; GameServer
		// builds nickName as "player" plus accountId.
		assertTrue(callbacks.poll(5, TimeUnit.SECONDS).matches("login \\{\"uname\":\"player(\\d+)\",\"uid\":\"\\1\"}"));
	}

	@Test
	public void loginRefusedByTheServerUnreadableOrFailedInTheSdk() throws Exception {
		// An empty sid makes GameServer reply "false". The wrapper only logs this and sends no
		// callback, which the next assertion checks.
		UCGameSdk.defaultSdk().post(4, "");
		assertTrue(logged("login checkout failed"));
		assertTrue(callbacks.isEmpty());

		ConfigParamEx config = ConfigParamEx.getInstance(activity);
		String loginURL = config.LoginURL;
		// LoginURL is restored right after the post, because ConfigParamEx is one shared instance
		// and later tests rely on the real login address.
		config.LoginURL = server.url("/query"); // JSON without "data"
		UCGameSdk.defaultSdk().post(4, "sid");
		config.LoginURL = loginURL;
		assertEquals("login failed", callbacks.poll(5, TimeUnit.SECONDS));

		UCGameSdk.defaultSdk().post(5, "cancelled");
		assertEquals("login failed", callbacks.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void logoutSignsInAgainAndAFailedOneIsToasted() throws Exception {
		Wrapper.getInstance().logout();
		assertTrue(callbacks.poll(5, TimeUnit.SECONDS).startsWith("login {"));

		// The wrapper answers this event only with the retry toast checked below, and the queue
		// receives nothing.
		UCGameSdk.defaultSdk().post(14, null);
		assertEquals("当前账号退出失败！请重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purchaseFailsUnpaidAndQueryTradeStateSucceedsOncePaid() throws Exception {
		ConfigProducts.Item item = item(server, "3");
		Wrapper.getInstance().purchase(item);
		assertFalse(logged("下单成功")); // the UI thread did not wait for the order request
		// UCGameSdk.pay posts 7 and then 8 with nothing paid, so the result is a failed purchase,
		// and its cpOrderID is null.
		assertEquals("unpaid null 3", nextCallback(callbacks));

		// This passes only if queryTradeState sends as out_trade_no the same order id that the
		// purchase stored in item.sCPOrderId.
		server.markPaid(item.sCPOrderId);
		Activityucweb wrapper = (Activityucweb) Wrapper.getInstance();
		wrapper.queryTradeState();
		assertEquals("paid " + item.sCPOrderId + " 3", callbacks.poll(5, TimeUnit.SECONDS));

		item.sQueryTradeStateURL = server.url("/order"); // JSON without "ret"
		wrapper.queryTradeState();
		assertEquals("unpaid null 3", callbacks.poll(5, TimeUnit.SECONDS));
		item.sQueryTradeStateURL = server.url("/none"); // not found: no JSON
		wrapper.queryTradeState();
		assertEquals("unpaid null 3", callbacks.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void orderReplyLackingAFieldFailsThePurchaseWithoutPay() throws Exception {
		// With a null index, GameServer's /order sees no itemID and replies with cpOrderId alone,
		// without the pay fields.
		ConfigProducts.Item item = item(server, null);
		Wrapper.getInstance().purchase(item);

		assertEquals("unpaid null null", nextCallback(callbacks));
		assertTrue(logged("[异常]"));
		assertFalse(logged("下单成功"));
	}

	@Test
	public void exitEndsTheProcessUnlessCanceled() {
		// After this event the process is not killed, while the exitGame path below, through event
		// 15, kills it.
		UCGameSdk.defaultSdk().post(16, null);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		Wrapper.getInstance().exitGame();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void onDestroyStopsTheEvents() throws Exception {
		BlockingQueue<String> own = new LinkedBlockingQueue<String>();
		// A second adapter with its own queue. After onDestroy, its receiver must stop getting
		// events while the shared wrapper's receiver still does.
		Activityucweb wrapper = new Activityucweb();
		wrapper.Initialise(activity, recorder(own));
		wrapper.onPause();
		wrapper.onResume();
		wrapper.onDestroy();

		UCGameSdk.defaultSdk().post(5, "cancelled");
		assertEquals("login failed", callbacks.poll(5, TimeUnit.SECONDS));
		assertNull(own.poll());
	}

	@Test
	public void md5IsLowercaseHex() {
		// "abc" is the usual MD5 test input, and the expected value is its digest as 32 lowercase
		// hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Activityucweb.md5("abc"));
	}
}
