package com.epson.pulsenseview.wellnesscommunication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import com.epson.pulsenseview.wellnesscommunication.bluetooth.Peripheral;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.MainThread;
import standin.WristDevice;

/** An app's library and a stand-in wrist device, with Bluetooth on. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {

    static final String ADDRESS = "00:11:22:33:44:55";
    static final String NAME = "Wrist";

    /** What one callback gave: its value and its result. */
    record Reply<T>(T value, Result result) {
        ErrorCode code() {
            return result.getErrorCode();
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter;
    WristDevice device;
    WellnessCommunication wc;

    @Before
    public void createLibraryAndDevice() {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = new WristDevice(ADDRESS, NAME);
        wc = WellnessCommunication.create(app);
    }

    @After
    public void destroyLibrary() {
        wc.destroy();
        device.stopAdvertising();
    }

    static <T> T await(BlockingQueue<T> queue) {
        return MainThread.await(queue);
    }

    static <T> BlockingQueue<T> queue() {
        return new LinkedBlockingQueue<>();
    }

    Peripheral connect() {
        BlockingQueue<Reply<Peripheral>> connects = queue();
        wc.connectPeripheral(wc.retrievePeripheral(ADDRESS), (p, r) -> connects.add(new Reply<>(p, r)));
        Reply<Peripheral> connected = await(connects);
        assertEquals(ErrorCode.NoError, connected.code());
        return connected.value();
    }
}
