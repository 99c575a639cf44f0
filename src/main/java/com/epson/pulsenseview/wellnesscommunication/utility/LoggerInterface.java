package com.epson.pulsenseview.wellnesscommunication.utility;

/**
 * ログ出力用インターフェース。
 * このインターフェースを実装すれば、他のログライブラリへ出力することができます。
 * <p/>
 * (This is an interface for log output. Other log libraries can be used
 * by implementing this interface.)
 */
public interface LoggerInterface {

    /**
     * Called only when that level's bit is enabled; the text arrives with no tag or line prefix.
     */
    void e(String text);

    void w(String text);

    void i(String text);

    void d(String text);

    void v(String text);


}
