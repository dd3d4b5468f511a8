/*
 * Tests the settings screen, opened from the main menu through a password dialog. The first test
 * saves a known value for each row of ONE_VALUE_PER_PAGE and tries a wrong code before the right
 * one. It checks each page shows the saved value, enters a new one and confirms, then checks the
 * preferences and the main menu's buttons. The second test enters each BAD_VALUES row, confirms,
 * and expects that row's message with the screen still open. It restores the previous values
 * before the next row, so only one check is broken at a time, and finally confirms the untouched
 * defaults. Pages are read as fragment views from settings.mAdapter, which exist only once
 * showAllPages has shown them.
 */
package jp.co.talvito.rfmeister;

import static jp.co.talvito.rfmeister.AppTestSupport.messagesShown;
import static jp.co.talvito.rfmeister.AppTestSupport.prefs;
import static jp.co.talvito.rfmeister.AppTestSupport.showingDialogWith;
import static jp.co.talvito.rfmeister.AppTestSupport.next;
import static jp.co.talvito.rfmeister.AppTestSupport.prepareHandset;
import static jp.co.talvito.rfmeister.AppTestSupport.setting;
import static jp.co.talvito.rfmeister.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import jp.co.talvito.rfmeister.common.Util;

/** Settings: the password, the 12 pages showing and saving their values, the checks that refuse a bad value. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * closeMain dereferences this after every test, so each test assigns it.
     */
    private ActivityController<MainActivity> mainController;

    @After
    public void closeMain() {
        // Takes the main activity through pause, stop and destroy.
        mainController.pause().stop().destroy();
    }

    /**
     * page, view, key, the saved value the page shows, the value the user picks. Pages 9 and 10 are the log
     * management and read mode pages (SettingLogManagementFragment, SettingReadModeFragment); page 11's switches are
     * the main menu's KEY_ENABLE_* (on-premise mode).
     */
    private static final Object[][] ONE_VALUE_PER_PAGE = {
            {0, R.id.edt_issuance_place, "KEY_ISSUANCE_PLACE", "5", "12"},
            {1, R.id.edt_service_url, "KEY_SERVICE_URL", "http://127.0.0.1:1/a.asmx", "http://127.0.0.1:2/b.asmx"},
            {2, R.id.spin_frequence, "KEY_FREQUENCY", "3ch", "5ch"},
            {2, R.id.spin_volume, "KEY_VOLUME", "2", "5"},
            {3, R.id.edt_auto_select_line, "INVENTORY_CONFIG_ITEM_AUTO_SELECT_LINE", "6", "10"},
            {4, R.id.edt_percent, "INVENTORY_CONFIG_ITEM_RFID_PACKINGTHRESHOLD", "70", "90"},
            {5, R.id.spin_q_value, "KEY_ARRIVAL_Q_VALUE", "6", "8"},
            {6, R.id.edt_company_prefix_sscc, "KEY_SHIPMENT_COMPANY_PREFIX", "4912345", "4512345"},
            {7, R.id.edtLockPassword, "KEY_WRITING_LOCK_PASS", "AB12", "CD34"},
            {8, R.id.edit_increment, "KEY_SEARCH_INCREMENT", "2", "4"},
            {9, R.id.edt_log_ftp_address, "KEY_LOG_FTP_ADDRESS", "ftp://127.0.0.1/rfmeister", "ftp://127.0.0.1/logs"},
            {10, R.id.spin_mode_read, "KEY_MODE_READ", "Miller4 高速", "FM0"},
            {11, R.id.sw_enable_shipping, "KEY_ENABLE_SHIPPING", false, true},
            {11, R.id.sw_enable_write, "KEY_ENABLE_WRITE", true, false},
    };

    @Test
    public void passwordOpensSettingsAndEveryPageSavesWhatIsChanged() {
        prepareHandset();
        setting("KEY_TENANT_CODE", "99999");
        for (Object[] row : ONE_VALUE_PER_PAGE) {
            // Saved before MainActivity is built, so the settings pages and the main menu start
            // from these values.
            save((String) row[2], row[3]);
        }
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // From the saved switches: shipping off disables its button, write on enables its button.
        assertFalse(main.findViewById(R.id.btn_shipment).isEnabled());
        assertTrue(main.findViewById(R.id.btn_write).isEnabled());

        // Only log entries made after this point, those of the password entry, are checked for the
        // typed code.
        int logged = ShadowLog.getLogs().size();
        // A wrong code shows err_main_msg_002 and starts no activity.
        enterPassword(main, "1234");
        assertTrue(messagesShown().contains(main.getString(R.string.err_main_msg_002)));
        for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logged, ShadowLog.getLogs().size())) {
            assertFalse("the typed code is not logged", item.msg.contains("1234"));
        }
        assertNull(shadowOf(main).getNextStartedActivity());

        // This code opens SettingsActivity.
        enterPassword(main, "4946");
        SettingsActivity settings = next(main, SettingsActivity.class).get();
        showAllPages(settings);
        for (Object[] row : ONE_VALUE_PER_PAGE) {
            View v = view(settings, (int) row[0], (int) row[1]);
            // shown() gives a Boolean for a switch, the selected item for a spinner and text for a
            // field, so each matches its row's value type.
            assertEquals("page " + row[0] + " " + row[2], row[3], shown(v));
            enter(v, row[4]);
        }
        // A confirm with every value valid saves them and finishes the screen.
        confirm(settings);

        assertTrue(settings.isFinishing());
        for (Object[] row : ONE_VALUE_PER_PAGE) {
            // getAll() keeps each value's stored type, so switch rows compare as Booleans and the
            // rest as strings.
            assertEquals((String) row[2], row[4], prefs().getAll().get((String) row[2]));
        }
        // back on the main screen the menus follow the business switches
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        assertTrue(main.findViewById(R.id.btn_shipment).isEnabled());
        assertFalse(main.findViewById(R.id.btn_write).isEnabled());
        assertTrue(main.findViewById(R.id.btn_inventory).isEnabled());
    }

    /**
     * Messages shown by more than one check, with error code and confirmation code.
     */
    private static final String PLACE_UNSET = "エラーコード：912\n発行場所は未設定です。\n確認コード：0-0";
    private static final String TERMINAL_UNSET = "エラーコード：914\n発行端末は未設定です。\n確認コード：0-0";
    private static final String LOCK_PASS = "エラーコード：927\nロックパスワードを指定する場合は4桁の半角英数字で入力してください。\n確認コード：0-0";

    /**
     * The 943 message for a bit field out of range, with the field's name; e.g. "予備1の開始ビット" gives
     * the text the reserve 1 start-bit row expects.
     */
    private static String bitsOutOfRange(String item) {
        return "エラーコード：943\n" + item + "は設定範囲内の数値\nを入力してください\n確認コード：0-0";
    }

    /** each check that refuses a value: the message, then the values entered (page, view, value ...) */
    private static final Object[][] BAD_VALUES = {
            {PLACE_UNSET, 0, R.id.edt_issuance_place, ""},
            {"発行場所は設定範囲内の数値を入力してください", 0, R.id.edt_issuance_place, "1a"},
            {"エラーコード：913\n発行場所は設定範囲外です。\n確認コード：0-0", 0, R.id.edt_issuance_place, "128"},
            {TERMINAL_UNSET, 0, R.id.edt_issuance_terminal, ""},
            {"発行端末は設定範囲内の数値を入力してください", 0, R.id.edt_issuance_terminal, "1a"},
            {"エラーコード：915\n発行端末は設定範囲外です。\n確認コード：0-0", 0, R.id.edt_issuance_terminal, "128"},
            {"タグ種別は設定範囲内の数値を入力してください", 0, R.id.edt_tag_type, ""},
            {"エラーコード：912\nバーコードリーダーが付いた機種が選択されていないため、BC棚卸はできません。",
                    2, R.id.spin_model_choice, "UF-2200-HM-R", 3, R.id.switch_mix_rfid_barcode, true},
            {"エラーコード：943\n「SSCC企業コード」は設定範囲内の数値を入力してください\n確認コード：0-0", 6, R.id.edt_company_prefix_sscc, "12345"},
            {LOCK_PASS, 7, R.id.edtLockPassword, "AB1"},
            {LOCK_PASS, 7, R.id.edtLockPassword, "AB-1"},
            {PLACE_UNSET, 7, R.id.edtIssuancePlaceStartBitText, "", 7, R.id.edtIssuancePlaceLenghtBitText, ""},
            {bitsOutOfRange("発行場所の開始ビット"), 7, R.id.edtIssuancePlaceStartBitText, ""},
            {bitsOutOfRange("発行場所のビット長"), 7, R.id.edtIssuancePlaceLenghtBitText, ""},
            {"発行場所は入力必須の為、データ長は0に設定できません。", 7, R.id.edtIssuancePlaceLenghtBitText, "0"},
            {TERMINAL_UNSET, 7, R.id.edtIssuanceTerminalStartBitText, "", 7, R.id.edtIssuanceTerminalLenghtBitText, ""},
            {bitsOutOfRange("発行端末の開始ビット"), 7, R.id.edtIssuanceTerminalStartBitText, ""},
            {bitsOutOfRange("発行端末のビット長"), 7, R.id.edtIssuanceTerminalLenghtBitText, ""},
            {"発行端末は入力必須の為、データ長は0に設定できません。", 7, R.id.edtIssuanceTerminalLenghtBitText, "0"},
            {"設定領域が重複しています。", 7, R.id.edtIssuanceTerminalStartBitText, "0"},
            {"タグ種別は未設定です。", 7, R.id.edtTagTypeStartBitText, "", 7, R.id.edtTagTypeLenghtBitText, ""},
            {bitsOutOfRange("タグ種別の開始ビット"), 7, R.id.edtTagTypeStartBitText, ""},
            {bitsOutOfRange("タグ種別のビット長"), 7, R.id.edtTagTypeLenghtBitText, ""},
            {"予備1は未設定です。", 7, R.id.edtReserve1StartBitText, "", 7, R.id.edtReserve1LenghtBitText, ""},
            {bitsOutOfRange("予備1の開始ビット"), 7, R.id.edtReserve1StartBitText, ""},
            {bitsOutOfRange("予備1のビット長"), 7, R.id.edtReserve1LenghtBitText, ""},
            {"予備2は未設定です。", 7, R.id.edtReserve2StartBitText, "", 7, R.id.edtReserve2LenghtBitText, ""},
            {bitsOutOfRange("予備2の開始ビット"), 7, R.id.edtReserve2StartBitText, ""},
            {bitsOutOfRange("予備2のビット長"), 7, R.id.edtReserve2LenghtBitText, ""},
            {"設定範囲外です。", 7, R.id.edtTagTypeStartBitText, "29"},
            {"エラーコード：943\n設定領域が重複しています。\n確認コード：0-0", 7, R.id.edtTagTypeStartBitText, "10"},
    };

    @Test
    public void eachCheckRefusesItsBadValueAndSavesNothing() {
        prepareHandset();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        enterPassword(main, "4946");
        SettingsActivity settings = next(main, SettingsActivity.class).get();
        showAllPages(settings);

        for (Object[] row : BAD_VALUES) {
            List<Object> before = new ArrayList<>();
            // Each row is its message followed by triples of page, view and value: a row of length
            // 4 has one triple at index 1, and a row of length 7 has another at index 4.
            for (int i = 1; i < row.length; i += 3) {
                View v = view(settings, (int) row[i], (int) row[i + 1]);
                // The value shown before the change is kept so the row can be undone.
                before.add(shown(v));
                enter(v, row[i + 2]);
            }
            confirm(settings);
            // The row's message must have been shown, and the screen must stay open, so the value
            // was refused.
            assertTrue(row[0] + " not shown", messagesShown().contains((String) row[0]));
            assertFalse(settings.isFinishing());
            for (int i = 1; i < row.length; i += 3) {
                // before.get(i / 3) maps i = 1 to entry 0 and i = 4 to entry 1, the order in which
                // the values were kept.
                enter(view(settings, (int) row[i], (int) row[i + 1]), before.get(i / 3));
            }
        }
        // After every refused confirm, no issuance place has been saved.
        assertFalse(prefs().contains("KEY_ISSUANCE_PLACE"));
        confirm(settings);
        assertTrue(settings.isFinishing());
        // With every value restored the confirm succeeds and saves the issuance place the page
        // showed from the start.
        assertEquals("0", prefs().getString("KEY_ISSUANCE_PLACE", null));
    }

    private static void enterPassword(MainActivity main, String password) {
        // Reset before every tap so the double-click guard never drops this click, however soon
        // after the last one it comes.
        BaseActivity.mLastClickTime = 0;   // the user waits between taps (isFastDoubleClick)
        main.findViewById(R.id.btn_setting).performClick();
        // Lets the password dialog appear before it is looked for.
        settle(50);
        // The dialog is found by its input field.
        Dialog input = showingDialogWith(R.id.edt_input);
        ((EditText) input.findViewById(R.id.edt_input)).setText(password);
        input.findViewById(R.id.btn_ok).performClick();
        // Lets the check run, so either the error message is shown or SettingsActivity has been
        // started.
        settle(50);
    }

    private static void confirm(SettingsActivity settings) {
        BaseActivity.mLastClickTime = 0;
        // The confirm button runs every page's checks and saves only when all of them pass.
        settings.findViewById(R.id.btn_confirm).performClick();
        settle(50);
    }

    /** swipes through the pager so that every page has been shown */
    private static void showAllPages(SettingsActivity settings) {
        ViewPager pager = settings.findViewById(R.id.pager);
        // Each page is shown once without animation; view() reads fragment views, which are null
        // for a page never shown.
        for (int i = 0; i < settings.mAdapter.getCount(); i++) {
            pager.setCurrentItem(i, false);
            settle(20);
        }
        // Back to the first page, as the screen opened.
        pager.setCurrentItem(0, false);
        settle(20);
    }

    private static View view(SettingsActivity settings, int page, int id) {
        // The adapter's item is the page's fragment, and getView() returns null if that page has
        // not been shown.
        View root = ((Fragment) settings.mAdapter.getItem(page)).getView();
        assertNotNull("page " + page + " not shown", root);
        return root.findViewById(id);
    }

    private static Object shown(View v) {
        if (v instanceof Switch) {
            return ((Switch) v).isChecked();
        }
        if (v instanceof Spinner) {
            return ((Spinner) v).getSelectedItem();
        }
        return ((EditText) v).getText().toString();
    }

    /**
     * The counterpart of shown(): a Boolean sets a switch, a value selects a spinner entry, and a
     * string fills a field.
     */
    private static void enter(View v, Object value) {
        if (v instanceof Switch) {
            ((Switch) v).setChecked((Boolean) value);
        } else if (v instanceof Spinner) {
            Adapter items = ((Spinner) v).getAdapter();
            int i = 0;
            // Searches the adapter for an item equal to the value, so the value must be one of the
            // spinner's items.
            while (!items.getItem(i).equals(value)) {
                i++;
            }
            ((Spinner) v).setSelection(i);
        } else {
            ((EditText) v).setText((String) value);
        }
        // Lets the view's listeners run before the next step.
        settle(10);
    }

    private static void save(String key, Object value) {
        // Booleans go to the SECTION_RFID preferences, as the page-11 switches read them; strings
        // go through setting().
        if (value instanceof Boolean) {
            Util.setBooLeanSharedPreferences(RuntimeEnvironment.getApplication(), "SECTION_RFID", key, (Boolean) value);
        } else {
            setting(key, (String) value);
        }
    }
}
