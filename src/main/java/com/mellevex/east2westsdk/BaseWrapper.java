package com.mellevex.east2westsdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * What a game calls on a channel; Wrapper hands out the channel's subclass.
 */
public abstract class BaseWrapper {

	public Activity mActivity;
	public Callback.CallbackListener mCallback;
	public String mUUid;
	// Request ids of the purchases started and not yet settled.
	private final Set<String> mRequestIds = new HashSet<String>();

	public void Initialise(Activity activity, Callback.CallbackListener callback) {
		mActivity = activity;
		mCallback = callback;
	}

	public abstract void login(Const.LoginType loginType);

	public abstract void exitGame();

	public void logout() {
		Logger.LOGI("logout", true);
	}

	public void purchase(ConfigProducts.Item item) {
		mRequestIds.add(item.sProductIndex);
	}

	public void removeRequestId(String requestId) {
		mRequestIds.remove(requestId);
	}

	public void onPause() {
		Logger.LOGI("onPause", true);
	}

	public void onResume() {
		Logger.LOGI("onResume", true);
	}

	public void onDestroy() {
		Logger.LOGI("onDestroy", true);
	}
}
