/*
 * Reports step-by-step results for a data class identified by an int, carrying a payload of
 * generic type E. The finished flag tells the receiver whether this report is the last one.
 * Caller.post drops a null callback after a verbose log, and otherwise forwards all four values
 * through HandlerThreadHelper.INSTANCE.
 */
package com.epson.pulsenseview.wellnesscommunication.callback;

import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.utility.HandlerThreadHelper;
import com.epson.pulsenseview.wellnesscommunication.utility.Logger;

public interface DataClassProgressCallback<E> {

    void onProgress(int dataClassId, E data, boolean finished, Result result);

    static class Caller {
        /**
         * The data object is captured by reference, so changes made to it after posting are
         * visible to the receiver.
         */
        public static <E> void post(final DataClassProgressCallback<E> callback, final int dataClassId,
                                    final E data, final boolean finished, final Result result) {
            if (callback == null) {
                Logger.v(Logger.m() + ": callback is null");
                return;
            }

            HandlerThreadHelper.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onProgress(dataClassId, data, finished, result);
                    }
                }
            });
        }
    }

}
