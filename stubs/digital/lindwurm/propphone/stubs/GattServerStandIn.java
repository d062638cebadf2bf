/*
 * Stand-in for the phone's GATT server stack beside Robolectric's ShadowBluetoothGattServer, which
 * never calls onServiceAdded, leaves notifyCharacteristicChanged to an absent stack and keeps no
 * response status. Here addService is answered with onServiceAdded(serviceStatus), each
 * notification is kept (address and bytes) and answered with notifyStatus, and each response's
 * status is kept. What centrals do (connect, MTU, reads, writes) and onNotificationSent are theirs:
 * tests deliver them through getGattServerCallback().
 */
package digital.lindwurm.propphone.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(BluetoothGattServer.class)
public class GattServerStandIn extends ShadowBluetoothGattServer {
    public static int serviceStatus = BluetoothGatt.GATT_SUCCESS;
    public static int notifyStatus = BluetoothStatusCodes.SUCCESS;
    // The server opened last, or null.
    public static GattServerStandIn latest;

    @RealObject
    public BluetoothGattServer gattServer;
    // "address text" of each notification handed to the stack.
    public final List<String> notifications = new CopyOnWriteArrayList<>();
    public final List<Integer> statuses = new CopyOnWriteArrayList<>();

    public static void reset() {
        serviceStatus = BluetoothGatt.GATT_SUCCESS;
        notifyStatus = BluetoothStatusCodes.SUCCESS;
        latest = null;
    }

    @Override
    public void setGattServerCallback(BluetoothGattServerCallback callback) {
        super.setGattServerCallback(callback);
        latest = this;
    }

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        final boolean added = super.addService(service);
        getGattServerCallback().onServiceAdded(serviceStatus, service);
        return added;
    }

    @Implementation
    protected int notifyCharacteristicChanged(BluetoothDevice device,
            BluetoothGattCharacteristic characteristic, boolean confirm, byte[] value) {
        notifications.add(device.getAddress() + " " + new String(value, StandardCharsets.ISO_8859_1));
        return notifyStatus;
    }

    @Implementation
    @Override
    protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset,
            byte[] value) {
        statuses.add(status);
        return super.sendResponse(device, requestId, status, offset, value);
    }
}
