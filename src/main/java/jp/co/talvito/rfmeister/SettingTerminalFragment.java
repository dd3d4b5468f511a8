/*
 * Builds the terminal settings screen, loads each field from the "SECTION_RFID" shared preferences
 * and writes the fields back to it. When a "店舗.xml" master file exists in the master save folder,
 * its LocationMasterItems entries fill the location spinner with names and a parallel list with
 * codes. Without that file, the base class fills the spinner from a resource array. The spinner's
 * chosen index is kept in positionSelect, which saveValue uses to store the code and name and to
 * decide whether to delete the "理論在庫" master data. checkValue validates three of the fields,
 * showing an error dialog and stopping at the first failure; saveValue does nothing until
 * onCreateView has created the views.
 */
package jp.co.talvito.rfmeister;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.DAOMasterUpdate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 端末設定画面のfragmentなどを処理します。
 */
public class SettingTerminalFragment extends SettingBaseFragment {

    /**
     * Stays null until onCreateView runs, so saveValue uses it to tell whether the views exist
     * yet.
     */
    protected Spinner mSpinTerminal = null;

    protected Switch mSwitchTimeSync = null;

    protected EditText mEdtBase = null;

    protected EditText mEdtIssuancePlace = null;

    protected EditText mEdtIssuanceTerminal = null;

    protected EditText mEdtTagType = null;

    protected EditText mEdtReserved1 = null;

    protected EditText mEdtReserved2 = null;

    protected TextView mTvUuid = null;

    /**
     * Display names from the location XML, index-aligned with listCodeLocation so one spinner
     * position selects both a name and a code.
     */
    private final List<String> listNameLocation = new ArrayList<>();

    /**
     * Location codes in the same order as listNameLocation; the code is what is stored under
     * KEY_TERMINAL_LOCATION and compared on save.
     */
    private final List<String> listCodeLocation = new ArrayList<>();

    /**
     * Index into the two location lists; -1 means no XML-backed selection was made, and saveValue
     * then clears both stored location keys.
     */
    private int positionSelect = -1;

    /** {@inheritDoc} */
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        LogUtil.logOutput(getContext(), 2, "onCreateView処理開始");
        // The inflated view is kept in mView because setInitValue looks up its widgets through
        // mView rather than through a parameter.
        mView = inflater.inflate(R.layout.settings_terminal, container, false);
        initView(mView);
        LogUtil.logOutput(getContext(), 2, "onCreateView処理終了");
        return mView;
    }

    /**
     * 画面の初期化処理を実施します。
     *
     * @param view 画面
     */
    private void initView(final View view) {
        LogUtil.logOutput(getContext(), 2, "画面初期処理開始");
        /* 【端末設定】スピナー一覧 初期化  */
        initSpinTerminal(view);

        /* 各項目に初期値設定 */
        setInitValue();
        LogUtil.logOutput(getContext(), 2, "画面初期処理終了");
    }

    /**
     * スピナーを初期化します。
     *
     * @param view 項目
     */
    private void initSpinTerminal(final View view) {
        LogUtil.logOutput(getContext(), 2, "スピナー初期化処理開始");
        // Everything inside the try below depends on this widget, so it is looked up before the
        // file check and both branches can use it.
        mSpinTerminal = (Spinner) view.findViewById(R.id.spin_terminal_location);
        File fileName = new File(((BaseActivity) Objects.requireNonNull(getContext())).mApp.getSaveFileMaster() + "/店舗.xml");
        if (fileName.exists()) {
            try {
                FileInputStream fStream = new FileInputStream(fileName.getPath());
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = dbf.newDocumentBuilder();
                Document doc = builder.parse(new InputSource(fStream));
                // Normalizing merges adjacent text nodes, so getValue can read a tag's whole text
                // from its first child node.
                doc.getDocumentElement().normalize();
                NodeList items = doc.getElementsByTagName("LocationMasterItems");
                for (int i = 0; i < items.getLength(); i++) {
                    Node item = items.item(i);
                    if (item.getNodeType() == Node.ELEMENT_NODE) {
                        Element temp = (Element) item;
                        // The name and code are added as a pair, which keeps the two lists the
                        // same length and index-aligned.
                        listNameLocation.add(getValue("LocationName", temp));
                        listCodeLocation.add(getValue("LocationCode", temp));
                    }
                }
                // The adapter is backed by listNameLocation, so the spinner position equals the
                // index into listCodeLocation.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, listNameLocation);
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                mSpinTerminal.setAdapter(adapter);
                //取得
                String valStored = Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
                // With no stored code, no selection is made here and positionSelect stays -1
                // unless the user picks an item, or the listener reports the spinner's default
                // selection.
                if (!valStored.equals("")) {
                    for (int i = 0; i <= listCodeLocation.size() - 1; i++) {
                        // The loop does not break, so if a code appears twice the last matching
                        // index is selected; for example, with codes [A, B, A] and stored A, index
                        // 2 wins.
                        if (valStored.equals(listCodeLocation.get(i))) {
                            mSpinTerminal.setSelection(i);
                            positionSelect = i;
                        }
                    }
                }
                // The listener is attached after setSelection, and every later change updates
                // positionSelect so saveValue reads the user's current choice.
                mSpinTerminal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        positionSelect = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

            } catch (Exception e) {
                // Any failure, including a missing LocationName or LocationCode tag, lands here.
                // If it happens before setAdapter, the spinner has no items and positionSelect
                // remains -1.
                System.out.println("XML Pasing Excpetion = " + e);
            }
        } else {
            // スピナー設定
            initSpin(mSpinTerminal, R.array.terminal_location, R.string.dft_value_terminal_location, "KEY_TERMINAL_LOCATION");
        }
        LogUtil.logOutput(getContext(), 2, "スピナー初期化処理終了");
    }

    /**
     * 各項目に初期値設定します。
     */
    private void setInitValue() {
        LogUtil.logOutput(getContext(), 2, "初期値設定処理開始");
        // 【端末設定】時刻同期 初期化
        mSwitchTimeSync = (Switch) mView.findViewById(R.id.switch_time_sync);
        // Each field below follows the same pattern: a default from resources, overridden by the
        // stored preference when one exists.
        final boolean defValTimeSync = getContext().getResources().getBoolean(R.bool.dft_value_time_sync);
        final boolean timeSync = Util.getBooleanSharedPreferences(
                this.getContext(),
                "SECTION_RFID",
                "KEY_TIME_SYNC",
                defValTimeSync);
        mSwitchTimeSync.setChecked(timeSync);

        // 【端末設定】ベース 初期化
        mEdtBase = (EditText) mView.findViewById(R.id.edt_base);
        final String defValBase = getContext().getResources().getString(R.string.dft_value_base);
        final String base = Util.getSharedPreferences(
                this.getContext(),
                "SECTION_RFID",
                "KEY_BASE",
                defValBase);
        mEdtBase.setText(base);
        // 初期フォーカス
        mEdtBase.setFocusable(true);
        mEdtBase.setFocusableInTouchMode(true);
        // Placing the cursor at the end of the loaded text lets the user append to it without
        // moving the caret first.
        mEdtBase.setSelection(base.length());

        // 【端末設定】発行場所 初期化
        mEdtIssuancePlace = (EditText) mView.findViewById(R.id.edt_issuance_place);
        final String defValue3 = getContext().getResources().getString(R.string.dft_value_issuance_place);
        final String issuancePlace = Util.getSharedPreferences(
                this.getContext(),
                "SECTION_RFID",
                "KEY_ISSUANCE_PLACE",
                defValue3);
        mEdtIssuancePlace.setText(issuancePlace);

        // 【端末設定】発行端末 初期化
        mEdtIssuanceTerminal = (EditText) mView.findViewById(R.id.edt_issuance_terminal);
        final String defValue4 = getContext().getResources().getString(R.string.dft_value_issuance_place);
        final String issuanceTerminal = Util.getSharedPreferences(
                this.getContext(),
                "SECTION_RFID",
                "KEY_ISSUANCE_TERMINAL",
                defValue4);
        mEdtIssuanceTerminal.setText(issuanceTerminal);
        // 初期フォーカス
        mEdtIssuanceTerminal.setFocusable(true);
        mEdtIssuanceTerminal.setFocusableInTouchMode(true);
        mEdtIssuanceTerminal.setSelection(issuanceTerminal.length());

        // 【端末設定】タグ種別 初期化
        mEdtTagType = (EditText) mView.findViewById(R.id.edt_tag_type);
        final String defValue5 = getContext().getResources().getString(R.string.dft_value_tag_type);
        final String tagType = Util.getSharedPreferences(
                this.getContext(),
                "SECTION_RFID",
                "KEY_TAG_TYPE",
                defValue5);
        mEdtTagType.setText(tagType);

        // 【端末設定】予備1 初期化
        mEdtReserved1 = (EditText) mView.findViewById(R.id.edt_reserved1);
        final String defValue6 = getContext().getResources().getString(R.string.dft_value_reserved1);
        final String reserved1 = Util.getSharedPreferences(
                this.getContext(),
                "SECTION_RFID",
                "KEY_RESERVED1",
                defValue6);
        mEdtReserved1.setText(reserved1);

        // 【端末設定】予備2 初期化
        mEdtReserved2 = (EditText) mView.findViewById(R.id.edt_reserved2);
        final String defValue7 = getContext().getResources().getString(R.string.dft_value_reserved2);
        final String reserved2 = Util.getSharedPreferences(
                this.getContext(),
                "SECTION_RFID",
                "KEY_RESERVED2",
                defValue7);
        mEdtReserved2.setText(reserved2);

        // 【端末設定】UUID 初期化
        mTvUuid = (TextView) mView.findViewById(R.id.lbl_uuid);
        // The same device ID is shown on screen and then stored under KEY_DEVICE_ID, so the
        // preference is refreshed every time this screen initializes.
        mTvUuid.setText("UUID: " + ((BaseActivity) Objects.requireNonNull(getActivity())).idAndroid());
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_DEVICE_ID", ((BaseActivity) Objects.requireNonNull(getActivity())).idAndroid());
        LogUtil.logOutput(getContext(), 2, "初期値設定処理終了");
    }

    /**
     * データの保存処理を行います。
     */
    @Override
    public void saveValue() {
        LogUtil.logOutput(getContext(), 2, "設定値保存処理開始");

        // Before the view is created, every widget field is null, and reading them below would
        // throw, so saving is skipped entirely.
        if (mSpinTerminal == null) {
            LogUtil.logOutput(getContext(), 2, "画面が未表示された場合、項目がnullになり、保存操作はしない");
            return;
        }
        // 【端末設定】ベース 保存
        final String base = mEdtBase.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_BASE", base);
        File fileName = new File(((BaseActivity) Objects.requireNonNull(getContext())).mApp.getSaveFileMaster() + "/店舗.xml");
        boolean checkCompare = true;
        // 【端末設定】端末位置 保存
        if (positionSelect == -1 || !fileName.exists()) {
            // With no XML selection or no master file, both location keys are cleared and
            // checkCompare stays true, so the stock-data deletion below also runs.
            Util.setSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_TERMINALLOCATION", "");
            Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        } else {
            // checkCompare becomes true only when the stored code differs from the chosen one; for
            // example, stored "01" and chosen "02" give true, while "01" and "01" give false. It
            // must be read before the next line overwrites the stored value.
            checkCompare = !Util.getSharedPreferences(getContext(), "SECTION_RFID", "KEY_TERMINAL_LOCATION", "").equals(listCodeLocation.get(positionSelect));
            Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_TERMINAL_LOCATION", listCodeLocation.get(positionSelect));
            Util.setSharedPreferences(getContext(), "SECTION_RFID", "CONFIG_ITEM_TERMINALLOCATION", listNameLocation.get(positionSelect));
        }
        // 端末位置が変わった場合は理論在庫を削除する
        if (checkCompare) {
            // Reached whenever the location changed or was cleared; the stored "理論在庫" data is
            // removed through DAOMasterUpdate and then its XML file is deleted.
            String fileTempPath = ((BaseActivity) Objects.requireNonNull(getContext())).mApp.getSaveFileMaster() + "/理論在庫.xml";
            File fileTemp = new File(fileTempPath);
            if (fileTemp.exists()) {
                // Deletion happens only if the XML file exists, so the DAO call is skipped when
                // there is no file.
                DAOMasterUpdate.deleteSelect(getContext(), "理論在庫");
                if (fileTemp.delete()) {
                    LogUtil.logOutput(getContext(), 2, "fileTemp delete setting");
                }
            }
        }
        final String termiLoca = (String) mSpinTerminal.getSelectedItem();

        // 【端末設定】時刻同期 保存
        final boolean timeSync = mSwitchTimeSync.isChecked();
        // The remaining fields are saved without any check here; checkValue holds the validation
        // for three of them.
        Util.setBooLeanSharedPreferences(getContext(), "SECTION_RFID", "KEY_TIME_SYNC", timeSync);

        // 【端末設定】発行場所 保存
        final String issuancePlace = mEdtIssuancePlace.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_ISSUANCE_PLACE", issuancePlace);

        // 【端末設定】発行端末 保存
        final String issuanceTerminal = mEdtIssuanceTerminal.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", issuanceTerminal);

        // 【端末設定】タグ種別 保存
        final String tagType = mEdtTagType.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_TAG_TYPE", tagType);

        // 【端末設定】予備1 保存
        final String reserved1 = mEdtReserved1.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_RESERVED1", reserved1);

        // 【端末設定】予備2 保存
        final String reserved2 = mEdtReserved2.getText().toString();
        Util.setSharedPreferences(getContext(), "SECTION_RFID", "KEY_RESERVED2", reserved2);

        LogUtil.logOutput(getContext(), 2, "設定値保存処理終了");

    }

    /**
     * 設定値のチェックを行います。
     *
     * @return
     *      true :  すべてエラーなし
     *      false :  項目ごとにエラー
     */
    @Override
    public boolean checkValue() {
        LogUtil.logOutput(getContext(), 2, "設定値チェック処理開始");

        // 【端末設定】発行場所のチェック
        boolean result = true;
        // result starts true and each required-field check returns as soon as it turns false, so a
        // later check never sees a false left over from an earlier one.
        final String issPlaStr = mEdtIssuancePlace.getText().toString();
        // (1) より：発行場所は必須入力とする
        if (issPlaStr.trim().length() == 0) {
            result = false;
        }
        if (!result) {
            Util.showCustomAlertDialog(
                    getContext(),
                    getString(R.string.title_error),
                    "エラーコード：912"
                            + "\n発行場所は未設定です。"
                            + "\n確認コード：0-0",
                    null,
                    null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：912"
                    + "\n発行場所は未設定です。"
                    + "\n確認コード：0-0");
            return result;
        }
        // (2) より：発行場所は0～6bitで設定する、0～127の範囲内とする（7bit）
        final double bitValIssPla = (Math.pow(2, 7) - 1);
        // String.valueOf(127.0) is "127.0", five characters long, so this pattern accepts one to
        // five digits; the range check after parsing is what enforces the 0 to 127 limit.
        final String regexIp = "[0-9]{1,"+ String.valueOf(bitValIssPla).length() + "}";
        if (!issPlaStr.matches(regexIp)) {
            Util.showCustomAlertDialog(
                    getContext(),
                    getString(R.string.title_error),
                    "発行場所は設定範囲内の数値を入力してください",
                    null,
                    null);
            LogUtil.logOutput(getContext(), 1, "発行場所は設定範囲内の数値を入力してください");
            return false;
        } else {
            LogUtil.logOutput(getContext(), 2, "mEdtIssuancePlace success");
        }
        // The regex has already allowed only 1 to 5 digits, so parseInt cannot overflow and at
        // most gets 99999.
        final int issPlaInt = Integer.parseInt(mEdtIssuancePlace.getText().toString());

        // A value such as "200" passes the digit pattern but fails here, because 200 > 127; for
        // example, "127" passes and "128" gives error 913.
        if (issPlaInt < 0 || issPlaInt > bitValIssPla) {
            Util.showCustomAlertDialog(
                    getContext(),
                    getString(R.string.title_error),
                    "エラーコード：913"
                            + "\n発行場所は設定範囲外です。"
                            + "\n確認コード：0-0",
                    null,
                    null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：913"
                    + "\n発行場所は設定範囲外です。"
                    + "\n確認コード：0-0");
            return false;
        }
        
        // 【端末設定】発行端末のチェック
        final String issTerStr = mEdtIssuanceTerminal.getText().toString();
        // (1) より：発行端末は必須入力とする
        if (issTerStr.trim().length() == 0) {
            result = false;
        }
        if (!result) {
            Util.showCustomAlertDialog(
                    getContext(),
                    getString(R.string.title_error),
                    "エラーコード：914"
                            + "\n発行端末は未設定です。"
                            + "\n確認コード：0-0",
                    null,
                    null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：914"
                    + "\n発行端末は未設定です。"
                    + "\n確認コード：0-0");
            return result;
        }
        // (2) より：発行端末は0～6bitで設定する、0～127の範囲内とする（7bit）
        final double bitValIssTer = (Math.pow(2, 7) - 1);
        // The same five-character length from "127.0" gives a one-to-five-digit pattern for the
        // issuance terminal.
        final String regexIt = "[0-9]{1," + String.valueOf(bitValIssTer).length() + "}";
        if (!issTerStr.matches(regexIt)) {
            Util.showCustomAlertDialog(
                    getContext(), getString(R.string.title_error),
                    "発行端末は設定範囲内の数値を入力してください",
                    null, null);
            LogUtil.logOutput(getContext(), 1, "発行端末は設定範囲内の数値を入力してください");
            return false;
        }
        // The value is parsed as a long, but it holds at most five digits, so it would also fit an
        // int.
        final long issTerInt = Long.parseLong(mEdtIssuanceTerminal.getText().toString());
        // As with the issuance place, the limit is 127 (2^7 − 1); a value of 128 or more gives
        // error 915.
        if (issTerInt < 0 || issTerInt > bitValIssTer) {
            Util.showCustomAlertDialog(
                    getContext(),
                    getString(R.string.title_error),
                    "エラーコード：915"
                            + "\n発行端末は設定範囲外です。"
                            + "\n確認コード：0-0",
                    null,
                    null);
            LogUtil.logOutput(getContext(), 1, "エラーコード：915"
                    + "\n発行端末は設定範囲外です。"
                    + "\n確認コード：0-0");
            return false;
        }

        //【端末設定】タグ種別のチェック
        final String tagTypeStr = mEdtTagType.getText().toString();
        //  (1) より：タグ種別は必須入力とする
        if (tagTypeStr.trim().length() == 0) {
            result = false;
        }
        // Only an empty or whitespace-only tag type is rejected; any non-blank text passes, with
        // no digit or range check.
        if (!result) {
            Util.showCustomAlertDialog(
                    getContext(),
                    getString(R.string.title_error),
                    "タグ種別は設定範囲内の数値を入力してください",
                    null,
                    null);
            LogUtil.logOutput(getContext(), 1, "タグ種別は設定範囲内の数値を入力してください");
            return false;
        }
        LogUtil.logOutput(getContext(), 2, "設定値チェック処理終了");
        return result;
    }

    /**
     * 各値を取得し、値を返します。
     * @param tag タグ
     * @param eElement エレメント
     * @return 値
     */
    private String getValue(final String tag, final Element eElement) {
        // Takes the first element with the given tag under eElement; if there is none, item(0) is
        // null and the call throws, which the caller's catch handles.
        NodeList nlList = eElement.getElementsByTagName(tag).item(0).getChildNodes();
        // An element with no children, such as an empty `<LocationName/>`, yields "" instead of
        // throwing; otherwise the first child's text is returned.
        return nlList.getLength() == 0 ? "" : nlList.item(0).getNodeValue();
    }
}
