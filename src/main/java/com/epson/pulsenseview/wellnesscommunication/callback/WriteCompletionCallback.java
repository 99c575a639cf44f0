/*
 * Confirms a write, naming the characteristic by its UUID string along with a Result. Caller.post
 * treats a null callback as nothing to do, logging at verbose level, and otherwise posts a
 * Runnable that calls onWrite to HandlerThreadHelper.INSTANCE.
 */
package com.epson.pulsenseview.wellnesscommunication.callback;

import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.utility.HandlerThreadHelper;
import com.epson.pulsenseview.wellnesscommunication.utility.Logger;

public interface WriteCompletionCallback {

    void onWrite(String characteristicUuid, Result result);

    static class Caller {
        /**
         * The UUID string is forwarded exactly as given, so the receiver can match it against the
         * characteristic it asked to write.
         */
        public static void post(final WriteCompletionCallback callback,
                                final String characteristicUuid, final Result result) {
            if (callback == null) {
                Logger.v(Logger.m() + ": callback is null");
                return;
            }

            HandlerThreadHelper.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onWrite(characteristicUuid, result);
                    }
                }
            });
        }
    }

}
