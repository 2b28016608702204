/*
 * Exposes WebView cookie operations and one saved auto-login cookie to JavaScript as a Cordova
 * plugin. execute routes each action name to a private handler that answers through the
 * CallbackContext. storeAutoLoginInfo copies a "name=value" cookie into private preferences, with
 * the user name as the key and the cookie as the value, both encrypted by EncryptionUtils. It then
 * blanks that cookie in the WebView. canAutoLogin, autoLoginInfoAsCookie and addAutoLoginCookie
 * later decrypt that single entry to check it or restore it. initialize must run first, because it
 * sets mContext and creates the key pair that encode and decode read.
 */
package com.mellano.cookiemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class CookiesManager extends CordovaPlugin {
	private final String TAG = "CookiesManager";
	private Context mContext;
	/**
	 * Every write clears this file before putting its entry, so it holds at most one entry;
	 * readers treat any other count as no saved login.
	 */
	public static final String PREFS_NAME = "prefs";
	
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing cookies manager...");
        mContext = cordova.getActivity();
        // The key pair is only created on API 18 and above; below that, every auto-login handler
        // answers "false" before any encode or decode call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        	EncryptionUtils.init(mContext);
        else
        	Log.d(TAG, "Android version is below 4.3. Auto-login is not supported");
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Stays false only for an unrecognised action, which Cordova reports as an invalid action;
		// every handled action returns true and reports its outcome through the callback.
		boolean result = false;
        
		if ("clear".equals(action)) 
        {
			result = clearAllCookies(callbackContext);
        }
        else if ("exists".equals(action)) 
        {
            result = isCookieExists(args.getString(0), args.getString(1), callbackContext);
        }
        else if ("canAutoLogin".equals(action))
        {
			result = canAutoLogin(args.getString(0), callbackContext);
		}
		else if ("autoLoginInfoAsCookie".equals(action)) 
		{
			result = autoLoginInfoAsCookie(args.getString(0), callbackContext);
		}
		else if ("isAutoLoginSupported".equals(action)) 
		{
			result = isAutoLoginSupported(callbackContext);
		}
		else if ("storeAutoLoginInfo".equals(action)) 
		{
			// The argument order is user name, cookie name, domain, matching the parameters of
			// storeAutoLoginInfo.
			result = storeAutoLoginInfo(args.getString(0), args.getString(1), args.getString(2), callbackContext);
		}
		else if ("clearAutoLoginInfo".equals(action)) 
		{
			result = clearAutoLoginInfo(args.getString(0), callbackContext);
		}
		else if ("addAutoLoginCookie".equals(action)) 
		{
			result = addAutoLoginCookie(args.getString(0), args.getString(1), callbackContext);
		}
        return result;
    }
	
    private boolean clearAllCookies(final CallbackContext callbackContext)
	{
		Log.d(TAG, "Clearing cookies...");
		// This removes every cookie in the WebView, not only one domain's; the saved auto-login
		// entry in preferences is untouched.
		CookieManager.getInstance().removeAllCookie();
		callbackContext.success();
		return true;
	}
	
	private boolean isCookieExists(final String domain, final String cookieKey, final CallbackContext callbackContext){
		Log.d(TAG, "Looking for " + cookieKey + "@" + domain + " cookie...");
		
		boolean result = false;
		String cookie = CookieManager.getInstance().getCookie(domain);
		
		// contains() is a substring test over the whole cookie header, so the key "id" also
		// matches "sessionid=abc".
		if (cookie != null && cookie.contains(cookieKey)) 
		{
			result = true;	
		}
			
		// The answer is the string "true" or "false", not a JSON boolean.
		callbackContext.success(String.valueOf(result));
		return true;
	}
	private boolean isAutoLoginSupported(final CallbackContext callbackContext)
	{
		Log.d(TAG, "Checking whether auto-login is supported...");
		
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
        	Log.d(TAG, "Android version is below 4.3. Auto-login is not supported");
        	callbackContext.success("false");
		}
        else
        {
        	callbackContext.success("true");
        }

		return true;

	
	}
	
	private boolean storeAutoLoginInfo(final String userName, final String cookieKey, final String domain, final CallbackContext callbackContext)
	{
		Log.d(TAG, "Storing auto-login information...");
		boolean result = false;
		
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
        	Log.d(TAG, "Android version is below 4.3. Auto-login is not supported");
        	callbackContext.success("false");
		}
        else
        {
			String[] cookies;
			String edsCookieStr = ""; 
			CookieManager cookieMngr = CookieManager.getInstance();
			String cookieStr = cookieMngr.getCookie(domain);
			SharedPreferences.Editor prefsEditor; 

			if (cookieStr != null)
			{
				// The header looks like "a=1; sid=xyz", so splitting on "; " gives ["a=1",
				// "sid=xyz"], and the prefix "sid=" picks the whole pair "sid=xyz".
				cookies = cookieStr.split("; ");
				for(String c : cookies) 
				{
					if (c.startsWith(cookieKey + "="))			
					{
						edsCookieStr = c;	
						break;
					}
				}
			}
			
			// No matching cookie means nothing is written, and the reply is "false".
			if (edsCookieStr.isEmpty())
			{
				result = false;		
			}
			else
			{
				try
				{
					prefsEditor = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit(); 
					// clear() before putString keeps the file to exactly one entry, which
					// getCookieStr and canAutoLogin require; commit() writes synchronously before
					// the cookie is blanked.
					prefsEditor.clear().putString(EncryptionUtils.encode(userName), EncryptionUtils.encode(edsCookieStr)).commit();	
					// This runs only after encode and commit succeed, and it overwrites the cookie
					// with an empty value; if encode throws, the WebView cookie is left as it was
					// and the reply is "false".
					cookieMngr.setCookie(domain, cookieKey + "=");
					result = true;
				}
				catch (Exception ex)
				{
					Log.d(TAG, ex.getMessage());
				}
			}
			callbackContext.success(String.valueOf(result));
        }

		return true;

	}
	
	private boolean clearAutoLoginInfo(final String userName, final CallbackContext callbackContext)
	{
		Log.d(TAG, "Removing auto-login information...");
				
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
        	Log.d(TAG, "Android version is below 4.3. Auto-login is not supported");
        	callbackContext.success("false");
		}
        else
        {
			SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// This empties the whole file, so the login saved by storeAutoLoginInfo is gone
			// whatever user name was passed.
			editor.clear().commit();
        	callbackContext.success("true");
        }
		return true;
	}
	
	private boolean autoLoginInfoAsCookie(final String userName, final CallbackContext callbackContext)
	{
		Log.d(TAG, "Retrieving auto-login information...");
		
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
        	Log.d(TAG, "Android version is below 4.3. Auto-login is not supported");
        	callbackContext.success("false");
		}
        else
        {
			// The reply is the decrypted "name=value" pair, or "" when nothing matches the user
			// name.
			callbackContext.success(getCookieStr(userName));
        }
		return true;
		
	}
	
	/**
	 * Returns "" when there are zero or several entries, when the decrypted key differs from
	 * userName, or when decryption throws, so callers only need to test isEmpty().
	 */
	private String getCookieStr(String userName)
	{
		String result = "";
		
		try
		{
			SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			Map<String,?> keys = prefs.getAll();	
			
			if (keys.size() != 1)
				result = "";
			else
			{
				// With exactly one entry, index 0 of the key set and index 0 of the values belong
				// to the same pair.
				String[] encryptedKeys = keys.keySet().toArray(new String[1]);
				String key = EncryptionUtils.decode(encryptedKeys[0]);
		
				if (!key.equals(userName))
					result = "";
				else
				{
					String[] encryptedCookies = keys.values().toArray(new String[1]);
					result = EncryptionUtils.decode(encryptedCookies[0]);
				}
			}
		}
		catch (Exception ex)
		{
			Log.d(TAG, ex.getMessage());
			result = "";
		}
		
		return result;
	}
	
	private boolean addAutoLoginCookie(final String userName, final String domain, final CallbackContext callbackContext)
	{
		Log.d(TAG, "Adding auto-login cookie...");

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
        	Log.d(TAG, "Android version is below 4.3. Auto-login is not supported");
        	callbackContext.success("false");
		}
        else
        {
        	boolean result = false;
			String cookie = getCookieStr(userName);
			
			if (!cookie.isEmpty())
			{
				CookieManager cookieMngr = CookieManager.getInstance();
				// Passing the stored "name=value" string puts the blanked cookie back for this
				// domain.
				cookieMngr.setCookie(domain, cookie);
				result = true;
			}
			
			callbackContext.success(String.valueOf(result));
        }
		return true;
	}
	
	private boolean canAutoLogin(final String userName, final CallbackContext callbackContext)
	{
		Log.d(TAG, "Looking for auto-login information...");
		boolean result = false;
		
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
        	Log.d(TAG, "Android version is below 4.3. Auto-login is not supported");
        	callbackContext.success("false");
		}
        else
        {
			try
			{
				SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				Map<String,?> keys = prefs.getAll();				
				// Unlike getCookieStr, this only decrypts the key and never the cookie value, so a
				// value that would fail to decode still answers "true".
				if (keys.size() != 1)
					result = false;
				else
				{
					String[] encryptedKeys = keys.keySet().toArray(new String[1]);
					String key = EncryptionUtils.decode(encryptedKeys[0]);
					result = key.equals(userName);
				}
			}
			catch (Exception ex)
			{
				result = false;
				Log.d(TAG, ex.getMessage());
			}
			
			callbackContext.success(String.valueOf(result));
	    }
		
        return true;
	}
}
