package digital.lindwurm.propphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import digital.lindwurm.propphone.stubs.AdvertiserStandIn;
import digital.lindwurm.propphone.stubs.GattServerStandIn;
import digital.lindwurm.propphone.stubs.WebViewStandIn;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the started MainActivity as its web app does: each call is a message posted to the
 * bridge's "androidBridge" interface, and every reply and event is read back from the scripts the
 * bridge sends to the page.
 */
final class WebApp {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebViewStandIn page;
    private final MessageHandler bridge;
    private int nextId = 0;

    WebApp() {
        // The stand-ins' static answers live as long as the sandbox: each start begins from theirs.
        GattServerStandIn.reset();
        AdvertiserStandIn.reset();
        // The device's WebView provider, which Bridge checks for its minimum version.
        final PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(provider);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = Shadow.extract(activity.getBridge().getWebView());
        bridge = (MessageHandler) page.getJavascriptInterface("androidBridge");
        idle();
    }

    /** Calls a PropLink method and returns its reply ({success, data} or {success:false, error}), or null while pending. */
    JSONObject call(String method, String options) {
        final String id = send(method, options);
        idle();
        final List<JSONObject> replies = replies(id);
        return replies.isEmpty() ? null : replies.get(0);
    }

    /** Like call, for a method that resolves: its data. */
    JSONObject resolve(String method, String options) {
        final JSONObject reply = call(method, options);
        if (reply == null || !reply.optBoolean("success")) {
            throw new AssertionError(method + " did not resolve: " + reply);
        }
        return reply.optJSONObject("data");
    }

    /** The error code of a call that rejects. */
    String rejectCode(String method, String options) {
        final JSONObject reply = call(method, options);
        if (reply == null || reply.optBoolean("success")) {
            throw new AssertionError(method + " did not reject: " + reply);
        }
        final JSONObject error = reply.optJSONObject("error");
        return error.has("code") ? error.optString("code") : error.optString("message");
    }

    /** Posts a PropLink call without running what it queues; returns its callback id for replies. */
    String send(String method, String options) {
        final String id = "call" + (++nextId);
        bridge.postMessage(message(id, method, options));
        return id;
    }

    /** Adds a listener for a PropLink event, as the web app's addListener does. */
    void listen(String event) {
        post("event-" + event, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** The data of every event of that name since listen. */
    List<JSONObject> events(String event) {
        final List<JSONObject> out = new ArrayList<>();
        for (JSONObject reply : replies("event-" + event)) {
            final JSONObject data = reply.optJSONObject("data");
            if (data != null) out.add(data);
        }
        return out;
    }

    /** Replies sent to the page for that callback id, in order. */
    List<JSONObject> replies(String callbackId) {
        final List<JSONObject> out = new ArrayList<>();
        for (String script : page.scripts) {
            if (!script.startsWith(FROM_NATIVE)) continue;
            try {
                final JSONObject reply = new JSONObject(
                        script.substring(FROM_NATIVE.length(), script.length() - 1));
                if (callbackId.equals(reply.optString("callbackId"))) out.add(reply);
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }
        return out;
    }

    /** Runs what the plugin thread and the main looper have queued, a few rounds. */
    void idle() {
        for (int round = 0; round < 4; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void post(String callbackId, String method, String options) {
        bridge.postMessage(message(callbackId, method, options));
        idle();
    }

    private static String message(String callbackId, String method, String options) {
        return "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"PropLink\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options
                + ",\"type\":\"message\"}";
    }
}
