/*
 * Runs one full app session against a WristDevice under Robolectric. The device is loaded with
 * three records and starts advertising. The library then turns Bluetooth on, scans for the
 * device's service, connects and opens the command session. It reads the record count, the index
 * table and one record's body, and closes everything in reverse order. Each asynchronous call
 * hands its result to a queue and MainThread.await takes it from there, so each step starts only
 * after the previous step's callback has fired.
 */
package example;

import android.app.Application;

import com.epson.pulsenseview.wellnesscommunication.WellnessCommunication;
import com.epson.pulsenseview.wellnesscommunication.bluetooth.Peripheral;
import com.epson.pulsenseview.wellnesscommunication.constant.IndexTableFilter;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.MainThread;
import standin.WristDevice;

/**
 * One run of the library as an app uses it. Robolectric plays the Android host and the stand-in
 * plays the wrist device; everything else is the library's own code. Run it with the command in
 * the README.
 */
@RunWith(RobolectricTestRunner.class)
public class WellnessExample {

    /**
     * Data class id used for every record and every request here; the records and the requests
     * must agree on it.
     */
    private static final int STEPS = 1;

    @Test
    public void run() {
        // The host's part: a wrist device nearby, holding a few records of one data class
        WristDevice device = new WristDevice("00:11:22:33:44:55", "Wrist");
        // Records are added in index order 2046, 2047, 0, and the index table later lists them in
        // that same order.
        device.addRecord(STEPS, 2046, "2026-12-14 steps 9120".getBytes(StandardCharsets.UTF_8));
        device.addRecord(STEPS, 2047, "2026-12-15 steps 10388".getBytes(StandardCharsets.UTF_8));
        device.addRecord(STEPS, 0, "2026-12-16 steps 4077".getBytes(StandardCharsets.UTF_8));
        device.startAdvertising();

        // The app's part
        Application app = RuntimeEnvironment.getApplication();
        WellnessCommunication wc = WellnessCommunication.create(app);
        BlockingQueue<Result> results = new LinkedBlockingQueue<>();

        wc.enableBluetooth(results::add);
        print("enable Bluetooth", MainThread.await(results));

        BlockingQueue<Peripheral> found = new LinkedBlockingQueue<>();
        // Filters on the device's service only, with no name filter; every peripheral found is
        // queued, but only the first is taken before the scan stops.
        wc.scanPeripherals(new String[] {WristDevice.SERVICE_UUID}, null, (peripheral, record, result) -> found.add(peripheral));
        Peripheral peripheral = MainThread.await(found);
        wc.stopScan();
        System.out.println("found: " + peripheral.getName() + " [" + peripheral.getUuid() + "], rssi " + peripheral.getRssi());

        wc.connectPeripheral(peripheral, (p, result) -> results.add(result));
        print("connect", MainThread.await(results));
        // The connect command opens the device's command session; without it the data requests
        // below fail with CommandSequenceError.
        wc.sendConnectCommand(results::add);
        print("connect command", MainThread.await(results));

        // One queue serves both the count, as a string, and the index table. This works only
        // because each value is taken before the next request is made.
        BlockingQueue<Object> values = new LinkedBlockingQueue<>();
        wc.requestNumberOfDataClassRecords(STEPS, (id, count, result) -> values.add(count + " (" + result.getErrorCode() + ")"));
        System.out.println("records of data class " + STEPS + ": " + MainThread.await(values));

        wc.requestUnestimatedDataClassIndexTable(STEPS, IndexTableFilter.ALL, (id, table, result) -> values.add(table));
        @SuppressWarnings("unchecked")
        List<Integer> table = (List<Integer>) MainThread.await(values);
        System.out.println("index table: " + table);

        // The last entry, index 0 for the records above, belongs to the record added last.
        int index = table.get(table.size() - 1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Reads from offset 0 for up to 1024 bytes. The body can arrive over several calls, each
        // appended in turn, and only the call with finished set passes its result on.
        wc.requestDataClassBody(STEPS, index, 0, 1024, (id, data, finished, result) -> {
            // A call may carry null data, so it is skipped rather than written.
            if (data != null) {
                body.writeBytes(data);
            }
            if (finished) {
                results.add(result);
            }
        });
        print("body of record " + index, MainThread.await(results));
        System.out.println("body: " + body.toString(StandardCharsets.UTF_8));

        wc.sendDisconnectCommand(results::add);
        print("disconnect command", MainThread.await(results));
        wc.disconnectPeripheral();
        // disconnectPeripheral takes no callback, so the loop runs the main thread in 10 ms slices
        // until the connected set is empty.
        while (!wc.retrieveConnectedPeripherals().isEmpty()) {
            MainThread.run(10);
        }
        System.out.println("disconnected");
        // The instance is destroyed only after the link is down, and the device stops advertising
        // last.
        wc.destroy();
        device.stopAdvertising();
        System.out.println("done");
    }

    private static void print(String step, Result result) {
        System.out.println(step + ": " + result.getErrorCode());
    }
}
