package jp.co.talvito.rfmeister;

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
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.talvito.rfmeister.common.Util;

/** J1 settings: the password, the 12 pages showing and saving their values, the checks that refuse a bad value. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    private ActivityController<MainActivity> mainController;

    @After
    public void closeMain() {
        mainController.pause().stop().destroy();
    }

    /** page, view, key, the saved value the page shows, the value the user picks */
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
        // a handset whose settings were confirmed once: the first confirm recreate()s MainActivity, and
        // onSaveInstanceState needs lifecycle-runtime 2.2.0, which the build resolves as 2.0.0 (reported)
        save("KEY_NEW_INSTALL", true);
        for (Object[] row : ONE_VALUE_PER_PAGE) {
            save((String) row[2], row[3]);
        }
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        assertFalse(main.findViewById(R.id.btn_shipment).isEnabled());
        assertTrue(main.findViewById(R.id.btn_write).isEnabled());

        enterPassword(main, "1234");
        assertEquals(main.getString(R.string.err_main_msg_002), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());

        enterPassword(main, "4946");
        SettingsActivity settings = next(main, SettingsActivity.class).get();
        showAllPages(settings);
        for (Object[] row : ONE_VALUE_PER_PAGE) {
            View v = view(settings, (int) row[0], (int) row[1]);
            assertEquals("page " + row[0] + " " + row[2], row[3], shown(v));
            enter(v, row[4]);
        }
        confirm(settings);

        assertTrue(settings.isFinishing());
        for (Object[] row : ONE_VALUE_PER_PAGE) {
            assertEquals((String) row[2], row[4], prefs().getAll().get((String) row[2]));
        }
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        settle(100);
        main = mainController.get();
        assertTrue(main.findViewById(R.id.btn_shipment).isEnabled());
        assertFalse(main.findViewById(R.id.btn_write).isEnabled());
        assertTrue(main.findViewById(R.id.btn_inventory).isEnabled());
    }

    private static void enterPassword(MainActivity main, String password) {
        BaseActivity.mLastClickTime = 0;   // the user waits between taps (isFastDoubleClick)
        main.findViewById(R.id.btn_setting).performClick();
        settle(50);
        Dialog input = showingDialogWith(R.id.edt_input);
        ((EditText) input.findViewById(R.id.edt_input)).setText(password);
        input.findViewById(R.id.btn_ok).performClick();
        settle(50);
    }

    private static void confirm(SettingsActivity settings) {
        BaseActivity.mLastClickTime = 0;
        settings.findViewById(R.id.btn_confirm).performClick();
        settle(50);
    }

    /** swipes through the pager so that every page has been shown */
    private static void showAllPages(SettingsActivity settings) {
        ViewPager pager = settings.findViewById(R.id.pager);
        for (int i = 0; i < settings.mAdapter.getCount(); i++) {
            pager.setCurrentItem(i, false);
            settle(20);
        }
        pager.setCurrentItem(0, false);
        settle(20);
    }

    private static View view(SettingsActivity settings, int page, int id) {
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

    private static void enter(View v, Object value) {
        if (v instanceof Switch) {
            ((Switch) v).setChecked((Boolean) value);
        } else if (v instanceof Spinner) {
            Adapter items = ((Spinner) v).getAdapter();
            int i = 0;
            while (!items.getItem(i).equals(value)) {
                i++;
            }
            ((Spinner) v).setSelection(i);
        } else {
            ((EditText) v).setText((String) value);
        }
        settle(10);
    }

    private static void save(String key, Object value) {
        if (value instanceof Boolean) {
            Util.setBooLeanSharedPreferences(RuntimeEnvironment.getApplication(), "SECTION_RFID", key, (Boolean) value);
        } else {
            setting(key, (String) value);
        }
    }

    private static Dialog showingDialogWith(int id) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                found = d;
            }
        }
        assertNotNull("no dialog showing", found);
        return found;
    }

    private static String dialogMessage() {
        Dialog d = showingDialogWith(R.id.txt_msg);
        String text = ((TextView) d.findViewById(R.id.txt_msg)).getText().toString();
        d.dismiss();
        return text;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SECTION_RFID", Context.MODE_PRIVATE);
    }
}
