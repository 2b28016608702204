/*
 * Keeps one key/value pair, encrypted with this package's EncryptionUtils, in private preferences,
 * exposed as a Cordova plugin. execute routes "store", "retrieve" and "remove" to handlers. store
 * encrypts both strings and replaces whatever was saved before. retrieve decrypts the saved key,
 * compares it with the requested one and returns the decrypted value. remove empties the file.
 * initialize must run first to set mContext and create the RSA key pair. Failures go to
 * callbackContext.error with a message, while the below-API-18 branches answer success("false").
 */
package com.mellano.keymanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class KeyManager extends CordovaPlugin {

	private final String TAG = "KeyManager";
	private Context mContext;

	public static final String PREFS_NAME = "prefs";

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.d(TAG, "Initializing KeyManager...");
		mContext = cordova.getActivity();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			EncryptionUtils.init(mContext);
		else
			Log.d(TAG, "Android version is below 4.3. Auto-login is not supported");
	}

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		boolean result = false;

		// Unrecognised actions leave result false, which Cordova reports as an invalid action.
		if ("retrieve".equals(action)) {
			result = retrieve(args.getString(0), callbackContext);
		} else if ("store".equals(action)) {
			// The value is read from argument index 2; index 1 is not read here.
			result = store(args.getString(0), args.getString(2), callbackContext);
		} else if ("remove".equals(action)) {
			result = remove(args.getString(0), callbackContext);
		}
		return result;
	}

	private boolean retrieve(final String key,	final CallbackContext callbackContext) {
	
		boolean success = true;
		String result = "";

		try {
			SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,	Context.MODE_PRIVATE);
			Map<String, ?> keys = prefs.getAll();
			// An empty file, such as before any store call, also takes this branch and gets the
			// corrupted-file message.
			if (keys.size() != 1) {
				result = "Preference file is corrupted, there should be only one entry.";
				success = false;
			} else {
				
				String[] encryptedKeys = keys.keySet().toArray(new String[1]);
				String storedKey = EncryptionUtils.decode(encryptedKeys[0]);
				if (storedKey == null || !storedKey.equals(key)) 
				{
					result = "Stored key does not match given key";
					success = false;
				}
				else
				{
					String[] encryptedValues = keys.values().toArray(new String[1]);
					// Only one entry exists, so the single value belongs to the key that just
					// matched.
					result = EncryptionUtils.decode(encryptedValues[0]);
					success = true;
				}
			}
		} catch (Exception ex) {
			Log.d(TAG, ex.getMessage());
			// The exception message becomes the error text sent to JavaScript.
			result = ex.getMessage();
			success = false;
		}
		
		if (success)
			callbackContext.success(result);
		else
			callbackContext.error(result);

		return true;
	}

	private boolean store(final String key, final String value, final CallbackContext callbackContext) {
		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.d(TAG,	"Android version is below 4.3. Auto-login is not supported");
			// Callers have to inspect the payload, since this path reports success with the string
			// "false".
			callbackContext.success("false");
		} 
		else 
		{
			try
			{
				// remove the previous key (if exists)
				SharedPreferences.Editor prefsEditor = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
				// clear() before putString keeps exactly one entry, which retrieve insists on.
				prefsEditor.clear().putString(EncryptionUtils.encode(key), EncryptionUtils.encode(value)).commit();
				callbackContext.success();		
			}
				catch (Exception ex)
			{
				Log.d(TAG, ex.getMessage());
				callbackContext.error(ex.getMessage());
			}
		}

		return true;

	}

	private boolean remove(final String key,	final CallbackContext callbackContext) {
		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.d(TAG,	"Android version is below 4.3. Auto-login is not supported");
			callbackContext.success("false");
		} else {
			
			try
			{
			SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Every entry is removed, whatever key was given.
			editor.clear().commit();
			callbackContext.success();
			}
			catch (Exception ex) 
			{
				Log.d(TAG, ex.getMessage());
				callbackContext.error(ex.getMessage());
			}

		}
		return true;
	}

}
