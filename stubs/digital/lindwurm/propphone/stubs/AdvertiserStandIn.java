/*
 * Stand-in for a Bluetooth stack that refuses advertising, beside Robolectric's
 * ShadowBluetoothLeAdvertiser, whose stack starts every advertising set. After refuseNext(n,
 * status) the next n starts are answered on the main looper with onAdvertisingSetStarted(null, 0,
 * status), as a device answers when it has no advertiser left or fails inside; the others go to
 * Robolectric's stack.
 */
package digital.lindwurm.propphone.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.PeriodicAdvertisingParameters;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(BluetoothLeAdvertiser.class)
public class AdvertiserStandIn extends ShadowBluetoothLeAdvertiser {
    private static int refusals;
    private static int refusalStatus;

    @RealObject
    private BluetoothLeAdvertiser realAdvertiser;

    public static void refuseNext(int times, int status) {
        refusals = times;
        refusalStatus = status;
    }

    public static void reset() {
        refusals = 0;
    }

    @Implementation
    @Override
    protected void startAdvertisingSet(AdvertisingSetParameters parameters, AdvertiseData data,
            AdvertiseData scanResponse, PeriodicAdvertisingParameters periodicParameters,
            AdvertiseData periodicData, AdvertisingSetCallback callback) {
        super.startAdvertisingSet(parameters, data, scanResponse, periodicParameters, periodicData,
                callback);
        if (refusals > 0) {
            refusals--;
            final int status = refusalStatus;
            new Handler(Looper.getMainLooper()).post(
                    () -> callback.onAdvertisingSetStarted(null, 0, status));
            return;
        }
        reflector(Stack.class, realAdvertiser).startAdvertisingSet(parameters, data, scanResponse,
                periodicParameters, periodicData, callback);
    }

    @ForType(BluetoothLeAdvertiser.class)
    private interface Stack {
        @Direct
        void startAdvertisingSet(AdvertisingSetParameters parameters, AdvertiseData data,
                AdvertiseData scanResponse, PeriodicAdvertisingParameters periodicParameters,
                AdvertiseData periodicData, AdvertisingSetCallback callback);
    }
}
