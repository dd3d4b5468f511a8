/*
 * Robolectric tests that drive the app's own screens against a local ShopServer, whose address is
 * stored as the service URL before each test. Activities are opened through open(), which records
 * their controllers so that @After can shut down every MainActivity before the server stops. One
 * test downloads the store master and then picks the terminal's store twice: once on
 * LocationTeach/LocationAdjust and once on the settings' spinner. The other two run in cloud mode:
 * a wrong and then a right login, and a licence check that the server refuses. In each case the
 * business menus must stay disabled. The click helper clears the double-tap guard and settles
 * after each tap, and messageShowing finds a dialog by its exact message text.
 */
package jp.co.talvito.rfmeister;

import static jp.co.talvito.rfmeister.AppTestSupport.messagesShown;
import static jp.co.talvito.rfmeister.AppTestSupport.prefs;
import static jp.co.talvito.rfmeister.AppTestSupport.showingDialogWith;
import static jp.co.talvito.rfmeister.AppTestSupport.text;
import static jp.co.talvito.rfmeister.AppTestSupport.next;
import static jp.co.talvito.rfmeister.AppTestSupport.prepareHandset;
import static jp.co.talvito.rfmeister.AppTestSupport.setting;
import static jp.co.talvito.rfmeister.AppTestSupport.settle;
import static jp.co.talvito.rfmeister.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.stubs.ShopServer;

/** Store and tenant: the terminal's store from the downloaded 店舗.xml, the cloud login and its licence check. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndTenantJobTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets a fresh server
     * with unchanged data and an empty list of received calls.
     */
    private final ShopServer server;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public StoreAndTenantJobTest() throws Exception {
        server = new ShopServer();
    }

    @Before
    public void startServer() throws Exception {
        server.start();
        prepareHandset();
        // url() reads the bound port, so it can only be called after start().
        setting("KEY_SERVICE_URL", server.url());
    }

    /** ends the main screens' battery threads (onStop) */
    @After
    public void stop() {
        // Only MainActivity controllers are taken down here, through pause, stop and destroy in
        // lifecycle order; the other screens are left as they are.
        for (ActivityController<?> c : opened) {
            if (c.get() instanceof MainActivity) {
                c.pause().stop().destroy();
            }
        }
        // The server stops last, after the screens that might still call it are gone.
        server.stop();
    }

    @Test
    public void storeChosenFromDownloadedStoreMasterShowsOnMainScreen() {
        setting("KEY_TENANT_CODE", "99999");
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class).setup());

        // the store master through the app's own master-data job
        click(main, R.id.btn_sendreceive);
        MasterDataSelectActivity select = open(next(main, MasterDataSelectActivity.class));
        click(select, R.id.btn_get_master_data);
        MasterDataActivity master = open(next(select, MasterDataActivity.class));
        // Item 0 of the master list is selected, and btn_selectedreceive then asks for the
        // selected masters only, so exactly one GetLocationMasterRecords call is expected.
        shadowOf((ListView) master.findViewById(R.id.list_records)).performItemClick(0);   // 店舗
        click(master, R.id.btn_selectedreceive);
        String done = master.getString(R.string.msg_receive_master_success);
        // Polls until a showing dialog's txt_msg equals the success text exactly; the limit is
        // 10000.
        waitUntil("store master", 10000, () -> messageShowing(done));
        assertEquals(1, server.received("GetLocationMasterRecords").size());
        // The downloaded store master is saved as 店舗.xml in the application's master folder; the
        // store screens below read their names from it.
        assertTrue(new File(((MainApplication) RuntimeEnvironment.getApplication()).getSaveFileMaster(), "店舗.xml").exists());

        // main screen shop id → LocationTeach → LocationAdjust
        main.findViewById(R.id.txt_shop_id).performClick();
        ActivityController<LocationTeach> teachController = next(main, LocationTeach.class);
        LocationTeach teach = open(teachController);
        // 未設定 ("not set"): no terminal location has been saved yet.
        assertEquals("未設定", text(teach, R.id.mTvOwnLocationCode));
        click(teach, R.id.mBtnStorechange);
        LocationAdjust adjust = open(next(teach, LocationAdjust.class));
        ((EditText) adjust.findViewById(R.id.edt_code)).setText("999");
        click(adjust, R.id.mBtnOK);
        // 999 names no store in the downloaded master, so the app shows the no-matching-store
        // message and LocationAdjust stays open.
        assertTrue(messagesShown().contains("該当する店舗が存在しません。"));
        assertFalse(adjust.isFinishing());
        ((EditText) adjust.findViewById(R.id.edt_code)).setText("102");
        // The name appears as soon as the code is typed, before OK is tapped.
        assertEquals("新宿店", text(adjust, R.id.mTvOwnLocationName));
        click(adjust, R.id.mBtnOK);
        assertTrue(adjust.isFinishing());
        assertEquals("102", prefs().getString("KEY_TERMINAL_LOCATION", null));

        // Replays the return from LocationAdjust so that LocationTeach shows the location just
        // saved.
        teachController.pause().resume();
        assertEquals("102", text(teach, R.id.mTvOwnLocationCode));
        assertEquals("新宿店", text(teach, R.id.mTvOwnLocationName));
        click(teach, R.id.mBtnOK);
        // OK on LocationTeach starts a new MainActivity; the first main screen stays in opened and
        // is torn down too.
        ActivityController<MainActivity> mainController = next(teach, MainActivity.class);
        main = open(mainController);
        assertEquals("102", text(main, R.id.txt_shop_id));
        assertEquals("新宿店", text(main, R.id.txt_shop_name));

        // the settings' terminal page lists the same stores and shows the chosen one; choosing another moves the shop
        click(main, R.id.btn_setting);
        // The settings button first shows an input dialog; the code 4946 lets SettingsActivity
        // open.
        Dialog input = showingDialogWith(R.id.edt_input);
        ((EditText) input.findViewById(R.id.edt_input)).setText("4946");
        input.findViewById(R.id.btn_ok).performClick();
        settle(50);
        SettingsActivity settings = open(next(main, SettingsActivity.class));
        // Page 0 of the settings pager holds the terminal's store spinner; requireView throws if
        // the fragment's view has not been created yet.
        Spinner stores = ((Fragment) settings.mAdapter.getItem(0)).requireView().findViewById(R.id.spin_terminal_location);
        List<Object> listed = new ArrayList<>();
        for (int i = 0; i < stores.getCount(); i++) {
            listed.add(stores.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList("渋谷店", "新宿店", "梅田店"), listed);
        assertEquals("新宿店", stores.getSelectedItem());
        // Position 2 is 梅田店, which the assertion below expects to be saved as code 201.
        stores.setSelection(2);
        settle(50);
        click(settings, R.id.btn_confirm);
        assertTrue(settings.isFinishing());
        assertEquals("201", prefs().getString("KEY_TERMINAL_LOCATION", null));
        // Robolectric does not deliver results between activities by itself, so the settings'
        // result code is handed to main; the pause/resume that follows makes it redraw the shop
        // labels.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        mainController.pause().resume();
        assertEquals("201", text(main, R.id.txt_shop_id));
        assertEquals("梅田店", text(main, R.id.txt_shop_name));
    }

    @Test
    public void cloudLoginRefusesAWrongPasswordAndTheRefusedLicenceKeepsTheMenusShut() {
        // Cloud mode is a boolean preference, so it is written through save() rather than
        // setting().
        save("KEY_CLOUD_MODE", true);
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class).setup());
        // With cloud mode on and no tenant logged in, the business menus start disabled.
        assertBusinessMenusShut(main);

        main.findViewById(R.id.txt_shop_id).performClick();
        LocationTeach teach = open(next(main, LocationTeach.class));
        click(teach, R.id.mBtnTenantchange);
        TenantAdjust tenant = open(next(teach, TenantAdjust.class));
        ((EditText) tenant.findViewById(R.id.edtTenantCode)).setText("99999");
        ((EditText) tenant.findViewById(R.id.edtUserID)).setText("tec");
        ((EditText) tenant.findViewById(R.id.edt_password)).setText("pass9999");
        // ShopServer's Authenticate accepts a login only when the tenant code, user ID and
        // password all match its data, so pass9999 is refused.
        click(tenant, R.id.mBtnOK);
        waitUntil("refusal", 10000, () -> messageShowing("認証が失敗しました。"));
        assertFalse(tenant.isFinishing());
        // A refused login leaves the tenant code unset and TenantAdjust open.
        assertEquals("", prefs().getString("KEY_TENANT_CODE", ""));
        messagesShown();
        ((EditText) tenant.findViewById(R.id.edt_password)).setText("pass1234");
        click(tenant, R.id.mBtnOK);
        waitUntil("login", 10000, tenant::isFinishing);
        // Two Authenticate calls, one for each tap on OK.
        assertEquals(2, server.received("Authenticate").size());
        assertEquals("99999", prefs().getString("KEY_TENANT_CODE", null));
        assertEquals("tec", prefs().getString("KEY_USER_ID", null));

        click(teach, R.id.mBtnOK);
        main = open(next(teach, MainActivity.class));
        // A successful login alone does not enable the business menus.
        assertBusinessMenusShut(main);
        click(main, R.id.btn_sendreceive);
        MasterDataSelectActivity select = open(next(main, MasterDataSelectActivity.class));
        click(select, R.id.btn_get_master_data);
        MasterDataActivity master = open(next(select, MasterDataActivity.class));
        // Receiving all masters first asks for the licence check. The server refuses it, so no
        // master request follows.
        click(master, R.id.btn_allreceive);
        String refused = master.getString(R.string.msg_receivedata_check_license_failure);
        // its OK button ends the app (killProcess, System.exit): the test reads the message and leaves it open
        waitUntil("licence refusal", 10000, () -> messageShowing(refused));
        // The licence check carries the tenant code saved by the login.
        assertEquals("99999", server.received("CheckTerminalAuthentication").get(0).fields.get("tenantCode"));
        assertTrue(server.received("GetLocationMasterRecords").isEmpty());
        assertBusinessMenusShut(main);
    }

    @Test
    public void licenceRefusedAtStartKeepsTheMenusShut() {
        save("KEY_CLOUD_MODE", true);
        setting("KEY_TENANT_CODE", "99999");
        setting("KEY_DATA_TIME_CHECK_AUTHEN", "2024/04/01 09:00:00");   // the licence date of an earlier check
        // Opening the main screen with cloud mode on and a tenant code saved starts the licence
        // check at once, with no tap.
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class).setup());
        String refused = main.getString(R.string.msg_receivedata_check_license_failure);
        // its OK button ends the app (killProcess, System.exit): the test reads the message and leaves it open
        waitUntil("licence refusal", 10000, () -> messageShowing(refused));
        // The date of the earlier check goes to the server as updateDateTime.
        assertEquals("2024/04/01 09:00:00", server.received("CheckTerminalAuthentication").get(0).fields.get("updateDateTime"));
        assertBusinessMenusShut(main);
    }

    /**
     * Checks that the seven business buttons are disabled while settings and send/receive stay
     * enabled; a failure names the button's resource entry.
     */
    private static void assertBusinessMenusShut(MainActivity main) {
        for (int id : new int[]{R.id.btn_inventory, R.id.btn_inventory_simple, R.id.btn_read, R.id.btn_arrival,
                R.id.btn_shipment, R.id.btn_search, R.id.btn_write}) {
            assertFalse(main.getResources().getResourceEntryName(id), main.findViewById(id).isEnabled());
        }
        assertTrue(main.findViewById(R.id.btn_setting).isEnabled());
        assertTrue(main.findViewById(R.id.btn_sendreceive).isEnabled());
    }

    private static void save(String key, boolean value) {
        Util.setBooLeanSharedPreferences(RuntimeEnvironment.getApplication(), "SECTION_RFID", key, value);
    }

    private <T extends android.app.Activity> T open(ActivityController<T> controller) {
        opened.add(controller);
        return controller.get();
    }

    private static void click(android.app.Activity activity, int id) {
        BaseActivity.mLastClickTime = 0;   // the user waits between taps (isFastDoubleClick)
        activity.findViewById(id).performClick();
        settle(50);
    }

    /**
     * Looks at every dialog Robolectric recorded as shown, counting only those still showing.
     * Dialogs without a txt_msg view are skipped before the cast, and the text must match in full.
     */
    private static boolean messageShowing(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.txt_msg) != null
                    && message.equals(((TextView) d.findViewById(R.id.txt_msg)).getText().toString())) {
                return true;
            }
        }
        return false;
    }
}
