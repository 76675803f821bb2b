/*
 * Checks two things about ConfigParamEx. The application hooks must fill it from the parameter
 * asset. A missing asset, or a missing key in an external JSON, must leave the fields null instead
 * of throwing.
 */
package com.mellevex.east2westsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigParamExTest {

	@Test
	public void applicationHookReadsTheParameterAsset() throws Exception {
		// Clears the singleton through reflection so that Initialise has to build a new one from
		// the asset, and the object read back below is that one.
		Field instance = ConfigParamEx.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Application application = RuntimeEnvironment.getApplication();

		WrapperApp.getInstance().attachBaseContext(application);
		WrapperApp.getInstance().Initialise(application);

		ConfigParamEx config = (ConfigParamEx) instance.get(null);
		assertEquals("123456", config.GameID);
		assertEquals("e2w-local-api-key", config.ApiKey);
		assertEquals("http://127.0.0.1:18765/query", config.PayCheckURL);
		assertEquals("http://127.0.0.1:18765/login", config.LoginURL);
	}

	@Test
	public void missingAssetOrKeyIsOnlyLogged() {
		ConfigParamEx config = new ConfigParamEx((Application) null);
		assertNull(config.GameID);

		// The parameters sit under the "UC-web" object. PayCheckURL is absent there, so it stays
		// null while GameID takes "7".
		config.setExternalParam("{\"UC-web\":{\"ApiKey\":\"k\",\"GameID\":\"7\",\"LoginURL\":\"u\"}}");
		assertEquals("7", config.GameID);
		assertNull(config.PayCheckURL);
		assertNull(config.LoginURL);
	}
}
