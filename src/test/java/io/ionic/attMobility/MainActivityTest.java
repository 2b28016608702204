/*
 * Checks that starting the app registers the CookiesManager and KeyManager plug-ins under those
 * service names with their own classes, and that an unknown service name gives null.
 */
package io.ionic.attMobility;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mellano.cookiemanager.CookiesManager;
import com.mellano.keymanager.KeyManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startRegistersBothPluginsFromConfigXml() {
		Page page = new Page();
		assertTrue(page.plugins.getPlugin("CookiesManager") instanceof CookiesManager);
		assertTrue(page.plugins.getPlugin("KeyManager") instanceof KeyManager);
		assertNull(page.plugins.getPlugin("Unknown"));
	}
}
