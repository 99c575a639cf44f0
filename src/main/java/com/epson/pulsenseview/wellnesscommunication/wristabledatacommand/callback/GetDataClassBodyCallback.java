/*
 * Streams received body data for one data class to a DataClassProgressCallback, tagging each call
 * with the id given to create. Each receive notification is forwarded with its data, its
 * completion flag and a NoError Result. notifyCompletion is ignored, so the receive flag alone
 * marks the last chunk. An error becomes one final progress call with null data and the done flag
 * set.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback;

import com.epson.pulsenseview.wellnesscommunication.callback.DataClassProgressCallback;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.Command;

public class GetDataClassBodyCallback implements CommandControllerCallback {

    private int dataClassId;
    private DataClassProgressCallback<byte[]> callback;

    public static GetDataClassBodyCallback create(int dataClassId, DataClassProgressCallback<byte[]> callback) {
        GetDataClassBodyCallback c = new GetDataClassBodyCallback();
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
        if (callback != null) {
            // The data array is handed on as received, and the listener learns the end of the
            // transfer only from isReceiveCompleted.
            callback.onProgress(dataClassId, data, isReceiveCompleted, new Result(ErrorCode.NoError));
        }
    }

    @Override
    public void notifyCompletion(Command command) {
        // NOP
    }

    @Override
    public void notifyError(Result result) {
        if (callback != null) {
            // Setting the done flag on error lets the listener stop waiting the same way as after
            // the last chunk, but it must check the Result before using the data.
            callback.onProgress(dataClassId, null, true, result);
        }
    }
}
