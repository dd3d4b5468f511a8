/*
 * Writes timestamped log lines to a per-day, per-terminal file and prunes old compressed logs.
 * logOutput reads the caller's class, method and line from the stack and formats one line. It
 * creates the file named by getCurrentLogName under the application's log path if needed, then
 * hands the line to Util.writeFile for every level except DEBUG. deletePastLosgs applies the same
 * retention to the unsent and sent log folders. getLogNameSendZIP builds a name from stored
 * terminal settings and the current date.
 */
package jp.co.talvito.rfmeister.common;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.co.talvito.rfmeister.MainApplication;
import jp.co.talvito.rfmeister.R;

public class LogUtil {
    public static final String LOG_LEVEL_ERROR = "ERROR";
    public static final String LOG_LEVEL_WARN = "WARN ";
    public static final String LOG_LEVEL_INFO = "INFO ";
    public static final String LOG_LEVEL_DEBUG = "DEBUG";
    public static final int LOG_ERROR = 0;
    public static final int LOG_WARN = 1;
    public static final int LOG_INFO = 2;
    public static final int LOG_DEBUG = 3;
    /**
     * Indexed by the LOG_ constants, so LOG_WARN (1) selects "WARN "; the trailing spaces pad each
     * label to five characters to keep the columns aligned.
     */
    public static final String[] LOG_LEVEL= { LOG_LEVEL_ERROR, LOG_LEVEL_WARN, LOG_LEVEL_INFO, LOG_LEVEL_DEBUG };
    public static final int LOG_FILE_HOLDING_DAYS = 3;

    public static void logOutput(Context context,int logLevel,String msg) {
        try{
            // check log level
            if (logLevel > LOG_LEVEL.length - 1) {
                // Levels above 3 return silently; a negative level throws when LOG_LEVEL is
                // indexed below, and the catch only prints it.
                return;
            }
            // get caller class name
            String className = Thread.currentThread().getStackTrace()[3].getClassName();
            // get caller method name
            String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
            // get caller line number
            int error_line = Thread.currentThread().getStackTrace()[3].getLineNumber();
            // ignore package name
            className = className.substring(className.lastIndexOf(".") + 1);

            // check debug mode
            if (logLevel > LOG_DEBUG) {
                return;
            }
            // get current timestamp
            Date now = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault());
            String strLine = simpleDateFormat.format(now);

            // edit log message
            strLine += " ";
            strLine += LOG_LEVEL[logLevel];
            strLine += " ";
            strLine += className;
            strLine += ".";
            strLine += methodName;
            strLine += "/";
            // Left-justifies the line number in five columns, so 42 becomes "42   ".
            strLine += String.format("%-5d", error_line);
            strLine += " ";
            strLine += msg;
            strLine += "\r\n";


            // The file is named RFMeisterLog_<date>_<base>_<terminal>.log, so each day and
            // terminal setting gets its own file.
            String logPath = ((MainApplication) context.getApplicationContext()).getLogPath() + "/" +
                    getCurrentLogName(context) + ".log";
            File ff = new File(logPath);
            if (!ff.exists()) {
                try {
                    ff.createNewFile();
                } catch (IOException ee) {
                    ee.printStackTrace();
                    return;
                }
            }
            // output file in every level except debug
            if (logLevel == LOG_DEBUG) {
            } else {
                // DEBUG lines are built but not written, although the file has already been
                // created above.
                Util.writeFile(logPath, strLine, "Shift-JIS");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static String getCurrentLogName (Context context) {
        //YYYYMMDD+base+issuanceterminal
        String tenant = "" + Util.getNowYYYYMMDD();
        // Settings missing from the SECTION_RFID preferences fall back to default values held in
        // string resources.
        String location = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", context.getString(R.string.dft_value_issuance_terminal));
        String base = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_BASE", context.getString(R.string.dft_value_base));
        return String.format("RFMeisterLog_%s_%s_%s", tenant, base, location);
    }

    public static String getLogNameSendZIP (Context context) {
        //tenant+location+issuanceplace+issuanceterminal++YYYYMMDD(now)
        String tenant = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_TENANT_CODE", "0");
        String location = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "0");
        String issuanceplace = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ISSUANCE_PLACE", "0");
        String issuanceterminal = Util.getSharedPreferences(context, "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", "0");
        String currentDate = "" + Util.getNowYYYYMMDD();
        return String.format("%s_%s_%s_%s_%s", tenant, location, issuanceplace, issuanceterminal, currentDate);
    }

    public static void deletePastLosgs(Context context) {
        try{
            logOutput(context, LogUtil.LOG_INFO, "過去ログ削除開始");
            MainApplication app = (MainApplication) context.getApplicationContext();
            makeSendLogFiles(context, app.getUnsentLogPath());
            makeSendLogFiles(context, app.getSentLogPath());
            logOutput(context, LogUtil.LOG_INFO, "過去ログ削除終了");
        } catch (Exception e) {
            e.printStackTrace();
            logOutput(context, LogUtil.LOG_WARN, "過去ログ削除に失敗");
        }
    }

    private static void makeSendLogFiles(Context context, String path) {
        try{
            logOutput(context, LogUtil.LOG_INFO, "ログファイル削除開始");
            // Only files ending in .log.gz are listed, so a plain .log file without a matching .gz
            // is never a candidate.
            FilenameFilter filter = (f, name) -> name.endsWith(".log.gz");
            String searchFilePath  = path;
            File file = new File(searchFilePath);
            File[] list = file.listFiles(filter);
            ArrayList<String> logFils = new ArrayList<>();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    // Each name is cut at its first dot, so abc.log.gz yields abc; that stem is
                    // used below to rebuild both the .log and the .log.gz names.
                    logFils.add(list[i].getName().indexOf(".") > 0 ? list[i].getName().substring(0, list[i].getName().indexOf(".")) : list[i].getName());
                }
            }
            // Sorting (newest first)
            sortListFile(logFils);
            // delete files older than the holding days
            if (logFils.size() < LOG_FILE_HOLDING_DAYS) {
                return;
            } else {
                // Entries after the first LOG_FILE_HOLDING_DAYS are deleted; with five stems,
                // indexes 3 and 4 lose both their .log and .log.gz files.
                for (int i = LOG_FILE_HOLDING_DAYS; i < logFils.size(); i++) {
                    File dFile = new File(path + "/" +  logFils.get(i) +".log");
                    if (dFile.exists()) {
                        dFile.delete();
                    }
                    dFile = new File(path + "/" +  logFils.get(i) +".log.gz");
                    if (dFile.exists()) {
                        dFile.delete();
                    }
                }
            }
            logOutput(context, LogUtil.LOG_INFO, "ログファイル削除終了");
        } catch (Exception e) {
            e.printStackTrace();
            logOutput(context, LogUtil.LOG_WARN, "ログファイル削除エラー");
        }
    }

    private static void sortListFile(ArrayList<String> logFile) {
        // For names that share a prefix followed by a yyyyMMdd date, this descending string order
        // puts later dates first.
        logFile.sort(Comparator.naturalOrder());
        Collections.reverse(logFile);
    }
}
