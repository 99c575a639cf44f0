/*
 * Turns the completion of a GetDataClassIndexTableCommand into one DataClassResultCallback call
 * that carries the data class id and the command's index table. Progress notifications are
 * ignored. A null command is routed through notifyError as CommandUnknownError. As a result, the
 * listener gets a null table with an error Result whether the failure came from the controller or
 * from a missing command.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback;

import com.epson.pulsenseview.wellnesscommunication.callback.DataClassResultCallback;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.Command;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.GetDataClassIndexTableCommand;

import java.util.List;

public class GetDataClassIndexTableCallback implements CommandControllerCallback
{
    private int dataClassId;
    private DataClassResultCallback<List<Integer>> callback;

    public static GetDataClassIndexTableCallback create(int dataClassId,
                                                        DataClassResultCallback<List<Integer>> callback)
    {
        GetDataClassIndexTableCallback c = new GetDataClassIndexTableCallback();
        if (c != null) {
            c.dataClassId = dataClassId;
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
        if (command != null) {
            // The cast needs the controller to pass back the GetDataClassIndexTableCommand this
            // callback was registered with; any other Command type throws ClassCastException here.
            GetDataClassIndexTableCommand actualCommand = (GetDataClassIndexTableCommand) command;
            if (callback != null) {
                callback.onComplete(dataClassId, actualCommand.getIndexTable(), new Result(ErrorCode.NoError));
            }
        } else {
            // Reusing notifyError keeps one path for failure reports, including its null-callback
            // check.
            notifyError(new Result(ErrorCode.CommandUnknownError));
        }
    }

    @Override
    public void notifyError(Result result)
    {
        if (callback != null) {
            // Errors deliver null as the table, so listeners must check the Result before reading
            // the value.
            callback.onComplete(dataClassId, null, result);
        }
    }
}
