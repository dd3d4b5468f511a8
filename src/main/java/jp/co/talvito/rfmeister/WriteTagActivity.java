/*
 * Encodes a single RFID tag from a handheld reader. The write button first validates the stored
 * field settings. It then connects to the reader, pushes the reader configuration and reads
 * exactly one nearby tag. For that tag it builds an EPC from the intent's product code, the stored
 * sequence number plus one and bit-packed issuance fields from shared preferences, writes it,
 * reads it back and, when a lock password of three or more characters is set, writes access and
 * kill passwords and locks the tag. Each reader step starts inside the previous step's callback,
 * and each outcome of that chain closes the progress dialog itself; the sequence number is stored
 * only at the end of a successful chain.
 */
package jp.co.talvito.rfmeister;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.RFIDCommonUtil;
import jp.co.talvito.rfmeister.common.RFIDConnectedCallBack;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.DAOReadData;

/**
 * mLib, mContext, mBtnReturn, mDeviceName, mConnectedString and the progress and connect helpers
 * are not declared here and so come from RFIDBaseActivity; the two notification overrides below
 * let reader connection events switch the write button on and off.
 */
public class WriteTagActivity extends RFIDBaseActivity implements NotifyForActivityInterface {

    /**
     * Starts writingTag; disconnectDevice disables and dims it and connectOnline restores it.
     */
    ImageView mBtnReadStart;
    /**
     * Returns result code 1001 to the caller and closes the screen.
     */
    ImageView mBtnConfirm;

    /**
     * Normalizes the intent's product code, finds its partition, encodes the EPC and decodes the
     * written EPC back into a product code for the success dialog.
     */
    EpcConverter mEpcConverter;

    /**
     * Handed to the USB connect and to the fallback connect call in deviceConnect, so the stored
     * reader settings are pushed once the connection completes.
     */
    RFIDConnectedCallBack mRFIDConnectedCallback = new RFIDConnectedCallBack() {
        /**
         * デバイス接続完了
         */
        public void onConnected() {
            LogUtil.logOutput(mContext, Log.VERBOSE, "デバイス接続完了");
            deviceSetReaderConfigs();
        };
    };

    /**
     * 画面生成時の処理<br>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_tag);
        // Must exist before any write, since writingTag and mekeCodeEPC call it from inside the
        // reader callbacks.
        mEpcConverter = new EpcConverter(this);
        // initView runs first and initButton then sets a second listener on the same back button;
        // a view keeps only its latest click listener, so the back button ends up finishing the
        // activity.
        initView();
        initButton();
    }

    /**
     * initButton
     */
    private void initButton() {
        mBtnReturn = (ImageButton) findViewById(R.id.btn_back);
        if( mBtnReturn != null)
        {
            mBtnReturn.setOnClickListener(view -> {
                if (isFastDoubleClick()) {
                    return;
                }
                // The log line after finish still runs, because finish does not end the listener.
                finish();
                LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタンクリック");
            });
        }
    }

    /**
     * 画面表示の設定<br>
     * 画面に表示する内容を設定する。<br>
     */
    private void initView()
    {
        setTitleBar(R.color.colorTitleBarBgWrite, getString(R.string.title_write));

        LogUtil.logOutput(mContext, Log.VERBOSE, getString(R.string.title_write));

        //戻るボタン
        mBtnReturn = (ImageButton) findViewById(R.id.btn_back);
        if( mBtnReturn != null) {
            // Replaced by the listener that initButton sets afterwards on the same view.
            mBtnReturn.setOnClickListener(view -> {
                if (isFastDoubleClick()) {
                    return;
                }
                LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタンクリック");
            });
        }

        mBtnReadStart = (ImageView) findViewById(R.id.btn_read_start);
        if( mBtnReadStart != null) {
            mBtnReadStart.setOnClickListener(view -> {
                if (isFastDoubleClick()) {
                    return;
                }
                // Runs the whole validate, connect, read and write chain; every result is reported
                // through a dialog, not a return value.
                writingTag();
                LogUtil.logOutput(mContext, Log.VERBOSE, "mBtnReadStart click");
            });
        }

        mBtnConfirm = (ImageView) findViewById(R.id.btn_confirm);
        if( mBtnConfirm != null) {
            mBtnConfirm.setOnClickListener(view -> {
                if (isFastDoubleClick()) {
                    return;
                }
                // The back button finishes without calling setResult, so only this button hands
                // 1001 back to the caller.
                setResult(1001);
                finish();
                LogUtil.logOutput(mContext, Log.VERBOSE, "mBtnConfirm click");
            });
        }
    }

    /**
     * writingTag<br>
     * 商品コードをハンディ本体で変換する。<br>
     * ユーザ設定項目をハンディ本体で取得する。<br>
     * 発行場所、発行端末、連番、商品コード、ユーザ設定項目からEPCを生成する。<br>
     * EPCをRFタグに書き込む。<br>
     * アクセスパスワードをRFタグに書き込む。<br>
     * キルパスワードをRFタグに書き込む。<br>
     * EPCメモリに書き込み禁止設定をする。<br>
     * 発行端末連番マスタに連番を登録する。<br>
     */
    private void writingTag() {
        //定型処理　開始処理
        LogUtil.logOutput(mContext, Log.VERBOSE, "writingTag start");
        // The && chain runs the validators in order and stops at the first failure, so only that
        // check's dialog appears; nothing is read or connected unless all five pass.
        if ((myIssuancePlace()) && (myIssuanceTerminal()) && (myTagType()) && (myReserve1() && myReserve2())) {
            int intIssuancePlace = 0;
            // myIssuancePlace, myIssuanceTerminal and myTagType have already parsed these same
            // strings, so parseInt here does not throw for them.
            intIssuancePlace = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_ISSUANCE_PLACE", "0"));
            int intIssuanceTerminal = 0;
            intIssuanceTerminal = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", "0"));
            int intTagType = 0;
            intTagType = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_TAG_TYPE", "0"));
            int intReserve1 = 0;
            int strReserve1Length = 0;
            strReserve1Length = Util.getSharedPreferences(this, "SECTION_RFID", "KEY_RESERVED1", "0").length();
            // An empty reserve stays 0 instead of being parsed, matching myReserve1 and
            // myReserve2, which treat an empty value as 0.
            if (strReserve1Length > 0) {
                intReserve1 = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_RESERVED1", "0"));
            }
            int intReserve2 = 0;
            int strReserve2Length = 0;
            strReserve2Length = Util.getSharedPreferences(this, "SECTION_RFID", "KEY_RESERVED2", "0").length();
            if (strReserve2Length > 0) {
                intReserve2 = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_RESERVED2", "0"));
            }

            //プログレス
            showProgress("処理中", "しばらくおまちください");

            //定型処理　タグ接続完了　タグ存在チェック(枚数1枚)
            deviceConnect();
            // deviceConnect waits for its worker thread, so this state reflects that attempt; the
            // error dialog for a failed connect was shown there, so only the progress dialog is
            // closed here.
            if (mLib.getConnectionState() != 1) {
                //接続できなかった（エラーは接続処理で表示済み）
                dismissProgress();
                return;
            }
            // The lambdas below can capture only effectively final locals, and the originals were
            // assigned twice, so these single-assignment copies carry the values in.
            int finalIntIssuancePlace = intIssuancePlace;
            int finalIntIssuanceTerminal = intIssuanceTerminal;
            int finalIntTagType = intTagType;
            int finalIntReserve1 = intReserve1;
            int finalIntReserve2 = intReserve2;
            // The callback's map holds the tags found, and the read-back later looks the EPC up
            // among its keys; only result 0 with exactly one entry reaches the write.
            mLib.readTags(1, null, null, null, 0, 0, 10000,
                    (resultCode, resultCodeExtended, resultMap) -> {

                        // A null map with result 0 counts as no tag, and this test comes first so
                        // the size checks in the following branches do not meet a null map when
                        // resultCode is 0.
                        if( (resultCode == 0 && resultMap != null && resultMap.size() == 0) ||
                                (resultCode == 0 && resultMap == null))
                        {
                            dismissProgress();
                            //周辺にタグが無い
                            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：717\n" +
                                    "周辺にタグがありません。\n" +
                                    "確認コード：" + "0-" + "0", null, null);
                        }else if (resultCode == 0 && resultMap.size() > 1) {
                            dismissProgress();
                            //周辺に複数のタグが検出された
                            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：718\n" +
                                    "周辺に複数のタグが検出さました。書き込みできません。\n" +
                                    "確認コード：" + "0-" + "0", null, null);
                        } else if (resultCode != 0) {
                            //エラー
                            dismissProgress();
                            // Result 301 with extended code 21 is shown as the trigger switch
                            // being off; other error codes fall back to the tag-count messages.
                            if (resultCode == 301 && resultCodeExtended == 21) {
                                //トリガースイッチがOFFになっています
                                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "トリガースイッチがOFFになっています", null, null);
                            }else{
                                // Null is tested before size, so a null map gives the no-tag
                                // message instead of a NullPointerException.
                                if( resultMap == null || resultMap.size() == 0) {
                                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：717\n" +
                                            "周辺にタグがありません。\n" +
                                            "確認コード：" + "0-" + "0", null, null);
                                }
                                else if( resultMap.size() > 1) {
                                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：718\n" +
                                            "周辺に複数のタグが検出さました。書き込みできません。\n" +
                                            "確認コード：" + "0-" + "0", null, null);
                                }
                            }

                        } else {
                            //タグ単数
                            String inputStr = mEpcConverter.convertTo13Digits(getIntent().getStringExtra("input_code"));//商品コードをハンディ本体で変換
                            // The stored value is the last number issued for this product code;
                            // adding one gives this tag's number, e.g. a stored 41 writes serial
                            // 42.
                            int intSerialNumber = DAOReadData.getSequentialNumber(this, inputStr);//発行端末連番マスタから連番を取得
                            LogUtil.logOutput(mContext, Log.VERBOSE, "getSequentialNumber end");
                            intSerialNumber += 1;
                            // A separate copy is needed because intSerialNumber was incremented
                            // and so cannot be captured by the nested lambdas.
                            int finalIntSerialNumber1 = intSerialNumber;
                            String epc = mekeCodeEPC(inputStr, finalIntIssuancePlace, finalIntIssuanceTerminal, finalIntTagType, finalIntReserve1, finalIntReserve2, finalIntSerialNumber1);
                            // An empty EPC means mekeCodeEPC refused to build one; for a serial
                            // that is too large or an unusable partition it has already shown the
                            // 722 or 749 dialog.
                            if( epc.length() != 0) {
                                // The lock password controls two things: in hex it is the access
                                // key for the ID write, and its length decides whether passwords
                                // are written and the tag is locked.
                                String strPass = Util.getSharedPreferences(this, "SECTION_RFID", "KEY_WRITING_LOCK_PASS", "");
                                String accessKey = null;
                                if (strPass.length() > 0) {
                                    // With no password the access key stays null; toHex would also
                                    // return null for an empty string.
                                    accessKey = toHex(strPass);
                                }

                                // Only result 0 leads to a second read, which confirms that the
                                // tag now answers with the new EPC.
                                mLib.writeTagID(null, epc, 4, 10000, accessKey, (writeTagIDResultCode, writeTagIDResultCodeExtended) -> {
                                    if (writeTagIDResultCode == 0) {
                                        mLib.readTags(1, null, null, null, 0, 0, 10000,
                                                (readResultCode, readResultCodeExtended, readResultMap) -> {
                                                    // The EPC is lowercased with Locale.ROOT before the
                                                    // lookup, so it matches only if the map keys are
                                                    // lowercase; ROOT keeps the result free of
                                                    // locale-specific case rules.
                                                    if (readResultCode == 0 && readResultMap.containsKey(epc.toLowerCase(Locale.ROOT))) {

                                                        // A one- or two-character password is still used as
                                                        // the access key for the ID write, but the tag gets
                                                        // no passwords and no lock; three or more characters
                                                        // take the full password-and-lock path.
                                                        if (strPass.length() >= 3) {
                                                            // The access password, kill password and lock run
                                                            // strictly one after another, and each starts only
                                                            // from the previous call's success branch, all with
                                                            // the same hex password.
                                                            mLib.writeTagAccessPassword(epc, toHex(strPass), 10000, toHex(strPass), (writeTagAccessPasswordResultCode, writeTagAccessPasswordResultCodeExtended) -> {

                                                                if (writeTagAccessPasswordResultCode == 0) {
                                                                    //アクセスパスワード書き込み後の処理
                                                                    mLib.writeTagKillPassword(epc, toHex(strPass), 10000, toHex(strPass), (writeTagKillPasswordResultCode, writeTagKillPasswordResultCodeExtended) -> {
                                                                        if (writeTagKillPasswordResultCode == 0) {
                                                                            //キルバスワード書き込み後の処理
                                                                            mLib.lockTag(epc, 10000, toHex(strPass), 5, (onLockCallback, onLockExtendedParam) -> {
                                                                                if (onLockCallback == 0) {
                                                                                    //更新SQL処理
                                                                                    DAOReadData.insertSequentialNumberData(this, inputStr, finalIntSerialNumber1);

                                                                                    //処理を完了のダイアログを表示する
                                                                                    dismissProgress();
                                                                                    // Shows the product code decoded from the written
                                                                                    // EPC, not the input string, together with the
                                                                                    // serial.
                                                                                    Util.showCustomAlertDialog(mContext, "書込成功", "商品コード:" + mEpcConverter.epc2JanCode(epc) + "\n連番:" + finalIntSerialNumber1, null, null);
                                                                                } else {

                                                                                    //onLockCallback時の異常処理
                                                                                    dismissProgress();
                                                                                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "lockTagコールバック失敗 ResultCode = " + onLockCallback, null, null);
                                                                                }
                                                                            });
                                                                        } else {

                                                                            //writeTagKillPassword時の異常処理
                                                                            dismissProgress();
                                                                            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "WriteTagKillPasswordコールバック失敗 ResultCode = " + writeTagKillPasswordResultCode, null, null);
                                                                        }
                                                                    });

                                                                } else {
                                                                    //writeTagAccessPassword時の異常処理
                                                                    dismissProgress();
                                                                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：" + writeTagAccessPasswordResultCode + "\n" +
                                                                            "WriteTagAccessPassword失敗\n" +
                                                                            "確認コード：" + writeTagAccessPasswordResultCode + "-" + writeTagAccessPasswordResultCodeExtended, null, null);
                                                                }
                                                            });
                                                        } else {
                                                            //更新SQL処理
                                                            DAOReadData.insertSequentialNumberData(this, inputStr, finalIntSerialNumber1);

                                                            //処理を完了のダイアログを表示する
                                                            dismissProgress();
                                                            Util.showCustomAlertDialog(mContext, "書込成功", "商品コード:" + mEpcConverter.epc2JanCode(epc) + "\n連番:" + finalIntSerialNumber1, null, null);
                                                        }
                                                    } else {
                                                        // Reached when the second read fails or the new EPC
                                                        // is not among the tags it returns.
                                                        dismissProgress();
                                                        //書き込んだEPCのタグが読み取れない
                                                        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：720\n" +
                                                                "タグ書き込み失敗\n" +
                                                                "確認コード：" + "0-" + "0", null, null);
                                                    }
                                                });
                                    } else {
                                        dismissProgress();
                                        // Write failures map to messages: 728 for an empty reader
                                        // battery, 301 with extended code 49 or 57, and any code
                                        // other than 301 gets the generic message with its number.
                                        if (writeTagIDResultCode == 728) {
                                            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：728\n" +
                                                    "リーダーのバッテリー残量がありません\n" +
                                                    "バッテリーを交換してください\n" +
                                                    "確認コード：" + "0-" + "0", null, null);
                                        }
                                        if (writeTagIDResultCode == 301) {
                                            if (writeTagIDResultCodeExtended == 49) {
                                                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：301\n" +
                                                        "WriteTagAccessPasswordコールバック失敗\n" +
                                                        "確認コード：" + "301-" + writeTagIDResultCodeExtended, null, null);
                                            } else if (writeTagIDResultCodeExtended == 57) {
                                                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：301\n" +
                                                        "タグは既にロックされています。\n" +
                                                        "確認コード：" + "301-" + writeTagIDResultCodeExtended, null, null);
                                            }
                                        }else{
                                            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "writeTagIDコールバック失敗 ResultCode = " + writeTagIDResultCode, null, null);
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // This generic message follows any specific dialog that
                                // mekeCodeEPC has already raised.
                                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：EPCエラー", null, null);
                                dismissProgress();
                            }
                        }
                    });
            LogUtil.logOutput(mContext, Log.VERBOSE, "writingTag end");
        }
    }

    /**
     * mekeCodeEPC<br>
     * 発行場所、発行端末、連番、商品コード、ユーザ設定項目からEPCを生成する。<br>
     * @param  strInputCode 商品コード
     * @param  intIssuancePlace 発行場所
     * @param  intIssuanceTerminal 発行端末
     * @param  intTagType タグ種別
     * @param  intReserve1 予備１
     * @param  intReserve2 予備２
     * @param  intSerialNumber 発行連番
     */
    private String mekeCodeEPC(String strInputCode, int intIssuancePlace, int intIssuanceTerminal, int intTagType, int intReserve1, int intReserve2, int intSerialNumber)
    {
      LogUtil.logOutput(mContext, Log.VERBOSE, "getSequentialNumber start");
      //変数
      long intEPCserialNo ;   //EPCに付与する連番
      String strEPC = "";        //製造したEPC

      //連番の最大値を算出して連番が指定上限を超えていないかチェック

      List<Integer> nArrayOffset = new ArrayList<Integer>();
      // Offsets are added in the fixed order place, terminal, tag type, reserve 1, reserve 2, and
      // nLength uses the same order, so index i pairs each offset with its length; each setting
      // must hold a decimal integer or parseInt throws NumberFormatException, which this method
      // does not catch.
      nArrayOffset.add(Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_WRITING_ISSUANCE_PLACE_OFFSET", "")));
      nArrayOffset.add(Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_WRITING_ISSUANCE_TERMINAL_OFFSET", "")));
      nArrayOffset.add(Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_TAGTYPE_OFFSET", "")));
      nArrayOffset.add(Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_RESERVE1_OFFSET", "")));
      nArrayOffset.add(Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_RESERVE2_OFFSET", "")));

      List<Integer> nLength = new ArrayList<Integer>();
      nLength.add(Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_WRITING_ISSUANCE_PLACE_LENGTH", "")));
      nLength.add(Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_WRITING_ISSUANCE_TERMINAL_LENGTH", "")));
      nLength.add(Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_TAGTYPE_LENGTH", "")));
      nLength.add(Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_RESERVE1_LENGTH", "")));
      nLength.add(Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_RESERVE2_LENGTH", "")));

      int nOffsetMax = 0;
      int nLengthMax = 0;
      // Finds the field that starts furthest into the 38-bit serial and takes its length; on equal
      // offsets the strict < keeps the earlier field, and if every offset is 0 both values stay 0.
      for(int i = 0; i<5; i++) {
          if( nOffsetMax < nArrayOffset.get(i))
          {
              nOffsetMax = nArrayOffset.get(i);
              nLengthMax = nLength.get(i);
          }
      }

      // The bits after the last field hold the sequence number; e.g. a largest offset of 24 with
      // length 4 gives 2^(38-28)-1 = 1023, so serial 1023 fits and 1024 is refused with 722.
      double nMaxValue = Math.pow( 2.0 , (38 - (nLengthMax + nOffsetMax)) ) - 1;
      if( intSerialNumber <= nMaxValue)
      {
        //EPCシリアルに生成
        intEPCserialNo = mekeSerialNo(intIssuancePlace, intIssuanceTerminal, intTagType, intReserve1, intReserve2, intSerialNumber);

        //JANからパーティション取得

        int intPartition = mEpcConverter.getPartitionFromJanCode(strInputCode);
        
        //パーティション情報生成に成功したか
        boolean boolGetPrefix = mEpcConverter.GetPrefixDigits(intPartition, -1, -1);

        // The partition comes from the product code, and only when GetPrefixDigits accepts it is
        // the standard EPC encoded from the code and the packed serial.
        if(boolGetPrefix)
        {
        //EPC数字羅列生成
        strEPC = mEpcConverter.encodeStdEpc(strInputCode, intEPCserialNo);
        }
        else
        {
        //指定範囲外エラー
        //EPC生成時エラー
        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：749\n" +
                "パーティション値が不正です。\n" +
                "確認コード：" + "0-" + "0", null, null);
        }
      }
      else
      {
        //指定範囲外エラー
        //連番が最大を超えました。
        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：722\n" +
                "連番が最大を超えました。\n" +
                "確認コード：" + "0-" + "0", null, null);
      }

        // Returns the encoded EPC, or an empty string after a 722 or 749 dialog; writingTag treats
        // the empty string as the signal to stop.
        return strEPC;
    }

    /**
     * mekeSerialNo<br>
     * 入力されたEPC情報からEPCのシリアル値を作成する
     * @param  intIssuancePlace 発行場所
     * @param  intIssuanceTerminal 発行端末
     * @param  intTagType タグ種別
     * @param  intReserve1 予備1
     * @param  intReserve2 予備2
     * @param  intSerialNumber 発行連番
     */
    private long mekeSerialNo(long intIssuancePlace, long intIssuanceTerminal, long intTagType ,long intReserve1, long intReserve2, long intSerialNumber)
    {
      // The parameters are long, so every shift below is done in 64 bits; the int arguments widen
      // at the call, and shifts into a 38-bit range would overflow in int arithmetic.
      long lonEPCserialNo = 0;

      //EPCシリアルに生成

      int bitArrayOffset = 0;
      int bitArrayLength = 0;
      // Offsets count from the high end of a 38-bit serial: shifting by 38 - (offset + length)
      // puts the field in bits 38-offset-length up to 37-offset; e.g. tag type 2 at offset 16 with
      // length 4 shifts by 18 and adds 524288.
      bitArrayOffset = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_TAGTYPE_OFFSET", ""));
      bitArrayLength = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_TAGTYPE_LENGTH", ""));
      // Length 0 marks an unused field, which myTagType and the reserve checks then let through
      // with any value; skipping it here keeps that value out of the serial.
      if (bitArrayLength != 0) {
          lonEPCserialNo += intTagType << (38 - (bitArrayOffset + bitArrayLength));
      }

      bitArrayOffset = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_WRITING_ISSUANCE_PLACE_OFFSET", ""));
      bitArrayLength = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_WRITING_ISSUANCE_PLACE_LENGTH", ""));
      // Place and terminal have no length test because their validators reject length 0; e.g.
      // place 3 at offset 0 with length 8 shifts by 30 and adds 3221225472.
      lonEPCserialNo += intIssuancePlace << (38 - (bitArrayOffset + bitArrayLength));

      bitArrayOffset = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_WRITING_ISSUANCE_TERMINAL_OFFSET", ""));
      bitArrayLength = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_WRITING_ISSUANCE_TERMINAL_LENGTH", ""));
      lonEPCserialNo += intIssuanceTerminal << (38 - (bitArrayOffset + bitArrayLength));

      bitArrayOffset = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_RESERVE1_OFFSET", ""));
      bitArrayLength = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_RESERVE1_LENGTH", ""));
      if (bitArrayLength != 0) {
          lonEPCserialNo += intReserve1 << (38 - (bitArrayOffset + bitArrayLength));
      }

      bitArrayOffset = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_RESERVE2_OFFSET", ""));
      bitArrayLength = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_RESERVE2_LENGTH", ""));
      if (bitArrayLength != 0) {
          lonEPCserialNo += intReserve2 << (38 - (bitArrayOffset + bitArrayLength));
      }
      // Fields are joined with + and are not masked, so they stay apart only when offsets do not
      // overlap and values fit their lengths; the validators check the values, and mekeCodeEPC
      // checks the serial against its limit.
      lonEPCserialNo += intSerialNumber;

      return lonEPCserialNo;
    }

    /**
     * deviceConnect<br>
     * RFID読み取りデバイスに接続する。
     */
    private void deviceConnect()
    {
        // 別スレッドでリーダー接続し、設定の書き込みまで待つ
        Thread threadCon = new Thread(() -> {
            try {
                // Waits up to three times 500 ms, about 1.5 s, while neither the connection state
                // nor the library state is 1, and stops early once either becomes 1.
                int nRetry = 3;
                while (mLib.getConnectionState() != 1 &&
                        mLib.getState() != 1 &&
                        nRetry > 0) {
                    LogUtil.logOutput(mContext, Log.VERBOSE, "device already opened. so retry:" + nRetry);
                    nRetry--;
                    try {
                        // An interrupt is swallowed and the loop goes on with one retry fewer.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                // When connected, settings are pushed only if the device is enabled; a failed push
                // shows 716, yet writingTag still goes on to read because the state is 1.
                if (mLib.getConnectionState() == 1) {
                    if (mLib.isDeviceEnabled()) {
                        //リーダーの設定値を読み取りリーダーに書き込む
                        if ( !deviceSetReaderConfigs()) {
                            Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：716\n" +
                                    "設定書き込み失敗。\n" +
                                    "確認コード：" + "0-" + "0", null, null);
                        }
                    }
                } else {
                    //USB測定器かつ、USBに接続されている場合
                    if(mDeviceName.startsWith("UF-3000"))
                    {
                        // For UF-3000 models with a USB device present, connectUsb gets the
                        // callback that pushes settings after connecting, and the thread returns
                        // without the 604 dialog.
                        if(existsUsbDevice()) {
                            connectUsb(mRFIDConnectedCallback);
                            return;
                        }
                    }
                    // Otherwise the connection string is cleared, 604 is shown, and the base
                    // connect overload is called with the null string and the same callback.
                    mConnectedString = null;
                    Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード:604\nリーダーに接続できませんでした\n確認コード: 0-0", null, null);
                    deviceConnect(mConnectedString, mRFIDConnectedCallback);
                }
            } catch (Exception e) {
                // An exception in the worker is only logged; writingTag then decides from the
                // connection state alone.
                LogUtil.logOutput(mContext, 0, "deviceConnectエラー");
                LogUtil.logOutput(mContext, 0, e.getMessage());
            }
        });

        threadCon.start();
        try {
            // join makes the caller wait for the worker, so deviceConnect returns only after the
            // retries and any settings push have finished; an interrupt during the wait is
            // ignored.
            threadCon.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * myIssuancePlace<br>
     * 発行場所が設定範囲内かどうかチェックする
     */
    private boolean myIssuancePlace()
    {
        LogUtil.logOutput(mContext, Log.VERBOSE, "myIssuancePlace" );

        try {
            // An empty setting stops with 712 before any parse.
            String weitingIssuancePlaceStr = Util.getSharedPreferences(this, "SECTION_RFID", "KEY_ISSUANCE_PLACE", "");
            if (weitingIssuancePlaceStr.length() == 0) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：712\n" +
                        "発行場所は未設定です。\n" +
                        "確認コード：" + "0-" + "0", null, null);
                return false;
            }

            int nWitingIssuancePlace = Integer.parseInt(weitingIssuancePlaceStr);
            int strIssuancePlaceLength = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_WRITING_ISSUANCE_PLACE_LENGTH", ""));
            // The length is a bit count, so a value fits from 0 to 2^length-1; e.g. length 8
            // allows 0 to 255, and 256 gives 713. Length 0 is refused as well, matching
            // mekeSerialNo, which always shifts the place in.
            double nMaxValue = Math.pow(2, strIssuancePlaceLength) - 1;
            if (nWitingIssuancePlace >= 0 && nWitingIssuancePlace <= nMaxValue && strIssuancePlaceLength != 0) {
                return true;
            } else {
                Util.showCustomAlertDialog(this, getString(R.string.title_error), "エラーコード：713\n発行場所は設定範囲外です。\n確認コード：" + "0-" + "0", null, null);
                LogUtil.logOutput(this, 1, "エラーコード：713\n発行場所は設定範囲外です。\n確認コード：" + "0-" + "0");
                return false;
            }

        }catch(Exception ex){
            // A value or length that does not parse ends here and returns false with only a log
            // entry and no dialog, so writingTag stops without a message.
            ex.printStackTrace();
            LogUtil.logOutput(mContext, Log.VERBOSE, "myIssuancePlace "+ ex.getMessage() );
        }
        return false;
    }

    /**
     * myIssuanceTerminal<br>
     * 発行端末が設定範囲内かどうかチェックする
     */
    private boolean myIssuanceTerminal()
    {
        LogUtil.logOutput(mContext, Log.VERBOSE, "myIssuanceTerminal" );

        try {

            String weitingIssuanceTerminalStr = Util.getSharedPreferences(this, "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", "0");
            if (weitingIssuanceTerminalStr.length() == 0) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：714\n" +
                        "発行端末は未設定です。\n" +
                        "確認コード：" + "0-" + "0", null, null);
                return false;
            }

            int nWitingIssuanceTerminal = Integer.parseInt(weitingIssuanceTerminalStr);
            int strIssuanceTerminalLength = Integer.parseInt(Util.getSharedPreferences(this, "SECTION_RFID", "KEY_WRITING_ISSUANCE_TERMINAL_LENGTH", ""));
            // Same bit-count rule as the place: e.g. length 4 allows 0 to 15, otherwise 715, and
            // length 0 is also refused.
            double nMaxValue = Math.pow(2, strIssuanceTerminalLength) - 1;
            if (nWitingIssuanceTerminal >= 0 && nWitingIssuanceTerminal <= nMaxValue && strIssuanceTerminalLength != 0) {
                return true;
            } else {
                Util.showCustomAlertDialog(this, getString(R.string.title_error), "エラーコード：715\n発行端末は設定範囲外です。\n確認コード：" + "0-" + "0", null, null);
                LogUtil.logOutput(this, 1, "エラーコード：715\n発行端末は設定範囲外です。\n確認コード：" + "0-" + "0");
                return false;
            }

        }catch(Exception ex){
            ex.printStackTrace();
            LogUtil.logOutput(mContext, Log.VERBOSE, "myIssuanceTerminal "+ ex.getMessage() );
        }
        return false;
    }

    /**
     * myTagType<br>
     * タグ種別が設定範囲内かどうかチェックする
     */
    private boolean myTagType()
    {
        LogUtil.logOutput(mContext, Log.VERBOSE, "myTagType" );

        try {

            String weitingTagTypeStr = Util.getSharedPreferences(this, "SECTION_RFID", "KEY_TAG_TYPE", "");
            if (weitingTagTypeStr.length() == 0) {
                Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：734\n" +
                        "タグ種別は設定範囲外です。\n" +
                        "確認コード：" + "0-" + "0", null, null);
                return false;
            }

            int nWitingTagType = Integer.parseInt(weitingTagTypeStr);
            String strTagTypeLength = Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_TAGTYPE_LENGTH", "");
            // Only the exact string 0 marks the tag type as unused; any parsed value is then
            // accepted, since mekeSerialNo skips the field.
            if(!Objects.equals(strTagTypeLength, "0"))
            {
                // Length n allows 0 to 2^n-1; e.g. n = 2 allows 0 to 3, and 4 gives 734, the same
                // code shown for an empty value.
                double nMaxValue = Math.pow(2, Integer.parseInt(strTagTypeLength)) - 1;
                if (nWitingTagType < 0 || nWitingTagType > nMaxValue) {
                    Util.showCustomAlertDialog(this, getString(R.string.title_error), "エラーコード：734\nタグ種別は設定範囲外です。\n確認コード：" + "0-" + "0", null, null);
                    LogUtil.logOutput(this, 1, "エラーコード：734\nタグ種別は設定範囲外です。\n確認コード：" + "0-" + "0");
                    return false;
                }
            }
            return true;

        }catch(Exception ex){
            ex.printStackTrace();
            LogUtil.logOutput(mContext, Log.VERBOSE, "myTagType "+ ex.getMessage() );
        }
        return false;
    }

    /**
     * myReserve1<br>
     *  予備１が設定範囲内かどうかチェックする
     */
    private boolean myReserve1()
    {
        LogUtil.logOutput(mContext, Log.VERBOSE, "myReserve1" );

        try {

            String weitingReserve1Str =Util.getSharedPreferences(this, "SECTION_RFID", "KEY_RESERVED1", "0");
            if (weitingReserve1Str.length() == 0) {
                // Unlike place and terminal, an empty reserve counts as 0, and writingTag does the
                // same by not parsing it.
                weitingReserve1Str = "0";
            }

            int nWitingReserve = Integer.parseInt(weitingReserve1Str);

            String strReserveLength = Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_RESERVE1_LENGTH", "");
            // Length exactly 0 means reserve 1 takes no bits, so any value passes; otherwise it
            // must fit the bit count, e.g. length 3 allows 0 to 7, and anything else gives 735.
            if(!Objects.equals(strReserveLength, "0"))
            {
                double nMaxValue = Math.pow(2, Integer.parseInt(strReserveLength)) - 1;
                if (nWitingReserve >= 0 && nWitingReserve <= nMaxValue) {
                    return true;
                } else {
                    Util.showCustomAlertDialog(this, getString(R.string.title_error), "エラーコード：735\n予備１は設定範囲外です。\n確認コード：" + "0-" + "0", null, null);
                    LogUtil.logOutput(this, 1, "エラーコード：735\n予備１は設定範囲外です。\n確認コード：" + "0-" + "0");
                    return false;
                }
            }
            else {
                return true;
            }

        }catch(Exception ex){
            // A value or length that does not parse returns false with only a log entry.
            ex.printStackTrace();
            LogUtil.logOutput(mContext, Log.VERBOSE, "myReserve1 "+ ex.getMessage() );
        }
        return false;
    }

    /**
     * myReserve2<br>
     * 　予備２が設定範囲内かどうかチェックする
     */
    private boolean myReserve2()
    {
        LogUtil.logOutput(mContext, Log.VERBOSE, "myReserve2" );

        try {

            String weitingReserve2Str =Util.getSharedPreferences(this, "SECTION_RFID", "KEY_RESERVED2", "0");
            if (weitingReserve2Str.length() == 0) {
                weitingReserve2Str = "0";
            }

            int nWitingReserve = Integer.parseInt(weitingReserve2Str);
            String strReserveLength = Util.getSharedPreferences(this, "SECTION_RFID", "CONFIG_ITEM_RESERVE2_LENGTH", "");
            // Same rule as reserve 1, reported as 736: length 0 lets any value pass, e.g. length 2
            // allows 0 to 3.
            if(!Objects.equals(strReserveLength, "0"))
            {
                double nMaxValue = Math.pow(2, Integer.parseInt(strReserveLength)) - 1;
                if (nWitingReserve >= 0 && nWitingReserve <= nMaxValue) {
                    return true;
                } else {
                    Util.showCustomAlertDialog(this, getString(R.string.title_error), "エラーコード：736\n予備2は設定範囲外です。\n確認コード：" + "0-" + "0", null, null);
                    LogUtil.logOutput(this, 1, "エラーコード：736\n予備2は設定範囲外です。\n確認コード：" + "0-" + "0");
                    return false;
                }
            }
            else {
                return true;
            }

        }catch(Exception ex){
            ex.printStackTrace();
            LogUtil.logOutput(mContext, Log.VERBOSE, "myReserve2 "+ ex.getMessage() );
        }
        return false;
    }

    @Override
    protected void onStart() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "onStart開始");

        super.onStart();
        // Registers this activity, which implements NotifyForActivityInterface, with the base
        // class each time the screen starts, after super.onStart.
        setListener(this);

        LogUtil.logOutput(mContext, Log.VERBOSE, "onStart終了");
    }

    /**
     * Writes each char's code in lowercase hex with no padding, e.g. "ab1" gives "616231"; a char
     * below 0x10 gives one digit and one above 0xff gives three or four, so the output length
     * depends on the characters. Returns null for an empty string.
     */
    public String toHex(String arg) {

        if (arg.length() > 0) {
            // 200 is only the starting capacity; the builder grows past it.
            StringBuilder buffer = new StringBuilder(200);
            char[] chars = arg.toCharArray();
            for (char ch : chars) {
                buffer.append(String.format("%x", (int)ch));
            }
            return buffer.toString();
        }
        return null;
    }

    @Override
    public void disconnectDevice(String connectedString, String mDeviceName, String mDeviceAddress) {
        // Disabling and dimming the write button keeps a new write from starting until
        // connectOnline turns it back on.
        mBtnReadStart.setEnabled(false);
        mBtnReadStart.setAlpha(0.5f);
        // Closes any progress dialog left open by a chain the disconnect cut short.
        dismissProgress();
        Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード：729\nリーダーが切断されました\n確認コード：" + "0-" + "0", null, null);
        //メインのリソースを解放する
        deviceDisConnect();

        LogUtil.logOutput(mContext, Log.VERBOSE, "RFID切断処理");
    }

    @Override
    public void connectOnline() {
        LogUtil.logOutput(mContext, Log.VERBOSE, "connectOnline " +
                "communicationMode="+ mLib.getCommunicationMode() +
                ", isClaimed="+ mLib.isClaimed());

        // Turns the write button back on at full opacity after disconnectDevice disabled it.
        mBtnReadStart.setEnabled(true);
        mBtnReadStart.setAlpha(1f);
    }

    /**
     * deviceSetReaderConfigs<br>
     * リーダーに設定値を書き込む
     */
    private boolean deviceSetReaderConfigs()
    {
        try {
            // Settings go out in a fixed order, and each set call's return value is checked at
            // once: a non-zero return stops the sequence with false and leaves later settings
            // unsent. The callbacks only log.
            boolean result = true;
            int intResult ;
            LogUtil.logOutput(mContext, Log.VERBOSE, "読取業務RFIDリーダーに設定値を書き込み開始");

            //PWR
            LogUtil.logOutput(mContext, Log.VERBOSE, "読取PWR設定値書込み");
            String strcurrentPwr = mContext.getResources().getString(R.string.dft_value_writing_power);
            // The stored writing power overrides the resource default, and RFIDCommonUtil maps the
            // stored text to the number passed to the library.
            strcurrentPwr = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_WRITING_START_OUT_POWER", strcurrentPwr);
            int intOutPwrValue = RFIDCommonUtil.getOutPowerValue(mContext, strcurrentPwr);
            LogUtil.logOutput(mContext, Log.VERBOSE, "setPower outPwr=" + strcurrentPwr  + ", outPwrValue=" + intOutPwrValue);
            intResult = mLib.setPower(intOutPwrValue, (resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "setPower onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            });
            LogUtil.logOutput(mContext, Log.VERBOSE, "setPower result=" + intResult);
            if (intResult != 0) return false;

            //Q値
            LogUtil.logOutput(mContext, Log.VERBOSE, "Q値設定値書込み");
            String strCurrentQval = mContext.getResources().getString(R.string.dft_value_writing_q_value);
            strCurrentQval = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_WRITING_Q_VALUE", strCurrentQval);
            int qValue = RFIDCommonUtil.getQValue(mContext, strCurrentQval);
            LogUtil.logOutput(mContext, Log.VERBOSE, "setQValue qValue=" + strCurrentQval + ", intQValue=" + qValue);
            intResult = mLib.setQValue(qValue, (resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "setQValue onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            });
            LogUtil.logOutput(mContext, Log.VERBOSE, "setPower result=" + intResult);
            if (intResult != 0) return false;

            //sessionID
            int val = 0;//0で固定
            LogUtil.logOutput(mContext, Log.VERBOSE, "sessionID val=" + val);
            // Session 0 and flag 1 are fixed values and are not read from settings.
            intResult = mLib.setSessionID(val, (resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "setSessionID onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            });
            LogUtil.logOutput(mContext, Log.VERBOSE, "setSessionID result=" + intResult);
            if (intResult != 0) return false;

            //flag
            val = 1;//1で固定
            LogUtil.logOutput(mContext, Log.VERBOSE, "flag val=" + val);
            intResult = mLib.setFlagAB(val, (resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "setFlagAB onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            });
            LogUtil.logOutput(mContext, Log.VERBOSE, "setFlagAB result=" + intResult);
            if (intResult != 0) return false;

            //antennaPolarizationはUF-3000の場合に実行
            String currentModel = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_NAME", "UF-3000");
            // The model here comes from the stored KEY_DEVICE_NAME, defaulting to UF-3000, rather
            // than from mDeviceName; antenna polarization is sent only when it starts with
            // UF-3000.
            if (currentModel.startsWith("UF-3000")) {
                //antennaPolarization 0で固定
                val = 0;
                LogUtil.logOutput(mContext, Log.VERBOSE, "antennaPolarization val=" + val);
                intResult = mLib.setAntennaPolarization(val, (resultCode, resultCodeExtended) -> {
                    LogUtil.logOutput(mContext, Log.VERBOSE, "setAntennaPolarization onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
                });
                LogUtil.logOutput(mContext, Log.VERBOSE, "setAntennaPolarization result=" + intResult);
                if (intResult != 0) return false;
            }

            //周波数
            LogUtil.logOutput(mContext, Log.VERBOSE, "周波数設定値書込み");
            String strCurrentFreq = mContext.getResources().getString(R.string.dft_value_frequency);
            strCurrentFreq = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_FREQUENCY", strCurrentFreq);
            // The frequency call takes both the chosen value and the full list from
            // RFIDCommonUtil.
            int intFreq = RFIDCommonUtil.getFrequencyValue(mContext, strCurrentFreq);
            ArrayList<Integer> freqList = RFIDCommonUtil.getFrequencyList(mContext);
            LogUtil.logOutput(mContext, Log.VERBOSE, "setFrequency frequency=" + strCurrentFreq + ", frequencyValue=" + intFreq);
            intResult = mLib.setFrequency(intFreq, freqList, (resultCode, resultCodeExtended) -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "setFrequency onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
            });
            LogUtil.logOutput(mContext, Log.VERBOSE, "setFrequency result=" + intResult);
            if (intResult != 0) return false;

            //TagReadMode
            String strCurrentReadMode = mContext.getResources().getString(R.string.dft_value_mode_read);
            // Read mode is taken from the write-mode setting, with the read-mode resource as its
            // default.
            strCurrentReadMode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_MODE_WRITE", strCurrentReadMode);
            int intReadModeValue = RFIDCommonUtil.getReadModeValue(mContext, strCurrentReadMode);
            LogUtil.logOutput(mContext, Log.VERBOSE, "setTagReadMode readModeStr=" + strCurrentReadMode + ", readModeValue=" + intReadModeValue);
            // Value 0 skips read-mode setup, and so does any availability other than 2; otherwise
            // the value holds two digits, e.g. 23 sends 3 from the ones place and 2 from the tens
            // place.
            if( intReadModeValue != 0 ) {
                int nAvailable = mLib.getIsAvailableTagReadMode();
                Log.d("", "writeConfigToDevice:getIsAvailableTagReadMode available:" + nAvailable);
                if (nAvailable == 2) {
                    intResult = mLib.setTagReadMode(intReadModeValue % 10, intReadModeValue / 10, (resultCode, resultCodeExtended) -> {
                        LogUtil.logOutput(mContext, Log.VERBOSE, "setTagReadMode onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended);
                    });
                    LogUtil.logOutput(mContext, Log.VERBOSE, "setTagReadMode result=" + intResult);
                    // This failure is recorded instead of returned at once; as it is the last
                    // step, the method returns false either way.
                    if (intResult != 0) result = false;
                }
            }
            return result;
        } catch (Exception e) {
            // Any exception while reading settings or calling the library makes the method return
            // false.
            e.printStackTrace();
            LogUtil.logOutput(mContext, 1, "読取業務RFIDリーダーに設定値を書き込みエラー");
        }
        return false;
    }

}
