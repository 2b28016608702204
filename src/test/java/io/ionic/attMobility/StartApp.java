package io.ionic.attMobility;

import android.webkit.CookieManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (out of the default test run): starts the app, then reads the calls of the
 * file that -Dcalls names, one a line, "Service action JSON-array" or "cookie URL VALUE".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		Page page = new Page();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// At most three parts, so the JSON array or cookie value may hold spaces.
			String[] call = line.trim().split(" ", 3);
			// Blank and short lines are skipped.
			if (call.length < 3)
				continue;
			if ("cookie".equals(call[0])) {
				// Cookie lines go straight to the CookieManager, past the plug-ins.
				CookieManager.getInstance().setCookie(call[1], call[2]);
				System.out.println(line + " -> set");
			} else
				System.out.println(line + " -> " + page.call(call[0], call[1], call[2]));
		}
	}
}
