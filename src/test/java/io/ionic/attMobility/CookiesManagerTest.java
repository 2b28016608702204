/*
 * Drives the CookiesManager plug-in through Page.call and checks both its answers and their effect
 * on the WebView cookie store and the prefs file. Each test starts on a fresh app with EDS=token42
 * set for the login site. Answers read as the status name, then the JSON message, so booleans
 * arrive as quoted strings. The auto-login calls read what storeAutoLoginInfo saved, so those
 * tests call it first.
 */
package io.ionic.attMobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookiesManagerTest {
	private static final String SITE = "https://login.example.com";

	private Page page;

	@Before
	public void startWithLoginCookie() {
		page = new Page();
		// The name EDS and the value token42 are what the later assertions look for.
		CookieManager.getInstance().setCookie(SITE, "EDS=token42");
	}

	private String call(String action, String rawArgs) {
		return page.call("CookiesManager", action, rawArgs);
	}

	@Test
	public void clearRemovesAllCookies() {
		assertEquals("OK \"OK\"", call("clear", "[]"));
		assertNull(CookieManager.getInstance().getCookie(SITE));
	}

	@Test
	public void existsLooksForTheCookieOfTheDomain() {
		// exists takes [url, cookie name] and is true only for a cookie set on that URL: a missing
		// name or another host gives false.
		assertEquals("OK \"true\"", call("exists", "[\"" + SITE + "\",\"EDS\"]"));
		assertEquals("OK \"false\"", call("exists", "[\"" + SITE + "\",\"SID\"]"));
		assertEquals("OK \"false\"", call("exists", "[\"https://other.example.com\",\"EDS\"]"));
	}

	@Test
	public void isAutoLoginSupported() {
		assertEquals("OK \"true\"", call("isAutoLoginSupported", "[]"));
	}

	@Test
	public void storeAutoLoginInfoKeepsTheCookieEncryptedAndEmptiesIt() {
		// Arguments are [user, cookie name, url]; afterwards the value must not appear readable in
		// prefs, and the cookie stays with an empty value.
		assertEquals("OK \"true\"", call("storeAutoLoginInfo", "[\"alice\",\"EDS\",\"" + SITE + "\"]"));
		assertFalse(page.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getAll().toString().contains("token42"));
		assertEquals("EDS=", CookieManager.getInstance().getCookie(SITE));
	}

	@Test
	public void autoLoginInfoKeepsACookieLongerThanOneRsaBlock() {
		// With a 2048-bit key one PKCS#1 block carries at most 256 - 11 = 245 bytes, so a
		// 300-character value needs more than one block.
		String token = "t".repeat(300);
		CookieManager.getInstance().setCookie(SITE, "EDS=" + token);
		assertEquals("OK \"true\"", call("storeAutoLoginInfo", "[\"alice\",\"EDS\",\"" + SITE + "\"]"));
		assertEquals("OK \"EDS=" + token + "\"", call("autoLoginInfoAsCookie", "[\"alice\"]"));
	}

	@Test
	public void storeAutoLoginInfoNeedsTheCookie() {
		// No SID cookie is set, so storing fails and leaves nothing for canAutoLogin.
		assertEquals("OK \"false\"", call("storeAutoLoginInfo", "[\"alice\",\"SID\",\"" + SITE + "\"]"));
		assertEquals("OK \"false\"", call("canAutoLogin", "[\"alice\"]"));
	}

	@Test
	public void canAutoLoginOnlyForTheStoredUser() {
		call("storeAutoLoginInfo", "[\"alice\",\"EDS\",\"" + SITE + "\"]");
		assertEquals("OK \"true\"", call("canAutoLogin", "[\"alice\"]"));
		assertEquals("OK \"false\"", call("canAutoLogin", "[\"bob\"]"));
	}

	@Test
	public void autoLoginInfoAsCookieOnlyForTheStoredUser() {
		call("storeAutoLoginInfo", "[\"alice\",\"EDS\",\"" + SITE + "\"]");
		assertEquals("OK \"EDS=token42\"", call("autoLoginInfoAsCookie", "[\"alice\"]"));
		// Another user gets an empty string, not an error.
		assertEquals("OK \"\"", call("autoLoginInfoAsCookie", "[\"bob\"]"));
	}

	@Test
	public void addAutoLoginCookieRestoresTheStoredCookie() {
		call("storeAutoLoginInfo", "[\"alice\",\"EDS\",\"" + SITE + "\"]");
		// Clearing first means the EDS cookie checked below can only come from the stored info;
		// for bob nothing is added.
		call("clear", "[]");
		assertEquals("OK \"false\"", call("addAutoLoginCookie", "[\"bob\",\"" + SITE + "\"]"));
		assertEquals("OK \"true\"", call("addAutoLoginCookie", "[\"alice\",\"" + SITE + "\"]"));
		assertEquals("EDS=token42", CookieManager.getInstance().getCookie(SITE));
	}

	@Test
	public void clearAutoLoginInfoForgetsTheUser() {
		call("storeAutoLoginInfo", "[\"alice\",\"EDS\",\"" + SITE + "\"]");
		assertEquals("OK \"true\"", call("clearAutoLoginInfo", "[\"alice\"]"));
		assertEquals("OK \"false\"", call("canAutoLogin", "[\"alice\"]"));
	}
}
