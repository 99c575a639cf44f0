/*
 * Reports the outcome of an upload-flag command for one data class to a
 * DataClassResultCallback<Void>, passing null as the value in both outcomes. Completion reports
 * NoError, errors forward the controller's Result, and progress is ignored. The Result alone tells
 * success from failure.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback;

import com.epson.pulsenseview.wellnesscommunication.callback.DataClassResultCallback;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.Command;

public class SetUploadFlagCallback implements CommandControllerCallback {

    private int dataClassId;
    private DataClassResultCallback<Void> callback;

    public static SetUploadFlagCallback create(int dataClassId, DataClassResultCallback<Void> callback) {
        SetUploadFlagCallback c = new SetUploadFlagCallback();
        if (c != null) {
            c.dataClassId = dataClassId;
            c.callback = callback;
        }

        return c;
    }

    @Override
    public void notifySendProgress(Command command, long sendSize) {
        // NOP
    }

    @Override
    public void notifyReceiveProgress(Command command, byte[] data, boolean isReceiveCompleted) {
        // NOP
    }

    @Override
    public void notifyCompletion(Command command) {
        // Unlike the get callbacks, completion does not inspect the command, so a null command
        // still reports success.
        if (callback != null) {
            callback.onComplete(dataClassId, null, new Result(ErrorCode.NoError));
        }
    }

    @Override
    public void notifyError(Result result) {
        if (callback != null) {
            // A null callback makes both outcomes silent.
            callback.onComplete(dataClassId, null, result);
        }
    }
}
