/*
 * A shared base activity that screens extend for common behaviour: it creates the sound utility on
 * start, hides the soft keyboard when a touch lands outside the focused EditText, and fills in the
 * title bar, serial row and holding label. Two progress-dialog slots are shown and dismissed
 * through jobs posted to a main-looper handler, so calls from any thread run on the UI thread in
 * call order. A process-wide timestamp filters double taps. Log housekeeping compresses past days'
 * log files into the unsent folder and returns the names of every pending archive.
 */
package jp.co.talvito.rfmeister;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FilenameFilter;

import jp.co.talvito.rfmeister.common.CustomProgressDialog;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.SoundCommonUtil;
import jp.co.talvito.rfmeister.common.Util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * BaseActivity クラス<BR>
 * <BR>
 * 画面共通基本クラス
 */

public class BaseActivity extends AppCompatActivity {
    /**
     * Holds the activity itself, so dialogs, preferences and log calls below all run against this
     * screen's context.
     */
    protected final Context mContext = this; // コンテキスト
    protected MainApplication mApp; // アプリケーションオブジェクト
    /**
     * The two dialog slots are independent, so both dialogs can be open at once; each is read and
     * replaced only inside runnables posted to mHandler.
     */
    protected CustomProgressDialog mProgressDiag = null;// プログレスダイアログ（処理中）
    protected CustomProgressDialog mProgressDiag2 = null;// プログレスダイアログ（処理中） 2つ目
    protected ImageButton mBtnReturn = null; // 戻るボタン
    protected ImageButton mBtnAdd = null; // 追加ボタン
    protected ImageButton mBtnRead = null; // 読取ボタン
    protected ImageView mImgRfid = null; // RFIDアイコン

    /**
     * Each show or dismiss call overwrites this with its new job before posting it, so it only
     * ever refers to the most recently queued job.
     */
    protected Runnable mRunnable = null; // ランナブルオブジェクト
    /**
     * Bound to the main looper, so posted dialog work runs on the UI thread even when the show or
     * dismiss call comes from a worker thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper()); // ハンドラーオブジェクト
    protected SoundCommonUtil mSoundUtil = null; // サウンドユーティリティ
    protected String mBusinessKbn = null; // 業務区分

    public static final long DOUBLE_CLICK_INTERVAL = 500;  // 2回目のクリックを無効化とする時間[ms]
    /**
     * Static, so it is shared by every screen in the process; a tap on one screen can suppress a
     * tap on the next within the interval.
     */
    protected static long mLastClickTime; // 最終クリック日時

    /**
     * onCreate<BR>
     * <BR>
     * 本クラスのライフサイクル onCreate イベントメソッド
     *
     * @param savedInstanceState インスタンスの状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mApp must be set here before makeSendLogFiles runs, because that method reads the log
        // folders from it.
        mApp = (MainApplication) getApplication();
        mSoundUtil = SoundCommonUtil.getInstance();
        mSoundUtil.initialize(mContext);
    }

    /**
     * dispatchTouchEvent<BR>
     * <BR>
     * タッチイベントのオーバーライド<BR>
     * 入力中のEditTextの外側をタッチした場合はソフトキーボードを閉じる<br>
     *
     * @param event タッチイベント
     * @return true:イベント処理済み false:イベント未処理
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is dispatched to the view tree first, so keyboard hiding never changes what
        // the touched views receive or the value returned.
        boolean handled = super.dispatchTouchEvent(event);
        // Only the initial press is checked, giving one decision per gesture rather than one per
        // move event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // A null focus is safe here because the instanceof test in isShouldHideKeyboard
            // returns false for null, so getWindowToken is never reached.
            if (isShouldHideKeyboard(v, event)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return handled;
    }

    // ソフトキーボード制御・開始・ここから
    // isShouldHideKeyboardとhideKeyboardは、Viewがどこであっても同じ動作

    /**
     * 外部でタッチした際にソフトキーボードを閉じることを判定する
     *
     * @param v     対象View
     * @param event MotionEvent
     * @return ソフトキーボードをクローズする場合 => true
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Any focused view other than an EditText, including null, keeps the keyboard as it is.
        if (v instanceof EditText) {
            // Builds the EditText's rectangle: e.g. at (100,200) with size 300x80 it spans x
            // 100..400 and y 200..280; a touch at (150,250) is inside and returns false, one at
            // (50,250) returns true. The comparisons are strict, so a touch exactly on an edge
            // counts as outside.
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * 外部でタッチした際にソフトキーボードを閉じる
     *
     * @param token IBinder
     */
    private void hideKeyboard(IBinder token) {
        // The token is null when the view is not attached to a window, and then there is no
        // keyboard request to make.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // ソフトキーボード制御・終了・ここまで

    /**
     * setTitleBar<BR>
     * <BR>
     * タイトルバー部の設定・設定開始
     *
     * @param iTitleBarColor タイトルバーに設定する背景色
     * @param strHoderName ヘッダ表示名（各画面固有項目）
     */
    public void setTitleBar(int iTitleBarColor, String strHoderName) {
        // Any exception, such as a layout lacking these views, is printed and logged, and the
        // caller carries on with the title bar unchanged.
        try {
            LogUtil.logOutput(mContext, 2, "\u30bf\u30a4\u30c8\u30eb\u30d0\u30fc\u8a2d\u5b9a\u958b\u59cb");

            LinearLayout ll_titleBar = findViewById(R.id.ll_titlebar);
            // iTitleBarColor is a colour resource id resolved through ContextCompat, not a raw
            // ARGB value.
            ll_titleBar.setBackgroundColor(ContextCompat.getColor(getBaseContext(), iTitleBarColor));

            TextView txt_title = findViewById(R.id.txt_title);
            txt_title.setText(strHoderName);

            LogUtil.logOutput(mContext, 2, "\u30bf\u30a4\u30c8\u30eb\u30d0\u30fc\u8a2d\u5b9a\u7d42\u4e86");

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 1, "\u30bf\u30a4\u30c8\u30eb\u30d0\u30fc\u8a2d\u5b9a\u30a8\u30e9\u30fc");
        }
    }

    /**
     * setTitleBarShipment<BR>
     * <BR>
     * タイトルバー部の設定・設定開始
     * （タイトルバーにシリアル番号を追加表示）
     *
     * @param iTitleBarColor タイトルバーに設定する背景色
     * @param strHoderName ヘッダ表示名（各画面固有項目）
     * @param strSerial シリアル番号
     */
    public void setTitleBarShipment(int iTitleBarColor, String strHoderName, String strSerial) {
        // Same title-bar steps as setTitleBar, plus the serial row.
        try {
            LogUtil.logOutput(mContext, 2, "\u30bf\u30a4\u30c8\u30eb\u30d0\u30fc\u8a2d\u5b9a\u958b\u59cb");

            LinearLayout ll_titleBar = findViewById(R.id.ll_titlebar);
            ll_titleBar.setBackgroundColor(ContextCompat.getColor(getBaseContext(), iTitleBarColor));

            TextView txt_title = findViewById(R.id.txt_title);
            txt_title.setText(strHoderName);

            LinearLayout lnSerial = findViewById(R.id.lnSerial);
            // An empty serial hides the row with GONE, so it takes no space; a null serial throws
            // here and lands in the catch after the colour and title are already set.
            if ( 0 < strSerial.length() ) {
                lnSerial.setVisibility(View.VISIBLE);
                TextView txt_serial = findViewById(R.id.txt_serial);
                txt_serial.setText(strSerial);
            } else {
                lnSerial.setVisibility(View.GONE);
            }

            LogUtil.logOutput(mContext, 2, "\u30bf\u30a4\u30c8\u30eb\u30d0\u30fc\u8a2d\u5b9a\u7d42\u4e86");

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 1, "\u30bf\u30a4\u30c8\u30eb\u30d0\u30fc\u8a2d\u5b9a\u30a8\u30e9\u30fc");
        }
    }

    /**
     * setHolding<BR>
     * <BR>
     * 保留・分納の表示設定開始
     *
     * @param iTitleBarColor 表示に設定する文字色
     * @param strHolding 表示文字列
     * @param bHoldingFlg 表示フラグ
     */
    public void setHolding(int iTitleBarColor, String strHolding, boolean bHoldingFlg) {
        try {
            LogUtil.logOutput(mContext, 2, "\u4fdd\u7559\u30fb\u5206\u7d0d\u8868\u793a\u8a2d\u5b9a\u958b\u59cb");

            TextView txt_holding = findViewById(R.id.txt_holding);
            // When the flag is false the label becomes INVISIBLE, so it keeps its space and the
            // layout does not shift, unlike the serial row.
            if (bHoldingFlg) {
                txt_holding.setVisibility(View.VISIBLE);
                txt_holding.setText( strHolding );
                // As in the title bar, the colour argument is a resource id resolved to a colour.
                txt_holding.setTextColor(ContextCompat.getColor(getBaseContext(), iTitleBarColor));
            } else {
                txt_holding.setVisibility(View.INVISIBLE);
            }

            LogUtil.logOutput(mContext, 2, "\u4fdd\u7559\u30fb\u5206\u7d0d\u8868\u793a\u8a2d\u5b9a\u7d42\u4e86");

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logOutput(mContext, 1, "\u4fdd\u7559\u30fb\u5206\u7d0d\u8868\u793a\u8a2d\u5b9a\u30a8\u30e9\u30fc");
        }
    }


    // プログレスバー表示制御・開始・ここから

    /**
     * showProgress<BR>
     * <BR>
     * プログレスバーの表示設定・表示
     *
     * @param strTitle タイトル
     * @param strMsg   メッセージ
     */
    protected void showProgress(final String strTitle, final String strMsg) {
        // Any dialog still in the slot is dismissed before the new one is made, so repeated calls
        // leave only one dialog in this slot.
        mRunnable = () -> {
            try {
                if (mProgressDiag != null) {
                    mProgressDiag.dismiss();
                    mProgressDiag = null;
                }

                mProgressDiag = new CustomProgressDialog(mContext, false, strTitle, strMsg);
                mProgressDiag.show();

                // LOG出力
                LogUtil.logOutput(mContext, 2, "\u30d7\u30ed\u30b0\u30ec\u30b9\u30c0\u30a4\u30a2\u30ed\u30b0\u8868\u793a");

            } catch (Exception e) {
                e.printStackTrace();
                // LOG出力
                LogUtil.logOutput(mContext, 1, "\u30d7\u30ed\u30b0\u30ec\u30b9\u30c0\u30a4\u30a2\u30ed\u30b0\u8868\u793a\u30a8\u30e9\u30fc");
            }
        };

        if (mHandler != null) {
            // show and dismiss jobs share this queue, so a dismissProgress called right after
            // showProgress runs after the dialog exists.
            mHandler.post(mRunnable); // メッセージキューに登録
        }
    }

    /**
     * dismissProgress<BR>
     * <BR>
     * プログレスバーの表示設定・非表示
     */
    protected void dismissProgress() {
        // The reference is kept after dismissal, so the next showProgress dismisses it again
        // before replacing it.
        mRunnable = () -> {
            try {
                if (mProgressDiag != null) {
                    mProgressDiag.dismiss(); // ダイアログ終了
                }

                // LOG出力
                LogUtil.logOutput(mContext, 2, "\u30d7\u30ed\u30b0\u30ec\u30b9\u30c0\u30a4\u30a2\u30ed\u30b0\u975e\u8868\u793a");

            } catch (Exception e) {
                e.printStackTrace();
                // LOG出力
                LogUtil.logOutput(mContext, 1, "\u30d7\u30ed\u30b0\u30ec\u30b9\u30c0\u30a4\u30a2\u30ed\u30b0\u975e\u8868\u793a\u30a8\u30e9\u30fc");
            }
        };

        if (mHandler != null) {
            mHandler.post(mRunnable); // メッセージキューに登録
        }
    }

    /**
     * showProgress2<BR>
     * <BR>
     * プログレスバー（2つ目）の表示設定・表示
     *
     * @param strTitle タイトル
     * @param strMsg   メッセージ
     */
    protected void showProgress2(final String strTitle, final String strMsg) {
        // Same flow as showProgress but on the second slot, leaving the first dialog untouched.
        mRunnable = () -> {
            try {
                if (mProgressDiag2 != null) {
                    mProgressDiag2.dismiss();
                    mProgressDiag2 = null;
                }

                mProgressDiag2 = new CustomProgressDialog(mContext, false, strTitle, strMsg);
                mProgressDiag2.show();

                // LOG出力
                LogUtil.logOutput(mContext, 2, "\u30d7\u30ed\u30b0\u30ec\u30b9\u30c0\u30a4\u30a2\u30ed\u30b0\u8868\u793a");

            } catch (Exception e) {
                e.printStackTrace();
                // LOG出力
                LogUtil.logOutput(mContext, 1, "\u30d7\u30ed\u30b0\u30ec\u30b9\u30c0\u30a4\u30a2\u30ed\u30b0\u8868\u793a\u30a8\u30e9\u30fc");
            }
        };

        if (mHandler != null) {
            mHandler.post(mRunnable); // メッセージキューに登録
        }
    }

    /**
     * dismissProgress2<BR>
     * <BR>
     * プログレスバー（2つ目）の表示設定・非表示
     */
    protected void dismissProgress2() {
        // Closes only the second slot's dialog and keeps its reference, like dismissProgress.
        mRunnable = () -> {
            try {
                if ( mProgressDiag2 != null ) {
                    mProgressDiag2.dismiss(); // ダイアログ終了
                }

                // LOG出力
                LogUtil.logOutput(mContext, 2, "\u30d7\u30ed\u30b0\u30ec\u30b9\u30c0\u30a4\u30a2\u30ed\u30b0\u975e\u8868\u793a");

            } catch (Exception e) {
                e.printStackTrace();
                // LOG出力
                LogUtil.logOutput(mContext, 1, "\u30d7\u30ed\u30b0\u30ec\u30b9\u30c0\u30a4\u30a2\u30ed\u30b0\u975e\u8868\u793a\u30a8\u30e9\u30fc");
            }
        };

        if (mHandler != null) {
            mHandler.post(mRunnable); // メッセージキューに登録
        }
    }
    //プログレスバー表示制御・終了・ここまで


    /**
     * isFastDoubleClick<BR>
     * <BR>
     * イベントが高速で2回続くかを判断するメソッド.
     *
     * @return 前回のクリックから設定時間以内であればtrue, その他false
     */
    public static boolean isFastDoubleClick() {

        // Example: last click at 1000 ms and now 1300 gives 300, below 500, so true and the stored
        // time stays 1000; at 1600 the gap is 600, so false and 1600 is stored. A gap of zero or
        // less, as in the same millisecond or a clock set back, counts as a new click.
        final long now = System.currentTimeMillis();
        // 前回のクリックからの経過時間を算出
        final long interval = now - mLastClickTime;

        // 前回のクリックからの経過時間が設定値以内か判定
        if (0 < interval && interval < DOUBLE_CLICK_INTERVAL) {
            // 最終クリック日時は変更しない
            return true;
        }

        // 最終クリック日時を更新
        mLastClickTime = now;

        // The initial value of 0 makes the first call's gap large, so the first tap is never
        // filtered.
        return false;
    }

    /**
    * getBaseCode<BR>
    * <BR>
    * 倉庫コードを取得
    *
    * @return 倉庫コード
    */
    protected long getBaseCode() {
        long iBaseCode;

        try {
            // The code is stored as a string defaulting to "0"; a non-numeric value throws
            // NumberFormatException, caught below, so a missing and a bad value both return 0.
            String StrBaseCode = Util.getSharedPreferences(this, "SECTION_RFID", "KEY_BASE", "0");
            iBaseCode = Long.parseLong(StrBaseCode);

            // LOG出力
            LogUtil.logOutput(mContext, 2, "\u5009\u5eab\u30b3\u30fc\u30c9\u53d6\u5f97");

        } catch (Exception ex) {
            ex.printStackTrace();

            iBaseCode = 0;

            // LOG出力
            LogUtil.logOutput(mContext, 1, "\u5009\u5eab\u30b3\u30fc\u30c9\u53d6\u5f97\u30a8\u30e9\u30fc");
        }

        return  iBaseCode;
    }

    /**
     * getCurrentLogName<BR>
     * <BR>
     * 当日中のログファイル名を取得
     *
     * @return ログファイル名
     */
    protected String getCurrentLogName(){
        // Delegates to LogUtil; makeSendLogFiles appends ".log" to this name to pick out today's
        // file.
        return LogUtil.getCurrentLogName(this);
    }

    /**
     * getLogNameZip<BR>
     * <BR>
     * 送信用ログファイル格納ディレクトリ内のログファイル名を取得
     *
     * @return ログファイル名
     */
    protected String getLogNameZip(){
        // Delegates to LogUtil with this activity as context.
        return LogUtil.getLogNameSendZIP(this);
    }

    /**
     * makeSendLogFiles<BR>
     * <BR>
     * 送信ログファイル群の作成・圧縮ログファイルを作成
     *
     * @return 送信ログファイル群の配列
     */
    protected String[] makeSendLogFiles() {
        try {
            // LOG出力
            LogUtil.logOutput(mContext, 2, "\u9001\u4fe1\u30d5\u30a1\u30a4\u30eb\u30ea\u30b9\u30c8\u4f5c\u6210\u958b\u59cb");

            // Only files carrying the log prefix are considered; other files in the log folder are
            // left alone.
            FilenameFilter filter = (current, name) -> name.startsWith("RFMeisterLog_");

            // 当日中のログを除く
            final String logFileName = getCurrentLogName() + ".log";
            // listFiles returns null when the folder cannot be listed; the loop then throws and
            // the method ends in the catch, returning null.
            File [] files = new File( mApp.getLogPath() ).listFiles(filter);
            for (File file : files) {
                // Compared by exact full name, so only the file matching today's name plus ".log"
                // is skipped; every other prefixed file is compressed.
                if ( !file.getName().equals(logFileName) ) {
                    // 新ログファイル名セット
                    String strLogFile = String.format("%s_%s_%s_%s_%s",
                            Util.getSharedPreferences(getBaseContext(), "SECTION_RFID", "KEY_TENANT_CODE", "0"),
                            Util.getSharedPreferences(getBaseContext(), "SECTION_RFID", "KEY_TERMINAL_LOCATION", "0"),
                            Util.getSharedPreferences(getBaseContext(), "SECTION_RFID", "KEY_ISSUANCE_PLACE", "0"),
                            Util.getSharedPreferences(getBaseContext(), "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", "0"),
                            file.getName().split("_")[1]   // ログの日付 (RFMeisterLog_YYYYMMDD_...)
                    );

                    // This suffix is what the listing filter below matches, so every archive
                    // written here is included in the result.
                    strLogFile = strLogFile + ".log.gz";

                    // 送信用圧縮ファイルの作成
                    if (Util.gzFile(mApp.getLogPath() + "/" + file.getName(), mApp.getUnsentLogPath() + "/" + strLogFile)) {
                        // OKの場合は元のログを削除
                        file.delete();
                    }
                }
            }

            // 送信待ちの圧縮ログファイル
            files = new File( mApp.getUnsentLogPath() ).listFiles((current, name) -> name.endsWith(".log.gz"));
            String[] sendFilePaths = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                // Only bare file names are returned; callers must join them with the unsent log
                // path to open the files.
                sendFilePaths[i] = files[i].getName();
            }

            // LOG出力
            LogUtil.logOutput(mContext, 2, "\u9001\u4fe1\u30d5\u30a1\u30a4\u30eb\u30ea\u30b9\u30c8\u4f5c\u6210\u7d42\u4e86");

            return sendFilePaths;
        } catch (Exception e) {
            e.printStackTrace();

            // LOG出力
            LogUtil.logOutput(mContext, 0, "\u9001\u4fe1\u30d5\u30a1\u30a4\u30eb\u30ea\u30b9\u30c8\u4f5c\u6210\u30a8\u30e9\u30fc");
        }

        // Any error gives null, while an empty folder gives an empty array, so callers must handle
        // both.
        return null;
    }

    /**
     * idAndroid<BR>
     * <BR>
     *  ANDROID_IDの取得<BR>
     *
     * @return 取得したANDROID_ID
     */
    public String idAndroid(){
        // An absent ANDROID_ID becomes an empty string, so callers never receive null; a present
        // one is upper-cased.
        String strAndroidID = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        if ( strAndroidID != null ){
            strAndroidID = strAndroidID.toUpperCase();
        }else{
            strAndroidID = "";
        }
        return strAndroidID;
    }

    /**
     * getValue<BR>
     * <BR>
     *  エレメントの内容取得<BR>
     *
     * @return 取得したエレメント内容を文字列で返す
     */
    protected String getValue(String tag, Element element) {
        // Takes the first element with the given tag anywhere below element, then its first child
        // node; if no such tag exists item(0) is null and the exception reaches the caller, since
        // nothing here catches it.
        NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodes.item(0);
        // An element with no children yields an empty string; otherwise only the first child's
        // value is returned.
        return node == null ? "" : node.getNodeValue();
    }
}
