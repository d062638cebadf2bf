/*
 * Checks the device-facing PropLink calls through WebApp against Robolectric shadows: key capture,
 * immersive mode, keep-awake, proximity with its screen-off wake lock, vibration, audio state and
 * screen pinning. Each test calls a method with resolve or rejectCode and then reads the platform
 * state back from the shadow, so the assertions show which Android setting each call changes.
 */
package digital.lindwurm.propphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private Context context;
    private WebApp app;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        app = new WebApp();
    }

    @Test
    public void capturedKeysBecomeKeyEventsButBackPassesThrough() {
        app.listen("key");
        app.resolve("setKeyCapture", "{\"on\":true}");
        // While capture is on, down, repeat and up are all consumed, but only the first down of
        // each key becomes an event.
        for (int code : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_VOLUME_UP}) {
            final KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
            assertTrue(app.activity.dispatchKeyEvent(down));
            assertTrue(app.activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), 1)));
            assertTrue(app.activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP)));
        }
        app.idle();
        // Letters are reported in lower case and other keys by their KeyEvent name without the
        // KEYCODE_ prefix, each with its key code.
        assertEquals("[{\"key\":\"a\",\"code\":29}, {\"key\":\"ENTER\",\"code\":66}, "
                + "{\"key\":\"SPACE\",\"code\":62}, {\"key\":\"VOLUME_UP\",\"code\":24}]", app.events("key").toString());

        app.resolve("setKeyCapture", "{\"on\":false}");
        // With capture off, B is not reported.
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        app.resolve("setKeyCapture", "{\"on\":true}");
        // Back is not captured: it reaches the activity, which finishes, and it adds no event,
        // leaving the count at 4.
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        app.idle();
        assertEquals(4, app.events("key").size());
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void setImmersiveHidesSystemBarsUntilSwipedAndShowsThem() {
        final WindowInsetsController insets = app.activity.getWindow().getInsetsController();
        // Immersive hides both status and navigation bars and lets a swipe show them for a while;
        // turning it off shows both again.
        app.resolve("setImmersive", "{\"on\":true}");
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());
        assertEquals("false false", statusAndNavigationBarsVisible());
        app.resolve("setImmersive", "{\"on\":false}");
        assertEquals("true true", statusAndNavigationBarsVisible());
    }

    @Test
    public void setKeepAwakeSetsAndClearsKeepScreenOn() {
        app.resolve("setKeepAwake", "{\"on\":true}");
        assertTrue(keepScreenOn());
        app.resolve("setKeepAwake", "{\"on\":false}");
        assertFalse(keepScreenOn());
    }

    @Test
    public void proximityReportsChangesByItsThresholdWithTheScreenOffLock() throws Exception {
        // Without a proximity sensor the call still resolves, reporting neither sensor nor
        // screen-off lock.
        assertEquals("{\"available\":false,\"screenOff\":false}", app.resolve("startProximity", "{}").toString());

        final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(8f);
        final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(sensor);
        // The screen-off lock is only offered when PowerManager supports its level.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        app.listen("proximity");
        assertEquals("{\"available\":true,\"screenOff\":true}", app.resolve("startProximity", "{}").toString());
        // Threshold min(8, 5): 0 and 3 are near, 8 is far.
        for (float value : new float[] {0f, 3f, 8f, 8f}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[] {value}).build());
        }
        app.idle();
        // Only changes are reported: the second near reading and the second far reading add no
        // event.
        assertEquals("[{\"near\":true}, {\"near\":false}]", app.events("proximity").toString());
        // The screen-off lock is held while listening; stopping unregisters the sensor listener
        // and releases the lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        app.resolve("stopProximity", "{}");
        assertTrue(sensors.getListeners().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void vibratePlaysThePatternOnceOrRepeating() {
        final Vibrator vibrator = ((VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE))
                .getDefaultVibrator();
        final ShadowVibrator shadow = shadowOf(vibrator);
        shadow.setHasVibrator(true);
        assertEquals("{\"available\":true}", app.resolve("vibrate", "{\"pattern\":[0,200,100,300]}").toString());
        assertArrayEquals(new long[] {0, 200, 100, 300}, shadow.getPattern());
        // The pattern plays as given; repeat -1 means once, and repeat true starts again from
        // index 0.
        assertEquals(-1, shadow.getRepeat());
        app.resolve("vibrate", "{\"pattern\":[0,50],\"repeat\":true}");
        assertEquals(0, shadow.getRepeat());
        assertTrue(shadow.isVibrating());
        app.resolve("stopVibration", "{}");
        assertFalse(shadow.isVibrating());

        // A non-number in the pattern, or no pattern at all, rejects; a device without vibrator
        // resolves with available false instead.
        assertEquals("BAD_PATTERN", app.rejectCode("vibrate", "{\"pattern\":[0,\"long\"]}"));
        assertEquals("BAD_PATTERN", app.rejectCode("vibrate", "{}"));
        shadow.setHasVibrator(false);
        assertEquals("{\"available\":false}", app.resolve("vibrate", "{\"pattern\":[0,50]}").toString());
    }

    @Test
    public void getAudioStateReadsVolumeRingerAndDoNotDisturb() throws Exception {
        final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final NotificationManager notifications = context.getSystemService(NotificationManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // PRIORITY counts as do-not-disturb and ALL does not; the ringer mode is named in lower
        // case, and volume and maximum come from STREAM_MUSIC.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        JSONObject state = app.resolve("getAudioState", "{}");
        assertEquals(4, state.getInt("mediaVolume"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), state.getInt("mediaMax"));
        assertEquals("vibrate", state.getString("ringerMode"));
        assertTrue(state.getBoolean("doNotDisturb"));

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        state = app.resolve("getAudioState", "{}");
        assertEquals("silent", state.getString("ringerMode"));
        assertFalse(state.getBoolean("doNotDisturb"));
    }

    @Test
    public void pinningStartsAndStopsLockTaskAndReportsItsState() throws Exception {
        // startPinning enters lock task mode and getPinState reports locked right after it, pinned
        // once the ActivityManager reports LOCK_TASK_MODE_PINNED, and none after stopPinning.
        app.resolve("startPinning", "{}");
        assertTrue(shadowOf(app.activity).isLockTask());
        assertEquals("locked", app.resolve("getPinState", "{}").getString("state"));
        shadowOf(context.getSystemService(ActivityManager.class))
                .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        assertEquals("pinned", app.resolve("getPinState", "{}").getString("state"));
        app.resolve("stopPinning", "{}");
        assertFalse(shadowOf(app.activity).isLockTask());
        assertEquals("none", app.resolve("getPinState", "{}").getString("state"));
    }

    /**
     * Reads visibility from the decor view's root insets, status bars first, then navigation bars.
     */
    private String statusAndNavigationBarsVisible() {
        final WindowInsets insets = app.activity.getWindow().getDecorView().getRootWindowInsets();
        return insets.isVisible(WindowInsets.Type.statusBars()) + " "
                + insets.isVisible(WindowInsets.Type.navigationBars());
    }

    private boolean keepScreenOn() {
        return (app.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
