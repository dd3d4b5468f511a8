/*
 * Static helpers fold angles into the -180 to 180 range and copy the logging switches into Log's
 * package fields. An instance wraps the system vibrator, and setVibrator must fetch it first:
 * until then invocationVib and stopVib silently do nothing.
 */
package jp.co.melnonix;

import android.content.Context;
import android.os.Vibrator;

/**
 * 探索ライブラリの共通処理(角度変換、ログ設定、バイブ).
 */
public class Common {
    private static final long VIB_TIME = 100; // 1回の振動時間[ms]

    private Vibrator mVibrator = null;

    /**
     * 角度を -180～180 の範囲に変換する
     * @param arc 角度(degree)
     * @return -180～180 の角度
     */
    public static float convertArc360to180(float arc) {
        // Java's % keeps the dividend's sign, so ret lies in (-360, 360) before folding. For
        // example 370 gives 10, 200 gives -160 and -190 gives 170. Exactly 180 and -180 are both
        // kept as they are.
        float ret = arc % 360f;
        if (ret > 180f) {
            ret -= 360f;
        } else if (ret < -180f) {
            ret += 360f;
        }
        return ret;
    }

    /**
     * ログ出力を設定する
     * @param console true=コンソール出力する
     * @param file true=ファイル出力する
     * @param level 出力するログレベル(android.util.Log の優先度、この値以上を出力)
     */
    public static void setLog(boolean console, boolean file, int level) {
        Log.consoleEnabled = console;
        Log.fileEnabled = file;
        Log.level = level;
    }

    public void setVibrator(Context context) {
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    // 振動を発動する
    public void invocationVib() {
        if (mVibrator != null) {
            mVibrator.vibrate(VIB_TIME);
        }
    }

    // 振動を止める
    public void stopVib() {
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }
}
