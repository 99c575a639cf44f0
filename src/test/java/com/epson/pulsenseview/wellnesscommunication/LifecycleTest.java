/*
 * Checks the library's lifetime and logging without a device. create follows the shadow adapter's
 * state, and a destroyed instance refuses Bluetooth requests. create returns null when Bluetooth
 * is unsupported, and the app's logger receives lines only at a nonzero log level. Logger holds
 * its logger and level statically, which is why restoreLogger resets both after each test.
 */
package com.epson.pulsenseview.wellnesscommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.utility.Logger;
import com.epson.pulsenseview.wellnesscommunication.utility.LoggerInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Jobs 1 and 2: start and stop the library, and route its log to the app. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resets the static logger and level that the logging test changes.
     */
    @After
    public void restoreLogger() {
        Logger.setLogger(null);
        Logger.setLogLevel((1 << 4) | (1 << 3));
    }

    @Test
    public void createFollowsTheAdapterAndDestroyEndsTheInstance() throws InterruptedException {
        WellnessCommunication wc = WellnessCommunication.create(app);
        assertNotNull(wc);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // isBluetoothEnabled follows the adapter's state both ways without any request to the
        // library.
        assertTrue(wc.isBluetoothEnabled());
        shadowOf(adapter).setEnabled(false);
        assertFalse(wc.isBluetoothEnabled());

        // After destroy the instance still takes requests but answers them with
        // BluetoothUnavailable; poll waits at most five seconds for that answer.
        wc.destroy();
        BlockingQueue<Result> results = new LinkedBlockingQueue<>();
        wc.enableBluetooth(results::add);
        assertEquals(ErrorCode.BluetoothUnavailable, results.poll(5, TimeUnit.SECONDS).getErrorCode());
    }

    @Test
    public void createGivesNullWithoutBluetooth() {
        // With Bluetooth unsupported, create gives no instance at all.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertNull(WellnessCommunication.create(app));
    }

    @Test
    public void theLibrarysLogReachesTheAppsLoggerAtTheLevelSet() {
        final List<String> lines = new CopyOnWriteArrayList<>();
        // Every level goes to the same list, so the test checks only whether lines arrive, not at
        // which level.
        WellnessCommunication.setLogger(new LoggerInterface() {
            public void e(String text) { lines.add(text); }
            public void w(String text) { lines.add(text); }
            public void i(String text) { lines.add(text); }
            public void d(String text) { lines.add(text); }
            public void v(String text) { lines.add(text); }
        });
        // Level 31 lets destroy's own log line through.
        Logger.setLogLevel(31);
        WellnessCommunication.create(app).destroy();
        assertTrue(lines.contains("destroy()"));

        lines.clear();
        // Level 0 lets nothing through: the same create and destroy then log no line.
        Logger.setLogLevel(0);
        WellnessCommunication.create(app).destroy();
        assertTrue(lines.isEmpty());
    }
}
