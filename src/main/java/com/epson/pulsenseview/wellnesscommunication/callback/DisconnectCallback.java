/*
 * Signals that a disconnect has finished, carrying only a Result. Caller.post checks for a null
 * callback, which it logs at verbose level and ignores, and otherwise posts a Runnable that calls
 * onDisconnect to HandlerThreadHelper.INSTANCE.
 */
package com.epson.pulsenseview.wellnesscommunication.callback;

import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.utility.HandlerThreadHelper;
import com.epson.pulsenseview.wellnesscommunication.utility.Logger;

public interface DisconnectCallback {

    void onDisconnect(Result result);

    static class Caller {
        public static void post(final DisconnectCallback callback, final Result result) {

            // A missing listener is not an error, so post simply stops here after the log call.
            if (callback == null) {
                Logger.v(Logger.m() + ": callback is null");
                return;
            }

            HandlerThreadHelper.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onDisconnect(result);
                    }
                }
            });
        }
    }

}
