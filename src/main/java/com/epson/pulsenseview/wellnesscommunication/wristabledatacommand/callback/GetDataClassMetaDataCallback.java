/*
 * Adapts the command controller's callback to the app's DataClassResultCallback for a meta-data
 * request. Progress notifications are ignored, since the meta data is delivered only whole. On
 * completion the finished command is cast to GetDataClassMetaDataCommand and its meta data is
 * passed on with NoError. Every failure, a null command included, goes through notifyError with
 * null meta data. Each completion or error notification therefore yields one onComplete, unless no
 * callback was given.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback;

import com.epson.pulsenseview.wellnesscommunication.callback.DataClassResultCallback;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.Command;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.GetDataClassMetaDataCommand;

/**
 * Turns a finished GetDataClassMetaDataCommand into one onComplete call carrying the meta data for
 * dataClassId.
 */
public class GetDataClassMetaDataCallback implements CommandControllerCallback {

    /**
     * Not sent anywhere; only handed back in onComplete.
     */
    private int dataClassId;
    private DataClassResultCallback<byte[]> callback;

    /**
     * The only way to set the fields; a null callback is accepted and turns every notification
     * into a no-op.
     */
    public static GetDataClassMetaDataCallback create(int dataClassId, DataClassResultCallback<byte[]> callback) {
        GetDataClassMetaDataCallback c = new GetDataClassMetaDataCallback();
        c.dataClassId = dataClassId;
        c.callback = callback;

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
            // The cast relies on the controller completing the GetDataClassMetaDataCommand this
            // callback was created for.
            GetDataClassMetaDataCommand actualCommand = (GetDataClassMetaDataCommand) command;
            if (callback != null) {
                callback.onComplete(dataClassId, actualCommand.getMetaData(), new Result(ErrorCode.NoError));
            }
        } else {
            // A null command is reported as CommandUnknownError, so the caller still gets one
            // completion.
            notifyError(new Result(ErrorCode.CommandUnknownError));
        }
    }

    @Override
    public void notifyError(Result result) {
        if (callback != null) {
            // On error the meta data is null.
            callback.onComplete(dataClassId, null, result);
        }
    }
}
