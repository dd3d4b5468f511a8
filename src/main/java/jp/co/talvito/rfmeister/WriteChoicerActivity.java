/*
 * Shows a screen where a code is either typed or scanned, checked, and passed on to
 * WriteTagActivity for writing. onCreate builds the view and wires the buttons. onStart prepares
 * the barcode scanner on a worker thread. Each successful scan is stored in mCode and shown in the
 * input field through UpdateReadBarcodeDataTask. The OK button runs checkInput and then starts
 * WriteTagActivity with the trimmed text. The back key, the back button and onStop send a stop
 * request to the scanner, and mIsStartReadBarcode records whether reading is active.
 */
package jp.co.talvito.rfmeister;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.Arrays;

import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.BarcodeInfo;

public class WriteChoicerActivity extends RFIDBaseActivity implements NotifyForActivityInterface {

    protected ImageButton mBtnOK = null;                // OKボタン
    protected EditText mEdtCode = null;                 // コード入力欄
    /**
     * Last scanned value, written by readBarcodeCallBack and read in
     * UpdateReadBarcodeDataTask.onPostExecute; the OK button reads the EditText, not this field.
     */
    protected String mCode = null;                 // コード

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.logOutput(mContext, Log.VERBOSE, "onCreate\u51e6\u7406\u958b\u59cb");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_write_choicer);
        // initView looks views up by id, so it must run after setContentView.
        initView();

        LogUtil.logOutput(mContext, Log.VERBOSE, "\u30d0\u30fc\u30b3\u30fc\u30c9\u51e6\u7406\u521d\u671f\u5316");
    }

    @Override
    protected void onStart() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "onCreate\u51e6\u7406\u7d42\u4e86");

        super.onStart();
        setListener(this);
        // Scanner setup runs off the UI thread so onStart returns at once; the closing log line
        // below can print before setup has finished.
        new Thread(() -> {
            try {
                // When the connection state is anything other than 1, a new barcode connection is
                // opened (null argument) if scanner availability reports 2; when it is 1, only the
                // reader is initialized with the same callback.
                if (mLib.getConnectionState() != 1) {
                    int isAvailableScanner = mLib.getIsAvailableScanner();
                    // Names starting with UF-3000 connect under the same availability check and
                    // additionally log the setup.
                    if (mDeviceName.startsWith("UF-3000")) {
                        if (isAvailableScanner == 2) {
                            deviceConnectBarCode(null, readBarcodeCallBack);
                            LogUtil.logOutput(mContext, Log.VERBOSE, "\u30d0\u30fc\u30b3\u30fc\u30c9\u51e6\u7406\u521d\u671f\u5316");
                        }
                    } else if (isAvailableScanner == 2) {
                        deviceConnectBarCode(null, readBarcodeCallBack);
                    }
                } else {
                    if (mLib.getIsAvailableScanner() == 2) {
                        // バーコード読み込み初期化
                        initBarcodeReader(readBarcodeCallBack);
                        LogUtil.logOutput(mContext, Log.VERBOSE, "\u30d0\u30fc\u30b3\u30fc\u30c9\u51e6\u7406\u521d\u671f\u5316");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logOutput(mContext, Log.VERBOSE, "onStart\u51e6\u7406\u30a8\u30e9\u30fc");
                LogUtil.logOutput(mContext, 3, Arrays.toString(e.getStackTrace()));
            }
        }).start();

        LogUtil.logOutput(mContext, Log.VERBOSE, "onStart\u51e6\u7406\u7d42\u4e86");
    }

    @Override
    protected void onStop() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStop");

        // Barcode 読み込み停止
        if (mIsStartReadBarcode) {
            mLib.stopReadBarcode(mStopReadBarcodeCallBack);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 端末の戻るボタン押下時処理
    @Override
    public void onBackPressed() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "onBackPressed");
        // バーコード読み込み停止して画面終了
        stopRFIDReturn();
        super.onBackPressed();
    }

    /**
     * バーコード読み込み停止して画面終了
     */
    private void stopRFIDReturn() {

        LogUtil.logOutput(mContext, Log.VERBOSE, "\u753b\u9762\u7d42\u4e86");
        // The stop request is sent whatever mIsStartReadBarcode says, unlike onStop; its result
        // goes to mStopReadBarcodeCallBack.
        mLib.stopReadBarcode(mStopReadBarcodeCallBack);
        this.finish();
    }

    /**
     * 画面初期化
     */
    private void initView() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "\u753b\u9762\u521d\u671f\u51e6\u7406\u958b\u59cb");
        mEdtCode = findViewById(R.id.edt_code);
        // カーソルを最後に移動
        mEdtCode.setSelection(mEdtCode.getText().length());

        //画面タイトル設定
        setTitleBar(R.color.colorTitleBarBgWrite, getString(R.string.title_write));
        LogUtil.logOutput(mContext, Log.VERBOSE, getString(R.string.title_write));

        initButton();
        LogUtil.logOutput(mContext, Log.VERBOSE, "\u753b\u9762\u521d\u671f\u51e6\u7406\u7d42\u4e86");

    }


    /**
     * ボタン押下処理設定
     */
    private void initButton() {

        // 戻るボタン処理設定
        mBtnReturn = findViewById(R.id.btn_back);
        // 戻るボタンNullチェック
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                if (isFastDoubleClick()) {
                    return;
                }
                LogUtil.logOutput(mContext, Log.VERBOSE, "\u623b\u308b\u30dc\u30bf\u30f3\u30af\u30ea\u30c3\u30af");
                stopRFIDReturn();
            });
        }

        //ＯＫボタン処理設定
        mBtnOK = findViewById(R.id.btn_ok);
        // btn_ok is used without a null check, so the layout must provide it.
        mBtnOK.setOnClickListener(v -> {
            if (isFastDoubleClick()) {
                return;
            }
            // Validation and the extra both use the trimmed text, so " 123456 " passes and reaches
            // WriteTagActivity as "123456".
            if (!checkInput(mEdtCode.getText().toString().trim())) {
                return;
            }
            LogUtil.logOutput(mContext, Log.VERBOSE, "OK\u30dc\u30bf\u30f3\u30af\u30ea\u30c3\u30af");
            Intent writeIntent = new Intent(WriteChoicerActivity.this, WriteTagActivity.class);
            writeIntent.putExtra("input_code", mEdtCode.getText().toString().trim());
            // Request code 1001; onActivityResult compares the result code, not this request code.
            startActivityForResult(writeIntent, 1001);
        });
    }
    // バーコード読み込み停止時のコールバック
    private final ReadBarcodeCallback mStopReadBarcodeCallBack = (list, res, req_id) -> {
        LogUtil.logOutput(mContext, Log.VERBOSE, "\u30d0\u30fc\u30b3\u30fc\u30c9\u7d99\u7d9a\u8aad\u53d6\u505c\u6b62\u7528\u30b3\u30fc\u30eb\u30d0\u30c3\u30af");

        // ステータスチェック
        if (res == 0) {
            // 正常な場合バーコード読み込み停止状態に更新
            mIsStartReadBarcode = false;
        } else {

            // The dialog appears only when mDispDiaglogFlag is set, while the error is always
            // logged at level 1.
            if (mDispDiaglogFlag) {
                // 読み込み停止エラーダイアログ表示
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_barcode_stopRead_error),
                        null, null);
            }
            // エラーメッセージ
            LogUtil.logOutput(mContext, 1, getString(R.string.message_barcode_stopRead_error));
        }
    };

    @Override
    public void disconnectDevice(String command, String responseCode, String responseData) {
        LogUtil.logOutput(mContext, Log.VERBOSE, "\u63a5\u7d9a\u5207\u65ad\u51e6\u7406");

        // バーコード読み込み状態
        mIsStartReadBarcode = false;

        // 閉じる処理
        deviceDisConnect();

        // ダイアログアラート
        Util.showCustomAlertDialog(mContext, command, responseCode, null, null);
    }

    @Override
    public void connectOnline() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "connectOnline"
                + " communicationMode=" + mLib.getCommunicationMode()
                + ", isClaimed=" + mLib.isClaimed());
        // USBで内蔵スキャナ未オープンの時、オープンを試す
        if (mLib.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()
                && !mLib.isClaimed()) {

            LogUtil.logOutput(mContext, Log.VERBOSE, "try to connect USB");
            if (mLib.getIsAvailableScanner() == 2) {
                // デバイス接続開始処理
                deviceConnectBarCode("USB", readBarcodeCallBack);
            }
        }
    }

    /**
     * バーコードデータ更新処理
     */
    private class UpdateReadBarcodeDataTask extends AsyncTask<String, String, Long> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            // 読取結果更新を呼び出す
            LogUtil.logOutput(mContext, Log.VERBOSE, "\u8aad\u53d6\u7d50\u679c\u66f4\u65b0");

            // イベント有効
            RFIDBaseActivity.mLib.setDataEventEnabled(true);
            // A 7-character scan is shown only when it starts with '0', matching checkInput:
            // "0123456" fills the field, while "1234567" is dropped and the field keeps its text.
            // Other lengths are shown as scanned and are checked only when OK is pressed.
            if (mCode.length() == 7) {
                if (mCode.charAt(0) == '0') {
                    mEdtCode.setText(mCode + "");
                }
            } else {
                mEdtCode.setText(mCode + "");
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Long doInBackground(String... params) {
            // Returns null, so onPostExecute always receives a null result, which it does not
            // read.
            return null;
        }
    }


    /**
     * 入力チェック
     * @param inputCode 入力コード
     * @return true：正常　false：エラー
     */
    private boolean checkInput(String inputCode) {
        // Accepts only lengths 6, 7, 8, 12 and 13 that Util.isNotNumber treats as numeric. For
        // example, "12345678" returns true and a 10-character input returns false. Each rejection
        // shows an input error dialog and logs at level 1.
        if (inputCode.length() == 6) {
            if (Util.isNotNumber(inputCode)) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error_input),
                        getString(R.string.msg_code_error_input),
                        null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.msg_code_error_input));
                return false;
            }
            return true;
        }
        else if (inputCode.length() == 13) {
            if (Util.isNotNumber(inputCode)) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error_input),
                        getString(R.string.msg_code_error_input),
                        null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.msg_code_error_input));
                return false;
            }
            return true;
        }
        else if (inputCode.length() == 12) {
            if (Util.isNotNumber(inputCode)) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error_input),
                        getString(R.string.msg_code_error_input),
                        null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.msg_code_error_input));
                return false;
            }
            return true;
        } else if (inputCode.length() == 8) {
            if (Util.isNotNumber(inputCode)) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error_input),
                        getString(R.string.msg_code_error_input),
                        null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.msg_code_error_input));
                return false;
            }
            return true;
        } else if (inputCode.length() == 7) {
            // For 7 characters both checks run independently, so input that is non-numeric and
            // lacks a leading '0' shows the error dialog twice before returning false.
            boolean isNumber = true;
            if (Util.isNotNumber(inputCode)) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error_input),
                        getString(R.string.msg_code_error_input),
                        null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.msg_code_error_input));
                isNumber =  false;
            }
            if (inputCode.charAt(0) != '0') {

                Util.showCustomAlertDialog(mContext, getString(R.string.title_error_input),
                        getString(R.string.msg_code_error_input),
                        null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.msg_code_error_input));
                isNumber =  false;
            }
            return isNumber;
        } else {
                // Every other length, including empty input, is rejected.
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error_input),
                        getString(R.string.msg_code_error_input),
                        null, null);
                LogUtil.logOutput(mContext, 1, getString(R.string.msg_code_error_input));
                return false;
        }
    }

    // バーコードリード成功時のコールバック
    private final ReadBarcodeCallback readBarcodeCallBack = (map, status, detail) -> {

        LogUtil.logOutput(mContext, Log.VERBOSE, "\u30d0\u30fc\u30b3\u30fc\u30c9\u8aad\u307f\u8fbc\u307f\u30b3\u30fc\u30eb\u30d0\u30c3\u30af\u51e6\u7406");

        // エラーでない場合のみ実施
        if (status == 0) {
            // 受信データの解析
            if (map != null) {
                // バーコード情報設定
                BarcodeInfo barcodeInfo = new BarcodeInfo(map.get("Type"),
                        map.get("Length"),
                        map.get("Barcode"));
                mCode = barcodeInfo.getData();
                // コード読み込みデータ更新
                new UpdateReadBarcodeDataTask().execute("");
            }
        }

    };
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // 遷移先から結果コード1001が返された場合は画面終了
        if (res == 1001) finish();
    }

}
