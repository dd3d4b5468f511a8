/*
 * Sends SDK log messages to android.util.Log and, when file output is on and a storage path is
 * set, also appends them to a size-capped file. The static settings (level, file output flag, size
 * cap, storage path) are shared by every caller. error, info and debug all go through log, which
 * filters by level, prefixes the caller's simple class and method name, and passes the text to
 * write. write is synchronized, so concurrent callers append whole lines and rotate the file one
 * at a time.
 */
package jp.co.talvito;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDKのログ出力クラス.<br>
 * android.util.Logへ出力し、LogOutputが0以外の場合はストレージ上のファイルにも出力する。
 */
public class Log {
    private static final String TAG = "TecRfidSuite";
    private static final String LOG_FILE_PATH = "/TEC/SDK/Log/";
    private static final String LOG_FILE_NAME = "TecRfidSuite.log";
    /**
     * Indexed by the level value, matching the 0 to 3 levels described on nowLevel.
     */
    private static final String[] LEVEL_NAME = {"", "ERROR", "INFO", "DEBUG"};

    /** ログレベル 0:なし 1:エラー 2:情報 3:デバッグ */
    private static int nowLevel = TecRfidSuite.LOG_LEVEL_INFO;
    /** ファイル出力 0:しない 1,2:する */
    private static int logOutPut = 0;
    /** ログファイルの最大サイズ(KB) */
    private static int maxFileSize = 10240;
    /**
     * Prefix for the log directory; write does nothing while this is null.
     */
    private static String storagePath = "";

    public static void setNowLevel(int level) {
        nowLevel = level;
    }

    public static void setLogOutPut(int output) {
        logOutPut = output;
    }

    public static void setMaxFileSize(int size) {
        maxFileSize = size;
    }

    public static void setStoragePath(String path) {
        storagePath = path;
    }

    public static void error(String msg) {
        log(TecRfidSuite.LOG_LEVEL_ERROR, msg);
    }

    public static void info(String msg) {
        log(TecRfidSuite.LOG_LEVEL_INFO, msg);
    }

    public static void debug(String msg) {
        log(TecRfidSuite.LOG_LEVEL_DEBUG, msg);
    }

    private static void log(int level, String msg) {
        // A message passes when its level is at most nowLevel; for example, with nowLevel 2
        // (info), debug messages at level 3 are dropped.
        if (nowLevel < level) {
            return;
        }
        // 呼び出し元 クラス.メソッド
        StackTraceElement e = Thread.currentThread().getStackTrace()[3];
        // Frame 3 is the caller of error, info or debug: index 0 is getStackTrace, 1 is log and 2
        // is the wrapper, so calling log by any other route would name the wrong frame.
        String className = e.getClassName();
        // Keeps only the simple class name, so jp.co.talvito.Foo becomes Foo; with no dot,
        // lastIndexOf gives -1 and the whole name is kept.
        String text = className.substring(className.lastIndexOf('.') + 1) + "." + e.getMethodName() + " " + msg;
        if (level == TecRfidSuite.LOG_LEVEL_ERROR) {
            android.util.Log.e(TAG, text);
        } else if (level == TecRfidSuite.LOG_LEVEL_INFO) {
            android.util.Log.i(TAG, text);
        } else {
            android.util.Log.d(TAG, text);
        }
        write(level, text);
    }

    private static synchronized void write(int level, String text) {
        if (logOutPut == 0 || storagePath == null) {
            return;
        }
        File dir = new File(storagePath + LOG_FILE_PATH);
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        File file = new File(dir, LOG_FILE_NAME);
        // 最大サイズを超えたら1世代だけ残して新しいファイルにする
        if (file.length() > (long) maxFileSize * 1024) {
            // The default of 10240 KB is 10,485,760 bytes, and the cast to long keeps the
            // multiplication from overflowing. Any earlier .old copy is deleted so the rename can
            // take its name.
            File old = new File(dir, LOG_FILE_NAME + ".old");
            old.delete();
            file.renameTo(old);
        }
        // Each line is a timestamp, the level name and the text, ended with CRLF; a new formatter
        // is built on every call.
        String line = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + LEVEL_NAME[level] + " " + text + "\r\n";
        // Opens the file in append mode and closes it after each line; an IOException is only
        // reported to logcat and is not rethrown.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
            writer.write(line);
        } catch (IOException e) {
            android.util.Log.e(TAG, "ログファイル出力失敗 " + e.getMessage());
        }
    }
}
