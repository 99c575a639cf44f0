/*
 * Covers the Bluetooth layer: switching the adapter, scanning with service and name filters, and
 * looking up bonded, connected and addressed peripherals. It also covers connecting, losing the
 * link, raw characteristic access and the data status read. Each test starts from DeviceTestBase
 * with Bluetooth on and no link. Most tests connect by address, and only the scan test needs the
 * device to advertise.
 */
package com.epson.pulsenseview.wellnesscommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.epson.pulsenseview.wellnesscommunication.bluetooth.Peripheral;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;

import org.junit.Test;

import java.util.Set;
import java.util.concurrent.BlockingQueue;

import standin.MainThread;
import standin.WristDevice;
import standin.WristDeviceCommands;

/** Jobs 3 to 8: Bluetooth power, scan, known devices, connect, plain GATT access, data status. */
public class LinkTest extends DeviceTestBase {

    /**
     * The service UUID the device advertises; scans and raw characteristic calls name it.
     */
    private static final String SERVICE = WristDevice.SERVICE_UUID;

    @Test
    public void disableAndEnableCallBackAndTheStateFollows() {
        BlockingQueue<Result> results = queue();
        // Each call answers through its callback before the state is checked, and
        // isBluetoothEnabled then matches.
        wc.disableBluetooth(results::add);
        assertEquals(ErrorCode.NoError, await(results).getErrorCode());
        assertFalse(wc.isBluetoothEnabled());

        wc.enableBluetooth(results::add);
        assertEquals(ErrorCode.NoError, await(results).getErrorCode());
        assertTrue(wc.isBluetoothEnabled());
    }

    @Test
    public void scanFindsTheDeviceByNameOnceAtATime() {
        device.startAdvertising();
        BlockingQueue<Reply<Peripheral>> found = queue();
        // Filters on both service and name; the found peripheral's uuid is the device's address.
        wc.scanPeripherals(new String[] {SERVICE}, new String[] {NAME}, (p, record, r) -> found.add(new Reply<>(p, r)));
        Reply<Peripheral> scan = await(found);
        assertEquals(ErrorCode.NoError, scan.code());
        assertEquals(NAME, scan.value().getName());
        assertEquals(ADDRESS, scan.value().getUuid());

        BlockingQueue<Result> second = queue();
        // A scan started while one is running is refused with IsBusy through its callback,
        // whatever its filters.
        wc.scanPeripherals(null, null, (p, record, r) -> second.add(r));
        assertEquals(ErrorCode.IsBusy, await(second).getErrorCode());

        wc.stopScan();
        BlockingQueue<Peripheral> missed = queue();
        // A name filter that matches no device reports nothing within 500 ms, even though the
        // device is still advertising.
        wc.scanPeripherals(null, new String[] {"Other"}, (p, record, r) -> missed.add(p));
        MainThread.run(500);
        assertTrue(missed.isEmpty());
    }

    @Test
    public void knownDevicesAreBondedConnectedAndByAddress() {
        // Marking the device bonded puts it in the bonded set without a connection.
        device.setBonded(true);
        Set<Peripheral> bonded = wc.retrieveBondedPeripherals();
        assertEquals(1, bonded.size());
        assertEquals(NAME, bonded.iterator().next().getName());
        assertTrue(wc.retrieveConnectedPeripherals().isEmpty());

        connect();
        // After connect, the connected set holds the device under its address.
        Set<Peripheral> connected = wc.retrieveConnectedPeripherals();
        assertEquals(ADDRESS, connected.iterator().next().getUuid());
        Peripheral byAddress = wc.retrievePeripheral(ADDRESS);
        assertEquals(NAME, byAddress.getName());
        // Looked up by address, the peripheral carries its name and bond state.
        assertTrue(byAddress.isBonded());

        // With the adapter off the device is not asked for its name or bond
        shadowOf(adapter).setEnabled(false);
        assertEquals("", wc.retrievePeripheral(ADDRESS).getName());
        assertFalse(wc.retrievePeripheral(ADDRESS).isBonded());
    }

    @Test
    public void connectAndHearTheDeviceDropTheLink() {
        Peripheral peripheral = wc.retrievePeripheral(ADDRESS);
        BlockingQueue<Reply<Peripheral>> connects = queue();
        wc.connectPeripheral(peripheral, (p, r) -> connects.add(new Reply<>(p, r)));
        Reply<Peripheral> connected = await(connects);
        assertEquals(ErrorCode.NoError, connected.code());
        // The callback hands back the very object passed in, not a new peripheral for the same
        // address.
        assertSame(peripheral, connected.value());

        BlockingQueue<Result> disconnects = queue();
        // The observer is set after connecting; a drop from the device's side reaches it as
        // BluetoothDidDisconnect and empties the connected set.
        wc.setDisconnectObserver(disconnects::add);
        device.dropLink();
        assertEquals(ErrorCode.BluetoothDidDisconnect, await(disconnects).getErrorCode());
        assertTrue(wc.retrieveConnectedPeripherals().isEmpty());
    }

    @Test
    public void disconnectingClosesTheLinkAndConnectNeedsBluetoothOn() {
        connect();
        wc.disconnectPeripheral();
        // disconnectPeripheral takes no callback, so the test waits 300 ms before checking that
        // the link is gone.
        MainThread.run(300);
        assertTrue(wc.retrieveConnectedPeripherals().isEmpty());

        shadowOf(adapter).setEnabled(false);
        BlockingQueue<Reply<Peripheral>> connects = queue();
        // With the adapter off, the connect is refused through its callback with
        // BluetoothUnavailable and a null peripheral.
        wc.connectPeripheral(wc.retrievePeripheral(ADDRESS), (p, r) -> connects.add(new Reply<>(p, r)));
        Reply<Peripheral> refused = await(connects);
        assertEquals(ErrorCode.BluetoothUnavailable, refused.code());
        assertNull(refused.value());
    }

    @Test
    public void disconnectAndDestroyAtOnceRoundAfterRoundLeaveTheLibraryWorking() {
        // Each round disconnects and destroys right after opening, while library work may still be
        // queued, then makes a new instance; after 60 rounds a final connect shows the last
        // instance still works.
        for (int round = 0; round < 60; round++) {
            open();
            wc.disconnectPeripheral();
            wc.destroy();
            wc = WellnessCommunication.create(app);
        }
        connect();
    }

    @Test
    public void writeReadAndNotifyACharacteristic() {
        connect();
        BlockingQueue<byte[]> notifications = queue();
        BlockingQueue<Result> results = queue();
        // Subscribes to the data event characteristic directly; the first queue gets each notified
        // value, the second gets the subscription's result.
        wc.setCharacteristicNotification(SERVICE, WristDevice.DATA_EVENT_UUID, true, notifications::add, results::add);
        assertEquals(ErrorCode.NoError, await(results).getErrorCode());
        device.raiseDataEvent(7);
        // The value arrives as raised: class 7 followed by a zero byte.
        assertArrayEquals(new byte[] {7, 0}, await(notifications));
        // a quick stack answers the descriptor write before writeDescriptor returns
        device.answerDescriptorWritesAtOnce();
        // Unsubscribes with a null notification handler; the completion must still arrive even
        // though the device answered early.
        assertEquals(ErrorCode.NoError, complete(cb -> wc.setCharacteristicNotification(SERVICE, WristDevice.DATA_EVENT_UUID, false, null, cb)));

        BlockingQueue<Reply<String>> writes = queue();
        // A write with response to the control point. The callback gives the characteristic's
        // uuid, compared here ignoring case, and the write is expected to leave the device's mutex
        // locked.
        wc.writeCharacteristic(SERVICE, WristDevice.CONTROL_POINT_UUID, new byte[] {0x10}, true, (uuid, r) -> writes.add(new Reply<>(uuid, r)));
        Reply<String> written = await(writes);
        assertEquals(ErrorCode.NoError, written.code());
        assertTrue(WristDevice.CONTROL_POINT_UUID.equalsIgnoreCase(written.value()));
        assertTrue(device.isMutexLocked());

        BlockingQueue<Reply<byte[]>> reads = queue();
        wc.readCharacteristic(SERVICE, "B5A60099-2ED3-E993-896B-CCEB986F8D73", (value, r) -> reads.add(new Reply<>(value, r)));
        // A characteristic the device does not offer fails with CharacteristicNotFound.
        assertEquals(ErrorCode.CharacteristicNotFound, await(reads).code());
    }

    @Test
    public void dataStatusTellsWhetherARecordAwaitsUpload() {
        BlockingQueue<Reply<byte[]>> reads = queue();
        wc.readDataStatus((value, r) -> reads.add(new Reply<>(value, r)));
        // Before any connect, the read fails with BluetoothNotConnected.
        assertEquals(ErrorCode.BluetoothNotConnected, await(reads).code());

        // One record not yet uploaded, added before connecting.
        WristDeviceCommands.Record record = device.addRecord(1, 0, new byte[] {1, 2});
        connect();
        wc.readDataStatus((value, r) -> reads.add(new Reply<>(value, r)));
        Reply<byte[]> status = await(reads);
        assertEquals(ErrorCode.NoError, status.code());
        // A single byte, 1, while a record awaits upload.
        assertArrayEquals(new byte[] {1}, status.value());

        // Flagging the record uploaded turns the status to 0 on the next read.
        record.uploaded = true;
        wc.readDataStatus((value, r) -> reads.add(new Reply<>(value, r)));
        assertArrayEquals(new byte[] {0}, await(reads).value());
    }
}
