/*
 * Runs one command at a time over a WristableDataStream and passes stream events on to a
 * CommandControllerCallback. sendCommand stores the command, callback and stream, registers itself
 * as the stream callback and sends the request. Stream events then drive didSendRequest for send
 * progress and didReceive, which parses the common header, then either an error header or the
 * command header, then the payload, in that order, tracked by the flags reset in sendCommand.
 * Every result is posted to HandlerThreadHelper, and the posted completion and error runnables
 * call cleanup, which clears the command so getIsBusy becomes false.
 */
package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.controller;

import com.epson.pulsenseview.wellnesscommunication.callback.CompletionCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.NotificationCallback;
import com.epson.pulsenseview.wellnesscommunication.constant.CommandConfiguration;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.utility.HandlerThreadHelper;
import com.epson.pulsenseview.wellnesscommunication.utility.Logger;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback.CancelCommandCallback;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback.CommandControllerCallback;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.Command;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.ConnectCommand;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.GetDataClassIndexTableCommand;
import com.epson.pulsenseview.wellnesscommunication.wristabledatastream.WristableDataStream;

/**
 * Command controller.
 */
public class CommandController implements WristableDataStream.WristableDataStreamCallback, WristableDataStream.WristableDataStreamCancelCallback {
    /**
     * WristableDataStream.
     */
    private WristableDataStream stream;

    /**
     * Command controller callback.
     */
    private CommandControllerCallback callback;

    /**
     * Command controller cancel callback.
     */
    private CancelCommandCallback cancelCallback;

    /**
     * Current command.
     */
    private Command command;

    /**
     * Whether the stream needs setup before the next command.
     */
    private boolean shouldSetupStream = true;

    /**
     * Whether did send request header.
     */
    private boolean didSendRequestHeader;

    /**
     * Whether need parsing common header.
     */
    private boolean shouldParseCommonHeader;

    /**
     * Whether need parsing command header.
     */
    private boolean shouldParseCommandHeader;

    /**
     * Whether did receive index table.
     */
    private boolean didReceiveIndexTable;

    /**
     * Release internal resources
     */
    public void destroy() {
        Logger.d(Logger.m());

        // Detaches the data callback before destroying the stream, so that no late event reaches
        // this controller.
        if (stream != null) {
            stream.setCallback(null);
            stream.destroy();
            stream = null;
        }
        callback = null;
        command = null;
    }

    /**
     * Whether the command controller is busy.
     *
     * @return is busy
     */
    public boolean getIsBusy() {
        // Busy exactly while a command is held. cleanup, cancelCommand and destroy clear it.
        if (command != null) {
            return true;
        }
        return false;
    }

    /**
     * Cleanup command controller callback.
     */
    private void cleanup() {
        // Called from the posted runnables on the handler thread. It clears the stream's callbacks
        // so that events after completion are dropped, but keeps the stream reference.
        if (stream != null) {
            stream.setCallback(null);
            stream.setCancelCallback(null);
        }
        callback = null;
        cancelCallback = null;
        command = null;
    }

    /**
     * Only marks the stream for setup. The setup call itself happens in the next sendCommand.
     */
    public void reset() {
        shouldSetupStream = true;
    }

    /**
     * Send command(Request -> [Response]).
     *
     * @param command  command
     * @param callback completion callback
     * @param stream   wristable data stream
     */
    public void sendCommand(Command command, CommandControllerCallback callback, WristableDataStream stream) {
        // A second command while one is pending is rejected synchronously on the caller's thread,
        // not posted. The pending command and its callback stay untouched.
        if (getIsBusy()) {
            Logger.d("[ERROR] command is busy.");
            callback.notifyError(new Result(ErrorCode.CommandIsBusy));
            return;
        }

        this.command = command;
        this.callback = callback;
        this.stream = stream;
        this.stream.setCallback(this);

        // setup runs once after construction or reset, not before every command.
        if (shouldSetupStream) {
            this.stream.setup();
            shouldSetupStream = false;
        }

        // Parse state restarts for each command, so didReceive begins again at the common header.
        didSendRequestHeader = false;
        shouldParseCommonHeader = true;
        shouldParseCommandHeader = true;

        didReceiveIndexTable = false;

        byte[] request = this.command.createRequest();
        // The check matches the exact class, so a subclass takes the plain path. Only the
        // index-table request uses the stream's two-argument sendCommand with true.
        if (this.command.getClass() == GetDataClassIndexTableCommand.class) {
            this.stream.sendCommand(request, true);
        } else {
            this.stream.sendCommand(request);
        }
    }

    /**
     * Cancel command.
     */
    public void cancelCommand(CancelCommandCallback callback) {
        // The stream is copied to a local before any field is cleared. The data callback is
        // detached before cancelCommand, so the outcome arrives only through didCancel, which
        // reports to cancelCallback. With no stream set, the cancel callback is never called, but
        // the command and callback are still cleared.
        WristableDataStream stream = this.stream;
        if (stream != null) {
            cancelCallback = callback;

            stream.setCancelCallback(this);
            stream.setCallback(null);
            stream.cancelCommand();
        }
        this.callback = null;
        this.command = null;
    }

    /**
     * Set Configuration command.
     *
     * @param configuration CommandConfiguration command configuration
     * @param callback      CompletionCallback completion callback
     * @param stream        WristableDataStream wristable data stream
     */
    public void setConfiguration(CommandConfiguration configuration, CommandControllerCallback callback, WristableDataStream stream) {
        // Does not check getIsBusy or set a command, and replaces any pending callback. The result
        // comes back through didUpdateConfiguration.
        this.callback = callback;

        this.stream = stream;
        this.stream.setCallback(this);
        this.stream.setCommandConfiguration(configuration);
    }

    /**
     * Enable Data Event command.
     *
     * @param notificationCallback NotificationCallback command configuration
     * @param callback             CompletionCallback completion callback
     * @param stream               WristableDataStream wristable data stream
     */
    public void enableDataEvent(NotificationCallback notificationCallback, CommandControllerCallback callback, WristableDataStream stream) {
        // Same pattern as setConfiguration: stores the callback, registers on the stream and hands
        // the notification callback over. No command is set, so getIsBusy is unaffected.
        this.callback = callback;

        this.stream = stream;
        this.stream.setCallback(this);
        this.stream.enableDataEvent(notificationCallback);
    }

    /**
     * Disable Data Event command.
     *
     * @param callback CompletionCallback completion callback
     * @param stream   WristableDataStream wristable data stream
     */
    public void disableDataEvent(CommandControllerCallback callback, WristableDataStream stream) {
        this.callback = callback;

        this.stream = stream;
        this.stream.setCallback(this);
        this.stream.disableDataEvent();
    }

    /**
     * Force disconnect.
     *
     * @param callback CompletionCallback completion callback
     * @param stream   WristableDataStream wristable data stream
     */
    public void forceDisconnect(CommandControllerCallback callback, WristableDataStream stream) {
        // Stores the callback and registers on the stream before asking it to disconnect. Any
        // resulting event is reported through didFail or the other stream callbacks to this
        // callback.
        this.callback = callback;

        this.stream = stream;
        this.stream.setCallback(this);
        this.stream.forceDisconnect();
    }

    /**
     * Notify progress of writing.
     *
     * @param stream   wristable data stream
     * @param sendSize sent size
     */
    @Override
    public void didSendRequest(WristableDataStream stream, long sendSize) {
        // Nothing is reported until the whole request header has gone out, so progress counts body
        // bytes only.
        if (stream.getSendedRequestSize() < command.getRequestHeaderSize()) {
            return;
        }

        // The header size is subtracted from the first reported size only. For example, a
        // SetDataClassBodyCommand (header 18) whose first report past the header has sendSize 118
        // posts 100. Later reports post sendSize unchanged.
        if (!didSendRequestHeader) {
            didSendRequestHeader = true;
            sendSize -= command.getRequestHeaderSize();
        }
        postNotifySendProgress(callback, command, sendSize);
    }

    /**
     * Notify progress of reading.
     *
     * @param stream   wristable data stream
     * @param finished finished
     */
    @Override
    public void didReceive(final WristableDataStream stream, boolean finished) {
        // Events that arrive after cleanup or cancel find no command and are ignored.
        if (command == null) {
            return;
        }

        // Parse common header
        if (shouldParseCommonHeader) {
            // Waits for more data while the common header is incomplete. If the stream finishes
            // first, the command ends with CommandUnknownError.
            if (stream.getReceivedResponseSize() < command.getCommonResponseHeaderSize()) {
                if (finished) {
                    postNotifyError(callback, new Result(ErrorCode.CommandUnknownError));
                }
                return;
            }
            byte[] header = stream.getResponse(command.getCommonResponseHeaderSize());
            ErrorCode errorCode = command.parseCommonResponseHeader(header);
            if (errorCode != ErrorCode.NoError) {
                postNotifyError(callback, new Result(errorCode));
                return;
            }
            // Cleared only when parsing succeeds, so later events go straight to the command
            // header.
            shouldParseCommonHeader = false;
        }

        // Parse command header
        if (shouldParseCommandHeader) {
            // getErrorResponseHeaderSize is read after the common header has been parsed. A
            // positive value takes the error path, which ends the command with postNotifyError
            // carrying the parsed code.
            if (command.getErrorResponseHeaderSize() > 0) { // Error response
                if (stream.getReceivedResponseSize() < command.getErrorResponseHeaderSize()) {
                    if (finished) {
                        postNotifyError(callback, new Result(ErrorCode.CommandUnknownError));
                    }
                    return;
                }
                byte[] response = stream.getResponse(command.getErrorResponseHeaderSize());
                ErrorCode errorCode = command.parseErrorResponseHeader(response);
                postNotifyError(callback, new Result(errorCode));
                return;
            } else {
                // Only an unfinished stream waits. A finished stream with fewer bytes still
                // requests the full header size and parses whatever getResponse returns.
                if (stream.getReceivedResponseSize() < command.getCommandResponseHeaderSize()) {
                    if (!finished) {
                        return;
                    }
                }
                byte[] header = stream.getResponse(command.getCommandResponseHeaderSize());
                ErrorCode errorCode = command.parseCommandResponseHeader(header);
                if (errorCode != ErrorCode.NoError) {
                    postNotifyError(callback, new Result(errorCode));
                    return;
                }
                shouldParseCommandHeader = false;
            }
        }

        // Parse payload
        if (command.isNotifyProgess()) {
            byte[] data = stream.getResponse(stream.getReceivedResponseSize());
            postNotifyReceiveProgress(callback, command, data, finished);
        } else {
            // Other commands parse the payload only after the stream has finished, then report
            // completion or the parse error.
            if (finished) {
                byte[] data = stream.getResponse(stream.getReceivedResponseSize());
                ErrorCode errorCode = command.parseCommandResponsePayload(data);
                if (errorCode == ErrorCode.NoError) {
                    postNotifyCompletion(callback, command);
                } else {
                    postNotifyError(callback, new Result(errorCode));
                }
            } else {
                // Index-table special case: once at least two payload bytes are buffered, the top
                // of the table is parsed a single time, guarded by didReceiveIndexTable, and the
                // transfer is cut short.
                if (command.getClass() == GetDataClassIndexTableCommand.class) {
                    int receivedResponseSize = stream.getReceivedResponseSize();
                    if (!didReceiveIndexTable && receivedResponseSize >= 2) {
                        didReceiveIndexTable = true;
                        byte[] data = stream.getResponse(receivedResponseSize);
                        ((GetDataClassIndexTableCommand) command).parseCommandResponsePayloadFromTop(data);

                        // Cancel the rest of the transfer, then reconnect before reporting completion
                        final CommandControllerCallback invokerCallback = callback;
                        // The callback, command and stream are captured first, because
                        // cancelCommand clears the callback and command fields.
                        final Command invokerCommand = command;
                        final WristableDataStream invokerStream = this.stream;
                        // When the cancel's onComplete runs, a ConnectCommand is sent on the same
                        // stream. Its own callback forwards completion, reported as the original
                        // index-table command, or an error to the original caller. Progress from
                        // the connect is dropped.
                        this.cancelCommand(CancelCommandCallback.create(new CompletionCallback() {
                            @Override
                            public void onComplete(Result result) {
                                CommandControllerCallback connectCallback = new CommandControllerCallback() {
                                    @Override
                                    public void notifySendProgress(Command command, long sendSize) {
                                    }

                                    @Override
                                    public void notifyReceiveProgress(Command command, byte[] data, boolean finished) {
                                    }

                                    @Override
                                    public void notifyCompletion(Command command) {
                                        CommandController.this.postNotifyCompletion(invokerCallback, invokerCommand);
                                    }

                                    @Override
                                    public void notifyError(Result result) {
                                        CommandController.this.postNotifyError(invokerCallback, result);
                                    }
                                };
                                // cancelCommand and the cleanup in the posted cancel completion
                                // have cleared the command, so getIsBusy lets this send through.
                                CommandController.this.sendCommand(ConnectCommand.create(), connectCallback, invokerStream);
                            }
                        }));
                    }
                }
            }
        }
    }

    /**
     * Notify error of reading/writing.
     *
     * @param stream wristable data stream
     * @param result Result result
     */
    @Override
    public void didFail(WristableDataStream stream, Result result) {
        // Stream failures end the current command through the same posted error path, which runs
        // cleanup.
        postNotifyError(callback, result);
    }

    /**
     * Notify configuration update completion.
     *
     * @param stream        WristableDataStream
     * @param configuration CommandConfiguration command configuration
     * @param result        Result result
     */
    @Override
    public void didUpdateConfiguration(WristableDataStream stream, CommandConfiguration configuration, Result result) {
        // Completion carries a null command, because a configuration update has no Command object.
        if (result.isSuccess()) {
            postNotifyCompletion(callback, null);
        } else {
            postNotifyError(callback, result);
        }
    }

    // Cancel callback
    @Override
    public void didCancel(Result result) {
        // Reports to cancelCallback rather than the command callback. cancelCommand has already
        // cleared that callback.
        if (result.isSuccess()) {
            postNotifyCompletion(cancelCallback, null);
        } else {
            postNotifyError(cancelCallback, result);
        }
    }

    //////////////////////////////////////////////////
    // Notify callback thread.
    //////////////////////////////////////////////////

    private void postNotifySendProgress(final CommandControllerCallback callback, final Command command, final long sendSize) {
        // A null callback posts nothing. The callback is passed in, so clearing the field later
        // does not stop a runnable that has already been posted.
        if (callback == null) {
            return;
        }
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.notifySendProgress(command, sendSize);
                }
            }
        });
    }

    private void postNotifyReceiveProgress(final CommandControllerCallback callback, final Command command, final byte[] data, final boolean finished) {
        if (callback == null) {
            return;
        }
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                // cleanup
                if (finished) {
                    // cleanup runs before the callback, so a command sent from inside
                    // notifyReceiveProgress is not rejected as busy.
                    cleanup();
                }

                if (callback != null) {
                    callback.notifyReceiveProgress(command, data, finished);
                }
            }
        });
    }

    private void postNotifyCompletion(final CommandControllerCallback callback, final Command command) {
        if (callback == null) {
            return;
        }
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                // cleanup
                cleanup();

                // cleanup has already run, so the callback may start the next command. The
                // index-table path relies on this to send ConnectCommand from inside the cancel
                // completion.
                if (callback != null) {
                    callback.notifyCompletion(command);
                }
            }
        });
    }

    private void postNotifyError(final CommandControllerCallback callback, final Result result) {
        if (callback == null) {
            return;
        }
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                // cleanup
                cleanup();

                // notify error
                if (callback != null) {
                    // State is cleared before the error is delivered, so the caller can retry from
                    // inside notifyError.
                    callback.notifyError(result);
                }
            }
        });
    }
}
