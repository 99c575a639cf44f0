/*
 * Exercises every data command against the WristDevice over a live link. Each test connects,
 * usually opens the session, drives one request through the DeviceTestBase helpers, and checks
 * both the error code and what the device now holds. Four records of class 3 are loaded before
 * each test: index 2046 already uploaded with three bytes, 2047 with a 1300-byte body, 0 with one
 * byte and 1 with two bytes. The transfer tests rest on the packet stream's rules: blocks, resend
 * requests, timeouts, busy refusals and cancel.
 */
package com.epson.pulsenseview.wellnesscommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.epson.pulsenseview.wellnesscommunication.constant.CommandConfiguration;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.IndexTableFilter;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.constant.UploadFlag;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import standin.MainThread;
import standin.WristDevice;
import standin.WristDeviceCommands;

/** Jobs 9 to 21 (17: meta data), and the rules of the packet stream and the commands they rest on. */
public class CommandTest extends DeviceTestBase {

    /**
     * The only data class the device holds records of; CLASS + 1 serves as an unknown class.
     */
    private static final int CLASS = 3;
    /** Longer than one block of 32 packets (576 bytes) each way. */
    private static final byte[] LONG_BODY = bytes(1300, 7);

    /**
     * Kept so tests can set meta data, or check the body the device holds after a write.
     */
    private WristDeviceCommands.Record uploaded;
    private WristDeviceCommands.Record longRecord;
    private WristDeviceCommands.Record shortRecord;

    /**
     * Byte i is i * step cut to a byte, so the content varies and a misplaced packet shows up in
     * the comparison; e.g. with step 7, byte 37 is 259 & 0xFF = 3.
     */
    private static byte[] bytes(int size, int step) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * step);
        }
        return bytes;
    }

    @Before
    public void holdRecords() {
        uploaded = device.addRecord(CLASS, 2046, new byte[] {1, 2, 3});
        // Marked uploaded so the filter and upload flag tests start with one such record.
        uploaded.uploaded = true;
        longRecord = device.addRecord(CLASS, 2047, LONG_BODY);
        shortRecord = device.addRecord(CLASS, 0, new byte[] {4});
        device.addRecord(CLASS, 1, new byte[] {5, 6});
    }

    /**
     * Counts the records of CLASS; also used as a quick probe that a command completes.
     */
    private Reply<Integer> count() {
        return reply(cb -> wc.requestNumberOfDataClassRecords(CLASS, cb));
    }

    /**
     * Every part must carry NoError. Bodies are joined in arrival order, so a lost or repeated
     * chunk shows up as a mismatch against LONG_BODY.
     */
    private static byte[] join(List<Progress<byte[]>> calls) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Progress<byte[]> call : calls) {
            assertEquals(ErrorCode.NoError, call.result().getErrorCode());
            all.writeBytes(call.value());
        }
        return all.toByteArray();
    }

    @Test
    public void dataEventsArriveWhileEnabled() {
        // Only connect() is done, with no session opened, and data events still arrive.
        connect();
        BlockingQueue<byte[]> events = queue();
        assertEquals(ErrorCode.NoError, complete(cb -> wc.enableDataEvent(events::add, cb)));
        device.raiseDataEvent(CLASS);
        // The event carries the raised class id followed by a zero byte.
        assertArrayEquals(new byte[] {CLASS, 0}, await(events));

        assertEquals(ErrorCode.NoError, complete(wc::disableDataEvent));
        device.raiseDataEvent(CLASS);
        // Waits 300 ms so that a late event would have time to arrive before the queue is checked
        // for emptiness.
        MainThread.run(300);
        assertTrue(events.isEmpty());
    }

    @Test
    public void mutexAndSpeedModesReachTheDevice() {
        // Each complete returns only after the callback, and the device's state is checked right
        // after it with no further wait.
        connect();
        assertEquals(ErrorCode.NoError, complete(wc::lockMutex));
        assertTrue(device.isMutexLocked());
        assertEquals(ErrorCode.NoError, complete(wc::unlockMutex));
        assertFalse(device.isMutexLocked());
        assertEquals(ErrorCode.NoError, complete(cb -> wc.setCommandConfiguration(CommandConfiguration.SPEED_MODE_HIGH_SPEED, cb)));
        assertEquals(WristDevice.HIGH_SPEED, device.getSpeedMode());
        assertEquals(ErrorCode.NoError, complete(cb -> wc.setCommandConfiguration(CommandConfiguration.SPEED_MODE_CONTINUE_HIGH_SPEED, cb)));
        assertEquals(WristDevice.CONTINUE_HIGH_SPEED, device.getSpeedMode());
    }

    @Test
    public void sessionCommandsAndTheErrorResponseOutsideASession() {
        connect();
        // The device answers a data command outside a session with an error response
        assertEquals(ErrorCode.CommandSequenceError, count().code());
        assertEquals(ErrorCode.NoError, complete(wc::sendConnectCommand));
        assertEquals(ErrorCode.NoError, count().code());
        // Reset and factory mode both complete inside the session; the disconnect command then
        // closes it, so the final count fails again.
        assertEquals(ErrorCode.NoError, complete(wc::sendResetCommand));
        assertEquals(ErrorCode.NoError, complete(wc::sendSetFactoryMode));
        assertEquals(ErrorCode.NoError, complete(wc::sendDisconnectCommand));
        assertEquals(ErrorCode.CommandSequenceError, count().code());
    }

    @Test
    public void commandsCompleteAgainAfterAReconnect() {
        open();
        wc.disconnectPeripheral();
        // open connects again straight after disconnectPeripheral, without waiting for the link to
        // drop, and the count shows that the new session works.
        open();
        assertEquals(ErrorCode.NoError, count().code());
    }

    @Test
    public void countRecordsAndAnErrorResultForAnUnknownClass() {
        open();
        Reply<Integer> count = count();
        assertEquals(ErrorCode.NoError, count.code());
        // holdRecords added four records.
        assertEquals(Integer.valueOf(4), count.value());

        Reply<Integer> unknown = reply(cb -> wc.requestNumberOfDataClassRecords(CLASS + 1, cb));
        assertEquals(ErrorCode.CommandInvalidDataClassId, unknown.code());
        // On error the value is null, not zero.
        assertNull(unknown.value());
    }

    @Test
    public void estimatedIndexTableCountsFromTheFirstEntryAndWraps() {
        open();
        // The third argument, 3, caps how many entries are read, so only the first three of the
        // four come back.
        Reply<List<Integer>> table = reply(cb -> wc.requestDataClassIndexTable(CLASS, IndexTableFilter.ALL, 3, cb));
        assertEquals(ErrorCode.NoError, table.code());
        assertEquals(List.of(2046, 2047, 0), table.value());
        // The rest of the transfer was cancelled and the session opened again
        assertEquals(ErrorCode.NoError, count().code());
    }

    @Test
    public void unestimatedIndexTableIsReadWhole() {
        open();
        // Without an estimate every entry is read: all four, in insertion order.
        Reply<List<Integer>> all = reply(cb -> wc.requestUnestimatedDataClassIndexTable(CLASS, IndexTableFilter.ALL, cb));
        assertEquals(ErrorCode.NoError, all.code());
        assertEquals(List.of(2046, 2047, 0, 1), all.value());
    }

    @Test
    public void sizeOfARecordAndAnUnknownIndex() {
        open();
        Reply<Integer> size = reply(cb -> wc.requestDataClassSize(CLASS, 2047, cb));
        assertEquals(ErrorCode.NoError, size.code());
        // The size is the body's length, 1300 for longRecord.
        assertEquals(Integer.valueOf(LONG_BODY.length), size.value());
        Reply<Integer> unknown = reply(cb -> wc.requestDataClassSize(CLASS, 5, cb));
        // Index 5 was never added.
        assertEquals(ErrorCode.CommandInvalidIndex, unknown.code());
    }

    @Test
    public void metaDataOfRecordsAndAnUnknownIndex() {
        // Set before open; the device answers with whatever the record holds at the time it is
        // asked.
        longRecord.metaData = new byte[] {9, 8, 7};
        shortRecord.metaData = new byte[] {6};
        open();
        Reply<byte[]> first = reply(cb -> wc.requestMetaData(CLASS, 2047, cb));
        assertEquals(ErrorCode.NoError, first.code());
        assertArrayEquals(new byte[] {9, 8, 7}, first.value());
        Reply<byte[]> second = reply(cb -> wc.requestMetaData(CLASS, 0, cb));
        assertArrayEquals(new byte[] {6}, second.value());

        Reply<byte[]> unknown = reply(cb -> wc.requestMetaData(CLASS, 5, cb));
        assertEquals(ErrorCode.CommandInvalidIndex, unknown.code());
        // The error path hands over null meta data, as GetDataClassMetaDataCallback.notifyError
        // does.
        assertNull(unknown.value());
    }

    @Test
    public void readABodyLongerThanABlockWithProgress() {
        open();
        // Offset 0 and size 1300 ask for the whole body.
        List<Progress<byte[]>> calls = progress(cb -> wc.requestDataClassBody(CLASS, 2047, 0, LONG_BODY.length, cb));
        assertTrue(calls.size() >= 3);
        assertArrayEquals(LONG_BODY, join(calls));

        // Record 0 holds one byte, so offset 2 lies past its end; the very first call already
        // carries the error and null data.
        List<Progress<byte[]>> badOffset = progress(cb -> wc.requestDataClassBody(CLASS, 0, 2, 1, cb));
        assertEquals(ErrorCode.CommandInvalidOffset, badOffset.get(0).result().getErrorCode());
        assertNull(badOffset.get(0).value());
    }

    @Test
    public void writeABodyLongerThanABlockWithProgress() {
        open();
        // Writes all 1300 bytes into record 0, whose body was one byte; afterwards the device
        // holds LONG_BODY there.
        List<Progress<Integer>> calls = progress(cb -> wc.updateDataClassBody(CLASS, 0, LONG_BODY, 0, LONG_BODY.length, cb));
        Progress<Integer> end = calls.get(calls.size() - 1);
        assertEquals(ErrorCode.NoError, end.result().getErrorCode());
        assertTrue(calls.size() >= 3);
        int sent = 0;
        // Every call but the last is unfinished and carries the bytes sent in that step; their sum
        // must equal the whole length.
        for (Progress<Integer> call : calls.subList(0, calls.size() - 1)) {
            assertFalse(call.finished());
            sent += call.value();
        }
        assertEquals(LONG_BODY.length, sent);
        assertArrayEquals(LONG_BODY, shortRecord.body);

        // a write size below the array's length writes only that many bytes
        List<Progress<Integer>> part = progress(cb -> wc.updateDataClassBody(CLASS, 2046, new byte[] {9, 8, 7}, 0, 2, cb));
        assertEquals(ErrorCode.NoError, part.get(part.size() - 1).result().getErrorCode());
        // Bytes 0 and 1 of record 2046 become 9 and 8, and its third byte, 3, is kept, so a
        // shorter write does not truncate the body.
        assertArrayEquals(new byte[] {9, 8, 3}, uploaded.body);
    }

    @Test
    public void uploadFlagShowsInAFilteredIndexTable() {
        open();
        // Record 0 joins 2046, which holdRecords already marked uploaded.
        Reply<Void> flagged = reply(cb -> wc.updateUploadFlag(CLASS, 0, UploadFlag.UPLOADED, cb));
        assertEquals(ErrorCode.NoError, flagged.code());
        Reply<List<Integer>> table = reply(cb -> wc.requestUnestimatedDataClassIndexTable(CLASS, IndexTableFilter.UPLOADED, cb));
        // Only uploaded records are listed, in index-table order.
        assertEquals(List.of(2046, 0), table.value());
        Reply<Void> unknown = reply(cb -> wc.updateUploadFlag(CLASS, 9, UploadFlag.UPLOADED, cb));
        assertEquals(ErrorCode.CommandInvalidIndex, unknown.code());
    }

    @Test
    public void cancelStopsTheRunningCommand() {
        open();
        BlockingQueue<Progress<byte[]>> calls = queue();
        BlockingQueue<Result> cancels = queue();
        // The cancel is issued from inside the first progress callback, that is, on the library's
        // thread while the transfer is running.
        wc.requestDataClassBody(CLASS, 2047, 0, LONG_BODY.length, (id, data, finished, result) -> {
            calls.add(new Progress<>(data, finished, result));
            wc.cancelCommand(cancels::add);
        });
        // The one progress call that came before the cancel is unfinished.
        assertFalse(await(calls).finished());
        assertEquals(ErrorCode.NoError, await(cancels).getErrorCode());
        // No further progress call arrives within 300 ms, so the transfer stopped.
        MainThread.run(300);
        assertTrue(calls.isEmpty());

        // The session is opened again before the test checks that a command completes.
        assertEquals(ErrorCode.NoError, complete(wc::sendConnectCommand));
        assertEquals(ErrorCode.NoError, count().code());
    }

    @Test
    public void forceDisconnectDropsTheLink() {
        connect();
        BlockingQueue<Result> disconnects = queue();
        wc.setDisconnectObserver(disconnects::add);
        // forceDisconnectPeripheral completes with NoError, and the observer set just before then
        // reports BluetoothDidDisconnect.
        assertEquals(ErrorCode.NoError, complete(wc::forceDisconnectPeripheral));
        assertEquals(ErrorCode.BluetoothDidDisconnect, await(disconnects).getErrorCode());
        assertTrue(wc.retrieveConnectedPeripherals().isEmpty());
    }

    @Test
    public void aSecondCommandWhileOneRunsIsBusy() {
        open();
        BlockingQueue<Progress<byte[]>> calls = queue();
        wc.requestDataClassBody(CLASS, 2047, 0, LONG_BODY.length, (id, data, finished, result) -> calls.add(new Progress<>(data, finished, result)));
        // count is requested while the body read is running and is refused with IsBusy at once.
        assertEquals(ErrorCode.IsBusy, count().code());
        Progress<byte[]> call;
        // Drains the read to its finished call, each call with NoError, which shows the refusal
        // did not disturb it and lets it end before teardown.
        do {
            call = await(calls);
            assertEquals(ErrorCode.NoError, call.result().getErrorCode());
        } while (!call.finished());
    }

    @Test
    public void packetsTheDeviceAsksToResendEachWay() {
        open();
        // With 32 packets per block, packet 5 lies in the first block of the write and packet 40
        // in the second block of the read. Both transfers must still end intact once the device
        // asks for the lost packet again.
        device.loseDownloadPacket(5);
        List<Progress<Integer>> written = progress(cb -> wc.updateDataClassBody(CLASS, 1, LONG_BODY, 0, LONG_BODY.length, cb));
        assertEquals(ErrorCode.NoError, written.get(written.size() - 1).result().getErrorCode());
        device.loseUploadPacket(40);
        assertArrayEquals(LONG_BODY, join(progress(cb -> wc.requestDataClassBody(CLASS, 1, 0, LONG_BODY.length, cb))));
    }

    @Test
    public void aStepTheDeviceNeverAnswersTimesOut() {
        open();
        // The device drops the first packet it is sent, so no reply ever comes; the step waits out
        // its timeout and fails with CommandTimeoutError.
        device.loseDownloadPacket(0);
        assertEquals(ErrorCode.CommandTimeoutError, complete(wc::sendSetFactoryMode));
    }
}
