/*
 * Reports upload progress of a data class body to a DataClassProgressCallback<Integer>, tagged
 * with the id given to create. Each send notification passes the sent size with the done flag
 * false. Completion and error both end with one call carrying size 0 and done true, differing only
 * in their Result. Receive notifications are ignored.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback;

import com.epson.pulsenseview.wellnesscommunication.callback.DataClassProgressCallback;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.Command;

public class SetDataClassBodyCallback implements CommandControllerCallback {

    private int dataClassId;
    private DataClassProgressCallback<Integer> callback;

    public static SetDataClassBodyCallback create(int dataClassId, DataClassProgressCallback<Integer> callback) {
        SetDataClassBodyCallback c = new SetDataClassBodyCallback();
        if (c != null) {
            c.dataClassId = dataClassId;
            c.callback = callback;
        }

        return c;
    }

    /**
     * Private, so instances come only from create.
     */
    private SetDataClassBodyCallback() {
    }

    @Override
    public void notifySendProgress(Command command, long sendSize) {
        if (callback != null) {
            // The done flag stays false here; only notifyCompletion or notifyError ends the
            // transfer for the listener. The int cast means a size outside the int range would not
            // arrive unchanged.
            callback.onProgress(dataClassId, (int) sendSize, false, new Result(ErrorCode.NoError));
        }
    }

    @Override
    public void notifyReceiveProgress(Command command, byte[] data, boolean isReceiveCompleted) {
        // NOP
    }

    @Override
    public void notifyCompletion(Command command) {
        if (callback != null) {
            // The final call carries 0 as the size, so listeners should keep the last size
            // reported by the send calls rather than read it here.
            callback.onProgress(dataClassId, 0, true, new Result(ErrorCode.NoError));
        }
    }

    @Override
    public void notifyError(Result result) {
        if (callback != null) {
            // The error ends the transfer exactly like completion, so the Result is the only way
            // to tell the two apart.
            callback.onProgress(dataClassId, 0, true, result);
        }
    }
}
