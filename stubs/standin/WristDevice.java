/*
 * Stand-in for the wrist device, which can't be had here. It plays the device's side of Bluetooth
 * LE as the library expects it, through Robolectric's Bluetooth and the shadows beside this file:
 * it advertises, may be bonded, takes connections and offers the service B5A60000-... with the
 * characteristics the library uses. It answers every request from its own thread, one connection
 * interval later, and forgets its subscriptions on every new connection, as a device does.
 *
 * Data status (B5A60032, read): one byte, 1 while the device holds a record not yet uploaded, else 0.
 * Data event (B5A60031, notify): the data class id given to raiseDataEvent, 2 bytes little endian.
 * Control point (B5A60030, write): cancel, mutex lock and unlock, the two speed modes, force
 * disconnect.
 *
 * Requests and replies go as 20-byte packets in blocks of 32 (see WristableDataStream): the
 * request's size and packets come in on B5A60020 and 22, and the device answers 0xAA on 21 after
 * each block and the last packet, or the sequence to resend from; the reply's size and packets go
 * out on 10 and 12, and after each block and the last packet the device waits for 0xAA, or a
 * sequence to resend from, on 11. WristDeviceCommands answers the requests.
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

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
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
    private static final UUID UPLOAD_SIZE = characteristic(0x10);
    private static final UUID UPLOAD_ORDER = characteristic(0x11);
    private static final UUID UPLOAD_DATA = characteristic(0x12);
    private static final UUID DOWNLOAD_SIZE = characteristic(0x20);
    private static final UUID DOWNLOAD_ORDER = characteristic(0x21);
    private static final UUID DOWNLOAD_DATA = characteristic(0x22);
    private static final int CANCEL = 0x01;
    private static final int ACKNOWLEDGE = 0xAA;
    private static final int PACKETS_IN_BLOCK = 32;
    private static final int PAYLOAD_SIZE = 18;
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

    /** The request coming in, and the sequence its next packet must carry; null when none. */
    private ByteArrayOutputStream request;
    private int expectedSequence;
    /** The reply going out, in packets, and the block the app has yet to acknowledge. */
    private List<byte[]> reply;
    private int replyBlock;
    /** Counts down the packets each way to the one lost on the air; negative for none. */
    private volatile int downloadPacketToLose = -1;
    private volatile int uploadPacketToLose = -1;

    /** Whether a descriptor write is answered before writeDescriptor returns, as a quick stack may. */
    private volatile boolean descriptorWritesAnsweredAtOnce;
    private volatile boolean mutexLocked;
    private volatile int speedMode;

    private final WristDeviceCommands commands = new WristDeviceCommands();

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

    /**
     * Only the bond state and the bonded set change; no pairing takes place. Unlike Android, no
     * ACTION_BOND_STATE_CHANGED broadcast is sent, so receivers for bonding never hear of the
     * change.
     */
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
    public WristDeviceCommands.Record addRecord(int dataClassId, int index, byte[] body) {
        return commands.addRecord(dataClassId, index, body);
    }

    /** Loses a packet of the requests to come on the air: the given one, counted from 0. */
    public void loseDownloadPacket(int packet) {
        downloadPacketToLose = packet;
    }

    /** Loses a packet of the replies to come on the air: the given one, counted from 0. */
    public void loseUploadPacket(int packet) {
        uploadPacketToLose = packet;
    }

    /** From now on, answers each descriptor write before the call that makes it returns. */
    public void answerDescriptorWritesAtOnce() {
        descriptorWritesAnsweredAtOnce = true;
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
        dropTransfer();
        manager.setGattConnected(device, false);
    }

    /**
     * Any number of requests may be queued here, and each is answered in turn on the device's
     * thread. Android's BluetoothGatt allows one outstanding operation at a time and returns false
     * from write, read and descriptor calls while one still awaits its callback.
     */
    boolean write(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
        if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return false;
        }
        byte[] value = characteristic.getValue().clone();
        post(() -> {
            if (from == gatt) {
                // A control point code is in force once its write is answered; the stream's
                // packets are answered as they arrive and taken after.
                if (characteristic.getUuid().equals(CONTROL_POINT)) {
                    control(value[0] & 0xFF);
                }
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
        ScheduledFuture<?> answer = post(() -> {
            if (from == gatt) {
                if ((value[0] & 0x03) != 0) {
                    subscribed.add(descriptor.getCharacteristic().getUuid());
                } else {
                    subscribed.remove(descriptor.getCharacteristic().getUuid());
                }
                callback(from).onDescriptorWrite(from, descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        });
        if (descriptorWritesAnsweredAtOnce) {
            try {
                answer.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    private void written(UUID uuid, byte[] value) {
        if (uuid.equals(DOWNLOAD_SIZE)) {
            request = new ByteArrayOutputStream();
            expectedSequence = 0;
            reply = null;
        } else if (uuid.equals(DOWNLOAD_DATA)) {
            receivePacket(value);
        } else if (uuid.equals(UPLOAD_ORDER)) {
            uploadOrder(value[0] & 0xFF);
        }
    }

    private void receivePacket(byte[] packet) {
        if (request == null || lost(true)) {
            return;
        }
        int sequence = (packet[0] & 0x3E) >> 1;
        boolean last = (packet[0] & 0x40) != 0;
        boolean inOrder = sequence == expectedSequence;
        if (inOrder) {
            request.write(packet, 2, (packet[0] & 0x01) << 8 | packet[1] & 0xFF);
            expectedSequence++;
        }
        if (sequence != PACKETS_IN_BLOCK - 1 && !last) {
            return;
        }
        if (!inOrder) {
            notify(DOWNLOAD_ORDER, new byte[] {(byte) expectedSequence});
            return;
        }
        notify(DOWNLOAD_ORDER, new byte[] {(byte) ACKNOWLEDGE});
        expectedSequence = 0;
        if (last) {
            byte[] answer = commands.answer(request.toByteArray());
            request = null;
            reply = packets(answer);
            replyBlock = 0;
            notify(UPLOAD_SIZE, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(answer.length).array());
            sendReplyBlock(0);
        }
    }

    /** Divides a reply into packets: first and last flags, sequence and size, then the payload. */
    private static List<byte[]> packets(byte[] bytes) {
        List<byte[]> packets = new ArrayList<>();
        for (int offset = 0; offset < bytes.length; offset += PAYLOAD_SIZE) {
            int size = Math.min(PAYLOAD_SIZE, bytes.length - offset);
            byte[] packet = new byte[20];
            Arrays.fill(packet, (byte) 0xAA);
            packet[0] = (byte) ((offset == 0 ? 0x80 : 0) | (offset + size == bytes.length ? 0x40 : 0)
                    | packets.size() % PACKETS_IN_BLOCK << 1);
            packet[1] = (byte) size;
            System.arraycopy(bytes, offset, packet, 2, size);
            packets.add(packet);
        }
        return packets;
    }

    private void sendReplyBlock(int fromSequence) {
        int end = Math.min(reply.size(), (replyBlock + 1) * PACKETS_IN_BLOCK);
        for (int i = replyBlock * PACKETS_IN_BLOCK + fromSequence; i < end; i++) {
            if (!lost(false)) {
                notify(UPLOAD_DATA, reply.get(i));
            }
        }
    }

    private void uploadOrder(int order) {
        if (reply == null) {
            return;
        }
        if (order == ACKNOWLEDGE) {
            replyBlock++;
            if (replyBlock * PACKETS_IN_BLOCK >= reply.size()) {
                reply = null;
            } else {
                sendReplyBlock(0);
            }
        } else if (order < PACKETS_IN_BLOCK) {
            sendReplyBlock(order);
        }
    }

    /** Counts a packet on the air in either direction, and tells whether it is the one to lose. */
    private boolean lost(boolean download) {
        return download ? downloadPacketToLose-- == 0 : uploadPacketToLose-- == 0;
    }

    private void dropTransfer() {
        request = null;
        reply = null;
        commands.endSession();
    }

    private void control(int code) {
        switch (code) {
            case CANCEL:
                dropTransfer();
                break;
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
                post(() -> disconnect(GATT_CONN_TERMINATE_PEER_USER));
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

    private byte[] dataStatus() {
        return new byte[] {(byte) (commands.hasRecordToUpload() ? 1 : 0)};
    }

    private static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return ((ShadowWristBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
    }

    private ScheduledFuture<?> post(Runnable task) {
        return thread.schedule(guarded(task), CONNECTION_INTERVAL_MS, TimeUnit.MILLISECONDS);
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
