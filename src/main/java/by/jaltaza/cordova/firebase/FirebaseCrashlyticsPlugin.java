/*
 * Registers a Cordova plugin whose execute method handles no action: every call returns false, so
 * Cordova recognizes none.
 */
package by.jaltaza.cordova.firebase;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FirebaseCrashlyticsPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
