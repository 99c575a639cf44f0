/*
 * Reports the end of a command to one CompletionCallback, ignoring send and receive progress.
 * Completion becomes a NoError Result, and notifyError hands the controller's Result through
 * unchanged. The command itself is never inspected.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback;

import com.epson.pulsenseview.wellnesscommunication.callback.CompletionCallback;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.Command;

public class DefaultCommandControllerCallback implements CommandControllerCallback
{
    private CompletionCallback callback;

    /**
     * A null callback is accepted and silences every notification, because both reporting methods
     * check for it before calling.
     */
    public static DefaultCommandControllerCallback create(CompletionCallback callback)
    {
        DefaultCommandControllerCallback c = new DefaultCommandControllerCallback();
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
        // Completion does not look at the command argument, so success is reported even when it is
        // null.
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
