package com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.callback;

import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.wristabledatacommand.command.Command;

/**
 * Receives progress, completion and error notices for a command run by the command controller. The
 * implementations here ignore any notice they have no use for.
 */
public interface CommandControllerCallback {

    /**
     * 送信プログレス通知
     * @param command コマンド
     * @param sendSize 送信済みデータサイズ
     */
    void notifySendProgress(Command command, long sendSize);

    /**
     * 受信プログレス通知
     * @param command コマンド
     * @param data 受信データ
     * @param isReceiveCompleted 受信完了フラグ
     */
    void notifyReceiveProgress(Command command, byte[] data, boolean isReceiveCompleted);

    /**
     * 完了通知
     *
     * send：送信完了を通知。
     * receive：最終パケットを受信し、コントローラからのレスポンス情報をコマンドにセットしたタイミングで通知。
     */
    void notifyCompletion(Command command);

    /**
     * 通信エラー通知
     *
     * @param result エラーコード
     */
    void notifyError(Result result);
}
