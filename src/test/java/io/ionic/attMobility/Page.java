package io.ionic.attMobility;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.robolectric.Robolectric;

import device.AndroidKeyStoreProvider;

/**
 * Plays the part of the app's page: starts MainActivity on a device that has its security providers,
 * then calls the plug-ins as cordova.exec does.
 */
final class Page {
	final MainActivity activity;
	final PluginManager plugins;

	Page() {
		// The providers go in before the activity starts, as a device has them from boot.
		AndroidKeyStoreProvider.install();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		plugins = ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager();
	}

	/** What the page's callback gets for the call, or what PluginManager.exec reports instead: status, then message. */
	String call(String service, String action, String rawArgs) {
		CordovaPlugin plugin = plugins.getPlugin(service);
		// Stays CLASS_NOT_FOUND_EXCEPTION when no plug-in has that service name, and also when a
		// plug-in accepts the action but never sends a result.
		final PluginResult[] result = { new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION) };
		// Only the last result sent is kept.
		CallbackContext callbackContext = new CallbackContext(service + "." + action, null) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				result[0] = pluginResult;
			}
		};
		try {
			// execute returning false means the plug-in does not know the action.
			if (plugin != null && !plugin.execute(action, rawArgs, callbackContext))
				result[0] = new PluginResult(PluginResult.Status.INVALID_ACTION);
		} catch (JSONException e) {
			result[0] = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		// Status name by ordinal, then the message as JSON, e.g. OK "true".
		return PluginResult.Status.values()[result[0].getStatus()] + " " + result[0].getMessage();
	}
}
