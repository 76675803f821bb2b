package com.mellevex.east2westsdk;

import android.app.Application;
import android.content.Context;

/**
 * What the game's Application forwards to a channel; WrapperApp hands out the channel's subclass.
 */
public class BaseApplication {

	public void Initialise(Application application) {
		ConfigParamEx.getInstance(application);
	}

	public void attachBaseContext(Context base) {
		Logger.LOGI("attachBaseContext", true);
	}
}
