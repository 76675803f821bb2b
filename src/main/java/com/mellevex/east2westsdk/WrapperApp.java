/*
 * Lazily creates one Applicationucweb and returns it as the shared BaseApplication on every call.
 */
package com.mellevex.east2westsdk;

public class WrapperApp {

	private static BaseApplication mInstance = null;
	
	public static BaseApplication getInstance() {
		
		if (mInstance == null) {
			mInstance = new Applicationucweb();
		}
		return mInstance;
	}
}
