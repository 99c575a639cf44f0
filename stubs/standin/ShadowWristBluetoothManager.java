/*
 * Stand-in: a Robolectric shadow of BluetoothManager where Robolectric answers unlike Android.
 * Robolectric lists only the devices a test adds and never drops them; here a WristDevice is among
 * the connected GATT devices exactly while its link is up.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(BluetoothManager.class)
public class ShadowWristBluetoothManager extends ShadowBluetoothManager {

    private final List<BluetoothDevice> connectedGattDevices = new CopyOnWriteArrayList<>();

    @Implementation
    protected List<BluetoothDevice> getDevicesMatchingConnectionStates(int profile, int[] states) {
        List<BluetoothDevice> devices = new ArrayList<>(super.getDevicesMatchingConnectionStates(profile, states));
        for (int state : states) {
            if (profile == BluetoothProfile.GATT && state == BluetoothProfile.STATE_CONNECTED) {
                devices.addAll(connectedGattDevices);
            }
        }
        return devices;
    }

    void setGattConnected(BluetoothDevice device, boolean connected) {
        connectedGattDevices.remove(device);
        if (connected) {
            connectedGattDevices.add(device);
        }
    }
}
