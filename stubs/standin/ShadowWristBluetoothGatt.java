/*
 * Stand-in: a Robolectric shadow of BluetoothGatt where Robolectric answers unlike Android.
 * Robolectric answers writes and descriptor writes inside the caller's call, and reads not at all;
 * here they reach the WristDevice this connection was made to, which answers them later from its
 * own thread, in order, as a real stack does. Closing the connection drops the device's link.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowWristBluetoothGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    private WristDevice device;

    void attach(WristDevice device) {
        this.device = device;
    }

    /** Only registers locally on Android; the descriptor write tells the device. */
    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Both arguments are ignored and nothing is registered. On Android, turning notifications
        // off here stops them from reaching the callback even while the descriptor stays written;
        // in this stub, only the descriptor write decides what is notified.
        return device != null;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return device != null && device.write(gatt, characteristic);
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return device != null && device.read(gatt, characteristic);
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return device != null && device.writeDescriptor(gatt, descriptor);
    }

    @Implementation
    protected void close() {
        super.close();
        if (device != null) {
            device.closed(gatt);
        }
    }
}
