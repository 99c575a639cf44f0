/*
 * Gives each test a fresh library instance and WristDevice, with the shadow Bluetooth adapter
 * switched on. The library's callbacks are turned into queue reads, so tests read like
 * straight-line code. connect reaches the device by address without scanning, open adds the
 * session, and complete, reply and progress wrap the three callback shapes. Teardown first lets
 * the library's worker thread finish what it has queued, then destroys the instance and stops
 * advertising.
 */
package com.epson.pulsenseview.wellnesscommunication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import com.epson.pulsenseview.wellnesscommunication.bluetooth.Peripheral;
import com.epson.pulsenseview.wellnesscommunication.callback.CompletionCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.DataClassProgressCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.DataClassResultCallback;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.utility.HandlerThreadHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import standin.MainThread;
import standin.WristDevice;

/** An app's library and a stand-in wrist device, with Bluetooth on. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {

    /**
     * The device is built with these values, and connect looks it up by ADDRESS.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String NAME = "Wrist";

    /** What one callback gave: its value and its result. */
    record Reply<T>(T value, Result result) {
        /**
         * Shorthand for assertions that compare only the error code.
         */
        ErrorCode code() {
            return result.getErrorCode();
        }
    }

    /** One progress call. */
    record Progress<T>(T value, boolean finished, Result result) {
    }

    final Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter;
    WristDevice device;
    WellnessCommunication wc;

    @Before
    public void createLibraryAndDevice() {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth is switched on through the adapter's shadow, so every test starts with it
        // enabled without making a request.
        shadowOf(adapter).setEnabled(true);
        device = new WristDevice(ADDRESS, NAME);
        wc = WellnessCommunication.create(app);
    }

    @After
    public void destroyLibrary() {
        // destroy runs on this thread: what the library's thread still has queued goes first
        BlockingQueue<Boolean> drained = queue();
        // HandlerThreadHelper runs tasks in order on one thread, so once this marker runs, every
        // task queued before it has already run.
        HandlerThreadHelper.INSTANCE.post(() -> drained.add(true));
        await(drained);
        wc.destroy();
        device.stopAdvertising();
    }

    /**
     * Every wait in the tests goes through MainThread.await rather than a plain take on the queue.
     */
    static <T> T await(BlockingQueue<T> queue) {
        return MainThread.await(queue);
    }

    static <T> BlockingQueue<T> queue() {
        return new LinkedBlockingQueue<>();
    }

    Peripheral connect() {
        BlockingQueue<Reply<Peripheral>> connects = queue();
        // Looking the device up by address means it need not advertise; the test fails unless the
        // connect reports NoError.
        wc.connectPeripheral(wc.retrievePeripheral(ADDRESS), (p, r) -> connects.add(new Reply<>(p, r)));
        Reply<Peripheral> connected = await(connects);
        assertEquals(ErrorCode.NoError, connected.code());
        return connected.value();
    }

    /** Connects and opens the device's command session. */
    void open() {
        connect();
        assertEquals(ErrorCode.NoError, complete(wc::sendConnectCommand));
    }

    /**
     * Turns a request that takes a CompletionCallback into a blocking call that returns the first
     * result's error code.
     */
    static ErrorCode complete(Consumer<CompletionCallback> request) {
        BlockingQueue<Result> results = queue();
        request.accept(results::add);
        return await(results).getErrorCode();
    }

    static <T> Reply<T> reply(Consumer<DataClassResultCallback<T>> request) {
        BlockingQueue<Reply<T>> replies = queue();
        // dataClassId is dropped; only the value and the result are kept.
        request.accept((dataClassId, value, result) -> replies.add(new Reply<>(value, result)));
        return await(replies);
    }

    /** The progress calls of a request, up to the finished one. */
    static <T> List<Progress<T>> progress(Consumer<DataClassProgressCallback<T>> request) {
        BlockingQueue<Progress<T>> calls = queue();
        request.accept((dataClassId, value, finished, result) -> calls.add(new Progress<>(value, finished, result)));
        List<Progress<T>> all = new ArrayList<>();
        // Keeps taking calls until one has finished set, and that call ends the list; a request
        // that never finishes keeps this loop waiting.
        do {
            all.add(await(calls));
        } while (!all.get(all.size() - 1).finished());
        return all;
    }
}
