/*
 * Application-side wrapper returned by WrapperApp; both overrides only call the base class.
 */
package com.mellevex.east2westsdk;

import android.app.Application;
import android.content.Context;

public class Applicationucweb extends BaseApplication {

	@Override
	public void Initialise(Application application) {
		super.Initialise(application);
	}
	
	@Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
	}
}
