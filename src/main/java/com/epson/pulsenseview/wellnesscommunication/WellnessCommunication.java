/*
 * Gives one entry point to a wristable peripheral: scanning, connecting, raw characteristic
 * access, and framed data-class commands run by a command controller. create builds one
 * Configuration and passes it to the Bluetooth layer and to each WristableDataStream built later,
 * so both work from the same settings. Most operations are posted as a Runnable to the shared
 * HandlerThreadHelper. Each Runnable checks the fields again when it runs, so work queued before
 * destroy reports ErrorCode.BluetoothUnavailable through its callback. Command methods build a
 * Command, a result callback and a data stream, then pass through sendCommand, which refuses new
 * work with IsBusy while the controller is busy.
 */
package com.epson.pulsenseview.wellnesscommunication;

import android.content.Context;

import com.epson.pulsenseview.wellnesscommunication.bluetooth.Bluetooth;
import com.epson.pulsenseview.wellnesscommunication.bluetooth.Peripheral;
import com.epson.pulsenseview.wellnesscommunication.callback.CompletionCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.ConnectCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.DataClassProgressCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.DataClassResultCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.DisconnectCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.NotificationCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.ReadResultCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.ScanCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.WriteCompletionCallback;
import com.epson.pulsenseview.wellnesscommunication.constant.CommandConfiguration;
import com.epson.pulsenseview.wellnesscommunication.constant.Configuration;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.IndexTableFilter;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.constant.UploadFlag;
import com.epson.pulsenseview.wellnesscommunication.utility.HandlerThreadHelper;
import com.epson.pulsenseview.wellnesscommunication.utility.Logger;
import com.epson.pulsenseview.wellnesscommunication.utility.LoggerInterface;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback.CancelCommandCallback;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback.CommandControllerCallback;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback.DefaultCommandControllerCallback;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback.GetDataClassBodyCallback;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback.GetDataClassIndexTableCallback;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback.GetDataClassMetaDataCallback;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback.GetDataClassSizeCallback;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback.GetNumberOfDataClassRecordsCallback;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback.GetUnestimatedDataClassIndexTableCallback;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback.SetDataClassBodyCallback;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback.SetUploadFlagCallback;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.Command;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.ConnectCommand;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.DisconnectCommand;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.GetDataClassBodyCommand;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.GetDataClassIndexTableCommand;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.GetDataClassMetaDataCommand;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.GetDataClassSizeCommand;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.GetNumberOfDataClassRecordsCommand;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.GetUnestimatedDataClassIndexTableCommand;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.ResetCommand;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.SetDataClassBodyCommand;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.SetDataClassUploadFlagCommand;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.SetFactoryModeCommand;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.controller.CommandController;
import com.epson.pulsenseview.wellnesscommunication.wristabledatastream.WristableDataStream;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * メインAPI
 * <p>
 * WellnessCommunication クラスの各 メソッド は非同期で実行されます
 * 結果を受け取るためには、 { com.epson.pulsenseview.wellnesscommunication.callback}の各Callbackをnullでない引数として渡す必要があります
 * <p>
 * 各 メソッド でエラーが発生した場合には、その都度 {@link ErrorCode} に定義されるエラーコードが返ります
 * エラーコードを確認し、デバッグ/再送処理などを行う必要があります
 */
public class WellnessCommunication {

    // -----------------------------------------------------------------------------
    // region Private properties
    //------------------------------------------------------------------------------

    private Bluetooth bluetooth;

    /**
     * Runs the wristable data-stream command protocol. It is reset on each connect, has its
     * current command cancelled before each disconnect, and is destroyed before bluetooth in
     * destroy.
     */
    private CommandController commandController;

    /**
     * The instance passed to Bluetooth.create and to every WristableDataStream.create call in this
     * class, except sendSetFactoryMode, which builds its own. It is null after destroy.
     */
    private Configuration configuration;

    // endregion

    private WellnessCommunication() {}

    // -----------------------------------------------------------------------------
    // region Static public method
    //------------------------------------------------------------------------------

    /**
     * 振る舞い検証用のロガーを設定します
     * ユーザがログ処理を実装し、WellnessCommunicationに渡すことができます
     * LoggerInterfaceを実装してロガーを作成し、渡します
     *
     * @param logger ロガー
     */
    public static void setLogger(LoggerInterface logger) {
        // Set through the static Logger, so it is not tied to any one instance and can be called
        // before create.
        Logger.setLogger(logger);
    }

    /**
     * 初期化メソッド
     * このメソッドによって、Bluetooth通信に関する内部的なセットアップが実行されます
     * destroyメソッドが呼び出されるまでは内部リソースが破壊されません
     *
     * @param context アプリケーションのActivityもしくはService
     * @return WellnessCommunicationのインスタンス、Bluetoothを利用できない場合はnull
     */
    public static WellnessCommunication create(Context context) {
        // The constructor is private, so create is the only way to obtain an instance with all
        // three fields filled.
        WellnessCommunication wellnessCommunication = new WellnessCommunication();

        // The configuration must exist before the Bluetooth layer is built, because
        // Bluetooth.create receives it and later data streams share the same object.
        wellnessCommunication.configuration = new Configuration();

        wellnessCommunication.commandController = new CommandController();

        wellnessCommunication.bluetooth = Bluetooth.create(context, wellnessCommunication.configuration);

        // When the Bluetooth layer cannot be set up, the partly built instance is dropped and null
        // is returned. Callers must check the result before making any other call.
        if (wellnessCommunication.bluetooth == null) {
            return null;
        }

        return wellnessCommunication;
    }

    // endregion

    // -----------------------------------------------------------------------------
    // region Public method
    //------------------------------------------------------------------------------

    /**
     * WellnessCommunication の各処理を破棄します
     * create で作成した WellnessCommunication インスタンスは以降使用できなくなります
     */
    public void destroy() {
        // The controller is torn down before the Bluetooth layer it drives. The three fields are
        // then set to null, and every posted task checks for null when it runs. Tasks already
        // queued therefore report BluetoothUnavailable instead of touching released resources.
        // A second call finds the fields null and does nothing.
        if (commandController == null) {
            return;
        }

        commandController.destroy();

        // isBluetoothEnabled and the retrieve methods read this field directly without posting, so
        // once it is nulled they return false or null.
        bluetooth.destroy();
        bluetooth = null;

        commandController = null;

        configuration = null;
    }

    // endregion

    // -----------------------------------------------------------------------------
    // region Public method (Bluetooth relation)
    //------------------------------------------------------------------------------

    /**
     * Bluetoothが有効化されているかを返します
     *
     * @return Bluetoothが有効化されている場合はtrue、そうでなければfalseを返します
     */
    public boolean isBluetoothEnabled() {
        // Answered at once on the calling thread, not posted. After destroy it returns false
        // rather than throwing.
        if (bluetooth == null) {
            return false;
        }

        return bluetooth.isEnabled();
    }

    /**
     * Bluetoothを有効化します
     * このメソッドはノンブロッキングです。結果が確定したらcallbackの onComplete() を呼び出します
     *
     * @param callback 結果を返す非同期コールバック
     */
    public void enableBluetooth(final CompletionCallback callback) {
        // The null check runs when the task runs, not at call time. A destroy issued after this
        // call but before the task executes still yields BluetoothUnavailable through callback.
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (bluetooth == null) {
                    callback.onComplete(new Result(ErrorCode.BluetoothUnavailable));
                    return;
                }

                bluetooth.enable(callback);
            }
        });
    }

    /**
     * Bluetoothを無効化します
     * このメソッドはノンブロッキングです。結果が確定したらcallbackの onComplete() を呼び出します
     *
     * @param callback 結果を返す非同期コールバック
     */
    public void disableBluetooth(final CompletionCallback callback) {
        // Same pattern as enableBluetooth: availability is judged when the task runs, and either
        // the disable result or BluetoothUnavailable is delivered through callback.
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (bluetooth == null) {
                    callback.onComplete(new Result(ErrorCode.BluetoothUnavailable));
                    return;
                }

                bluetooth.disable(callback);
            }
        });
    }

    /**
     * 周辺スキャンを行います
     * このメソッドはノンブロッキングです。結果はcallbackの onScan() で返されます
     *
     * @param serviceUuids 検出したいペリフェラルに含まれていなくてはならないService UUIDの配列
     * @param nameFilters  ペリフェラルの名前フィルター
     * @param callback     結果を返す非同期コールバック
     */
    public void scanPeripherals(final String serviceUuids[], final String nameFilters[], final ScanCallback callback) {
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (bluetooth == null) {
                    // Both peripheral arguments are null on this path, so onScan implementations
                    // must inspect the Result before reading them.
                    callback.onScan(null, null, new Result(ErrorCode.BluetoothUnavailable));
                    return;
                }

                bluetooth.scanPeripherals(serviceUuids, nameFilters, callback);
            }
        });
    }

    /**
     * 周辺スキャンの停止をリクエストします
     * このメソッドはノンブロッキングです。
     * Bluetoothが利用できない場合は何も実行せずreturnします
     */
    public void stopScan() {
        // Checked twice. This early return avoids posting a task when the instance is already
        // destroyed, and the check inside run covers a destroy that lands between posting and
        // running. There is no callback, so both paths end silently.
        if (bluetooth == null) {
            return;
        }

        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (bluetooth == null) {
                    return;
                }

                bluetooth.stopScan();
            }
        });
    }

    /**
     * ペアリングされているペリフェラルを返します
     * Bluetoothが利用できない場合はnullを返します
     */
    public Set<Peripheral> retrieveBondedPeripherals() {
        // A lookup on the calling thread. It returns null, not an empty set, for a destroyed
        // instance, so callers must tell that apart from having no bonded peripherals.
        if (bluetooth != null) {
            return bluetooth.retrieveBondedPeripherals();
        } else {
            return null;
        }
    }

    /**
     * 接続されたペリフェラルを返します
     * Bluetoothが利用できない場合はnullを返します
     */
    public Set<Peripheral> retrieveConnectedPeripherals() {
        // Same synchronous, null-after-destroy contract as retrieveBondedPeripherals.
        if (bluetooth != null) {
            return bluetooth.retrieveConnectedPeripherals();
        } else {
            return null;
        }
    }

    /**
     * {@link ScanCallback} で取得できるUUIDに対応するPeripheralオブジェクトを返します
     * Bluetoothが利用できない場合はnullを返します
     *
     * @param deviceId ペリフェラルオブジェクトを取得するためのキーとなるID
     */
    public Peripheral retrievePeripheral(String deviceId) {
        // Synchronous. deviceId is passed through unchanged to the Bluetooth layer, and null is
        // returned after destroy.
        if (bluetooth != null) {
            return bluetooth.retrievePeripheral(deviceId);
        } else {
            return null;
        }
    }

    /**
     * ペリフェラルとのコネクションを確立します
     * このメソッドはノンブロッキングです。結果が確定したらcallbackの onConnect() を呼び出します
     *
     * @param peripheral 接続したいペリフェラル
     * @param callback   接続結果を返す非同期コールバック
     */
    public void connectPeripheral(final Peripheral peripheral, final ConnectCallback callback) {
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (bluetooth == null) {
                    // The peripheral argument of onConnect is null on this failure path.
                    callback.onConnect(null, new Result(ErrorCode.BluetoothUnavailable));
                    return;
                }

                // Each connection is a new GATT link, so its first command sets the stream up again
                commandController.reset();
                bluetooth.connectPeripheral(peripheral, callback);
            }
        });
    }

    /**
     * 実行中のコマンドをキャンセルしてから、ペリフェラルとのコネクションを切断します
     * このメソッドはノンブロッキングです。
     */
    public void disconnectPeripheral() {
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (commandController != null) {
                    // The running command is cancelled first, so its remaining steps are not run
                    // against a link that is about to close. Passing null means no cancel result
                    // is reported. Each step is guarded on its own, so an instance that is partly
                    // torn down still does what it can.
                    commandController.cancelCommand(null);
                }

                if (bluetooth != null) {
                    bluetooth.disconnectPeripheral();
                }
            }
        });
    }

    /**
     * ペリフェラルと強制的に接続を断ちます
     * このメソッドはノンブロッキングです。結果が確定したらcallbackの onComplete() を呼び出します
     *
     * @param callback 結果を返す非同期コールバック
     */
    public void forceDisconnectPeripheral(final CompletionCallback callback) {
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                // Unlike disconnectPeripheral, this goes through the command controller with a
                // fresh data stream and reports through callback. All three fields are required
                // because the stream is built from bluetooth and configuration.
                if (bluetooth != null && commandController != null && configuration != null) {
                    // Prepare the callback
                    CommandControllerCallback commandControllerCallback = DefaultCommandControllerCallback.create(callback);

                    // Prepare the data stream
                    WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

                    // Execute
                    commandController.forceDisconnect(commandControllerCallback, dataStream);
                } else {
                    callback.onComplete(new Result(ErrorCode.BluetoothUnavailable));
                }
            }
        });
    }

    /**
     * 切断時に呼び出されるコールバックを設定します
     * このメソッドはノンブロッキングです。
     *
     * @param callback 切断を通知する非同期コールバック
     */
    public void setDisconnectObserver(final DisconnectCallback callback) {
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (bluetooth != null) {
                    // Registered under a fixed key string. No callback reports the outcome, and
                    // after destroy the observer is silently not registered.
                    bluetooth.setDisconnectObserver("WellnessCommunication", callback);
                }
            }
        });
    }

    // endregion

    // -----------------------------------------------------------------------------
    // region Public method (Communication relation)
    //------------------------------------------------------------------------------
    // region ----- Generalize -----

    public void readCharacteristic(final String serviceId, final String characteristicId, final ReadResultCallback callback) {
        // Goes straight to the Bluetooth layer and skips the command controller, so no IsBusy
        // check is made. The value, or BluetoothUnavailable, comes back through onRead.
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (bluetooth == null) {
                    callback.onRead(null, new Result(ErrorCode.BluetoothUnavailable));
                    return;
                }

                bluetooth.readCharacteristic(serviceId, characteristicId, callback);
            }
        });
    }

    public void writeCharacteristic(final String serviceId, final String characteristicId, final byte[] data, final boolean withResponse, final WriteCompletionCallback callback) {
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (bluetooth == null) {
                    // characteristicId is passed back even on failure, so a caller with several
                    // writes in flight can tell which one failed.
                    callback.onWrite(characteristicId, new Result(ErrorCode.BluetoothUnavailable));
                    return;
                }

                bluetooth.writeCharacteristic(serviceId, characteristicId, data, withResponse, callback);
            }
        });
    }

    public void setCharacteristicNotification(final String serviceId, final String characteristicId, final boolean enabled, final NotificationCallback notificationCallback, final CompletionCallback completionCallback) {
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (bluetooth == null) {
                    completionCallback.onComplete(new Result(ErrorCode.BluetoothUnavailable));
                    return;
                }

                // Register notification callback
                bluetooth.setCharacteristicNotificationCallback(characteristicId, notificationCallback);

                // The handler is registered before the enable request goes out, so a notification
                // that arrives as soon as the peripheral starts sending finds it. It is registered
                // even when enabled is false.
                bluetooth.setCharacteristicNotification(serviceId, characteristicId, enabled, completionCallback);
            }
        });
    }

    // endregion

    // region ----- For wristable data stream -----

    public void readDataStatus(final ReadResultCallback callback) {
        // Prepare values
        String serviceId = WristableDataStream.getServiceUuid();
        // Both UUIDs come from WristableDataStream. The read itself is posted by
        // readCharacteristic, so this method returns at once.
        String characteristicId = WristableDataStream.getDataStatusUuid();

        // Communicate
        readCharacteristic(serviceId, characteristicId, callback);
    }

    /**
     * Unlike setCharacteristicNotification, enabling is delegated to the command controller with a
     * new stream. completionCallback is wrapped in a DefaultCommandControllerCallback so that the
     * controller reports through it.
     */
    public void enableDataEvent(final NotificationCallback notificationCallback, final CompletionCallback completionCallback) {
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (bluetooth != null && commandController != null && configuration != null) {
                    // Prepare callback
                    CommandControllerCallback commandControllerCallback = DefaultCommandControllerCallback.create(completionCallback);

                    // Prepare data stream
                    WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

                    // Enable
                    commandController.enableDataEvent(notificationCallback, commandControllerCallback, dataStream);
                } else {
                    completionCallback.onComplete(new Result(ErrorCode.BluetoothUnavailable));
                }
            }
        });
    }

    /**
     * Mirrors enableDataEvent. The notification handler is not passed here, only the completion
     * callback.
     */
    public void disableDataEvent(final CompletionCallback completionCallback) {
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if (bluetooth != null && commandController != null && configuration != null) {
                    // Prepare callback
                    CommandControllerCallback commandControllerCallback = DefaultCommandControllerCallback.create(completionCallback);

                    // Prepare data stream
                    WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

                    // Disable
                    commandController.disableDataEvent(commandControllerCallback, dataStream);
                } else {
                    completionCallback.onComplete(new Result(ErrorCode.BluetoothUnavailable));
                }
            }
        });
    }

    // endregion

    // region ----- MutexLock -----

    /**
     * ペリフェラルの占有（mutex lock）を要求します
     * このメソッドはノンブロッキングです。結果が確定したらcallbackの onComplete() を呼び出します
     *
     * @param callback 結果を返す非同期コールバック
     */
    public void lockMutex(final CompletionCallback callback) {
        // Execute
        setCommandConfiguration(CommandConfiguration.MUTEX_LOCK, callback);
    }

    /**
     * ペリフェラルの占有状態を解放します
     * このメソッドはノンブロッキングです。結果が確定したらcallbackの onComplete() を呼び出します
     *
     * @param callback 結果を返す非同期コールバック
     */
    public void unlockMutex(final CompletionCallback callback) {
        // Execute
        setCommandConfiguration(CommandConfiguration.MUTEX_UNLOCK, callback);
    }

    // endregion

    // region ----- Command -----

    public void sendCommand(final Command command, final CommandControllerCallback callback, final WristableDataStream dataStream) {
        // Every command method ends up here. The controller does not queue commands: while it is
        // busy, a new command is refused with IsBusy through notifyError, so callers must wait for
        // the previous result before sending again. Errors on this path go to notifyError, not to
        // a completion callback.
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                // dataStream was built on the caller's thread from the fields as they were then.
                // The bluetooth and controller checks here catch a destroy that happened since.
                if (bluetooth == null || commandController == null || dataStream == null) {
                    callback.notifyError(new Result(ErrorCode.BluetoothUnavailable));
                    return;
                }

                if (commandController.getIsBusy()) {
                    callback.notifyError(new Result(ErrorCode.IsBusy));
                    return;
                }

                // Send the command
                commandController.sendCommand(command, callback, dataStream);
            }
        });
    }

    /**
     * The command, its callback and the stream are built now on the calling thread from the
     * current fields. sendCommand checks them again when its task runs.
     */
    public void sendConnectCommand(final CompletionCallback completionCallback) {
        // Prepare values
        Command command = ConnectCommand.create();
        CommandControllerCallback callback = DefaultCommandControllerCallback.create(completionCallback);
        WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

        // Execute
        sendCommand(command, callback, dataStream);
    }

    /**
     * Same construction as sendConnectCommand with a DisconnectCommand. The result arrives through
     * completionCallback.
     */
    public void sendDisconnectCommand(final CompletionCallback completionCallback) {
        // Prepare values
        Command command = DisconnectCommand.create();
        CommandControllerCallback callback = DefaultCommandControllerCallback.create(completionCallback);
        WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

        // Execute
        sendCommand(command, callback, dataStream);
    }

    /**
     * Same construction again with a ResetCommand, using the shared configuration.
     */
    public void sendResetCommand(final CompletionCallback completionCallback) {
        // Prepare values
        Command command = ResetCommand.create();
        CommandControllerCallback callback = DefaultCommandControllerCallback.create(completionCallback);
        WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

        // Execute
        sendCommand(command, callback, dataStream);
    }

    public void sendSetFactoryMode(final CompletionCallback completionCallback) {
        // Prepare special configuration
        Configuration c = new Configuration();
        // A separate Configuration with its own timeout interval, used for this command only. The
        // shared configuration seen by other commands stays unchanged.
        c.setTimeoutInterval(2000L);

        // Prepare values
        Command command = SetFactoryModeCommand.create();
        CommandControllerCallback callback = DefaultCommandControllerCallback.create(completionCallback);
        // Passing c in place of configuration is what applies the special timeout. The stream
        // still uses the shared bluetooth.
        WristableDataStream dataStream = WristableDataStream.create(bluetooth, c);

        // Execute
        sendCommand(command, callback, dataStream);
    }

    // endregion

    // region ----- Data Class Control -----

    public void requestDataClassIndexTable(final int dataClassId, final IndexTableFilter filter, final int numberOfRecords, DataClassResultCallback<List<Integer>> callback) {
        // Prepare values
        Command command = GetDataClassIndexTableCommand.create(dataClassId, filter, numberOfRecords);
        // The same dataClassId is given to both the command and its result callback. filter and
        // numberOfRecords go only into the command.
        CommandControllerCallback commandControllerCallback = GetDataClassIndexTableCallback.create(dataClassId, callback);
        WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

        // Execute
        sendCommand(command, commandControllerCallback, dataStream);
    }

    /**
     * Same flow as requestDataClassIndexTable, but with no record count.
     */
    public void requestUnestimatedDataClassIndexTable(final int dataClassId, final IndexTableFilter filter, DataClassResultCallback<List<Integer>> callback) {
        // Prepare values
        Command command = GetUnestimatedDataClassIndexTableCommand.create(dataClassId, filter);
        CommandControllerCallback commandControllerCallback = GetUnestimatedDataClassIndexTableCallback.create(dataClassId, callback);
        WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

        // Execute
        sendCommand(command, commandControllerCallback, dataStream);
    }

    /**
     * Only the class ID is needed. The count is delivered as an Integer through callback.
     */
    public void requestNumberOfDataClassRecords(final int dataClassId, DataClassResultCallback<Integer> callback) {
        // Prepare values
        Command command = GetNumberOfDataClassRecordsCommand.create(dataClassId);
        CommandControllerCallback commandControllerCallback = GetNumberOfDataClassRecordsCallback.create(dataClassId, callback);
        WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

        // Execute
        sendCommand(command, commandControllerCallback, dataStream);
    }

    // endregion

    // region ----- Data class item -----

    public void requestDataClassSize(final int dataClassId, final int index, DataClassResultCallback<Integer> callback) {
        // Prepare values
        Command command = GetDataClassSizeCommand.create(dataClassId, index);
        // index goes only into the command. The callback is built from the class ID and the
        // caller's callback alone.
        CommandControllerCallback commandControllerCallback = GetDataClassSizeCallback.create(dataClassId, callback);
        WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

        // Execute
        sendCommand(command, commandControllerCallback, dataStream);
    }

    /**
     * offset and readSize go only into the command. The progress callback receives just the class
     * ID and the caller's callback, so it is told nothing of the requested range.
     */
    public void requestDataClassBody(final int dataClassId, final int index, final int offset, final int readSize, DataClassProgressCallback<byte[]> callback) {
        // Prepare values
        Command command = GetDataClassBodyCommand.create(dataClassId, index, offset, readSize);
        CommandControllerCallback commandControllerCallback = GetDataClassBodyCallback.create(dataClassId, callback);
        WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

        // Execute
        sendCommand(command, commandControllerCallback, dataStream);
    }

    /**
     * Same shape as requestDataClassSize, with the metadata delivered as a byte array.
     */
    public void requestMetaData(final int dataClassId, final int index, DataClassResultCallback<byte[]> callback) {
        // Prepare values
        Command command = GetDataClassMetaDataCommand.create(dataClassId, index);
        CommandControllerCallback commandControllerCallback = GetDataClassMetaDataCallback.create(dataClassId, callback);
        WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

        // Execute
        sendCommand(command, commandControllerCallback, dataStream);
    }

    /**
     * Arrays.copyOf pads with zero bytes when writeSize exceeds data.length, and it throws on a
     * negative writeSize or on null data. The copy runs on the calling thread before anything is
     * posted, so such errors surface as exceptions rather than through callback.
     */
    public void updateDataClassBody(final int dataClassId, final int index, final byte[] data, final int offset, final int writeSize, DataClassProgressCallback<Integer> callback) {
        // Prepare values
        // Only the first writeSize bytes of data are written.
        Command command = SetDataClassBodyCommand.create(dataClassId, index, offset, Arrays.copyOf(data, writeSize));
        CommandControllerCallback commandControllerCallback = SetDataClassBodyCallback.create(dataClassId, callback);
        WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

        // Execute
        sendCommand(command, commandControllerCallback, dataStream);
    }

    /**
     * uploadFlag goes only into the command. The callback's Void type means success is signalled
     * by the Result alone.
     */
    public void updateUploadFlag(final int dataClassId, final int index, UploadFlag uploadFlag, DataClassResultCallback<Void> callback) {
        // Prepare values
        Command command = SetDataClassUploadFlagCommand.create(dataClassId, index, uploadFlag);
        CommandControllerCallback commandControllerCallback = SetUploadFlagCallback.create(dataClassId, callback);
        WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

        // Execute
        sendCommand(command, commandControllerCallback, dataStream);
    }

    // endregion

    // region ----- Cancel command -----

    /**
     * 実行中のコマンドをキャンセルします
     * 残りのステップを実行しません
     * 回復操作はユーザの判断に委ねられます
     *
     * @param callback 結果を返す非同期コールバック
     */
    public void cancelCommand(CompletionCallback callback) {
        // Runs directly on the calling thread and is not posted, unlike most methods here. After
        // destroy nothing is done and callback is never invoked. CancelCommandCallback adapts the
        // caller's callback for the controller.
        if (commandController != null) {
            CancelCommandCallback commandControllerCallback = CancelCommandCallback.create(callback);
            commandController.cancelCommand(commandControllerCallback);
        }
    }

    // endregion

    // region ----- Inner access method -----

    public void setCommandConfiguration(final CommandConfiguration commandConfiguration, final CompletionCallback callback) {
        // Unlike sendCommand, the stream is built inside the task from the fields at run time, and
        // no busy check is made at this level. lockMutex and unlockMutex both pass through here.
        HandlerThreadHelper.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                // Prepare values
                CommandControllerCallback commandControllerCallback = DefaultCommandControllerCallback.create(callback);
                WristableDataStream dataStream = WristableDataStream.create(bluetooth, configuration);

                // The success path returns early, so the BluetoothUnavailable notice below is sent
                // only when the controller or the stream is missing.
                if (commandController != null && dataStream != null) {
                    commandController.setConfiguration(commandConfiguration, commandControllerCallback, dataStream);
                    return;
                }

                // Notify
                callback.onComplete(new Result(ErrorCode.BluetoothUnavailable));
            }
        });
    }

    // endregion

    // endregion
}
