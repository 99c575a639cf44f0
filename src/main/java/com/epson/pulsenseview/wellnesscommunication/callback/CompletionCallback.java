/*
 * Reports the end of an operation as a Result. Caller.post is the delivery path: it drops a null
 * callback with a verbose log, and otherwise wraps onComplete in a Runnable and hands it to
 * HandlerThreadHelper.INSTANCE.
 */
package com.epson.pulsenseview.wellnesscommunication.callback;

import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.utility.HandlerThreadHelper;
import com.epson.pulsenseview.wellnesscommunication.utility.Logger;

public interface CompletionCallback {

    void onComplete(Result result);

    static class Caller {
        public static void post(final CompletionCallback callback, final Result result) {
            if (callback == null) {
                // Called from post, Logger.m() yields "post()"; with the default log level of 24,
                // the verbose bit (1) is off, so this message is discarded.
                Logger.v(Logger.m() + ": callback is null");
                return;
            }

            HandlerThreadHelper.INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onComplete(result);
                    }
                }
            });
        }
    }

}
