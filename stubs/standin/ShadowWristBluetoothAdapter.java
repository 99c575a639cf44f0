/*
 * Stand-in: a Robolectric shadow of BluetoothAdapter where Robolectric answers unlike Android.
 * enable() and disable() also broadcast ACTION_STATE_CHANGED as the system does, and startLeScan
 * with service UUIDs reports only devices that advertise all of them (see WristDevice).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothAdapter.class)
public class ShadowWristBluetoothAdapter extends ShadowBluetoothAdapter {

    /** The running scans, each with the service UUIDs it asked for (empty for all devices). */
    private final Map<BluetoothAdapter.LeScanCallback, List<UUID>> scans = new ConcurrentHashMap<>();

    @Implementation
    protected boolean enable() {
        changeState(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
        return true;
    }

    @Implementation
    protected boolean disable() {
        changeState(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
        return true;
    }

    /**
     * Unlike Android, where enable() and disable() only start the change and the state stays
     * TURNING_ON or TURNING_OFF until the radio is done, this adapter is already at its final
     * state before either broadcast is sent. A receiver that calls getState() while handling the
     * turning broadcast therefore reads ON or OFF, and enable() and disable() never return false.
     */
    private void changeState(int turning, int state) {
        int previous = getState();
        setState(state);
        broadcast(previous, turning);
        broadcast(turning, state);
    }

    private static void broadcast(int previous, int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Implementation
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        if (!super.startLeScan(serviceUuids, callback)) {
            return false;
        }
        scans.put(callback, serviceUuids == null ? List.of() : Arrays.asList(serviceUuids));
        return true;
    }

    @Implementation
    protected void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        super.stopLeScan(callback);
        scans.remove(callback);
    }

    /** Hands one advertisement to the running scans whose service UUIDs it carries. */
    void advertise(BluetoothDevice device, int rssi, byte[] scanRecord, List<UUID> serviceUuids) {
        for (Map.Entry<BluetoothAdapter.LeScanCallback, List<UUID>> scan : scans.entrySet()) {
            if (serviceUuids.containsAll(scan.getValue())) {
                scan.getKey().onLeScan(device, rssi, scanRecord);
            }
        }
    }
}
