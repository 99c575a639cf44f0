/*
 * Stand-in for the wrist device, which can't be had here. It plays the device's side of Bluetooth
 * LE as the library expects it, through Robolectric's Bluetooth and the shadows beside this file:
 * it advertises, may be bonded, takes connections and offers the service B5A60000-... with the
 * characteristics the library uses. It answers every request from its own thread, one connection
 * interval later, and forgets its subscriptions on every new connection, as a device does.
 *
 * Data status (B5A60032, read): one byte, 1 while the device holds a record not yet uploaded, else 0.
 * Data event (B5A60031, notify): the data class id given to raiseDataEvent, 2 bytes little endian.
 * Control point (B5A60030, write): mutex lock and unlock, the two speed modes, force disconnect.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class WristDevice {

    public static final String SERVICE_UUID = "B5A60000-2ED3-E993-896B-CCEB986F8D73";
    public static final String CONTROL_POINT_UUID = "B5A60030-2ED3-E993-896B-CCEB986F8D73";
    public static final String DATA_EVENT_UUID = "B5A60031-2ED3-E993-896B-CCEB986F8D73";

    /** Control point codes that stay in force, as getSpeedMode gives them. */
    public static final int HIGH_SPEED = 0x08;
    public static final int CONTINUE_HIGH_SPEED = 0x40;
    private static final int LOCK_MUTEX = 0x10;
    private static final int UNLOCK_MUTEX = 0x20;
    private static final int FORCE_DISCONNECT = 0x80;

    private static final UUID SERVICE = UUID.fromString(SERVICE_UUID);
    private static final UUID CONTROL_POINT = UUID.fromString(CONTROL_POINT_UUID);
    private static final UUID DATA_EVENT = UUID.fromString(DATA_EVENT_UUID);
    private static final UUID DATA_STATUS = characteristic(0x32);
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private static final long CONNECTION_INTERVAL_MS = 10;
    private static final long ADVERTISING_INTERVAL_MS = 100;
    private static final int RSSI = -60;
    /** Status of a link dropped by a supervision timeout, as when the device goes out of range. */
    private static final int GATT_CONN_TIMEOUT = 8;
    /** Status of a link the device ends itself. */
    private static final int GATT_CONN_TERMINATE_PEER_USER = 19;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ShadowWristBluetoothManager manager;
    private final byte[] scanRecord;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final ScheduledExecutorService thread;
    private ScheduledFuture<?> advertising;

    /** The link and what the app subscribed on it; touched on the device's thread only. */
    private BluetoothGatt gatt;
    private final Set<UUID> subscribed = new HashSet<>();

    private volatile boolean mutexLocked;
    private volatile int speedMode;

    /** Records of each data class, oldest first. */
    private final Map<Integer, List<Record>> dataClasses = new LinkedHashMap<>();

    public static class Record {
        public final int index;
        public volatile byte[] body;
        public volatile boolean uploaded;

        Record(int index, byte[] body) {
            this.index = index;
            this.body = body;
        }
    }

    public WristDevice(String address, String name) {
        BluetoothManager bluetoothManager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        manager = Shadow.extract(bluetoothManager);
        adapter = bluetoothManager.getAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::accept);
        scanRecord = scanRecord(name);

        addCharacteristic(0x10, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(0x11, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(0x12, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(0x20, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(0x21, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(0x22, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        addCharacteristic(0x30, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(0x31, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(0x32, BluetoothGattCharacteristic.PROPERTY_READ);

        thread = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread t = new Thread(task, "wrist device " + address);
            t.setDaemon(true);
            return t;
        });
    }

    private static UUID characteristic(int id) {
        return UUID.fromString(String.format("B5A600%02X-2ED3-E993-896B-CCEB986F8D73", id));
    }

    private void addCharacteristic(int id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic(id), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
    }

    /** Flags, the service UUID (128 bits, little endian) and the complete local name. */
    private static byte[] scanRecord(String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {2, 0x01, 0x06})
                .put(new byte[] {17, 0x07}).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits())
                .put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes)
                .array();
    }

    // ---------------------------------------------------------------------------------------------
    // What a test or an example does with the device
    // ---------------------------------------------------------------------------------------------

    /** Advertises every 100 ms while no link is up, until stopAdvertising. */
    public synchronized void startAdvertising() {
        if (advertising == null) {
            advertising = thread.scheduleAtFixedRate(guarded(() -> {
                if (gatt == null) {
                    ShadowWristBluetoothAdapter scanner = Shadow.extract(adapter);
                    scanner.advertise(device, RSSI, scanRecord, List.of(SERVICE));
                }
            }), 0, ADVERTISING_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stopAdvertising() {
        if (advertising != null) {
            advertising.cancel(false);
            advertising = null;
        }
    }

    public void setBonded(boolean bonded) {
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        Set<BluetoothDevice> bondedDevices = new HashSet<>(adapter.getBondedDevices());
        if (bonded) {
            bondedDevices.add(device);
        } else {
            bondedDevices.remove(device);
        }
        shadowOf(adapter).setBondedDevices(bondedDevices);
    }

    /** Drops the link on the device's side, as a device going out of range does. */
    public void dropLink() {
        post(() -> disconnect(GATT_CONN_TIMEOUT));
    }

    /** Notifies a data event for the data class, when the app enabled data events. */
    public void raiseDataEvent(int dataClassId) {
        post(() -> notify(DATA_EVENT, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) dataClassId).array()));
    }

    /** Adds a record, not yet uploaded, after the others of its data class. Indexes have 11 bits. */
    public synchronized Record addRecord(int dataClassId, int index, byte[] body) {
        Record record = new Record(index & 0x7FF, body);
        dataClasses.computeIfAbsent(dataClassId, id -> new ArrayList<>()).add(record);
        return record;
    }

    public boolean isMutexLocked() {
        return mutexLocked;
    }

    /** HIGH_SPEED or CONTINUE_HIGH_SPEED, whichever the app set last, or 0. */
    public int getSpeedMode() {
        return speedMode;
    }

    // ---------------------------------------------------------------------------------------------
    // The link, as the shadows hand it on
    // ---------------------------------------------------------------------------------------------

    /** Runs inside connectGatt; the connected state is reported later, from the device's thread. */
    private void accept(BluetoothGatt newGatt) {
        ShadowWristBluetoothGatt shadow = Shadow.extract(newGatt);
        shadow.attach(this);
        shadow.addDiscoverableService(service);
        post(() -> {
            linkDown();
            gatt = newGatt;
            manager.setGattConnected(device, true);
            callback(newGatt).onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    void closed(BluetoothGatt closedGatt) {
        post(() -> {
            if (closedGatt == gatt) {
                linkDown();
            }
        });
    }

    private void disconnect(int status) {
        BluetoothGatt droppedGatt = gatt;
        if (droppedGatt != null) {
            linkDown();
            callback(droppedGatt).onConnectionStateChange(droppedGatt, status, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void linkDown() {
        gatt = null;
        subscribed.clear();
        manager.setGattConnected(device, false);
    }

    boolean write(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
        if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return false;
        }
        byte[] value = characteristic.getValue().clone();
        post(() -> {
            if (from == gatt) {
                callback(from).onCharacteristicWrite(from, characteristic, BluetoothGatt.GATT_SUCCESS);
                written(characteristic.getUuid(), value);
            }
        });
        return true;
    }

    boolean read(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        post(() -> {
            if (from == gatt) {
                byte[] value = dataStatus();
                characteristic.setValue(value);
                callback(from).onCharacteristicRead(from, characteristic, value, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    boolean writeDescriptor(BluetoothGatt from, BluetoothGattDescriptor descriptor) {
        byte[] value = descriptor.getValue().clone();
        post(() -> {
            if (from == gatt) {
                if ((value[0] & 0x03) != 0) {
                    subscribed.add(descriptor.getCharacteristic().getUuid());
                } else {
                    subscribed.remove(descriptor.getCharacteristic().getUuid());
                }
                callback(from).onDescriptorWrite(from, descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    private void written(UUID uuid, byte[] value) {
        if (uuid.equals(CONTROL_POINT)) {
            control(value[0] & 0xFF);
        }
    }

    private void control(int code) {
        switch (code) {
            case HIGH_SPEED:
            case CONTINUE_HIGH_SPEED:
                speedMode = code;
                break;
            case LOCK_MUTEX:
                mutexLocked = true;
                break;
            case UNLOCK_MUTEX:
                mutexLocked = false;
                break;
            case FORCE_DISCONNECT:
                disconnect(GATT_CONN_TERMINATE_PEER_USER);
                break;
            default:
                break;
        }
    }

    private void notify(UUID uuid, byte[] value) {
        if (gatt != null && subscribed.contains(uuid)) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            characteristic.setValue(value);
            callback(gatt).onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    private synchronized byte[] dataStatus() {
        for (List<Record> records : dataClasses.values()) {
            for (Record record : records) {
                if (!record.uploaded) {
                    return new byte[] {1};
                }
            }
        }
        return new byte[] {0};
    }

    private static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return ((ShadowWristBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
    }

    private void post(Runnable task) {
        thread.schedule(guarded(task), CONNECTION_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /** The executor would swallow what a task throws; it is printed instead. */
    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                e.printStackTrace();
            }
        };
    }
}
