package digital.lindwurm.propphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsBridgeServesPageAndLoadsPropLink() throws Exception {
        final WebApp app = new WebApp();
        final Bridge bridge = app.activity.getBridge();
        // The bridge exists once setup finishes, and it has loaded the local origin.
        assertNotNull(bridge);
        assertEquals("https://localhost", app.page.getLastLoadedUrl());
        assertNotNull(bridge.getPlugin("PropLink"));

        // The WebView asks for the loaded URL with its root path.
        final String page = serve(bridge.getWebView(), app.page.getLastLoadedUrl() + "/");
        // The page text is the assertion message, so a failure shows what was served.
        assertTrue(page, page.contains("<title>PropPhone</title>"));
        // Prints a one-line summary of the start for the test output.
        System.out.println("PropPhone started: bridge at " + app.page.getLastLoadedUrl()
                + ", page served (" + page.length() + " chars), plugin "
                + bridge.getPlugin("PropLink").getId() + " loaded");
    }

    @Test
    public void getInfoReportsDeviceAndBluetooth() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter(context)).setEnabled(true);
        shadowOf(adapter(context)).setIsMultipleAdvertisementSupported(false);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        final WebApp app = new WebApp();

        final JSONObject info = app.resolve("getInfo", "{}");
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("androidVersion"));
        // getInfo reports the SDK level the sandbox runs at, 35 here.
        assertEquals(35, info.getInt("sdk"));
        assertTrue(info.getBoolean("bluetoothOn"));
        // No multi-advertisement, but an advertiser: supported.
        assertTrue(info.getBoolean("advertisingSupported"));
        assertTrue(info.getBoolean("proximitySensor"));
        // Compared with whatever the platform reports, so the test holds with or without a
        // vibrator.
        assertEquals(context.getSystemService(Vibrator.class).hasVibrator(), info.getBoolean("vibrator"));
    }

    @Test
    public void getInfoAdvertisingNeedsTheBleFeatureAndIsAssumedWhileOff() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        shadowOf(adapter(context)).setEnabled(false);
        final WebApp app = new WebApp();

        // The feature is switched after start and between calls; with the adapter off, advertising
        // is assumed while BLE is present and denied once it is not.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        JSONObject info = app.resolve("getInfo", "{}");
        assertFalse(info.getBoolean("bluetoothOn"));
        assertTrue(info.getBoolean("advertisingSupported"));
        // No proximity sensor was added in this sandbox.
        assertFalse(info.getBoolean("proximitySensor"));

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        info = app.resolve("getInfo", "{}");
        assertFalse(info.getBoolean("advertisingSupported"));
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    // Asks the bridge's web view client for a URL, as the WebView does when the page loads.
    private static String serve(WebView webView, String url) throws Exception {
        // A main-frame GET with no headers, as the page's first load would send it.
        final WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The response stream is read to its end and closed by try-with-resources, then decoded as
        // UTF-8.
        final WebResourceResponse response =
                shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }
}
