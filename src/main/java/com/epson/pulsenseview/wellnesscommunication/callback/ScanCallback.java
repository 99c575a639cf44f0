/*
 * Reports each device found during a scan: the Peripheral, the raw scan record bytes and a Result.
 * Caller.post returns after a verbose log when the callback is null, and otherwise captures all
 * three values in a Runnable that HandlerThreadHelper.INSTANCE.post receives.
 */
package com.epson.pulsenseview.wellnesscommunication.callback;

import com.epson.pulsenseview.wellnesscommunication.bluetooth.Peripheral;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.utility.HandlerThreadHelper;
import com.epson.pulsenseview.wellnesscommunication.utility.Logger;

public interface ScanCallback {

    void onScan(Peripheral peripheral, byte[] scanRecord, Result result);

    static class Caller {
        /**
         * The scanRecord array and the peripheral are shared by reference, so a later setRssi on
         * the same Peripheral is visible to a receiver that keeps it.
         */
        public static void post(final ScanCallback callback, final Peripheral peripheral,
                                final byte[] scanRecord, final Result result) {
            if (callback == null) {
                Logger.v(Logger.m() + ": callback is null");
                return;
            }

            HandlerThreadHelper.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onScan(peripheral, scanRecord, result);
                    }
                }
            });
        }
    }

}
