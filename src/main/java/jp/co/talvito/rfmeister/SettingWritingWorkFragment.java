/*
 * Backs the RFID writing page of the settings screen. It inflates the layout and fills the
 * output-power and Q-value spinners and eleven text fields from the "SECTION_RFID" preferences.
 * checkValue validates the lock password and five start-bit/length-bit pairs: issuance place,
 * issuance terminal, tag type, reserve 1 and reserve 2. saveValue writes every widget back to the
 * same keys. The widget fields stay null until onCreateView runs, and checkValue and saveValue
 * both test for that before touching them, so they can be called for a page that was never shown.
 */
package jp.co.talvito.rfmeister;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.Serialdata;

/**
 * Settings page whose two overridden hooks, checkValue and saveValue, let the hosting settings
 * screen validate and persist this page through the SettingBaseFragment type.
 */
public class SettingWritingWorkFragment extends SettingBaseFragment {

    /**
     * Each widget field is null until onCreateView looks it up in mView, and the null checks in
     * setDataOutPower, checkValue and saveValue rely on that starting value.
     */
    protected Spinner spinPower1 = null;
    protected Spinner spinQval1 = null;
    protected EditText edtLockPassword = null;
    /**
     * The start/length fields come in pairs, each pair being the bit offset and the bit length of
     * one area; checkValue checks them together as five regions for range and overlap.
     */
    protected EditText edtIssuancePlaceStartBitText = null;
    protected EditText edtIssuancePlaceLenghtBitText = null;
    protected EditText edtIssuanceTerminalStartBitText = null;
    protected EditText edtIssuanceTerminalLenghtBitText = null;
    protected EditText edtTagTypeStartBitText = null;
    protected EditText edtTagTypeLenghtBitText = null;
    protected EditText edtReserve1StartBitText = null;
    protected EditText edtReserve1LenghtBitText = null;
    protected EditText edtReserve2StartBitText = null;
    protected EditText edtReserve2LenghtBitText = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Level 2 is used for start/end trace messages throughout this class, while the error
        // branches of checkValue log at level 1.
        LogUtil.logOutput(getContext(), 2, "onCreateView開始");
        // mView must be assigned before initView, because initSpinner and setInitValue look up
        // their widgets through mView rather than through the view argument they receive.
        mView = inflater.inflate(R.layout.settings_writing_work, container, false);
        initView(mView);
        LogUtil.logOutput(getContext(), 2, "onCreateView終了");
        return mView;
    }

    /**
     * Sets up the spinners first and then loads the text fields; both steps depend on mView
     * already being set.
     */
    private void initView(View view) {

        LogUtil.logOutput(getContext(), 2, "画面初期処理開始");
        //スピナー初期化
        initSpinner(view);

        //設定値設定処理
        setInitValue();

        LogUtil.logOutput(getContext(), 2, "画面初期処理終了");

    }

    /**
     * Finds both spinners and populates them; the view parameter is not used, since lookups go
     * through mView.
     */
    private void initSpinner(View view) {

        LogUtil.logOutput(getContext(), 2 , "スピナー初期化処理開始");

        // spinPower1 must be assigned before setDataOutPower runs, because that method returns
        // without doing anything while the field is still null.
        spinPower1 = (Spinner)mView.findViewById(R.id.spinPower1);
        setDataOutPower();

        spinQval1 = (Spinner)mView.findViewById(R.id.spinQval1);
        // Passes the Q-value item array, a default-value string resource and
        // "KEY_WRITING_Q_VALUE", the same key that saveValue writes the selected item to.
        initSpin(spinQval1, R.array.q_value, R.string.dft_value_writing_q_value, "KEY_WRITING_Q_VALUE");

        LogUtil.logOutput(getContext(), 2, "スピナー初期化処理終了");

    }

    //設定画面の設定値を設定する
    private void setInitValue(){

        LogUtil.logOutput(getContext(), 2, "初期値設定処理開始");

        // Each field is looked up and then filled from its preference key, using the default given
        // when the key is absent; the keys match those written in saveValue.
        edtLockPassword = (EditText)mView.findViewById(R.id.edtLockPassword);
        // An absent password key leaves the field empty, which checkValue accepts because its
        // password checks only run when the text is non-empty.
        String  lockPass = Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_WRITING_LOCK_PASS", "");
        edtLockPassword.setText(lockPass);

        edtIssuancePlaceStartBitText = (EditText)mView.findViewById(R.id.edtIssuancePlaceStartBitText);
        // With the defaults, the issuance place occupies offset 0 with length 7 (bits 0 to 6).
        String  offsetBits = Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_WRITING_ISSUANCE_PLACE_OFFSET", "0");
        edtIssuancePlaceStartBitText.setText(offsetBits);

        edtIssuancePlaceLenghtBitText = (EditText)mView.findViewById(R.id.edtIssuancePlaceLenghtBitText);
        String  lengthBits = Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_WRITING_ISSUANCE_PLACE_LENGTH", "7");
        edtIssuancePlaceLenghtBitText.setText(lengthBits);

        edtIssuanceTerminalStartBitText = (EditText)mView.findViewById(R.id.edtIssuanceTerminalStartBitText);
        // The terminal defaults to offset 7 with length 7, so it starts exactly where the default
        // place region ends.
        String  offsetIssueTerminal = Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_WRITING_ISSUANCE_TERMINAL_OFFSET", "7");
        edtIssuanceTerminalStartBitText.setText(offsetIssueTerminal);

        edtIssuanceTerminalLenghtBitText = (EditText)mView.findViewById(R.id.edtIssuanceTerminalLenghtBitText);
        String  lengthIssueTerminal = Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_WRITING_ISSUANCE_TERMINAL_LENGTH", "7");
        edtIssuanceTerminalLenghtBitText.setText(lengthIssueTerminal);

        edtTagTypeStartBitText = (EditText)mView.findViewById(R.id.edtTagTypeStartBitText);
        // The tag type defaults to offset 14 with length 2; this is the largest default offset, so
        // the range check in checkValue computes 14 + 2 = 16, within the limit of 30.
        String  offsetTagType = Util.getSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_TAGTYPE_OFFSET", "14");
        edtTagTypeStartBitText.setText(offsetTagType);

        edtTagTypeLenghtBitText = (EditText)mView.findViewById(R.id.edtTagTypeLenghtBitText);
        String  lengthTagType = Util.getSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_TAGTYPE_LENGTH", "2");
        edtTagTypeLenghtBitText.setText(lengthTagType);

        edtReserve1StartBitText = (EditText)mView.findViewById(R.id.edtReserve1StartBitText);
        // Both reserve areas default to offset 0 with length 0, and zero-length regions never
        // trigger the overlap check in checkValue.
        String  offsetReserve1 = Util.getSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_RESERVE1_OFFSET", "0");
        edtReserve1StartBitText.setText(offsetReserve1);

        edtReserve1LenghtBitText = (EditText)mView.findViewById(R.id.edtReserve1LenghtBitText);
        String  lengthReserve1 = Util.getSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_RESERVE1_LENGTH", "0");
        edtReserve1LenghtBitText.setText(lengthReserve1);

        edtReserve2StartBitText = (EditText)mView.findViewById(R.id.edtReserve2StartBitText);
        String  offsetReserve2 = Util.getSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_RESERVE2_OFFSET", "0");
        edtReserve2StartBitText.setText(offsetReserve2);

        edtReserve2LenghtBitText = (EditText)mView.findViewById(R.id.edtReserve2LenghtBitText);
        String  lengthReserve2 = Util.getSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_RESERVE2_LENGTH", "0");
        edtReserve2LenghtBitText.setText(lengthReserve2);

        LogUtil.logOutput(getContext(), 2, "初期値設定処理終了");

    }

    //機種により、出力スピナー設定処理
    public void setDataOutPower() {
        // Returns without changes if the spinner has not been looked up yet or the fragment is not
        // attached to an activity, so calling this early is harmless.
        if(spinPower1 == null || getActivity() == null){
            return;
        }

        // The host activity is cast to SettingsActivity, and its valueReadMode string picks which
        // power list the spinner shows.
        String readMode = ((SettingsActivity) getActivity()).valueReadMode;
        // Every branch passes the same default resource and the same "KEY_WRITING_START_OUT_POWER"
        // key; only the item array changes with the model.
        switch (readMode) {
            case "UF-3000-HLQ-S":
            case "UF-3000-HRQ-S":
            case "UF-2200-HLB-R":
            case "UF-2200-HRB-R":
            case "UF-3000-HR-S":
                initSpin(spinPower1, R.array.out_power, R.string.dft_value_writing_power, "KEY_WRITING_START_OUT_POWER");
                break;
            case "UF-3000-HMQ-S":
            case "UF-2200-HM-R":
            case "UF-2200-HMB-R":
                initSpin(spinPower1, R.array.out_power_19, R.string.dft_value_writing_power, "KEY_WRITING_START_OUT_POWER");
                break;
            case "UF-2200-HL-R":
            case "UF-2200-HR-R":
                initSpin(spinPower1, R.array.out_power_26, R.string.dft_value_writing_power, "KEY_WRITING_START_OUT_POWER");
                break;
            case "UF-3000-HL-S":
                initSpin(spinPower1, R.array.out_power, R.string.dft_value_writing_power, "KEY_WRITING_START_OUT_POWER");
                break;
            case "UF-3000-HM-S":
                initSpin(spinPower1, R.array.out_power_21, R.string.dft_value_writing_power, "KEY_WRITING_START_OUT_POWER");
                break;
            // A read mode that matches no case leaves the power spinner without an initSpin call.
            default:
                break;
        }
    }

    //設定値チェック
    @Override
    public boolean checkValue() {

        LogUtil.logOutput(getContext(), 2, "設定値チェック処理開始");

        // A null password field means the view was never created, so the page reports valid
        // without checking anything.
        if(edtLockPassword == null){
            return true;
        }

        //パスワードが3桁以下の場合Error
        if(edtLockPassword.getText().toString().length() > 0 && edtLockPassword.getText().toString().length() <= 3){
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "エラーコード：927\n" +
                            "ロックパスワードを指定する場合は4桁の半角英数字で入力してください。\n" +
                            "確認コード：0-0",
                    null,null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：927\n" +
                    "ロックパスワードを指定する場合は4桁の半角英数字で入力してください。\n" +
                    "確認コード：0-0");
            return false;
        }

        //パスワードが半角英数字以外の場合Error
        if(edtLockPassword.getText().toString().length() > 0 && !edtLockPassword.getText().toString().matches("[a-zA-Z0-9]+")){
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "エラーコード：927\n" +
                            "ロックパスワードを指定する場合は4桁の半角英数字で入力してください。\n" +
                            "確認コード：0-0",
                    null,null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：927\n" +
                    "ロックパスワードを指定する場合は4桁の半角英数字で入力してください。\n" +
                    "確認コード：0-0");
            return false;
        }

        // Both fields empty gives the "not set" error 912; if only one of them is empty, the check
        // falls through to the per-field 943 checks below.
        if(edtIssuancePlaceStartBitText.getText().toString().length() == 0 &&
                edtIssuancePlaceLenghtBitText.getText().toString().length() == 0){
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "エラーコード：912\n" +
                            "発行場所は未設定です。\n" +
                            "確認コード：0-0",
                    null,null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：912\n" +
                    "発行場所は未設定です。\n" +
                    "確認コード：0-0");
            return false;
        }

        //設定値：ビット開始位置　入力チェックを行う
        if (edtIssuancePlaceStartBitText.getText().toString().trim().length() == 0) {
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "エラーコード：943\n" +
                            "発行場所の開始ビットは設定範囲内の数値\n" +
                            "を入力してください\n" +
                            "確認コード：0-0",
                    null, null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：943\n" +
                    "発行場所の開始ビットは設定範囲内の数値\n" +
                    "を入力してください\n" +
                    "確認コード：0-0");
            return false;
        }

        //設定値：ビット長　入力チェックを行う
        if (edtIssuancePlaceLenghtBitText.getText().toString().trim().length() == 0) {
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "エラーコード：943\n" +
                            "発行場所のビット長は設定範囲内の数値\n" +
                            "を入力してください\n" +
                            "確認コード：0-0",
                    null, null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：943\n" +
                    "発行場所のビット長は設定範囲内の数値\n" +
                    "を入力してください\n" +
                    "確認コード：0-0");
            return false;
        }

        //発行場所はビット長が0の場合はエラー
        if(Integer.parseInt(edtIssuancePlaceLenghtBitText.getText().toString()) == 0){
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "発行場所は入力必須の為、データ長は0に設定できません。",
                    null,null);
            LogUtil.logOutput(getContext(), 1, "発行場所は入力必須の為、データ長は0に設定できません。");
            return false;
        }

        if(edtIssuanceTerminalStartBitText.getText().toString().length() == 0 &&
                edtIssuanceTerminalLenghtBitText.getText().toString().length() == 0){
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "エラーコード：914\n" +
                            "発行端末は未設定です。\n" +
                            "確認コード：0-0",
                    null,null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：914\n" +
                    "発行端末は未設定です。\n" +
                    "確認コード：0-0");
            return false;
        }

        //設定値：ビット開始位置　入力チェックを行う
        if (edtIssuanceTerminalStartBitText.getText().toString().trim().length() == 0) {
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "エラーコード：943\n" +
                            "発行端末の開始ビットは設定範囲内の数値\n" +
                            "を入力してください\n" +
                            "確認コード：0-0",
                    null, null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：943\n" +
                    "発行端末の開始ビットは設定範囲内の数値\n" +
                    "を入力してください\n" +
                    "確認コード：0-0");
            return false;
        }

        //設定値：ビット長　入力チェックを行う
        if (edtIssuanceTerminalLenghtBitText.getText().toString().trim().length() == 0) {
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "エラーコード：943\n" +
                            "発行端末のビット長は設定範囲内の数値\n" +
                            "を入力してください\n" +
                            "確認コード：0-0",
                    null, null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：943\n" +
                    "発行端末のビット長は設定範囲内の数値\n" +
                    "を入力してください\n" +
                    "確認コード：0-0");
            return false;
        }

        //発行端末はビット長が0の場合はエラー
        if(Integer.parseInt(edtIssuanceTerminalLenghtBitText.getText().toString()) == 0){
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "発行端末は入力必須の為、データ長は0に設定できません。",
                    null,null);
            LogUtil.logOutput(getContext(), 1, "発行端末は入力必須の為、データ長は0に設定できません。");
            return false;
        }

        //発行場所、発行端末に同じ値を設定した場合、エラーになる。
        if(edtIssuancePlaceStartBitText.getText().toString().equals(edtIssuanceTerminalStartBitText.getText().toString())){
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "設定領域が重複しています。",
                    null,null);
            LogUtil.logOutput(getContext(), 1, "設定領域が重複しています。");
            return false;
        }

        // The tag type and both reserve pairs repeat the pattern "both empty, then start blank,
        // then length blank", but the "not set" messages here carry no error code.
        if(edtTagTypeStartBitText.getText().toString().length() == 0 &&
                edtTagTypeLenghtBitText.getText().toString().length() == 0){
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "タグ種別は未設定です。",
                    null,null);
            LogUtil.logOutput(getContext(), 1, "タグ種別は未設定です。");
            return false;
        }

        //設定値：ビット開始位置　入力チェックを行う
        if (edtTagTypeStartBitText.getText().toString().trim().length() == 0) {
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "エラーコード：943\n" +
                            "タグ種別の開始ビットは設定範囲内の数値\n" +
                            "を入力してください\n" +
                            "確認コード：0-0",
                    null, null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：943\n" +
                    "タグ種別の開始ビットは設定範囲内の数値\n" +
                    "を入力してください\n" +
                    "確認コード：0-0");
            return false;
        }

        //設定値：ビット長　入力チェックを行う
        if (edtTagTypeLenghtBitText.getText().toString().trim().length() == 0) {
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "エラーコード：943\n" +
                            "タグ種別のビット長は設定範囲内の数値\n" +
                            "を入力してください\n" +
                            "確認コード：0-0",
                    null, null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：943\n" +
                    "タグ種別のビット長は設定範囲内の数値\n" +
                    "を入力してください\n" +
                    "確認コード：0-0");
            return false;
        }

        if(edtReserve1StartBitText.getText().toString().length() == 0 &&
                edtReserve1LenghtBitText.getText().toString().length() == 0){
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "予備1は未設定です。",
                    null,null);
            LogUtil.logOutput(getContext(), 1, "予備1は未設定です。");
            return false;
        }

        //設定値：ビット開始位置　入力チェックを行う
        if (edtReserve1StartBitText.getText().toString().trim().length() == 0) {
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "エラーコード：943\n" +
                            "予備1の開始ビットは設定範囲内の数値\n" +
                            "を入力してください\n" +
                            "確認コード：0-0",
                    null, null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：943\n" +
                    "予備1の開始ビットは設定範囲内の数値\n" +
                    "を入力してください\n" +
                    "確認コード：0-0");
            return false;
        }

        //設定値：ビット長　入力チェックを行う
        if (edtReserve1LenghtBitText.getText().toString().trim().length() == 0) {
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "エラーコード：943\n" +
                            "予備1のビット長は設定範囲内の数値\n" +
                            "を入力してください\n" +
                            "確認コード：0-0",
                    null, null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：943\n" +
                    "予備1のビット長は設定範囲内の数値\n" +
                    "を入力してください\n" +
                    "確認コード：0-0");
            return false;
        }

        if(edtReserve2StartBitText.getText().toString().length() == 0 &&
                edtReserve2LenghtBitText.getText().toString().length() == 0){
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "予備2は未設定です。",
                    null,null);
            LogUtil.logOutput(getContext(), 1, "予備2は未設定です。");
            return false;
        }

        //設定値：ビット開始位置　入力チェックを行う
        if (edtReserve2StartBitText.getText().toString().trim().length() == 0) {
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "エラーコード：943\n" +
                            "予備2の開始ビットは設定範囲内の数値\n" +
                            "を入力してください\n" +
                            "確認コード：0-0",
                    null, null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：943\n" +
                    "予備2の開始ビットは設定範囲内の数値\n" +
                    "を入力してください\n" +
                    "確認コード：0-0");
            return false;
        }

        //設定値：ビット長　入力チェックを行う
        if (edtReserve2LenghtBitText.getText().toString().trim().length() == 0) {
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "エラーコード：943\n" +
                            "予備2のビット長は設定範囲内の数値\n" +
                            "を入力してください\n" +
                            "確認コード：0-0",
                    null, null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：943\n" +
                    "予備2のビット長は設定範囲内の数値\n" +
                    "を入力してください\n" +
                    "確認コード：0-0");
            return false;
        }

        // Parsing happens only after every start and length field has passed its blank check.
        int iReserve2StartBits = Integer.parseInt(edtReserve2StartBitText.getText().toString());
        int iTagTypeStartBits = Integer.parseInt(edtTagTypeStartBitText.getText().toString());
        int iReserve1StartBits = Integer.parseInt(edtReserve1StartBitText.getText().toString());
        int iPlaceStartBits = Integer.parseInt(edtIssuancePlaceStartBitText.getText().toString());
        int iTerminalStartBits = Integer.parseInt(edtIssuanceTerminalStartBitText.getText().toString());

        int iReserve2LenghtBits = Integer.parseInt(edtReserve2LenghtBitText.getText().toString());
        int iTagTypeLenghtBits = Integer.parseInt(edtTagTypeLenghtBitText.getText().toString());
        int iReserve1LenghtBits = Integer.parseInt(edtReserve1LenghtBitText.getText().toString());
        int iPlaceLenghtBits = Integer.parseInt(edtIssuancePlaceLenghtBitText.getText().toString());
        int iTerminalLenghtBits = Integer.parseInt(edtIssuanceTerminalLenghtBitText.getText().toString());

        // Both arrays list the regions in the order reserve 2, tag type, reserve 1, place,
        // terminal, and index i refers to the same region in each.
        int iMaxOffset = 0;
        int iMaxBits = 0;
        int[] iOffsetArr = {iReserve2StartBits, iTagTypeStartBits, iReserve1StartBits, iPlaceStartBits, iTerminalStartBits};
        int[] iBitsArr = {iReserve2LenghtBits, iTagTypeLenghtBits, iReserve1LenghtBits, iPlaceLenghtBits, iTerminalLenghtBits};

        //開始位置が最大の項目の終端が設定範囲内か確認
        for(int i = 0; i < 5; i++){

            // The strict comparison keeps the first region found at the largest offset, and only
            // that region's length is added to its offset.
            if (iMaxOffset < iOffsetArr[i]) {
                iMaxOffset = iOffsetArr[i];
                iMaxBits = iBitsArr[i];
            }

        }
        // The region starting furthest out must end at or before bit 30; for example, offset 25
        // with length 6 gives 31 and is rejected, while 14 + 2 = 16 passes.
        if (30 < iMaxOffset + iMaxBits) {
            Util.showCustomAlertDialog(this.getContext(),
                    this.getString(R.string.title_error),
                    "設定範囲外です。",
                    null,null);
            LogUtil.logOutput(getContext(), 1, "設定範囲外です。");
            return false;
        }

        //重複チェックの為、リストに設定する
        List<Serialdata>sd = new ArrayList<Serialdata>();
        for(int i = 0; i < 5; i++){
            sd.add(new Serialdata(iOffsetArr[i], iBitsArr[i]));
        }

        //ソートする
        sd.sort(Comparator.comparingInt(Serialdata::getOffset));

        // The sorted pairs overwrite the two arrays, so from here on index i no longer matches the
        // field order used above.
        for(int i = 0; i < 5; i++){
            Serialdata tempSD = sd.get(i);
            iOffsetArr[i] = tempSD.getOffset();
            iBitsArr[i] = tempSD.getLength();
        }

        //ソートされたデータ長開始位置に対して、領域かぶりチェック
        //他の始点が始点＋データ長未満の場合、設定領域が重複しているとする
        for(int i = 0; i < 5; i++){
            for(int j = i+1; j < 5; j++){
                // A zero-length region in the j position is skipped. For example, tag type at
                // (0,2) followed by reserve 1 at (0,0) gives 0 < 2, but reserve 1 has length 0, so
                // no error is raised.
                if(iOffsetArr[j] < iOffsetArr[i] + iBitsArr[i] && iBitsArr[j] != 0){
                    Util.showCustomAlertDialog(this.getContext(),
                            this.getString(R.string.title_error),
                            "エラーコード：943\n" +
                                    "設定領域が重複しています。\n" +
                                    "確認コード：0-0",
                            null, null);
                    LogUtil.logOutput(getContext(), 1, "エラーコード：943\n" +
                            "設定領域が重複しています。\n" +
                            "確認コード：0-0");
                    return false;
                }
            }
        }

        // All checks passed; every earlier failure has already shown a dialog and logged the same
        // message before returning false.
        return true;

    }

    //設定値保存処理
    @Override
    public void saveValue() {
        LogUtil.logOutput(getContext(), 2, "設定値保存処理開始");

        // A null spinPower1 means the view was never created, so nothing is written and the stored
        // values stay as they were.
        if(spinPower1 == null){
            LogUtil.logOutput(getContext(), 2, "画面が未表示された場合、項目がnullになり、保存操作はしない");
            return;
        }

        // Stores the selected spinner item cast to String; if nothing is selected, getSelectedItem
        // returns null and that null is passed to setSharedPreferences.
        String power = (String)spinPower1.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_WRITING_START_OUT_POWER", power);

        String qVal = (String)spinQval1.getSelectedItem();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_WRITING_Q_VALUE", qVal);

        // The text fields are saved as raw strings with no validation of their own, so any
        // checking has to come from checkValue.
        String lockPass = edtLockPassword.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_WRITING_LOCK_PASS", lockPass);

        String offsetBits = edtIssuancePlaceStartBitText.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_WRITING_ISSUANCE_PLACE_OFFSET", offsetBits);

        String lengthBits = edtIssuancePlaceLenghtBitText.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_WRITING_ISSUANCE_PLACE_LENGTH", lengthBits);

        String offsetIssueTerminal = edtIssuanceTerminalStartBitText.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_WRITING_ISSUANCE_TERMINAL_OFFSET", offsetIssueTerminal);

        String lengthIssueTerminal = edtIssuanceTerminalLenghtBitText.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_WRITING_ISSUANCE_TERMINAL_LENGTH", lengthIssueTerminal);

        String offsetTagType = edtTagTypeStartBitText.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_TAGTYPE_OFFSET", offsetTagType);

        String lengthTagType = edtTagTypeLenghtBitText.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_TAGTYPE_LENGTH", lengthTagType);

        String offsetReserve1 = edtReserve1StartBitText.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_RESERVE1_OFFSET", offsetReserve1);

        String lengthReserve1 = edtReserve1LenghtBitText.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_RESERVE1_LENGTH", lengthReserve1);

        String offsetReserve2 = edtReserve2StartBitText.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_RESERVE2_OFFSET", offsetReserve2);

        String lengthReserve2 = edtReserve2LenghtBitText.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_RESERVE2_LENGTH", lengthReserve2);

        LogUtil.logOutput(getContext(), 2, "設定値保存処理終了");
    }

}
