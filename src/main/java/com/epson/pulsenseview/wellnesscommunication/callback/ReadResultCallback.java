/*
 * Returns the bytes of a read together with its Result. Caller.post logs a null callback at
 * verbose level and stops; otherwise it posts a Runnable that calls onRead to
 * HandlerThreadHelper.INSTANCE.
 */
package com.epson.pulsenseview.wellnesscommunication.callback;

import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.utility.HandlerThreadHelper;
import com.epson.pulsenseview.wellnesscommunication.utility.Logger;

public interface ReadResultCallback {

    void onRead(byte[] value, Result result);

    static class Caller {
        /**
         * A value is forwarded even when the result is not a success, so the receiver should check
         * result.isSuccess() before using the bytes.
         */
        public static void post(final ReadResultCallback callback, final byte[] value, final Result result) {
            if (callback == null) {
                Logger.v(Logger.m() + ": callback is null");
                return;
            }

            HandlerThreadHelper.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onRead(value, result);
                    }
                }
            });
        }
    }

}
