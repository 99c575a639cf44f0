/*
 * Reports the outcome of a connection attempt, pairing the Peripheral with its Result. Caller.post
 * returns early on a null callback after a verbose log, and otherwise packs both values into a
 * Runnable that HandlerThreadHelper.INSTANCE.post receives.
 */
package com.epson.pulsenseview.wellnesscommunication.callback;

import com.epson.pulsenseview.wellnesscommunication.bluetooth.Peripheral;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.utility.HandlerThreadHelper;
import com.epson.pulsenseview.wellnesscommunication.utility.Logger;

public interface ConnectCallback {

    void onConnect(Peripheral peripheral, Result result);

    static class Caller {
        /**
         * The peripheral and result are captured as final references, so the receiver gets the
         * same objects rather than copies, and a null peripheral passes through unchanged.
         */
        public static void post(final ConnectCallback callback, final Peripheral peripheral,
                                final Result result) {
            if (callback == null) {
                Logger.v(Logger.m() + ": callback is null");
                return;
            }

            HandlerThreadHelper.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onConnect(peripheral, result);
                    }
                }
            });
        }
    }

}
