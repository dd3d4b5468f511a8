/*
 * Static logger that filters each message by priority and by the two switches set through
 * Common.setLog. It prefixes the message with the caller's class, method and source line, then
 * prints it to the Android log and/or appends it to a daily file. File output stays off until
 * setStoragePath supplies a directory, even when fileEnabled is true.
 */
package jp.co.melnonix;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 探索ライブラリのログ出力クラス.
 * コンソール(android.util.Log)とファイルへの出力は Common.setLog で設定する.
 */
public class Log {
    private static final String TAG = "MelnoNix";
    private static final String FILE_NAME = "MelnoNixLog_";

    // Common.setLog で設定する
    static boolean consoleEnabled = false;
    static boolean fileEnabled = false;
    static int level = android.util.Log.VERBOSE; // この値以上の優先度のログを出力する

    private static String storagePath = null;

    public static void setStoragePath(String path) {
        storagePath = path;
    }

    public static void debug(String msg) {
        output(android.util.Log.DEBUG, "DEBUG", msg);
    }

    public static void info(String msg) {
        output(android.util.Log.INFO, "INFO ", msg);
    }

    public static void error(String msg) {
        output(android.util.Log.ERROR, "ERROR", msg);
    }

    private static void output(int priority, String levelName, String msg) {
        // Returns before the stack walk when the priority is below the threshold or both outputs
        // are off.
        if (priority < level || (!consoleEnabled && !fileEnabled)) {
            return;
        }
        // 呼出し元のクラス名・メソッド名
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        // Stack index 2 skips output and the debug/info/error wrapper, so the frame is their
        // caller; calling output through any other depth would name the wrong caller.
        String className = caller.getClassName();
        String line = className.substring(className.lastIndexOf(".") + 1) + "." + caller.getMethodName()
                + "/" + caller.getLineNumber() + " " + msg;
        if (consoleEnabled) {
            android.util.Log.println(priority, TAG, line);
        }
        if (fileEnabled && storagePath != null) {
            writeFile(levelName, line);
        }
    }

    /**
     * Synchronized so appends from different threads do not interleave. The name carries the
     * current day, so each day gets a new file. The file is opened in append mode and closed on
     * every call. Write failures go only to the Android log.
     */
    private static synchronized void writeFile(String levelName, String line) {
        Date now = new Date();
        String fileName = storagePath + "/" + FILE_NAME + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log";
        try (FileWriter writer = new FileWriter(fileName, true)) {
            writer.write(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).format(now)
                    + " " + levelName + " " + line + "\r\n");
        } catch (IOException e) {
            android.util.Log.e(TAG, "log file write failed. " + e.getMessage());
        }
    }
}
