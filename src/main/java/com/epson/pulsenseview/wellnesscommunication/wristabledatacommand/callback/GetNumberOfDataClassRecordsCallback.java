/*
 * Reports the record count read by a GetNumberOfDataClassRecordsCommand to a
 * DataClassResultCallback<Integer>, tagged with the data class id given to create. Progress
 * notifications are ignored. A null command is treated as CommandUnknownError and reported through
 * notifyError. Every failure therefore reaches the listener as a null count paired with an error
 * Result.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback;

import com.epson.pulsenseview.wellnesscommunication.callback.DataClassResultCallback;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.Command;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.GetNumberOfDataClassRecordsCommand;

public class GetNumberOfDataClassRecordsCallback implements CommandControllerCallback {

    private int dataClassId;
    private DataClassResultCallback<Integer> callback;

    public static GetNumberOfDataClassRecordsCallback create(int dataClassId, DataClassResultCallback<Integer> callback) {
        GetNumberOfDataClassRecordsCallback c = new GetNumberOfDataClassRecordsCallback();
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
            // The controller must complete with the GetNumberOfDataClassRecordsCommand this
            // callback was registered for, or the cast throws ClassCastException.
            GetNumberOfDataClassRecordsCommand actualCommand = (GetNumberOfDataClassRecordsCommand) command;
            if (callback != null) {
                // The count is narrowed by the int cast, so a value outside the int range would
                // not arrive unchanged.
                callback.onComplete(dataClassId, (int) actualCommand.getNumberOfRecords(), new Result(ErrorCode.NoError));
            }
        } else {
            notifyError(new Result(ErrorCode.CommandUnknownError));
        }
    }

    @Override
    public void notifyError(Result result) {
        if (callback != null) {
            // A null count on error lets listeners tell a failure apart from a data class holding
            // zero records.
            callback.onComplete(dataClassId, null, result);
        }
    }
}
