// Stand-in for the attribution SDK: its servers can't be reached here, so each measurement builds
// the request the SDK would send, logs it and hands it to the listener as the result.
package com.tune;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Tune {
    private static Tune instance;

    private final String conversionKey;

    /**
     * The kept values, each under the name of the member that gave it.
     */
    private final JSONObject values = new JSONObject();

    private TuneListener listener;

    private Tune(String advertiserId, String conversionKey) {
        this.conversionKey = conversionKey;
        keep("advertiserId", advertiserId);
    }

    public static Tune init(Context context, String advertiserId, String conversionKey) {
        instance = new Tune(advertiserId, conversionKey);
        return instance;
    }

    /**
     * @return Returns the instance made by init(), or null before it.
     */
    public static Tune getInstance() {
        return instance;
    }

    static JSONObject put(JSONObject object, String name, Object value) {
        try {
            return object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void keep(String member, Object value) {
        put(values, member, value);
    }

    public void setPluginName(String pluginName) {
        keep("pluginName", pluginName);
    }

    public void setDebugMode(boolean debugMode) {
        keep("debugMode", debugMode);
    }

    public void setExistingUser(boolean existingUser) {
        keep("existingUser", existingUser);
    }

    public void setPackageName(String packageName) {
        keep("packageName", packageName);
    }

    public void setShouldAutoCollectDeviceLocation(boolean autoCollect) {
        keep("shouldAutoCollectDeviceLocation", autoCollect);
    }

    public void setUserId(String userId) {
        keep("userId", userId);
    }

    public void setReferralUrl(String url) {
        keep("referralUrl", url);
    }

    /**
     * Takes the data URI of the activity's intent, where it has one, as the referral URL.
     */
    public void setReferralSources(Activity activity) {
        Uri data = activity.getIntent().getData();
        if (data != null) {
            setReferralUrl(data.toString());
        }
    }

    public void setListener(TuneListener listener) {
        this.listener = listener;
    }

    public void measureSession() {
        measure("session", true);
    }

    public void measureEvent(String eventName) {
        measureEvent(new TuneEvent(eventName));
    }

    public void measureEvent(TuneEvent event) {
        measure("event", event.values);
    }

    /**
     * Builds the request from the kept values and the measured thing, and hands it to the listener;
     * without an advertiser id or a conversion key the request fails.
     */
    private void measure(String measured, Object value) {
        JSONObject request;
        try {
            request = put(new JSONObject(values.toString()), measured, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Log.d("TUNE", "request: " + request);
        if (listener == null) {
            return;
        }
        String missing = values.optString("advertiserId").isEmpty() ? "advertiserId"
                : conversionKey.isEmpty() ? "conversionKey" : null;
        if (missing == null) {
            listener.didSucceedWithData(request);
        } else {
            listener.didFailWithError(put(new JSONObject(), "missing", missing));
        }
    }

    /**
     * This stand-in keeps no record of ad clicks: the deferred deep link it holds for this device
     * is the system property tune.deferredDeeplink.
     */
    public void checkForDeferredDeeplink(TuneDeeplinkListener listener) {
        String deeplink = System.getProperty("tune.deferredDeeplink");
        if (deeplink != null) {
            listener.didReceiveDeeplink(deeplink);
        } else {
            listener.didFailDeeplink("no deferred deep link for this device");
        }
    }
}
