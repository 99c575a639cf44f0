/*
 * Passes raw notification bytes to a listener, with no Result attached. Caller.post ignores a null
 * callback after a verbose log, and otherwise posts a Runnable that calls onNotify to
 * HandlerThreadHelper.INSTANCE.
 */
package com.epson.pulsenseview.wellnesscommunication.callback;

import com.epson.pulsenseview.wellnesscommunication.utility.HandlerThreadHelper;
import com.epson.pulsenseview.wellnesscommunication.utility.Logger;

public interface NotificationCallback {

    void onNotify(byte[] value);

    static class Caller {
        /**
         * The array is passed by reference, so writes made to it after posting are visible to the
         * receiver.
         */
        public static void post(final NotificationCallback callback, final byte[] value) {
            if (callback == null) {
                Logger.v(Logger.m() + ": callback is null");
                return;
            }

            HandlerThreadHelper.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onNotify(value);
                    }
                }
            });
        }
    }

}
