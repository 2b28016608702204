/*
 * Checks that KeyManager's store keeps a value under a key name only in encrypted form in the
 * prefs file, and that retrieve gives it back for that key name alone. Each test starts a fresh
 * app through Page.
 */
package io.ionic.attMobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyManagerTest {

	@Test
	public void storeKeepsOnlyCiphertextAndRetrieveGivesTheValueBack() {
		Page page = new Page();
		assertEquals("OK \"OK\"", page.call("KeyManager", "store", "[\"alice\",\"\",\"s3cret\"]"));
		Map<String, ?> prefs = page.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getAll();
		// store leaves exactly one entry, which holds neither the key name nor the value in plain
		// text.
		assertEquals(1, prefs.size());
		assertFalse(prefs.toString().contains("alice"));
		assertFalse(prefs.toString().contains("s3cret"));
		assertEquals("OK \"s3cret\"", page.call("KeyManager", "retrieve", "[\"alice\"]"));
	}

	@Test
	public void storeAndRetrieveAValueLongerThanOneRsaBlock() {
		Page page = new Page();
		// 300 characters exceed one RSA block, so the round trip covers values longer than a
		// single block.
		String token = "t".repeat(300);
		assertEquals("OK \"OK\"", page.call("KeyManager", "store", "[\"alice\",\"\",\"" + token + "\"]"));
		assertEquals("OK \"" + token + "\"", page.call("KeyManager", "retrieve", "[\"alice\"]"));
	}

	@Test
	public void retrieveRefusesAnotherKey() {
		Page page = new Page();
		page.call("KeyManager", "store", "[\"alice\",\"\",\"s3cret\"]");
		assertEquals("ERROR \"Stored key does not match given key\"", page.call("KeyManager", "retrieve", "[\"bob\"]"));
	}

	@Test
	public void removeLeavesNothingToRetrieve() {
		Page page = new Page();
		page.call("KeyManager", "store", "[\"alice\",\"\",\"s3cret\"]");
		assertEquals("OK \"OK\"", page.call("KeyManager", "remove", "[\"alice\"]"));
		// With the entry removed, retrieve reports the file as corrupted rather than answering
		// with an empty value.
		assertEquals("ERROR \"Preference file is corrupted, there should be only one entry.\"",
				page.call("KeyManager", "retrieve", "[\"alice\"]"));
	}
}
