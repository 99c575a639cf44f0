/*
 * Reports the data class size read by a GetDataClassSizeCommand to a
 * DataClassResultCallback<Integer>, together with the data class id given to create. Progress
 * notifications are ignored. A null command is turned into a CommandUnknownError and sent through
 * notifyError, so every failure reaches the listener as a null size with an error Result.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback;

import com.epson.pulsenseview.wellnesscommunication.callback.DataClassResultCallback;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.Command;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.GetDataClassSizeCommand;

public class GetDataClassSizeCallback implements CommandControllerCallback {

    private int dataClassId;
    private DataClassResultCallback<Integer> callback;

    public static GetDataClassSizeCallback create(int dataClassId, DataClassResultCallback<Integer> callback) {
        GetDataClassSizeCallback c = new GetDataClassSizeCallback();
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
        if (command != null) {
            // Casting requires the completed command to be a GetDataClassSizeCommand; any other
            // type throws ClassCastException.
            GetDataClassSizeCommand actualCommand = (GetDataClassSizeCommand) command;
            if (callback != null) {
                // The size is narrowed by the int cast, so a value outside the int range would not
                // arrive unchanged.
                callback.onComplete(dataClassId, (int) actualCommand.getDataClassSize(), new Result(ErrorCode.NoError));
            }
        } else {
            notifyError(new Result(ErrorCode.CommandUnknownError));
        }
    }

    @Override
    public void notifyError(Result result) {
        if (callback != null) {
            // On error the size is null rather than 0, letting listeners tell a failure from an
            // empty data class.
            callback.onComplete(dataClassId, null, result);
        }
    }
}
