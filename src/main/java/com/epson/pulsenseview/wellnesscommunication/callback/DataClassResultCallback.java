/*
 * Delivers the single final outcome for a data class: its int id, a payload of generic type E and
 * a Result. Caller.post logs and returns on a null callback, and otherwise hands a Runnable that
 * calls onComplete to HandlerThreadHelper.INSTANCE.
 */
package com.epson.pulsenseview.wellnesscommunication.callback;

import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.utility.HandlerThreadHelper;
import com.epson.pulsenseview.wellnesscommunication.utility.Logger;

public interface DataClassResultCallback<E> {

    void onComplete(int dataClassId, E data, Result result);

    static class Caller {
        /**
         * The type parameter E is inferred from the callback, so the data argument must match the
         * type the receiver declared.
         */
        public static <E> void post(final DataClassResultCallback<E> callback, final int dataClassId,
                                    final E data, final Result result) {
            if (callback == null) {
                Logger.v(Logger.m() + ": callback is null");
                return;
            }

            HandlerThreadHelper.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onComplete(dataClassId, data, result);
                    }
                }
            });
        }
    }

}
