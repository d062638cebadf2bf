/*
 * Runs the phone as a Bluetooth LE peripheral for a Capacitor web app, registered as the
 * "PropLink" plugin. A GATT server offers one service with two characteristics: bytes go out to
 * connected centrals by notification on one, and bytes written by centrals on the other come back
 * as "data" events. Starting is asynchronous. openServer registers the service, onServiceAdded
 * calls startAdvertising, and the caller's promise waits in pendingStart until advertising
 * succeeds or fails. Binder callbacks post their work to the main-looper handler, so the peers
 * map, per-peer notify queues and retry timers change on one thread. The remaining plugin methods
 * capture hardware keys, read the proximity sensor, vibrate, switch immersive mode, keep-screen-on
 * and lock-task pinning, and report audio state.
 */
package digital.lindwurm.propphone;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@CapacitorPlugin(
    name = "PropLink",
    permissions = {
        @Permission(
            alias = "bluetooth",
            strings = {
                "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_CONNECT"
            }
        )
    }
)
public class PropLinkPlugin extends Plugin {

    // GATT-Profil der Steuerung.
    static final UUID SERVICE = UUID.fromString("6e0a0001-7c2b-4c8e-9b8a-5f1d1a2b3c4d");
    // Characteristic the phone notifies centrals on; drain passes each queued payload through it,
    // one notification at a time.
    static final UUID TO_PROP = UUID.fromString("6e0a0002-7c2b-4c8e-9b8a-5f1d1a2b3c4d");
    // Characteristic centrals write to; onCharacteristicWriteRequest accepts writes only for this
    // UUID and forwards them as data events.
    static final UUID FROM_PROP =
            UUID.fromString("6e0a0003-7c2b-4c8e-9b8a-5f1d1a2b3c4d");
    // Standard client characteristic configuration descriptor UUID. A central subscribes by
    // writing the enable-notification or enable-indication value to this descriptor, which sets
    // Peer.subscribed.
    static final UUID CCCD =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Eine wartende Notification gilt nach dieser Zeit als haengend,
    // danach wird weitergesendet.
    private static final long NOTIFY_STUCK_MS = 1500;

    // Nach so vielen erfolglosen Sendeversuchen wird der Inhalt verworfen.
    private static final int NOTIFY_MAX_RETRIES = 50;

    // Wartezeiten zwischen wiederholten Startversuchen des Sendens; der
    // letzte Wert gilt fuer alle weiteren Versuche.
    private static final long[] ADVERTISING_RETRY_MS = {1000, 2000, 5000};

    // Last loaded plugin, read by the static dispatchKey so key events from outside can reach this
    // object. handleOnDestroy clears it only if it still points at this instance.
    private static PropLinkPlugin instance;

    // Work from plugin calls, broadcasts and binder callbacks is posted to this main-looper
    // handler, so server, pendingStart, advertising fields and each Peer's queue change on one
    // thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothManager manager;
    private BluetoothGattServer server;
    // Set only when onAdvertisingSetStarted reports success; cleared by onAdvertisingSetStopped or
    // stopAdvertisingSet.
    private AdvertisingSet advertisingSet;
    private BluetoothLeAdvertiser advertiser;
    // Kept because stopAdvertisingSet must pass the same callback object that started the set.
    private AdvertisingSetCallback advertisingCallback;
    // Notify characteristic of the running server; null whenever no server runs, which drain
    // checks before sending.
    private BluetoothGattCharacteristic toProp;
    private BroadcastReceiver bluetoothReceiver;

    // Connected centrals keyed by Bluetooth address. An entry is created on connect or when an
    // unknown device writes the descriptor, and the map is cleared whenever the server stops.
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    // Promise of the startController call that is still waiting for advertising to start. It is
    // null during a restart triggered by Bluetooth coming back on, so failures are then logged or
    // retried instead of rejected.
    private PluginCall pendingStart;
    // True from startController until stopController or destroy; onBluetoothState reopens the
    // server on STATE_ON only while this is set.
    private boolean controllerWanted = false;
    // Index into ADVERTISING_RETRY_MS; reset to zero when advertising starts successfully.
    private int advertisingRetries = 0;

    // Runs 300 ms after the last connection change. If no set is live, advertising starts from
    // scratch. Otherwise the existing set is re-enabled with duration 0 and event limit 0, meaning
    // no timeout and no event cap. If re-enabling throws, it also falls back to a fresh start.
    private final Runnable reenableRunnable = () -> {
        if (server == null || !bluetoothOn()) return;
        if (advertisingSet == null) {
            startAdvertising();
        } else {
            try {
                advertisingSet.enableAdvertising(true, 0, 0);
            } catch (RuntimeException e) {
                advertisingSet = null;
                startAdvertising();
            }
        }
    };

    // Beendet den laufenden Sendesatz und startet das Senden neu.
    private final Runnable retryRunnable = () -> {
        if (server == null || !bluetoothOn()) return;
        // The old set is stopped first so the new start does not run beside it.
        stopAdvertisingSet();
        startAdvertising();
    };

    // Volatile so the value written by setKeyCapture is seen by whichever thread runs onKey.
    private volatile boolean keyCapture = false;
    private SensorManager sensorManager;
    private SensorEventListener proximityListener;
    // Last reported proximity state. Null means nothing has been reported yet, so the first
    // reading always produces an event.
    private Boolean lastNear;
    // Held only while startProximity's screen-off lock is active; released by
    // stopProximityInternal.
    private PowerManager.WakeLock proximityWakeLock;

    @Override
    public void load() {
        instance = this;
        manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // The receiver only reads the new state and posts it, so onBluetoothState runs on
                // the same thread as the rest of the Bluetooth code.
                main.post(() -> onBluetoothState(state));
            }
        };
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver; adapter state
        // changes come from the system and still arrive.
        ContextCompat.registerReceiver(
                getContext(),
                bluetoothReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared before stopping so that a state broadcast handled later does not reopen the
        // server.
        controllerWanted = false;
        stopServer();
        stopProximityInternal();
        try {
            if (bluetoothReceiver != null) getContext().unregisterReceiver(bluetoothReceiver);
        } catch (RuntimeException ignored) {
        }
        if (instance == this) instance = null;
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        final BluetoothAdapter adapter = adapter();
        boolean bluetoothOn = false;
        boolean advertisingSupported = false;
        if (adapter != null) {
            try {
                bluetoothOn = adapter.isEnabled();
                // With Bluetooth off, advertising is reported as supported without probing, and an
                // exception while probing also yields true. Only an enabled adapter that reports
                // neither multi-advertisement nor an advertiser turns it false.
                advertisingSupported = !bluetoothOn
                        || adapter.isMultipleAdvertisementSupported()
                        || adapter.getBluetoothLeAdvertiser() != null;
            } catch (RuntimeException ignored) {
                advertisingSupported = true;
            }
        }
        final boolean hasGatt = getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        final SensorManager sensors =
                (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        final Vibrator vibrator = vibrator();
        final JSObject out = new JSObject();
        out.put("manufacturer", Build.MANUFACTURER);
        out.put("model", Build.MODEL);
        out.put("androidVersion", Build.VERSION.RELEASE);
        out.put("sdk", Build.VERSION.SDK_INT);
        out.put("bluetoothOn", bluetoothOn);
        // The reported flag also requires an adapter and the BLE system feature.
        out.put("advertisingSupported", adapter != null && hasGatt && advertisingSupported);
        out.put("proximitySensor", sensors != null
                && sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null);
        out.put("vibrator", vibrator != null && vibrator.hasVibrator());
        call.resolve(out);
    }

    @PluginMethod
    public void ensureControllerPermissions(PluginCall call) {
        // Below API level 31 the permissions in the "bluetooth" alias are not runtime permissions,
        // so the call resolves granted without asking.
        if (Build.VERSION.SDK_INT < 31) {
            resolveGranted(call, true);
            return;
        }
        if (getPermissionState("bluetooth") == PermissionState.GRANTED) {
            resolveGranted(call, true);
            return;
        }
        // The answer arrives in controllerPermissionCallback, which re-reads the permission state
        // to decide "granted".
        requestPermissionForAlias("bluetooth", call, "controllerPermissionCallback");
    }

    @PermissionCallback
    private void controllerPermissionCallback(PluginCall call) {
        resolveGranted(call, getPermissionState("bluetooth") == PermissionState.GRANTED);
    }

    private void resolveGranted(PluginCall call, boolean granted) {
        final JSObject out = new JSObject();
        out.put("granted", granted);
        call.resolve(out);
    }

    private BluetoothAdapter adapter() {
        return manager != null ? manager.getAdapter() : null;
    }

    // An exception from isEnabled counts as off.
    private boolean bluetoothOn() {
        final BluetoothAdapter adapter = adapter();
        try {
            return adapter != null && adapter.isEnabled();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @PluginMethod
    public void startController(PluginCall call) {
        // Posted so the server is built on the main handler like every other Bluetooth step. The
        // call stays pending until advertising starts or fails (see pendingStart).
        main.post(() -> {
            controllerWanted = true;
            openServer(call);
        });
    }

    @PluginMethod
    public void stopController(PluginCall call) {
        main.post(() -> {
            controllerWanted = false;
            stopServer();
            call.resolve();
        });
    }

    // Always tears down any previous server first, then builds and registers the service.
    // Returning here without rejection only means addService was accepted. The promise is settled
    // later by onServiceAdded or by the advertising callbacks. A null call marks an automatic
    // restart, and fail() turns its errors into log lines.
    private void openServer(PluginCall call) {
        try {
            stopServer();
            if (!bluetoothOn()) {
                fail(call, "BLUETOOTH_OFF", "BLUETOOTH_OFF");
                return;
            }
            advertiser = adapter().getBluetoothLeAdvertiser();
            if (advertiser == null) {
                fail(call, "ADVERTISE_UNSUPPORTED", "UNSUPPORTED");
                return;
            }
            server = manager.openGattServer(getContext(), gattCallback);
            if (server == null) {
                fail(call, "GATT_SERVER_FAILED", "GATT_SERVER_FAILED");
                return;
            }
            final BluetoothGattService service =
                    new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Readable and notifying. Reads always answer with an empty value (see
            // onCharacteristicReadRequest), so data reaches centrals only by notification.
            toProp = new BluetoothGattCharacteristic(
                    TO_PROP,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ
            );
            // Centrals subscribe by writing this descriptor; without it onDescriptorWriteRequest
            // never marks a peer subscribed.
            toProp.addDescriptor(new BluetoothGattDescriptor(
                    CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE
            ));
            // Accepts writes with and without response; both reach onCharacteristicWriteRequest.
            final BluetoothGattCharacteristic fromProp = new BluetoothGattCharacteristic(
                    FROM_PROP,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE
            );
            service.addCharacteristic(toProp);
            service.addCharacteristic(fromProp);
            // Set before addService so the asynchronous onServiceAdded, and the advertising start
            // it triggers, can resolve or reject this call.
            pendingStart = call;
            // On a false return the stack did not accept the request, so no onServiceAdded is
            // awaited and cleanup happens here.
            if (!server.addService(service)) {
                pendingStart = null;
                stopServer();
                fail(call, "ADD_SERVICE_FAILED", "ADD_SERVICE_FAILED");
            }
        } catch (SecurityException e) {
            pendingStart = null;
            stopServer();
            fail(call, "PERMISSION_MISSING: " + e.getMessage(), "PERMISSION");
        } catch (RuntimeException e) {
            pendingStart = null;
            stopServer();
            fail(call, "START_FAILED: " + e.getMessage(), "START_FAILED");
        }
    }

    // Ohne wartenden Aufruf (Neustart nach Bluetooth-Wechsel) wird der
    // Fehler nur protokolliert.
    private void fail(PluginCall call, String message, String code) {
        if (call != null) {
            call.reject(message, code);
        } else {
            log("Steuerung konnte nicht neu starten: " + message);
        }
    }

    // Turning-off is handled like off, so centrals are reported disconnected and the server closed
    // while the adapter is still going down. On STATE_ON the server is reopened only if the
    // controller is wanted and none is running.
    private void onBluetoothState(int state) {
        if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            if (server != null) {
                // Disconnect events go out before stopServer, which clears peers. The key set is
                // copied so the loop is independent of that map.
                for (String address : new ArrayList<>(peers.keySet())) emitCentral(address, false);
                stopServer();
                log("Bluetooth aus, Steuerung pausiert");
            }
            emitAdapter(false);
            return;
        }
        if (state == BluetoothAdapter.STATE_ON) {
            emitAdapter(true);
            if (controllerWanted && server == null) {
                log("Bluetooth wieder an, Steuerung startet neu");
                // Null call: there is no waiting promise, so a failure is logged through fail() or
                // retried by the advertising code.
                openServer(null);
            }
        }
    }

    @PluginMethod
    public void notify(PluginCall call) {
        // A null deviceId broadcasts to every subscribed peer. A named peer gets the payload even
        // if it has not subscribed.
        final String deviceId = call.getString("deviceId");
        final byte[] data;
        try {
            // Missing data decodes to an empty payload. Decoding happens before posting, so
            // malformed Base64 is rejected at once.
            data = Base64.decode(call.getString("data", ""), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            call.reject("BAD_DATA");
            return;
        }
        main.post(() -> {
            if (server == null) {
                call.reject("NOT_RUNNING", "NOT_RUNNING");
                return;
            }
            if (deviceId == null) {
                // The broadcast resolves even when no peer is subscribed.
                for (Peer peer : peers.values()) {
                    if (peer.subscribed) enqueue(peer, data);
                }
                call.resolve();
                return;
            }
            Peer peer = peers.get(deviceId);
            if (peer == null) {
                call.reject("NOT_CONNECTED", "NOT_CONNECTED");
                return;
            }
            enqueue(peer, data);
            call.resolve();
        });
    }

    // Appends the payload, then tries to send right away. drain sends at most one payload per
    // call.
    private void enqueue(Peer peer, byte[] data) {
        peer.queue.add(data);
        drain(peer);
    }

    // Sends the head of the peer's queue as one notification and keeps only one notification
    // outstanding per peer. After a successful send, the peer stays busy until onNotificationSent
    // clears it. A fallback drain runs 1550 ms later, and a busy period of at least 1500 ms is
    // then treated as stuck. A failed send puts the payload back at the front and tries again
    // after 20 ms. The 51st consecutive failure drops it, which is roughly one second of retries
    // per payload.
    private void drain(Peer peer) {
        if (server == null || toProp == null) return;
        if (peer.busy) {
            // Example: sent at t=1000 and rechecked at t=2550 by the delayed drain. 2550−1000 =
            // 1550 ≥ 1500, so busy is cleared and the next payload goes out even though
            // onNotificationSent never arrived.
            if (SystemClock.elapsedRealtime() - peer.busySince < NOTIFY_STUCK_MS) return;
            log("Notification an " + peer.device.getAddress() + " hing, sende weiter");
            peer.busy = false;
        }
        final byte[] data = peer.queue.poll();
        if (data == null) return;
        boolean sent;
        try {
            // Below API 33 the value is stored on the shared characteristic and then notified.
            // From 33 on the payload is passed directly, and only a SUCCESS status code counts as
            // sent. The false argument requests a notification, not an indication.
            if (Build.VERSION.SDK_INT < 33) {
                toProp.setValue(data);
                sent = server.notifyCharacteristicChanged(peer.device, toProp, false);
            } else {
                sent = server.notifyCharacteristicChanged(peer.device, toProp, false, data)
                        == BluetoothStatusCodes.SUCCESS;
            }
        } catch (RuntimeException e) {
            sent = false;
        }
        if (sent) {
            peer.busy = true;
            peer.busySince = SystemClock.elapsedRealtime();
            peer.retries = 0;
            // Safety net in case onNotificationSent never arrives. If it did arrive, this extra
            // drain finds busy false and just sends the next payload or finds the queue empty.
            main.postDelayed(() -> drain(peer), NOTIFY_STUCK_MS + 50);
        } else {
            // retries counts consecutive failures and is reset by any successful send. With a
            // limit of 50, failures 1 to 50 re-queue the payload and the 51st drops it.
            if (++peer.retries > NOTIFY_MAX_RETRIES) {
                log("Notification an " + peer.device.getAddress() + " verworfen");
                peer.retries = 0;
            } else {
                // addFirst keeps queued payloads in their original order.
                peer.queue.addFirst(data);
            }
            main.postDelayed(() -> drain(peer), 20);
        }
    }

    // Starts connectable, scannable legacy advertising whose packet carries only the service UUID,
    // so centrals can find the phone by service. Device name and TX power are left out and the
    // scan response is empty. Results arrive through advertisingCallback off the main thread and
    // are posted to the handler. While pendingStart is set, a failure rejects that call and stops
    // the server; otherwise failures go to scheduleAdvertisingRetry.
    private void startAdvertising() {
        if (advertiser == null || server == null || !bluetoothOn()) return;
        final AdvertisingSetParameters params = new AdvertisingSetParameters.Builder()
                .setLegacyMode(true)
                .setConnectable(true)
                .setScannable(true)
                .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
                .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
                .build();
        final AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(new ParcelUuid(SERVICE))
                .build();
        final AdvertiseData scan = new AdvertiseData.Builder().build();
        advertisingCallback = new AdvertisingSetCallback() {
            @Override
            public void onAdvertisingSetStarted(AdvertisingSet set, int txPower, int status) {
                main.post(() -> {
                    // Success settles the waiting startController call, if any, and resets the
                    // backoff index.
                    if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                        advertisingSet = set;
                        advertisingRetries = 0;
                        if (pendingStart != null) {
                            pendingStart.resolve();
                            pendingStart = null;
                        }
                        log("Senden gestartet");
                    } else {
                        final String error = advertiseError(status);
                        // A failure during startController rejects that call and closes the
                        // server. A failure during a later restart schedules another attempt
                        // instead.
                        final PluginCall call = pendingStart;
                        if (call != null) {
                            pendingStart = null;
                            stopServer();
                            call.reject(error, error);
                        } else {
                            scheduleAdvertisingRetry(error);
                        }
                    }
                });
            }

            @Override
            public void onAdvertisingEnabled(AdvertisingSet set, boolean enabled, int status) {
                // Only failed re-enables matter here; ALREADY_STARTED means the set is still
                // running and is not treated as an error. This callback is not posted, so only the
                // retry is moved onto the handler.
                if (enabled && status != AdvertisingSetCallback.ADVERTISE_SUCCESS
                        && status != AdvertisingSetCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                    final String error = advertiseError(status);
                    main.post(() -> scheduleAdvertisingRetry(error));
                }
            }

            @Override
            public void onAdvertisingSetStopped(AdvertisingSet set) {
                main.post(() -> {
                    // Compared by identity so a stop report for an older set does not clear a
                    // newer one.
                    if (advertisingSet == set) advertisingSet = null;
                });
            }
        };
        try {
            // The two nulls are periodic parameters and periodic data, so no periodic advertising
            // is set up.
            advertiser.startAdvertisingSet(params, data, scan, null, null, advertisingCallback);
        } catch (SecurityException e) {
            final PluginCall call = pendingStart;
            if (call != null) {
                call.reject("PERMISSION_MISSING: " + e.getMessage(), "PERMISSION");
                pendingStart = null;
                stopServer();
            }
        } catch (RuntimeException e) {
            final PluginCall call = pendingStart;
            if (call != null) {
                call.reject("ADVERTISE_FAILED: " + e.getMessage(), "ADVERTISE_FAILED");
                pendingStart = null;
                stopServer();
            } else {
                scheduleAdvertisingRetry("ADVERTISE_FAILED: " + e.getMessage());
            }
        }
    }

    // Debounced: each connection change removes the pending run and schedules a new one 300 ms
    // out, so a burst of changes leads to one re-enable.
    private void reenableAdvertising() {
        main.removeCallbacks(reenableRunnable);
        main.postDelayed(reenableRunnable, 300);
    }

    // Delays step through 1 s, 2 s, then 5 s for every later attempt: retry counts 0, 1, 2, 3 give
    // 1000, 2000, 5000 and 5000 ms. A pending retry is replaced, not stacked. Nothing is scheduled
    // once the server is gone, so a stopped controller does not restart.
    private void scheduleAdvertisingRetry(String reason) {
        if (server == null) return;
        final long delay = ADVERTISING_RETRY_MS[
                Math.min(advertisingRetries, ADVERTISING_RETRY_MS.length - 1)];
        advertisingRetries++;
        log("Senden unterbrochen (" + reason + "), neuer Versuch in "
                + (delay / 1000) + " s");
        main.removeCallbacks(retryRunnable);
        main.postDelayed(retryRunnable, delay);
    }

    // Stopping needs the callback object used at start. Both fields are cleared even if the stop
    // throws, so the next start begins from a clean state.
    private void stopAdvertisingSet() {
        try {
            if (advertiser != null && advertisingCallback != null) {
                advertiser.stopAdvertisingSet(advertisingCallback);
            }
        } catch (RuntimeException ignored) {
        }
        advertisingSet = null;
        advertisingCallback = null;
    }

    // Cancels both advertising timers first so neither restarts advertising on a closed server.
    // Then it stops advertising, cancels every peer connection and closes the server. Each step
    // checks for null, so it also works when nothing is running. Peers are cleared without
    // disconnect events; callers that need those events emit them first, as onBluetoothState does.
    // A startController call still waiting for advertising is rejected with STOPPED, so a second
    // start, a stop or Bluetooth going off does not leave it waiting forever.
    private void stopServer() {
        if (pendingStart != null) {
            final PluginCall call = pendingStart;
            pendingStart = null;
            call.reject("STOPPED", "STOPPED");
        }
        main.removeCallbacks(reenableRunnable);
        main.removeCallbacks(retryRunnable);
        stopAdvertisingSet();
        if (server != null) {
            try {
                for (Peer peer : peers.values()) server.cancelConnection(peer.device);
            } catch (RuntimeException ignored) {
            }
            try {
                server.close();
            } catch (RuntimeException ignored) {
            }
        }
        server = null;
        toProp = null;
        peers.clear();
    }

    // Sends a GATT response only when the central asked for one. Server is read once into a local,
    // so the null check and sendResponse use the same object even though binder threads call this
    // directly.
    private void respond(BluetoothDevice device, int requestId, boolean needed,
                         int status, int offset, byte[] value) {
        final BluetoothGattServer gatt = server;
        if (!needed || gatt == null) return;
        try {
            gatt.sendResponse(device, requestId, status, offset, value);
        } catch (RuntimeException ignored) {
        }
    }

    private void emitCentral(String deviceId, boolean connected) {
        final JSObject event = new JSObject();
        event.put("deviceId", deviceId);
        event.put("connected", connected);
        notifyListeners("central", event);
    }

    private void emitAdapter(boolean on) {
        final JSObject event = new JSObject();
        event.put("on", on);
        notifyListeners("adapter", event);
    }

    private void emitData(String deviceId, byte[] data) {
        final JSObject event = new JSObject();
        event.put("deviceId", deviceId);
        event.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
        notifyListeners("data", event);
    }

    // Log lines go to the web layer as "log" events.
    private void log(String message) {
        final JSObject event = new JSObject();
        event.put("message", message);
        notifyListeners("log", event);
    }

    // Maps advertising status codes to names used in rejections and logs. Unknown codes keep their
    // number, e.g. status 42 becomes ADVERTISE_FAILED_42.
    private static String advertiseError(int status) {
        switch (status) {
            case AdvertisingSetCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                return "ADVERTISE_FAILED_DATA_TOO_LARGE";
            case AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                return "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
            case AdvertisingSetCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                return "ADVERTISE_FAILED_ALREADY_STARTED";
            case AdvertisingSetCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                return "ADVERTISE_FAILED_INTERNAL_ERROR";
            case AdvertisingSetCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                return "ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
            default:
                return "ADVERTISE_FAILED_" + status;
        }
    }

    // Entry point for key events from outside the plugin. Returns true when the event was
    // consumed, and false when no plugin is loaded or capture is off.
    static boolean dispatchKey(KeyEvent event) {
        final PropLinkPlugin plugin = instance;
        return plugin != null && plugin.onKey(event);
    }

    private boolean onKey(KeyEvent event) {
        if (!keyCapture) return false;
        final int code = event.getKeyCode();
        // Back, Home and Power always pass through to the system, even during capture.
        if (code == KeyEvent.KEYCODE_BACK
                || code == KeyEvent.KEYCODE_HOME
                || code == KeyEvent.KEYCODE_POWER) {
            return false;
        }
        // Only the first down press is reported. Repeats and the matching up event are still
        // consumed, so the system does not act on them either.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            final JSObject out = new JSObject();
            out.put("key", keyName(event));
            out.put("code", code);
            notifyListeners("key", out);
        }
        return true;
    }

    // Printable characters are returned as themselves. Space (32), control codes and DEL (127)
    // fall back to the key-code name without its "KEYCODE_" prefix: Enter yields "ENTER", the
    // space bar "SPACE", volume up "VOLUME_UP".
    private static String keyName(KeyEvent event) {
        final int unicode = event.getUnicodeChar();
        if (unicode > 32 && unicode != 127) return String.valueOf((char) unicode);
        final String name = KeyEvent.keyCodeToString(event.getKeyCode());
        return name.startsWith("KEYCODE_") ? name.substring(8) : name;
    }

    @PluginMethod
    public void setKeyCapture(PluginCall call) {
        // A missing value counts as off.
        keyCapture = Boolean.TRUE.equals(call.getBoolean("on", false));
        call.resolve();
    }

    @PluginMethod
    public void setImmersive(PluginCall call) {
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getActivity().runOnUiThread(() -> {
            final Window window = getActivity().getWindow();
            final WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            // System bars stay hidden and reappear temporarily after a swipe from the edge.
            if (on) {
                controller.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsetsCompat.Type.systemBars());
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars());
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setKeepAwake(PluginCall call) {
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getActivity().runOnUiThread(() -> {
            if (on) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void startProximity(PluginCall call) {
        // Any earlier listener and wake lock are released first, so repeated starts do not stack.
        stopProximityInternal();
        sensorManager =
                (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        final Sensor sensor = sensorManager != null
                ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
        final JSObject out = new JSObject();
        if (sensor == null) {
            out.put("available", false);
            out.put("screenOff", false);
            call.resolve(out);
            return;
        }
        // Binary sensors report either 0 or their maximum range, so a value below the range reads
        // as near. The cap of 5 limits the threshold on sensors with a large range. Example: range
        // 8 gives threshold 5, so readings 0 and 3 are near and 8 is far. Range 1 gives threshold
        // 1, so 0 is near and 1 is far.
        final float threshold = Math.min(sensor.getMaximumRange(), 5f);
        lastNear = null;
        proximityListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                final boolean near = event.values.length > 0 && event.values[0] < threshold;
                // Only changes produce events; repeated readings with the same result are dropped.
                if (lastNear != null && lastNear == near) return;
                lastNear = near;
                final JSObject out = new JSObject();
                out.put("near", near);
                notifyListeners("proximity", out);
            }

            @Override
            public void onAccuracyChanged(Sensor s, int accuracy) {
            }
        };
        sensorManager.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_UI);
        boolean screenOff = false;
        final PowerManager power =
                (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (power != null) {
            try {
                // When supported, this lock turns the screen off while something covers the
                // sensor. It is acquired with a 30-minute timeout (30·60·1000 = 1 800 000 ms), so
                // it lapses on its own if never stopped. screenOff tells the caller whether the
                // lock was taken.
                if (power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    proximityWakeLock = power.newWakeLock(
                            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "propphone:proximity");
                    proximityWakeLock.acquire(30 * 60 * 1000L);
                    screenOff = true;
                }
            } catch (RuntimeException e) {
                proximityWakeLock = null;
            }
        }
        out.put("available", true);
        out.put("screenOff", screenOff);
        call.resolve(out);
    }

    @PluginMethod
    public void stopProximity(PluginCall call) {
        stopProximityInternal();
        call.resolve();
    }

    // Can be called repeatedly: each step checks for null, and a lock already released by its
    // timeout is skipped through isHeld.
    private void stopProximityInternal() {
        if (sensorManager != null && proximityListener != null) {
            sensorManager.unregisterListener(proximityListener);
        }
        proximityListener = null;
        lastNear = null;
        try {
            if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }
        } catch (RuntimeException ignored) {
        }
        proximityWakeLock = null;
    }

    // From API 31 the default vibrator comes from VibratorManager; earlier versions use the
    // vibrator service directly.
    private Vibrator vibrator() {
        if (Build.VERSION.SDK_INT >= 31) {
            final VibratorManager vm = (VibratorManager)
                    getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm != null ? vm.getDefaultVibrator() : null;
        }
        return (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @PluginMethod
    public void vibrate(PluginCall call) {
        final Vibrator vibrator = vibrator();
        final JSObject out = new JSObject();
        if (vibrator == null || !vibrator.hasVibrator()) {
            out.put("available", false);
            call.resolve(out);
            return;
        }
        // createWaveform reads the timings as alternating off and on durations in milliseconds,
        // starting with an off delay. An absent pattern becomes an empty array. Any element that
        // cannot be read as a long, and any pattern that createWaveform refuses (empty, all zero
        // or with a negative timing), rejects the call.
        final JSArray patternArray = call.getArray("pattern", new JSArray());
        final long[] timings = new long[patternArray.length()];
        try {
            for (int i = 0; i < timings.length; i++) {
                timings[i] = patternArray.getLong(i);
            }
        } catch (Exception e) {
            call.reject("BAD_PATTERN");
            return;
        }
        final boolean repeat = Boolean.TRUE.equals(call.getBoolean("repeat", false));
        // Repeat index 0 loops the whole pattern until stopVibration; -1 plays it once.
        try {
            vibrator.vibrate(VibrationEffect.createWaveform(timings, repeat ? 0 : -1));
        } catch (IllegalArgumentException e) {
            call.reject("BAD_PATTERN");
            return;
        }
        out.put("available", true);
        call.resolve(out);
    }

    @PluginMethod
    public void stopVibration(PluginCall call) {
        final Vibrator vibrator = vibrator();
        if (vibrator != null) vibrator.cancel();
        call.resolve();
    }

    @PluginMethod
    public void getAudioState(PluginCall call) {
        final AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        final NotificationManager notifications = (NotificationManager)
                getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        final JSObject out = new JSObject();
        String ringerName = "unknown";
        if (audio != null) {
            switch (audio.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT: ringerName = "silent"; break;
                case AudioManager.RINGER_MODE_VIBRATE: ringerName = "vibrate"; break;
                case AudioManager.RINGER_MODE_NORMAL: ringerName = "normal"; break;
            }
            out.put("mediaVolume", audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            out.put("mediaMax", audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        } else {
            out.put("mediaVolume", 0);
            out.put("mediaMax", 0);
        }
        out.put("ringerMode", ringerName);
        // Any interruption filter above ALL (priority, none or alarms) counts as do-not-disturb.
        // An unknown filter (0) or no NotificationManager reads as false.
        out.put("doNotDisturb", notifications != null
                && notifications.getCurrentInterruptionFilter()
                > NotificationManager.INTERRUPTION_FILTER_ALL);
        call.resolve(out);
    }

    @PluginMethod
    public void startPinning(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startLockTask();
                call.resolve();
            } catch (Exception e) {
                // Exceptions from startLockTask reject the call with their message attached.
                call.reject("PIN_FAILED: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void stopPinning(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // Errors are ignored so that stopping always resolves, even when nothing was
                // pinned.
                getActivity().stopLockTask();
            } catch (Exception ignored) {
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void getPinState(PluginCall call) {
        final ActivityManager am = (ActivityManager)
                getContext().getSystemService(Context.ACTIVITY_SERVICE);
        String state = "none";
        if (am != null) {
            // Unrecognised lock-task states are reported as "none".
            switch (am.getLockTaskModeState()) {
                case ActivityManager.LOCK_TASK_MODE_PINNED: state = "pinned"; break;
                case ActivityManager.LOCK_TASK_MODE_LOCKED: state = "locked"; break;
                default: state = "none"; break;
            }
        }
        final JSObject out = new JSObject();
        out.put("state", state);
        call.resolve(out);
    }

    // Callbacks arrive off the main thread. Work on shared state is posted to the handler, while
    // GATT responses go out at once through respond().
    private final BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback() {
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            main.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    startAdvertising();
                    return;
                }
                final PluginCall call = pendingStart;
                pendingStart = null;
                stopServer();
                fail(call, "ADD_SERVICE_FAILED_" + status, "ADD_SERVICE_FAILED");
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            final String deviceId = device.getAddress();
            main.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // A repeated connect event for a known address creates no second Peer and no
                    // second event.
                    if (!peers.containsKey(deviceId)) {
                        peers.put(deviceId, new Peer(device));
                        emitCentral(deviceId, true);
                    }
                    // Verbindung auch serverseitig halten; Fehler dabei sind unkritisch.
                    try {
                        if (server != null) server.connect(device, false);
                    } catch (RuntimeException ignored) {
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Only peers that were known raise a disconnect event, so a peer already
                    // removed by stopServer stays silent.
                    if (peers.remove(deviceId) != null) emitCentral(deviceId, false);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        log("Trennung " + deviceId + " mit Status " + status);
                    }
                }
                // Every connection change in either direction schedules the debounced re-enable,
                // so advertising runs again after a central connects or leaves.
                reenableAdvertising();
            });
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            final String deviceId = device.getAddress();
            main.post(() -> {
                final Peer peer = peers.get(deviceId);
                // The MTU event goes out even for an unknown device; it is stored only when a Peer
                // exists.
                if (peer != null) peer.mtu = mtu;
                final JSObject event = new JSObject();
                event.put("deviceId", deviceId);
                event.put("mtu", mtu);
                notifyListeners("mtu", event);
            });
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            final String deviceId = device.getAddress();
            main.post(() -> {
                final Peer peer = peers.get(deviceId);
                if (peer == null) return;
                // Ends the peer's busy period and sends the next queued payload. A non-success
                // status is only logged, and that payload is not resent.
                peer.busy = false;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    log("Notification-Status " + status + " für " + deviceId);
                }
                drain(peer);
            });
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor, boolean prepared,
                                             boolean needsResponse, int offset, byte[] value) {
            // Answered before posting so the central gets its response immediately; writes to any
            // descriptor other than the CCCD get GATT_FAILURE.
            final boolean isCccd = CCCD.equals(descriptor.getUuid());
            respond(device, requestId, needsResponse,
                    isCccd ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE,
                    0, null);
            if (!isCccd) return;
            // Either the notification or the indication value counts as subscribed, although drain
            // only sends notifications. Any other value, including null, unsubscribes.
            final boolean enabled = value != null && (
                    Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                            || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
            final String deviceId = device.getAddress();
            main.post(() -> {
                Peer peer = peers.get(deviceId);
                // An unknown device that subscribes is added and reported as connected, just as
                // onConnectionStateChange would do for it.
                if (peer == null) {
                    peer = new Peer(device);
                    peers.put(deviceId, peer);
                    emitCentral(deviceId, true);
                }
                peer.subscribed = enabled;
                final JSObject event = new JSObject();
                event.put("deviceId", deviceId);
                event.put("on", enabled);
                notifyListeners("subscribed", event);
                // Sends anything queued for this peer while it was not subscribed.
                drain(peer);
            });
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattDescriptor descriptor) {
            // The CCCD read reflects the peer's subscription; unknown devices read as disabled.
            final Peer peer = peers.get(device.getAddress());
            final byte[] value = peer != null && peer.subscribed
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            respond(device, requestId, true, BluetoothGatt.GATT_SUCCESS, 0, value);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            // Reads of either characteristic succeed with an empty value.
            respond(device, requestId, true, BluetoothGatt.GATT_SUCCESS, 0, new byte[0]);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean prepared, boolean needsResponse,
                                                 int offset, byte[] value) {
            // Writes to any other characteristic are refused with WRITE_NOT_PERMITTED.
            if (!FROM_PROP.equals(characteristic.getUuid())) {
                respond(device, requestId, needsResponse, BluetoothGatt.GATT_WRITE_NOT_PERMITTED, 0, null);
                return;
            }
            final String deviceId = device.getAddress();
            // Copied so the posted task keeps its own bytes; a null value becomes an empty
            // payload.
            final byte[] data = value != null ? value.clone() : new byte[0];
            // Prepared (long) write: the chunk is echoed with its offset and appended to the
            // peer's buffer. Nothing is emitted until onExecuteWrite. A chunk from an unknown peer
            // is dropped.
            if (prepared) {
                respond(device, requestId, needsResponse, BluetoothGatt.GATT_SUCCESS, offset, data);
                main.post(() -> {
                    final Peer peer = peers.get(deviceId);
                    if (peer != null) peer.prepared.write(data, 0, data.length);
                });
                return;
            }
            // Plain write: acknowledged, then emitted as one data event.
            respond(device, requestId, needsResponse, BluetoothGatt.GATT_SUCCESS, 0, null);
            main.post(() -> emitData(deviceId, data));
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            respond(device, requestId, true, BluetoothGatt.GATT_SUCCESS, 0, null);
            final String deviceId = device.getAddress();
            main.post(() -> {
                final Peer peer = peers.get(deviceId);
                if (peer == null) return;
                final byte[] data = peer.prepared.toByteArray();
                peer.prepared.reset();
                if (execute) emitData(deviceId, data);
            });
        }
    };

    // Per-central state. Its fields change only on the main handler; onDescriptorReadRequest reads
    // subscribed from a binder thread.
    private static class Peer {
        final BluetoothDevice device;
        boolean subscribed = false;
        /**
         * Default ATT MTU of 23 until onMtuChanged reports another value.
         */
        int mtu = 23;
        /**
         * Payloads waiting to be notified, taken from the front one at a time by drain.
         */
        final ArrayDeque<byte[]> queue = new ArrayDeque<>();
        boolean busy = false;
        /**
         * elapsedRealtime of the last successful send, used to detect a stuck notification.
         */
        long busySince = 0;
        /**
         * Consecutive failed sends of the payload at the head of the queue.
         */
        int retries = 0;
        /**
         * Chunks of a prepared write, collected until onExecuteWrite commits or discards them.
         */
        final ByteArrayOutputStream prepared = new ByteArrayOutputStream();

        Peer(BluetoothDevice device) {
            this.device = device;
        }
    }
}
