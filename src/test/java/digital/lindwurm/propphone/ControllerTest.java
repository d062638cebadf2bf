/*
 * Exercises the PropLink controller role end to end through WebApp, which posts calls as the page
 * would and reads replies and events back from the scripts the bridge sends. Each test starts the
 * controller, then plays Bluetooth traffic into the GATT server callback of
 * GattServerStandIn.latest, the server the last start opened, and checks the events, responses and
 * notifications that come out. Callbacks and replies are queued on loopers, so a test calls
 * app.idle() after feeding callbacks and before reading events, and timed behaviour is driven with
 * idleFor on the main looper. setUp must listen for every event before a test acts, since events()
 * only sees what arrived after listen.
 */
package digital.lindwurm.propphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertisingSetCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import digital.lindwurm.propphone.stubs.AdvertiserStandIn;
import digital.lindwurm.propphone.stubs.GattServerStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /**
     * Both permissions are granted or denied together, and answerPermissionRequest returns results
     * for them in this same order.
     */
    private static final String[] BLUETOOTH = {
        Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT
    };

    private Context context;
    private BluetoothAdapter adapter;
    private WebApp app;
    /**
     * Field initializers run before setUp, so these devices come from the sandbox's default
     * adapter; their addresses are what deviceId reports back in events and notifications.
     */
    private final BluetoothDevice one = device("AA:BB:CC:DD:EE:01");
    private final BluetoothDevice two = device("AA:BB:CC:DD:EE:02");

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Bluetooth is on and both permissions are granted by default, so start() resolves at
        // once; tests that need another state change the shadows afterwards.
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH);
        app = new WebApp();
        // Listening first matters: events() returns only what arrived after listen, and the counts
        // asserted below rely on seeing every event from the start.
        for (String event : new String[] {"central", "mtu", "subscribed", "data", "adapter", "log"}) {
            app.listen(event);
        }
    }

    @Test
    public void ensureControllerPermissionsAsksAndRereadsTheAnswer() throws Exception {
        // With permissions already granted, the call resolves straight away and no permission
        // screen is launched.
        assertTrue(app.resolve("ensureControllerPermissions", "{}").getBoolean("granted"));
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BLUETOOTH);
        // Once the permissions are denied, the call stays pending (null) while the permission
        // request runs; it is this WebApp's second call, so its reply arrives under call2.
        assertNull(app.call("ensureControllerPermissions", "{}"));
        answerPermissionRequest(false);
        assertEquals("{\"granted\":false}", app.replies("call2").get(0).getJSONObject("data").toString());

        assertNull(app.call("ensureControllerPermissions", "{}"));
        // The grant is applied to the app before the answer arrives, so the state read after the
        // answer agrees with the granted result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH);
        answerPermissionRequest(true);
        assertTrue(app.replies("call3").get(0).getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void startControllerServesTheProfileAndResolvesWhenAdvertising() throws Exception {
        final GattServerStandIn server = start();
        final BluetoothGattService service = server.gattServer.getService(PropLinkPlugin.SERVICE);
        // The profile is one primary service: TO_PROP can be read and notified and carries a CCCD,
        // and FROM_PROP takes writes with or without response.
        assertEquals(BluetoothGattService.SERVICE_TYPE_PRIMARY, service.getType());
        final BluetoothGattCharacteristic toProp = service.getCharacteristic(PropLinkPlugin.TO_PROP);
        assertEquals(BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                toProp.getProperties());
        assertTrue(toProp.getDescriptor(PropLinkPlugin.CCCD) != null);
        assertEquals(BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                service.getCharacteristic(PropLinkPlugin.FROM_PROP).getProperties());
        // The advertisement carries only the service UUID, and exactly one advertising set runs
        // while the controller runs.
        final ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(adapter.getBluetoothLeAdvertiser());
        assertEquals(Arrays.asList(new ParcelUuid(PropLinkPlugin.SERVICE)),
                advertiser.getLastAdvertisingData().getServiceUuids());
        assertEquals(1, advertiser.getAdvertisingSetRequestCount());

        // Stopping closes the GATT server and ends the advertising set, bringing the request count
        // back to zero.
        app.resolve("stopController", "{}");
        assertTrue(server.isClosed());
        assertEquals(0, advertiser.getAdvertisingSetRequestCount());
    }

    @Test
    public void startControllerRejectsWhatKeepsItFromAdvertising() throws Exception {
        // With the adapter off the start rejects before opening anything.
        shadowOf(adapter).setEnabled(false);
        assertEquals("BLUETOOTH_OFF", app.rejectCode("startController", "{}"));
        shadowOf(adapter).setEnabled(true);

        // A failing addService rejects with code ADD_SERVICE_FAILED and a message that adds the
        // status, 257 being GATT_FAILURE; the server already opened is closed. The static status
        // is put back so later starts succeed.
        GattServerStandIn.serviceStatus = BluetoothGatt.GATT_FAILURE;
        final JSONObject failed = app.call("startController", "{}");
        assertEquals("ADD_SERVICE_FAILED_257", failed.getJSONObject("error").getString("message"));
        assertEquals("ADD_SERVICE_FAILED", failed.getJSONObject("error").getString("code"));
        assertTrue(GattServerStandIn.latest.isClosed());
        GattServerStandIn.serviceStatus = BluetoothGatt.GATT_SUCCESS;

        // When advertising is refused, the start rejects with the refusal's constant name, closes
        // the server it opened and leaves nothing running, so notify then rejects with
        // NOT_RUNNING.
        AdvertiserStandIn.refuseNext(1, AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS);
        assertEquals("ADVERTISE_FAILED_TOO_MANY_ADVERTISERS", app.rejectCode("startController", "{}"));
        assertTrue(GattServerStandIn.latest.isClosed());
        assertEquals("NOT_RUNNING", app.rejectCode("notify", "{\"data\":\"aGk=\"}"));

        // A second start, or a stop, that comes before advertising has started settles the start
        // that was waiting.
        final String first = app.send("startController", "{}");
        final String second = app.send("startController", "{}");
        // Both sends are posted before anything runs; after idling, the first start is settled
        // with STOPPED and the second resolves.
        app.idle();
        assertEquals("STOPPED", app.replies(first).get(0).getJSONObject("error").getString("code"));
        assertTrue(app.replies(second).get(0).getBoolean("success"));
        final String third = app.send("startController", "{}");
        app.send("stopController", "{}");
        app.idle();
        assertEquals("STOPPED", app.replies(third).get(0).getJSONObject("error").getString("code"));
    }

    @Test
    public void centralsAreReportedAndAnswered() throws Exception {
        final GattServerStandIn server = start();
        final BluetoothGattServerCallback gatt = server.getGattServerCallback();
        // Two CONNECTED callbacks for the same device yield a single central event.
        connection(one, BluetoothProfile.STATE_CONNECTED);
        connection(one, BluetoothProfile.STATE_CONNECTED);
        gatt.onMtuChanged(one, 185);
        app.idle();
        assertEquals("[{\"deviceId\":\"AA:BB:CC:DD:EE:01\",\"connected\":true}]", app.events("central").toString());
        assertEquals("[{\"deviceId\":\"AA:BB:CC:DD:EE:01\",\"mtu\":185}]", app.events("mtu").toString());

        final BluetoothGattDescriptor cccd = cccd(server);
        // Device one enables notifications and device two indications; both count as subscribed,
        // giving the first two subscribed events.
        gatt.onDescriptorWriteRequest(one, 1, cccd, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.onDescriptorWriteRequest(two, 2, cccd, false, true, 0, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        app.idle();
        // Each of the six requests gets one response, recorded in order, so responses.get(2)
        // answers the read with id 3, get(4) the read with id 5 and get(5) the read with id 6.
        gatt.onDescriptorReadRequest(one, 3, 0, cccd);
        gatt.onDescriptorWriteRequest(one, 4, cccd, false, true, 0, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        app.idle();
        gatt.onDescriptorReadRequest(one, 5, 0, cccd);
        // A read of TO_PROP itself answers with an empty value.
        gatt.onCharacteristicReadRequest(one, 6, 0, characteristic(server, PropLinkPlugin.TO_PROP));
        // The unknown second device that subscribed counts as connected.
        assertEquals(2, app.events("central").size());
        // Subscription changes in order: one on, two on, one off.
        assertEquals("[true, true, false]", onValues(app.events("subscribed")));
        final List<byte[]> responses = server.getResponses();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, responses.get(2));
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, responses.get(4));
        assertArrayEquals(new byte[0], responses.get(5));

        // Repeated DISCONNECTED callbacks, like repeated CONNECTED ones, report the change once;
        // the third central event is one's disconnect.
        connection(one, BluetoothProfile.STATE_DISCONNECTED);
        connection(one, BluetoothProfile.STATE_DISCONNECTED);
        app.idle();
        assertEquals("{\"deviceId\":\"AA:BB:CC:DD:EE:01\",\"connected\":false}", app.events("central").get(2).toString());
        assertEquals(3, app.events("central").size());
    }

    @Test
    public void notifySendsOneAtATimeToNamedOrSubscribedCentrals() throws Exception {
        final GattServerStandIn server = start();
        final BluetoothGattServerCallback gatt = server.getGattServerCallback();
        connection(one, BluetoothProfile.STATE_CONNECTED);
        connection(two, BluetoothProfile.STATE_CONNECTED);
        gatt.onDescriptorWriteRequest(two, 1, cccd(server), false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        app.idle();

        app.resolve("notify", "{\"deviceId\":\"AA:BB:CC:DD:EE:01\",\"data\":\"aGk=\"}");
        app.resolve("notify", "{\"data\":\"YWxs\"}");
        assertEquals(Arrays.asList("AA:BB:CC:DD:EE:01 hi", "AA:BB:CC:DD:EE:02 all"), server.notifications);
        // The second payload waits for onNotificationSent.
        app.resolve("notify", "{\"deviceId\":\"AA:BB:CC:DD:EE:02\",\"data\":\"bmV4dA==\"}");
        // notify has already resolved, yet nothing new went out for two; one's first notification
        // is still unanswered while two's went out, so the waiting is per central.
        assertEquals(2, server.notifications.size());
        // The sent callback for two releases its queued payload.
        gatt.onNotificationSent(two, BluetoothGatt.GATT_SUCCESS);
        app.idle();
        assertEquals("AA:BB:CC:DD:EE:02 next", server.notifications.get(2));

        // A payload that is not valid base64 rejects with BAD_DATA, and an address that is not
        // connected rejects with NOT_CONNECTED.
        assertEquals("BAD_DATA", app.rejectCode("notify", "{\"data\":\"A\"}"));
        assertEquals("NOT_CONNECTED", app.rejectCode("notify", "{\"deviceId\":\"AA:BB:CC:DD:EE:09\",\"data\":\"aGk=\"}"));
    }

    @Test
    public void notifyPassesAStuckNotificationAndDropsOneThatKeepsFailing() throws Exception {
        final GattServerStandIn server = start();
        connection(one, BluetoothProfile.STATE_CONNECTED);
        app.idle();
        app.resolve("notify", "{\"deviceId\":\"AA:BB:CC:DD:EE:01\",\"data\":\"MQ==\"}");
        app.resolve("notify", "{\"deviceId\":\"AA:BB:CC:DD:EE:01\",\"data\":\"Mg==\"}");
        // No onNotificationSent ever comes, so the second payload waits: after 1549 ms only the
        // first has gone out, and at 1550 ms the stuck first one is passed, the second is sent and
        // a log line reports it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1549));
        assertEquals(1, server.notifications.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("AA:BB:CC:DD:EE:01 2", server.notifications.get(1));
        assertTrue(logs().get(logs().size() - 1).contains("hing"));

        // Lets the second notification's own 1550 ms wait run out, so the queue is empty before
        // the failing case.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1550));
        GattServerStandIn.notifyStatus = BluetoothStatusCodes.ERROR_UNKNOWN;
        app.resolve("notify", "{\"deviceId\":\"AA:BB:CC:DD:EE:01\",\"data\":\"Mw==\"}");
        // At 999 ms after the first attempt the payload is still being retried; at 1000 ms it is
        // dropped, with 51 attempts recorded (the first and 50 more) on top of the two earlier
        // notifications, giving 53.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50 * 20 - 1));
        assertFalse(logs().get(logs().size() - 1).contains("verworfen"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(51 + 2, server.notifications.size());
        assertTrue(logs().get(logs().size() - 1).contains("verworfen"));
    }

    @Test
    public void writesToFromPropBecomeDataEvents() throws Exception {
        final GattServerStandIn server = start();
        final BluetoothGattServerCallback gatt = server.getGattServerCallback();
        final BluetoothGattCharacteristic fromProp = characteristic(server, PropLinkPlugin.FROM_PROP);
        connection(one, BluetoothProfile.STATE_CONNECTED);
        // A plain write becomes one data event; prepared writes at offsets 0 and 5 are held until
        // onExecuteWrite(true), which delivers them joined as a single event.
        gatt.onCharacteristicWriteRequest(one, 1, fromProp, false, true, 0, "go".getBytes());
        gatt.onCharacteristicWriteRequest(one, 2, fromProp, true, true, 0, "long ".getBytes());
        gatt.onCharacteristicWriteRequest(one, 3, fromProp, true, true, 5, "text".getBytes());
        app.idle();
        gatt.onExecuteWrite(one, 4, true);
        // A prepared write cancelled by onExecuteWrite(false) never becomes an event.
        gatt.onCharacteristicWriteRequest(one, 5, fromProp, true, true, 0, "dropped".getBytes());
        app.idle();
        gatt.onExecuteWrite(one, 6, false);
        // Writing to TO_PROP is refused with GATT_WRITE_NOT_PERMITTED, the last status sent.
        gatt.onCharacteristicWriteRequest(one, 7, characteristic(server, PropLinkPlugin.TO_PROP), false, true, 0, "x".getBytes());
        app.idle();

        assertEquals("[{\"deviceId\":\"AA:BB:CC:DD:EE:01\",\"data\":\"Z28=\"}, "
                + "{\"deviceId\":\"AA:BB:CC:DD:EE:01\",\"data\":\"bG9uZyB0ZXh0\"}]", app.events("data").toString());
        // The third response, for prepared write request 3, echoes that write's value.
        assertArrayEquals("text".getBytes(), server.getResponses().get(2));
        assertEquals(Integer.valueOf(BluetoothGatt.GATT_WRITE_NOT_PERMITTED),
                server.statuses.get(server.statuses.size() - 1));
    }

    @Test
    public void adapterOffPausesAndOnRestartsWithRetries() throws Exception {
        final GattServerStandIn first = start();
        connection(one, BluetoothProfile.STATE_CONNECTED);
        app.idle();

        // Turning the adapter off closes the server, reports each connected central as
        // disconnected and sends an adapter event with on false.
        adapterState(BluetoothAdapter.STATE_OFF);
        assertTrue(first.isClosed());
        assertEquals("{\"deviceId\":\"AA:BB:CC:DD:EE:01\",\"connected\":false}", app.events("central").get(1).toString());
        assertEquals("[{\"on\":false}]", app.events("adapter").toString());

        // The next two advertising requests fail, so turning the adapter back on opens a new
        // server but must retry advertising, 1 s after the first failure and 2 s after the second,
        // before the third attempt starts.
        AdvertiserStandIn.refuseNext(2, AdvertisingSetCallback.ADVERTISE_FAILED_INTERNAL_ERROR);
        adapterState(BluetoothAdapter.STATE_ON);
        assertEquals("{\"on\":true}", app.events("adapter").get(1).toString());
        assertNotSame(first, GattServerStandIn.latest);
        assertFalse(GattServerStandIn.latest.isClosed());
        assertTrue(logs().get(logs().size() - 1).contains("ADVERTISE_FAILED_INTERNAL_ERROR), neuer Versuch in 1 s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(logs().get(logs().size() - 1).endsWith("neuer Versuch in 2 s"));
        // At 1999 ms into the 2 s wait the last log is unchanged; the final millisecond brings the
        // start log as the newest line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(logs().get(logs().size() - 1).endsWith("neuer Versuch in 2 s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("Senden gestartet", logs().get(logs().size() - 1));
    }

    /**
     * Starts the controller and returns the GATT server that this start opened; resolve throws if
     * the start does not resolve.
     */
    private GattServerStandIn start() {
        app.resolve("startController", "{}");
        return GattServerStandIn.latest;
    }

    /**
     * Plays a successful connection state change for the device into the latest server's callback;
     * callers idle before reading events.
     */
    private void connection(BluetoothDevice device, int state) {
        GattServerStandIn.latest.getGattServerCallback().onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, state);
    }

    /**
     * Sets the shadow adapter's state before broadcasting, so the receiver and anything it calls
     * see the new state, then runs what the broadcast queued.
     */
    private void adapterState(int state) {
        shadowOf(adapter).setEnabled(state == BluetoothAdapter.STATE_ON);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        app.idle();
    }

    /**
     * Answers the pending permission screen as the system would, with the same result for both
     * permissions.
     */
    private void answerPermissionRequest(boolean granted) {
        final ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        final int result = granted ? 0 : -1;
        // The system's answer, as its permission screen returns it.
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", BLUETOOTH)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result, result}));
        app.idle();
    }

    /**
     * Log messages in the order they were sent, so the last element is the newest line.
     */
    private List<String> logs() {
        final List<String> out = new ArrayList<>();
        for (JSONObject event : app.events("log")) out.add(event.optString("message"));
        return out;
    }

    /**
     * The on flags of subscribed events as a list string, for one-line comparison.
     */
    private static String onValues(List<JSONObject> events) {
        final List<Boolean> out = new ArrayList<>();
        for (JSONObject event : events) out.add(event.optBoolean("on"));
        return out.toString();
    }

    private static BluetoothGattCharacteristic characteristic(GattServerStandIn server, UUID uuid) {
        return server.gattServer.getService(PropLinkPlugin.SERVICE).getCharacteristic(uuid);
    }

    private static BluetoothGattDescriptor cccd(GattServerStandIn server) {
        return characteristic(server, PropLinkPlugin.TO_PROP).getDescriptor(PropLinkPlugin.CCCD);
    }

    private BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }
}
