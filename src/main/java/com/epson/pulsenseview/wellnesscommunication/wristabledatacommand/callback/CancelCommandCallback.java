/*
 * Adapts command-controller notifications to a single CompletionCallback, so the outcome of a
 * cancel command reaches the caller as one Result. Send and receive progress notifications are
 * dropped. Completion is reported as a NoError Result, and notifyError passes the controller's
 * Result through unchanged.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback;

import com.epson.pulsenseview.wellnesscommunication.callback.CompletionCallback;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.Command;

public class CancelCommandCallback implements CommandControllerCallback
{
    private CompletionCallback callback;

    /**
     * Private, so instances come only from create, which attaches the callback.
     */
    private CancelCommandCallback()
    {
    }

    public static CancelCommandCallback create(CompletionCallback callback)
    {
        CancelCommandCallback c = new CancelCommandCallback();
        if (c != null) {
            c.callback = callback;
        }

        return c;
    }

    @Override
    public void notifySendProgress(Command command, long sendSize)
    {
        // NOP
    }

    @Override
    public void notifyReceiveProgress(Command command, byte[] data, boolean isReceiveCompleted)
    {
        // NOP
    }

    @Override
    public void notifyCompletion(Command command)
    {
        // A null callback makes completion a silent no-op rather than a failure, and notifyError
        // behaves the same way.
        if (callback != null) {
            callback.onComplete(new Result(ErrorCode.NoError));
        }
    }

    @Override
    public void notifyError(Result result)
    {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
