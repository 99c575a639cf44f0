package com.epson.pulsenseview.wellnesscommunication.wristabledatastream;

import com.epson.pulsenseview.wellnesscommunication.bluetooth.Bluetooth;
import com.epson.pulsenseview.wellnesscommunication.callback.CompletionCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.DisconnectCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.NotificationCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.WriteCompletionCallback;
import com.epson.pulsenseview.wellnesscommunication.constant.CommandConfiguration;
import com.epson.pulsenseview.wellnesscommunication.constant.Configuration;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.utility.BinaryUtils;
import com.epson.pulsenseview.wellnesscommunication.utility.HandlerThreadHelper;
import com.epson.pulsenseview.wellnesscommunication.utility.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WristableDataStream {
    /**
     * One state per awaited step: the three SetNotify states enable notifications, the Write
     * states wait for a write completion, WaitUploadData waits for reply packets, and Finish waits
     * for the final acknowledgement write to complete.
     */
    private enum State { Idle, SetNotifyDownloadDataOrder, SetNotifyUploadDataSize, SetNotifyUploadData, WriteDownloadSize, WriteDownloadData, WaitUploadData, WriteUploadDataOrder, Finish, WriteConfiguration, Cancel, ForceDisconnect }

    private WristableDataStreamCallback callback;
    private WristableDataStreamCancelCallback cancelCallback;
    private Bluetooth bluetooth;
    private State state;
    /**
     * When true, the next sendCommand enables the three notifications before writing the size;
     * didUpdateNotification clears it once the last one completes, so later commands skip that
     * step.
     */
    private boolean shouldSetup;
    /**
     * Set by requestReorder and cleared by the next packet that arrives in sequence; a second gap
     * found while it is still set fails the command instead of asking again.
     */
    private boolean requestsReorder;

    private int sendingDataSize;
    /**
     * Request packets from divideCommand; packet n belongs to block n / 32 with sequence n % 32.
     */
    private List<byte[]> sendingPacketQueue = new ArrayList<>();
    /**
     * Index of the packet last chosen by sendDownloadData; it can end up one past the queue when a
     * short final block runs out of packets.
     */
    private int sendingPacketIndex;
    private int sendingBlockIndex;
    private int sendingSequence;
    /**
     * After a non-final block this holds one block's byte count (576), and after the final block
     * the whole request size, not a running total.
     */
    private int sendedRequestSize;

    /**
     * The resend sequence the device asked for last; it is reset to the OK marker when a block is
     * accepted, and the same sequence asked twice in a row fails the command.
     */
    private int resendSequence;

    /**
     * Reply payload accumulated across packets; getResponse removes bytes from its front.
     */
    private byte[] responseBuffer;
    /**
     * Next reply sequence expected, 0 to 31; it returns to 0 at each block end.
     */
    private int responseSequence;

    /**
     * Only the timer held here may fire timeout(); starting a new one replaces it and cancelling
     * nulls it.
     */
    private Timer timeoutTimer;
    /**
     * Passed to Timer.schedule, so it is a delay in milliseconds.
     */
    private long timeoutInterval;

    /**
     * The configuration whose control-point write is pending, so its completion or a disconnect
     * can be reported with it.
     */
    private CommandConfiguration writeConfiguration;

    /**
     * When true, didReceive(false) fires after every reply packet that is neither a block end nor
     * a last packet, not only at block ends.
     */
    private boolean isCheckReceivePacketEveryTime;
    /**
     * Upload-order values waiting for the write in flight to complete; they are written first in,
     * first out.
     */
    private List<Integer> writeUploadDataOrderQueue = new ArrayList<>();
    private boolean isWritingUploadDataOrder;
    /**
     * Guards the move to Finish in receivePacket against the state check in the upload-order write
     * completion.
     */
    private Object stateLockObject = new Object();

    /**
     * All writes and notifications use characteristics of this service: the download group carries
     * the request, the upload group carries the reply, and the control point takes the one-byte
     * commands below.
     */
    private static final String SERVICE_UUID                = "B5A60000-2ED3-E993-896B-CCEB986F8D73";
    private static final String UPLOAD_DATA_SIZE_UUID       = "B5A60010-2ED3-E993-896B-CCEB986F8D73";
    private static final String UPLOAD_DATA_ORDER_UUID      = "B5A60011-2ED3-E993-896B-CCEB986F8D73";
    private static final String UPLOAD_DATA_UUID            = "B5A60012-2ED3-E993-896B-CCEB986F8D73";
    private static final String DOWNLOAD_DATA_SIZE_UUID     = "B5A60020-2ED3-E993-896B-CCEB986F8D73";
    private static final String DOWNLOAD_DATA_ORDER_UUID    = "B5A60021-2ED3-E993-896B-CCEB986F8D73";
    private static final String DOWNLOAD_DATA_UUID          = "B5A60022-2ED3-E993-896B-CCEB986F8D73";
    private static final String CONTROL_POINT_UUID          = "B5A60030-2ED3-E993-896B-CCEB986F8D73";
    private static final String DATA_EVENT_UUID             = "B5A60031-2ED3-E993-896B-CCEB986F8D73";
    private static final String DATA_STATUS_UUID            = "B5A60032-2ED3-E993-896B-CCEB986F8D73";

    /**
     * Each packet is 20 bytes: a 2-byte identifier (first flag, last flag, 5-bit sequence, 9-bit
     * payload size) followed by up to 18 payload bytes.
     */
    private static final int PACKET_SIZE                                = 20;
    private static final int PACKET_IDENTIFIER_SIZE                     = 2;
    private static final int PACKET_IDENTIFIER_IS_FIRST_PACKET          = 0b10000000;
    private static final int PACKET_IDENTIFIER_IS_LAST_PACKET           = 0b01000000;
    private static final int PACKET_IDENTIFIER_PACKET_SEQUENCE_SHIFT    = 1;
    private static final int PACKET_IDENTIFIER_PACKET_SEQUENCE_MASK     = 0b00111110;
    private static final int PACKET_IDENTIFIER_PACKET_PAYLOAD_HIGH_MASK = 0b00000001;
    private static final int PACKET_IDENTIFIER_PACKET_PAYLOAD_LOW_MASK  = 0b11111111;
    private static final int PACKET_PAYLOAD_SIZE                        = PACKET_SIZE - PACKET_IDENTIFIER_SIZE;
    /**
     * Fills the unused tail of a final packet shorter than 18 payload bytes.
     */
    private static final int PACKET_PAYLOAD_PADDING_BYTE                = 0b10101010;
    private static final int PACKET_SEQUENCE_MAX                        = 31;
    /**
     * Written to the upload order to acknowledge a block, and compared with the download order
     * notification; any other value from 0 to 31 there is a sequence to resend from.
     */
    private static final int PACKET_SEQUENCE_OK                         = 0b10101010;
    /**
     * Sequences 0 to 31 make one block, so a full block carries 32 × 18 = 576 payload bytes.
     */
    private static final int PACKET_COUNT_OF_BLOCK                      = 32;

    /**
     * One-byte commands written to the control point by writeDataControlPoint.
     */
    private static final int DATA_CONTROL_POINT_CANCEL_SEQUENCE         = 0x01;
    private static final int DATA_CONTROL_POINT_SET_HIGH_SPEED          = 0x08;
    private static final int DATA_CONTROL_POINT_LOCK_MUTEX              = 0x10;
    private static final int DATA_CONTROL_POINT_UNLOCK_MUTEX            = 0x20;
    private static final int DATA_CONTROL_POINT_CONTINUE_HIGH_SPEED     = 0x40;
    private static final int DATA_CONTROL_POINT_FORCE_DISCONNECT        = 0x80;

    /**
     * Returns an instance in every case, but the Bluetooth link, timeout and Idle state are filled
     * only when both arguments are non-null.
     */
    public static WristableDataStream create(Bluetooth bluetooth, Configuration configuration) {
        WristableDataStream wristableDataStream = new WristableDataStream();
        if(wristableDataStream != null && bluetooth != null && configuration != null) {
            wristableDataStream.bluetooth = bluetooth;
            wristableDataStream.bluetooth.setConfiguration(configuration);
            wristableDataStream.timeoutInterval = configuration.getTimeoutInterval();
            wristableDataStream.state = State.Idle;
            wristableDataStream.shouldSetup = false;
        }
        return wristableDataStream;
    }

    /**
     * Sets Cancel without writing the cancel command, so a later cancelCommand finds Cancel and
     * writes nothing to the device.
     */
    public void destroy() {
        Logger.d(Logger.m());

        cancelTimeoutTimer();
        clearDisconnectCallback();
        clearNotifyCallback();

        requestsReorder = false;

        isCheckReceivePacketEveryTime = false;

        state = State.Cancel;
    }

    public void setCallback(WristableDataStreamCallback callback) {
        if(callback != null) {
            Logger.v(Logger.m() + ": " + callback.getClass().getSimpleName());
        } else {
            Logger.v(Logger.m() + ": null");
        }
        this.callback = callback;
    }

    public void setCancelCallback(WristableDataStreamCancelCallback cancelCallback) {
        if(cancelCallback != null) {
            Logger.v(Logger.m() + ": " + cancelCallback.getClass().getSimpleName());
        } else {
            Logger.v(Logger.m() + ": null");
        }
        this.cancelCallback = cancelCallback;
    }

    /**
     * Takes effect at the next sendCommand only.
     */
    public void setup() {
        shouldSetup = true;
    }

    /**
     * Reads the value updated as download blocks are accepted; see the field for what it holds.
     */
    public int getSendedRequestSize() {
        return sendedRequestSize;
    }

    public static String getServiceUuid() {
        return SERVICE_UUID;
    }

    public static String getDataStatusUuid()
    {
        return DATA_STATUS_UUID;
    }

    public void sendCommand(byte[] dataPacket) {
        Logger.v(Logger.m());
        sendCommand(dataPacket, false);
    }

    /**
     * Resets all send and receive counters and the order queue, registers the disconnect and
     * notification observers, then starts the first step and the timeout; any earlier response
     * bytes are discarded here.
     */
    public void sendCommand(byte[] dataPacket, boolean isCheckReceivePacketEveryTime) {
        Logger.v(Logger.m());

        sendingDataSize = dataPacket.length;
        sendingPacketQueue = divideCommand(dataPacket);
        sendingPacketIndex = 0;
        sendingBlockIndex = 0;
        sendingSequence = 0;
        sendedRequestSize = 0;

        // No resend has been asked yet, so the first sequence the device asks for can never count
        // as a repeat.
        resendSequence = PACKET_SEQUENCE_OK;

        responseSequence = 0;
        writeUploadDataOrderQueue.clear();
        requestsReorder = false;

        this.isCheckReceivePacketEveryTime = isCheckReceivePacketEveryTime;
        isWritingUploadDataOrder = false;

        clearResponseBuffer();
        setDisconnectCallback();
        setNotifyCallback();

        // With setup the chain continues in didUpdateNotification; otherwise the size write
        // completes in didWrite and starts block 0.
        if(shouldSetup) {
            state = State.SetNotifyDownloadDataOrder;
            setNotifyEnabled(DOWNLOAD_DATA_ORDER_UUID, true);
        } else {
            state = State.WriteDownloadSize;
            writeDownloadDataSize(sendingDataSize);
        }

        startTimeoutTimer();
    }

    /**
     * Drops the observers and timer first so nothing from the running exchange is reported after
     * this call; the outcome of the cancel write reaches cancelCallback through didWrite.
     */
    public void cancelCommand() {
        Logger.v(Logger.m());

        cancelTimeoutTimer();

        clearDisconnectCallback();
        clearNotifyCallback();

        requestsReorder = false;
        isCheckReceivePacketEveryTime = false;

        // The guard stops a second cancel write when cancel is requested again, for example by the
        // callback during didFail.
        if(state != State.Cancel) {
            state = State.Cancel;
            writeDataControlPoint(DATA_CONTROL_POINT_CANCEL_SEQUENCE);
        }
    }

    /**
     * Each supported value maps to one control-point command; didWrite reports the completion
     * through didUpdateConfiguration and returns the state to Idle.
     */
    public void setCommandConfiguration(CommandConfiguration commandConfiguration)
    {
        switch(commandConfiguration) {
            case SPEED_MODE_HIGH_SPEED:
                state = State.WriteConfiguration;
                writeConfiguration = commandConfiguration;
                writeDataControlPoint(DATA_CONTROL_POINT_SET_HIGH_SPEED);
                break;
            case SPEED_MODE_CONTINUE_HIGH_SPEED:
                state = State.WriteConfiguration;
                writeConfiguration = commandConfiguration;
                writeDataControlPoint(DATA_CONTROL_POINT_CONTINUE_HIGH_SPEED);
                break;
            case MUTEX_LOCK:
                state = State.WriteConfiguration;
                writeConfiguration = commandConfiguration;
                writeDataControlPoint(DATA_CONTROL_POINT_LOCK_MUTEX);
                break;
            case MUTEX_UNLOCK:
                state = State.WriteConfiguration;
                writeConfiguration = commandConfiguration;
                writeDataControlPoint(DATA_CONTROL_POINT_UNLOCK_MUTEX);
                break;
            // Any other value is answered at once with InvalidParameter, with no write and no
            // change of state.
            default:
                if (callback != null) {
                    callback.didUpdateConfiguration(this, commandConfiguration, new Result(ErrorCode.InvalidParameter));
                }
                break;
        }
    }

    /**
     * The caller's callback receives the data-event notifications directly; only the enable result
     * goes through didUpdateConfiguration, with a null configuration.
     */
    public void enableDataEvent(NotificationCallback notificationCallback) {
        state = State.WriteConfiguration;
        bluetooth.setCharacteristicNotificationCallback(DATA_EVENT_UUID, notificationCallback);
        bluetooth.setCharacteristicNotification(SERVICE_UUID, DATA_EVENT_UUID, true, new CompletionCallback() {
            @Override
            public void onComplete(Result result) {
                if (callback != null) {
                    callback.didUpdateConfiguration(WristableDataStream.this, null, result);
                }
            }
        });
    }

    /**
     * Removes the notification callback before disabling, so no further data-event values reach
     * the caller.
     */
    public void disableDataEvent() {
        state = State.WriteConfiguration;
        bluetooth.setCharacteristicNotificationCallback(DATA_EVENT_UUID, null);
        bluetooth.setCharacteristicNotification(SERVICE_UUID, DATA_EVENT_UUID, false, new CompletionCallback() {
            @Override
            public void onComplete(Result result) {
                if (callback != null) {
                    callback.didUpdateConfiguration(WristableDataStream.this, null, result);
                }
            }
        });
    }

    /**
     * Unlike cancelCommand, it keeps the disconnect observer, so the resulting disconnect is
     * reported by didDisconnect through didUpdateConfiguration.
     */
    public void forceDisconnect() {
        Logger.v(Logger.m());

        cancelTimeoutTimer();

        clearNotifyCallback();

        requestsReorder = false;

        isCheckReceivePacketEveryTime = false;

        if(state != State.ForceDisconnect) {
            state = State.ForceDisconnect;
            writeDataControlPoint(DATA_CONTROL_POINT_FORCE_DISCONNECT);
        }
    }

    /**
     * True while a packet exists after the last one chosen; with 56 packets, after block 0 the
     * index is 31 and 32 < 56 holds, while after block 1 the index is 56 and 57 < 56 does not.
     */
    private boolean hasNextDownloadBlock() {
        return sendingPacketIndex + 1 < sendingPacketQueue.size();
    }

    private void sendNextDownloadBlock() {
        sendingBlockIndex++;
        sendingSequence = 0;
        sendDownloadData();
    }

    /**
     * True until the block's last sequence, 31, has been sent.
     */
    private boolean hasNextDownloadData() {
        return sendingSequence < PACKET_SEQUENCE_MAX;
    }

    private void sendNextDownloadData() {
        sendingSequence++;
        sendDownloadData();
    }

    /**
     * Restarts from the asked sequence; the following write completions then resend every later
     * packet of the same block up to 31.
     */
    private void resendDownloadData(int sequence) {
        sendingSequence = sequence;
        sendDownloadData();
    }

    /**
     * The queue index is block × 32 + sequence; block 1, sequence 5 sends packet 37. Past the end,
     * nothing is written, so no completion follows and the write chain stops.
     */
    private void sendDownloadData() {
        sendingPacketIndex = (sendingBlockIndex * PACKET_COUNT_OF_BLOCK) + sendingSequence;
        if(sendingPacketIndex >= sendingPacketQueue.size()) {
            return;
        }
        writeDownloadData(sendingPacketQueue.get(sendingPacketIndex));
    }

    private void clearResponseBuffer() {
        responseBuffer = new byte[0];
    }

    public int getReceivedResponseSize() {
        return responseBuffer.length;
    }

    /**
     * Removes and returns up to size bytes from the front of the buffer; with 50 bytes buffered, a
     * call for 20 leaves 30, and a call for 100 then returns those 30 and empties it. A negative
     * size makes copyOfRange throw.
     */
    public byte[] getResponse(int size) {
        if(size > responseBuffer.length) {
            size = responseBuffer.length;
        }
        byte[] response = Arrays.copyOfRange(responseBuffer, 0, size);
        if(responseBuffer.length > size) {
            responseBuffer = Arrays.copyOfRange(responseBuffer, size, responseBuffer.length);
        } else {
            responseBuffer = new byte[0];
        }
        return response;
    }

    /**
     * Splits the request into 18-byte payloads; 40 bytes give packets of 18, 18 and 4, with
     * identifiers 0x80 0x12, 0x02 0x12 and 0x44 0x04. An empty request gives an empty list.
     */
    private List<byte[]> divideCommand(byte[] dataPacket) {
        List<byte[]> array = new ArrayList<>();

        int sequence = 0;
        boolean isFirstPacket = true;
        boolean isLastPacket = false;
        for(int index = 0;index < dataPacket.length;index += PACKET_PAYLOAD_SIZE) {
            int payloadSize = PACKET_PAYLOAD_SIZE;
            // Using >= makes a request of exactly 36 bytes end with a full 18-byte packet flagged
            // as last, rather than leaving an empty extra packet.
            if(index + payloadSize >= dataPacket.length) {
                payloadSize = dataPacket.length - index;
                isLastPacket = true;
            }

            // Identifier: first/last flags, 5-bit sequence and 9-bit payload size
            byte[] packetIdentifier = new byte[PACKET_IDENTIFIER_SIZE];
            if(isFirstPacket) {
                packetIdentifier[0] |= PACKET_IDENTIFIER_IS_FIRST_PACKET;
                isFirstPacket = false;
            }
            if(isLastPacket) {
                packetIdentifier[0] |= PACKET_IDENTIFIER_IS_LAST_PACKET;
            }
            // The sequence lands in bits 1 to 5, the bits that
            // PACKET_IDENTIFIER_PACKET_SEQUENCE_MASK reads back on receive.
            packetIdentifier[0] |= sequence << PACKET_IDENTIFIER_PACKET_SEQUENCE_SHIFT;
            // Payloads here are at most 18 bytes, so the ninth size bit in byte 0 is always 0 and
            // byte 1 holds the whole size.
            packetIdentifier[0] |= (payloadSize >> 8) & 0xff;
            packetIdentifier[1] |= (payloadSize >> 0) & 0xff;

            byte[] packet = new byte[PACKET_SIZE];
            // Prefilling the whole packet leaves padding after a short payload, since the buffer
            // writes cover only the identifier and payload.
            Arrays.fill(packet, (byte)PACKET_PAYLOAD_PADDING_BYTE);

            ByteBuffer bb = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
            bb.put(packetIdentifier);
            bb.put(dataPacket, index, payloadSize);

            array.add(bb.array());

            sequence++;
            // Wrapping after 31 makes each block of 32 packets restart at sequence 0, as
            // sendDownloadData's index formula expects.
            if(sequence > PACKET_SEQUENCE_MAX) {
                sequence = 0;
            }
        }

        return array;
    }

    /**
     * Handles one reply packet. A packet whose sequence is the expected one is appended; any other
     * is dropped. Gaps are acted on only at a block end (sequence 31) or at a packet flagged last,
     * where a reorder is asked once and a second gap fails.
     */
    private void receivePacket(byte[] packet) {
        cancelTimeoutTimer();

        // A packet of only the identifier, or shorter, carries no payload and fails the command.
        if(packet.length <= PACKET_IDENTIFIER_SIZE) {
            Logger.e(Logger.m() + ":" + "packet length too short");
            cancelCommand();
            if (callback != null) {
                callback.didFail(this, new Result(ErrorCode.CommandUnknownError));
            }
            return;
        }

        boolean isCorrectPacket = false;

        ByteBuffer packetBB = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        // Bits 1 to 5 of byte 0 give the sequence; byte 0x44 gives (0x44 & 0x3E) >> 1 = 2.
        int sequence = (packetBB.get(0) & PACKET_IDENTIFIER_PACKET_SEQUENCE_MASK) >> PACKET_IDENTIFIER_PACKET_SEQUENCE_SHIFT;
        if(sequence == responseSequence) {
           state = State.WaitUploadData;
           requestsReorder = false;

            // The size is the low bit of byte 0 and all of byte 1; bytes 0x45 and 0x02 give 1 << 8
            // | 2 = 258, more than the 18 bytes left in a 20-byte packet, so the command fails.
            int payloadSize = (packetBB.get(0) & PACKET_IDENTIFIER_PACKET_PAYLOAD_HIGH_MASK) << 8 | (packetBB.get(1) & PACKET_IDENTIFIER_PACKET_PAYLOAD_LOW_MASK) << 0;
            if(payloadSize > packet.length - PACKET_IDENTIFIER_SIZE) {
                Logger.e(Logger.m() + ":" + "payload size exceeds packet length");
                cancelCommand();
                if (callback != null) {
                    callback.didFail(this, new Result(ErrorCode.CommandUnknownError));
                }
                return;
            }
            // Builds a larger array holding the old bytes and this payload, skipping the
            // identifier and any padding.
            ByteBuffer bb = ByteBuffer.allocate(responseBuffer.length + payloadSize);
            responseBuffer = bb.put(responseBuffer).put(packetBB.array(), PACKET_IDENTIFIER_SIZE, payloadSize).array();

            isCorrectPacket = true;
            responseSequence++;
        }

        // A last packet received in order ends the reply: Finish is set under the lock before the
        // acknowledgement is written, so that write's completion is treated as the final one.
        if((packetBB.get(0) & PACKET_IDENTIFIER_IS_LAST_PACKET) != 0) {
            if(isCorrectPacket) {
                synchronized (stateLockObject) {
                    state = State.Finish;
                }
                writeUploadDataOrder(PACKET_SEQUENCE_OK);
                startTimeoutTimer();
                return;
            }
            if(requestsReorder) {
                Logger.d(Logger.m() + ":" + "lost packet (" + responseSequence + ")");
                cancelCommand();
                if (callback != null) {
                    callback.didFail(this, new Result(ErrorCode.CommandUnknownError));
                }
                return;
            }

            // While an upload-order write is already pending, an out-of-order last packet asks for
            // nothing more and leaves the pending write and timer to decide.
            if(state != State.WriteUploadDataOrder) {
                requestReorder(responseSequence);
                startTimeoutTimer();
            }
            return;
        }

        // Sequence 31 closes a block, whether or not the packet was in order.
        if(sequence == PACKET_SEQUENCE_MAX) {
            if(isCorrectPacket) {
                sleep(60);
                // The next block starts at sequence 0 again, matching the sender's wrap.
                responseSequence = 0;
                if(callback != null) {
                    callback.didReceive(this, false);
                    // The client may cancel from inside didReceive; then no acknowledgement is
                    // written.
                    if(state == State.Cancel) {
                        return;
                    }
                }

                // Acknowledging the block lets the device send the next one; didWrite then returns
                // the state to WaitUploadData.
                state = State.WriteUploadDataOrder;
                writeUploadDataOrder(PACKET_SEQUENCE_OK);
                startTimeoutTimer();
            } else if(requestsReorder) {
                Logger.d(Logger.m() + ":" + "lost packet (" + responseSequence + ")");
                cancelCommand();
                if (callback != null) {
                    callback.didFail(this, new Result(ErrorCode.CommandUnknownError));
                }
            } else {
                requestReorder(responseSequence);
                startTimeoutTimer();
            }
            return;
        }

        // Mid-block packets in order give the client a chance to read partial data when it asked
        // for per-packet checks.
        if(isCheckReceivePacketEveryTime) {
            sleep(60);
            if(callback != null) {
                callback.didReceive(this, false);
            }
        }
    }

    /**
     * Writes the expected sequence to the upload order so the device resends from there, after a
     * 100 ms pause on the calling thread; the flag makes the next gap or timeout fail instead of
     * asking again.
     */
    private void requestReorder(int sequence) {
        Logger.d(Logger.m() + ":" + "reorder:" + sequence);
        sleep(100);
        writeUploadDataOrder(sequence);
        state = State.WriteUploadDataOrder;

        requestsReorder = true;
    }

    /**
     * Cancels any running timer and schedules a new one for timeoutInterval milliseconds; the
     * local copy lets the posted check tell whether this timer is still the current one.
     */
    private void startTimeoutTimer() {
        Logger.d(Logger.m());
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        final Timer timer = timeoutTimer;
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Handled on the library's thread, as the packets are, and only if no later call
                // has replaced or cancelled this timer meanwhile.
                HandlerThreadHelper.INSTANCE.post(new Runnable() {
                    @Override
                    public void run() {
                        if (timer == timeoutTimer) {
                            timeout();
                        }
                    }
                });
            }
        }, timeoutInterval);
    }

    /**
     * Safe to call when no timer is running; later timer firings are ignored because the field no
     * longer matches.
     */
    private void cancelTimeoutTimer() {
        Logger.d(Logger.m());
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Runs on the library's thread, posted there by the timer. While waiting for upload data, the
     * first timeout asks for a resend of the expected sequence and a second one fails. During a
     * forced disconnect, timeouts are ignored while waiting for the disconnect.
     */
    private void timeout() {
        Logger.d(Logger.m() + ": state=" + state.name());

        // The timer has already fired; nulling the field means only a timer started from here on
        // is tracked.
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        // Setup, Idle, WriteConfiguration and Cancel states let the timeout pass without
        // reporting.
        switch(state) {
            case ForceDisconnect:
                break;
            case WriteDownloadSize:
            case WriteDownloadData:
            case WriteUploadDataOrder:
            case Finish:
                cancelCommand();
                if(callback != null) {
                    callback.didFail(this, new Result(ErrorCode.CommandTimeoutError));
                }
                break;
            case WaitUploadData:
                if(requestsReorder) {
                    cancelCommand();
                    if(callback != null) {
                        callback.didFail(this, new Result(ErrorCode.CommandTimeoutError));
                    }
                } else {
                    requestReorder(responseSequence);
                    startTimeoutTimer();
                }
                break;
            default:
                break;
        }
    }

    /**
     * An interruption only ends the pause early; the flag is not restored.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            ;
        }
    }

    /**
     * Sends the low byte of value; the completion goes to didWrite, which reads the state to know
     * which command it belongs to.
     */
    private void writeDataControlPoint(int value) {
        ByteBuffer bb = ByteBuffer.allocate(1);
        bb.put((byte) (value & 0xff));
        bluetooth.writeCharacteristic(SERVICE_UUID, CONTROL_POINT_UUID, bb.array(), true, new WriteCompletionCallback() {
            @Override
            public void onWrite(String characteristicUuid, Result result) {
                WristableDataStream.this.didWrite(characteristicUuid, result);
            }
        });
    }

    /**
     * The size goes out as a 4-byte little-endian int; 1000 is written as E8 03 00 00.
     */
    private void writeDownloadDataSize(int value) {
        ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(value);
        bluetooth.writeCharacteristic(SERVICE_UUID, DOWNLOAD_DATA_SIZE_UUID, bb.array(), true, new WriteCompletionCallback() {
            @Override
            public void onWrite(String characteristicUuid, Result result) {
                WristableDataStream.this.didWrite(characteristicUuid, result);
            }
        });
    }

    /**
     * The completion goes to didWrite, which sends the next packet of the block, so packets are
     * written one at a time.
     */
    private void writeDownloadData(byte[] value) {
        bluetooth.writeCharacteristic(SERVICE_UUID, DOWNLOAD_DATA_UUID, value, false, new WriteCompletionCallback() {
            @Override
            public void onWrite(String characteristicUuid, Result result) {
                WristableDataStream.this.didWrite(characteristicUuid, result);
            }
        });
    }

    /**
     * Allows one upload-order write at a time; a value asked for while one is pending is queued
     * and written from that write's completion.
     */
    private void writeUploadDataOrder(int value) {
        if(isWritingUploadDataOrder) {
            writeUploadDataOrderQueue.add(value);
            return;
        }
        ByteBuffer bb = ByteBuffer.allocate(1);
        bb.put((byte) (value & 0xff));
        isWritingUploadDataOrder = true;
        // The state captured here is what the completion compares against to detect a move to
        // Finish after the request.
        final State requestTimeState = state;
        bluetooth.writeCharacteristic(SERVICE_UUID, UPLOAD_DATA_ORDER_UUID, bb.array(), true, new WriteCompletionCallback() {
            @Override
            public void onWrite(String characteristicUuid, Result result) {
                // Skip the completion when the state moved to Finish after this write was requested
                synchronized (stateLockObject) {
                    if (requestTimeState == state || state != State.Finish) {
                        WristableDataStream.this.didWrite(characteristicUuid, result);
                    }
                }
                // Cleared before the queue is checked so the dequeued value below is written at
                // once rather than queued again.
                isWritingUploadDataOrder = false;

                if(!writeUploadDataOrderQueue.isEmpty()) {
                    writeUploadDataOrder(writeUploadDataOrderQueue.get(0));
                    writeUploadDataOrderQueue.remove(0);
                }
            }
        });
    }

    /**
     * Registered under a fixed name, so each call replaces the previous observer and
     * clearDisconnectCallback removes it.
     */
    private void setDisconnectCallback() {
        if(bluetooth == null) {
            return;
        }
        bluetooth.setDisconnectObserver("WristableDataStream", new DisconnectCallback() {
            @Override
            public void onDisconnect(Result result) {
                WristableDataStream.this.didDisconnect(result);
            }
        });
    }

    private void clearDisconnectCallback() {
        if(bluetooth == null) {
            return;
        }
        bluetooth.setDisconnectObserver("WristableDataStream", null);
    }

    /**
     * These three characteristics carry the download order, the upload size and the upload data;
     * their values all go to didUpdate.
     */
    private void setNotifyCallback() {
        setNotifyCallback(DOWNLOAD_DATA_ORDER_UUID);
        setNotifyCallback(UPLOAD_DATA_SIZE_UUID);
        setNotifyCallback(UPLOAD_DATA_UUID);
    }

    private void setNotifyCallback(final String characteristicUuid) {
        bluetooth.setCharacteristicNotificationCallback(characteristicUuid, new NotificationCallback() {
            @Override
            public void onNotify(byte[] value) {
                WristableDataStream.this.didUpdate(characteristicUuid, value, new Result(ErrorCode.NoError));
            }
        });
    }

    private void clearNotifyCallback() {
        clearNotifyCallback(DOWNLOAD_DATA_ORDER_UUID);
        clearNotifyCallback(UPLOAD_DATA_SIZE_UUID);
        clearNotifyCallback(UPLOAD_DATA_UUID);
    }

    private void clearNotifyCallback(String characteristicUuid) {
        bluetooth.setCharacteristicNotificationCallback(characteristicUuid, null);
    }

    /**
     * The completion is routed to didUpdateNotification, which runs the setup chain one
     * characteristic at a time.
     */
    private void setNotifyEnabled(final String characteristicUuid, boolean enabled) {
        bluetooth.setCharacteristicNotification(SERVICE_UUID, characteristicUuid, enabled, new CompletionCallback() {
            @Override
            public void onComplete(Result result) {
                WristableDataStream.this.didUpdateNotification(characteristicUuid, result);
            }
        });
    }

    /**
     * Reports a disconnect by state: a forced disconnect or pending configuration through
     * didUpdateConfiguration, a cancel silently, and any other state as a failure of the running
     * command.
     */
    private void didDisconnect(Result result) {
        Logger.d(Logger.m() + ": state=" + state.name() + ", status=" + result.getStatus());

        clearDisconnectCallback();
        clearNotifyCallback();

        cancelTimeoutTimer();

        if(state == State.ForceDisconnect) {
            if(callback != null) {
                callback.didUpdateConfiguration(this, null, result);
            }
        } else if(state == State.Cancel) {
            /*Do nothing*/;
        } else if(state == State.WriteConfiguration) {
            if(callback != null) {
                callback.didUpdateConfiguration(this, writeConfiguration, result);
            }
        } else {
            if(callback != null) {
                callback.didFail(this, result);
            }
        }
    }

    /**
     * Routes every write completion by state and characteristic, so a completion for a
     * characteristic the state is not waiting for is ignored on success.
     */
    private void didWrite(String characteristicUuid, Result result) {
        Logger.d(Logger.m() + ": state=" + state.name() + ", code=" + result.getErrorCode().name() + ", status=" + result.getStatus());

        // During a forced disconnect only the control-point result is reported; packet and order
        // completions are dropped.
        if(state == State.ForceDisconnect) {
            if(characteristicUuid.equalsIgnoreCase(CONTROL_POINT_UUID)) {
                if (callback != null) {
                    callback.didUpdateConfiguration(WristableDataStream.this, null, result);
                }
            }
            return;
        }

        if(result.isSuccess()) {
            switch(state) {
                // The size is accepted, so block 0 starts with sequence 0 under a fresh timeout.
                case WriteDownloadSize:
                    if(characteristicUuid.equalsIgnoreCase(DOWNLOAD_DATA_SIZE_UUID)) {
                        state = State.WriteDownloadData;
                        startTimeoutTimer();
                        sendDownloadData();
                    }
                    break;
                // Chains packet writes until sequence 31, then waits for the device's order
                // notification under a new timeout. A final block shorter than 32 packets instead
                // ends when sendDownloadData finds no packet.
                case WriteDownloadData:
                    if(characteristicUuid.equalsIgnoreCase(DOWNLOAD_DATA_UUID)) {
                        if(hasNextDownloadData()) {
                            sendNextDownloadData();
                        } else {
                            startTimeoutTimer();
                        }
                    }
                    break;
                case WriteUploadDataOrder:
                    if(characteristicUuid.equalsIgnoreCase(UPLOAD_DATA_ORDER_UUID)) {
                        startTimeoutTimer();
                        state = State.WaitUploadData;
                    }
                    break;
                // Completion of the last acknowledgement ends the command: observers are dropped
                // and didReceive(true) tells the client the whole reply is buffered.
                case Finish:
                    if(characteristicUuid.equalsIgnoreCase(UPLOAD_DATA_ORDER_UUID)) {
                        cancelTimeoutTimer();
                        clearDisconnectCallback();
                        clearNotifyCallback();

                        if(callback != null) {
                            callback.didReceive(this, true);
                        }
                    }
                    break;
                // Clears the pending configuration before the callback, so the callback can start
                // another configuration.
                case WriteConfiguration:
                    if(characteristicUuid.equalsIgnoreCase(CONTROL_POINT_UUID)) {
                        cancelTimeoutTimer();
                        state = State.Idle;
                        CommandConfiguration commandConfiguration = writeConfiguration;
                        writeConfiguration = null;
                        if(callback != null) {
                            callback.didUpdateConfiguration(this, commandConfiguration, new Result(ErrorCode.NoError));
                        }
                    }
                    break;
                // Any successful completion in Cancel reports the cancel; the callback is nulled
                // so it runs only once.
                case Cancel:
                    if(cancelCallback != null) {
                        cancelCallback.didCancel(new Result(ErrorCode.NoError));
                        cancelCallback = null;
                    }
                    break;
                default:
                    break;
            }
        } else if(state == State.Cancel) {
            if(cancelCallback != null) {
                cancelCallback.didCancel(result);
                cancelCallback = null;
            }
        } else if(state == State.WriteConfiguration) {
            state = State.Idle;
            CommandConfiguration commandConfiguration = writeConfiguration;
            writeConfiguration = null;
            cancelTimeoutTimer();
            if(callback != null) {
                callback.didUpdateConfiguration(this, commandConfiguration, result);
            }
        } else {
            cancelTimeoutTimer();
            if(callback != null) {
                callback.didFail(this, result);
            }
        }
    }

    /**
     * Handles notifications: during download the order characteristic accepts a block or asks for
     * a resend, and during upload the data characteristic delivers reply packets to receivePacket.
     */
    private void didUpdate(String characteristicUuid, byte[] value, Result result) {
        Logger.d(Logger.m() + ": state=" + state.name());

        if(state == State.ForceDisconnect) {
            return;
        }

        if(result.isSuccess()) {
            switch(state) {
                case WriteDownloadData:
                    if(characteristicUuid.equalsIgnoreCase(DOWNLOAD_DATA_ORDER_UUID)) {
                        cancelTimeoutTimer();

                        // An empty order value cannot be read, so the command fails.
                        if (value == null || value.length < 1) {
                            Logger.d(Logger.m() + ": value too short.");
                            cancelCommand();
                            if (callback != null) {
                                callback.didFail(this, new Result(ErrorCode.CommandUnknownError));
                            }
                            return;
                        }

                        int sequence = BinaryUtils.unsigned(ByteBuffer.wrap(value).get());
                        // The block is accepted: either the next block starts or, after the final
                        // block, the stream waits for the reply.
                        if (sequence == PACKET_SEQUENCE_OK) {
                            resendSequence = sequence;
                            if (hasNextDownloadBlock()) {
                                sendedRequestSize = PACKET_COUNT_OF_BLOCK * PACKET_PAYLOAD_SIZE;
                                if (callback != null) {
                                    callback.didSendRequest(this, sendedRequestSize);
                                }
                                sendNextDownloadBlock();
                            } else {
                                // The final report gives the bytes in the last block; 1000 bytes
                                // give 1000 % 576 = 424, and 1152 bytes give 0, replaced by a full
                                // 576.
                                int sendSize = (sendingDataSize % (PACKET_COUNT_OF_BLOCK * PACKET_PAYLOAD_SIZE));
                                if (sendSize == 0) {
                                    sendSize = PACKET_COUNT_OF_BLOCK * PACKET_PAYLOAD_SIZE;
                                }

                                sendedRequestSize = sendingDataSize;
                                if (callback != null) {
                                    callback.didSendRequest(this, sendSize);
                                }

                                state = State.WaitUploadData;
                                startTimeoutTimer();
                            }
                        } else if (sequence <= PACKET_SEQUENCE_MAX) {
                            Logger.d(Logger.m() + ": resend");
                            // Asking for the same sequence twice in a row ends the command with
                            // CommandInvalidReorder.
                            if (resendSequence == sequence) {
                                cancelCommand();

                                if (callback != null) {
                                    callback.didFail(this, new Result(ErrorCode.CommandInvalidReorder));
                                }
                                return;
                            }

                            resendSequence = sequence;
                            resendDownloadData(resendSequence);
                        }
                    } else if(characteristicUuid.equalsIgnoreCase(UPLOAD_DATA_SIZE_UUID)) {
                        startTimeoutTimer();
                        state = State.WaitUploadData;
                    }
                    break;
                // A size notification only restarts the timeout; the reply length is taken from
                // each packet's own size field.
                case WaitUploadData:
                    if(characteristicUuid.equalsIgnoreCase(UPLOAD_DATA_SIZE_UUID)) {
                        startTimeoutTimer();
                    } else if(characteristicUuid.equalsIgnoreCase(UPLOAD_DATA_UUID)) {
                        receivePacket(value);
                    }
                    break;
                // Reply packets can arrive while an upload-order write is still pending and are
                // handled the same way.
                case WriteUploadDataOrder:
                    if(characteristicUuid.equalsIgnoreCase(UPLOAD_DATA_UUID)) {
                        receivePacket(value);
                    }
                    break;
                default:
                    break;
            }
        } else if(callback != null){
            callback.didFail(this, result);
        }
    }

    /**
     * During sendCommand's setup, each completed enable starts the next one (download order,
     * upload size, upload data), and the last one writes the request size.
     */
    private void didUpdateNotification(String characteristicUuid, Result result) {
        Logger.d(Logger.m() + ": state=" + state.name());

        if(state == State.ForceDisconnect) {
            return;
        }

        switch(state) {
            case SetNotifyDownloadDataOrder:
                state = State.SetNotifyUploadDataSize;
                setNotifyEnabled(UPLOAD_DATA_SIZE_UUID, true);
                startTimeoutTimer();
                break;
            case SetNotifyUploadDataSize:
                state = State.SetNotifyUploadData;
                setNotifyEnabled(UPLOAD_DATA_UUID, true);
                startTimeoutTimer();
                break;
            case SetNotifyUploadData:
                // Setup is done, so later commands go straight to the size write.
                shouldSetup = false;
                state = State.WriteDownloadSize;
                writeDownloadDataSize(sendingDataSize);
                startTimeoutTimer();
                break;
            case WriteConfiguration:
                state = State.Idle;
                if(callback != null) {
                    callback.didUpdateConfiguration(this, writeConfiguration, result);
                }
                break;
            // Outside setup, a successful change only restarts the timeout, and a failed one fails
            // the command.
            default:
                if(result.isSuccess()) {
                    startTimeoutTimer();
                } else {
                    if(callback != null) {
                        callback.didFail(this, result);
                    }
                }
                break;
        }
    }

    /**
     * didSendRequest reports the bytes of each accepted block; didReceive reports buffered reply
     * data, with finished true once the whole reply is in; didUpdateConfiguration passes a null
     * configuration for data-event and forced-disconnect results.
     */
    public interface WristableDataStreamCallback {
        void didSendRequest(WristableDataStream wristableDataStream, long size);
        void didReceive(WristableDataStream wristableDataStream, boolean finished);
        void didFail(WristableDataStream wristableDataStream, Result result);
        void didUpdateConfiguration(WristableDataStream wristableDataStream, CommandConfiguration commandConfiguration, Result result);
    }

    /**
     * Receives the result of the cancel write started by cancelCommand.
     */
    public interface WristableDataStreamCancelCallback {
        void didCancel(Result result);
    }
}
