/*
 * Stand-in for the Android host's main thread loop. Robolectric pauses the main looper: what the
 * library posts there (connectGatt, close, broadcasts) runs only while the waiting thread runs it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public final class MainThread {

    private MainThread() {
    }

    /** Runs the main looper until the queue gives an item, for up to 20 s. */
    public static <T> T await(BlockingQueue<T> queue) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                T item = queue.poll(5, TimeUnit.MILLISECONDS);
                if (item != null) {
                    return item;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new AssertionError("no answer within 20 s");
    }

    /** Runs the main looper for the given time, for what must not happen in it. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
