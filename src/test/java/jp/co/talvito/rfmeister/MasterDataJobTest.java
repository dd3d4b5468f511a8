/*
 * Tests the master data download reached from the main menu's send/receive button. setUp starts a
 * ShopServer and hands it to atShop. openMasterScreen walks from MainActivity through
 * MasterDataSelectActivity to MasterDataActivity. Each test presses receive-all or
 * receive-selected and waits for the success or error dialog. It then checks the requests the
 * server recorded with their fields, the item rows in the database through DAOItemMaster, the XML
 * files under getSaveFileMaster, and the update dates kept by DAOMasterUpdate. Failures come from
 * stopping the server, from a duplicate item row in the server's data, and from cloud mode with a
 * device id the licence check refuses.
 */
package jp.co.talvito.rfmeister;

import static jp.co.talvito.rfmeister.AppTestSupport.atShop;
import static jp.co.talvito.rfmeister.AppTestSupport.click;
import static jp.co.talvito.rfmeister.AppTestSupport.next;
import static jp.co.talvito.rfmeister.AppTestSupport.prepareHandset;
import static jp.co.talvito.rfmeister.AppTestSupport.waitForDialog;
import static jp.co.talvito.rfmeister.AppTestSupport.setting;
import static jp.co.talvito.rfmeister.AppTestSupport.settle;
import static jp.co.talvito.rfmeister.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.DAOItemMaster;
import jp.co.talvito.rfmeister.data.DAOMasterUpdate;
import jp.co.talvito.rfmeister.data.ItemMasterItems;
import jp.co.talvito.stubs.ShopServer;

/** Main menu → send/receive → master data; all and a chosen subset from the shop server, and where it fails. */
@RunWith(RobolectricTestRunner.class)
public class MasterDataJobTest {

    /**
     * The six XML masters; each name is both a key for DAOMasterUpdate and the file stem that
     * master() reads.
     */
    private static final String[] MASTERS = {"店舗", "カテゴリ", "エリア", "理論在庫", "詳細場所", "システムデータ"};

    private ShopServer server;
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        prepareHandset();
        server = new ShopServer();
        server.start();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // The server must already be started when it is handed to atShop.
        atShop(server);
    }

    @After
    public void tearDown() {
        // A test that stops the server itself sets the field to null so it is not stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void downloadsAllMastersThenAChosenSubset() throws Exception {
        MasterDataActivity screen = openMasterScreen();
        screen.findViewById(R.id.btn_allreceive).performClick();
        // waitForDialog polls until a dialog showing this message appears, since the download runs
        // in the background.
        Dialog done = waitForDialog(screen.getString(R.string.msg_receive_master_success));
        done.getWindow().findViewById(R.id.btn_ok).performClick();   // 「メニューへ」
        // The OK button of the success dialog ends the master screen.
        assertTrue(screen.isFinishing());

        // the item master, paged: one row first, then the rest, then an empty page
        List<String> pages = new ArrayList<>();
        // Each recorded request carries the fields it was sent with; every page must name tenant
        // 99999.
        for (ShopServer.Record r : server.received("GetItemMasterManageRecordsRange")) {
            assertEquals("99999", r.fields.get("tenantCode"));
            pages.add(r.fields.get("startRowNumber") + "/" + r.fields.get("length"));
        }
        // Pages are startRowNumber/length. After one row from row 1, a request from row 2 for up
        // to 100000 returns five rows, so the next starts at row 7 (2 + 5); its empty answer ends
        // the paging.
        assertEquals(List.of("1/1", "2/100000", "7/100000"), pages);
        // Looks an item up by its code, with 0 as the first argument, in the rows stored from the
        // pages above.
        ItemMasterItems item = DAOItemMaster.getItemMaster(app, 0, "4512345000127");
        assertNotNull(item);
        assertEquals("トートバッグ", item.ItemName);
        assertEquals("TB-01", item.ManageCode);
        assertEquals(22, item.Category2);
        assertNotNull(DAOItemMaster.getItemMaster(app, 0, "4912345000019"));

        // the XML masters, where their readers look
        assertTrue(master("店舗").contains("<LocationName>渋谷店</LocationName>"));
        assertTrue(master("カテゴリ").contains("<CategoryName>バッグ・小物</CategoryName>"));
        assertTrue(master("エリア").contains("<AreaName>関西</AreaName>"));
        assertTrue(master("詳細場所").contains("<SubLocationName>バックヤード</SubLocationName>"));
        assertTrue(master("システムデータ").contains("<NewestIosClientVersion>3.7.1</NewestIosClientVersion>"));
        // The stored stock holds location 101's item and no entry for location 102; the request
        // below shows only location 101 was asked for.
        String stock = master("理論在庫");
        assertTrue(stock.contains("<ItemCode>4512345000110</ItemCode>"));
        assertFalse(stock.contains("<LocationCode>102</LocationCode>"));
        assertEquals("101", server.received("GetApartPlaceLogicalStockRecords").get(0).fields.get("locationCode"));

        // update dates in TB_MASTER_UPDATE_DATE, shown in the list of a new visit
        for (String name : MASTERS) {
            // The master's name doubles as the assertion message, so a failure says which master
            // lacks a date.
            assertNotNull(name, DAOMasterUpdate.getMasterLatestUpdate(app, name));
        }
        // The item master's date is kept under its table name rather than a display name.
        String itemDate = DAOMasterUpdate.getMasterLatestUpdate(app, "TB_ITEM_MASTER");
        assertNotNull(itemDate);
        screen = openMasterScreen();
        ListView list = screen.findViewById(R.id.list_records);
        ListAdapter rows = list.getAdapter();
        // Seven rows: the six XML masters plus the item master, which the list shows as 商品.
        assertEquals(7, rows.getCount());
        for (int i = 0; i < rows.getCount(); i++) {
            android.view.View row = rows.getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.txt_master_name)).getText().toString();
            String shown = ((TextView) row.findViewById(R.id.txt_update_date)).getText().toString();
            // The row named 商品 reads its date from the TB_ITEM_MASTER key; every other row reads
            // the date under its own name.
            assertEquals(name, DAOMasterUpdate.getMasterLatestUpdate(app, "商品".equals(name) ? "TB_ITEM_MASTER" : name), shown);
            // The list shows dates as year-month-day hours:minutes.
            assertTrue(name, shown.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        }

        // a chosen subset: カテゴリ and エリア (システムデータ comes along for the version check)
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        screen.findViewById(R.id.btn_selectedreceive).performClick();
        waitForDialog(screen.getString(R.string.msg_receive_master_success));
        // A count of 2 is one request from receive-all plus one from the subset. A count of 1
        // shows a master was not fetched again. The item master stays at the three pages of the
        // first download.
        assertEquals(2, server.received("GetCategoryMasterRecords2").size());
        assertEquals(2, server.received("GetAreaMasterRecords").size());
        assertEquals(2, server.received("GetIosAppInfo").size());
        assertEquals(1, server.received("GetLocationMasterRecords").size());
        assertEquals(1, server.received("GetSubLocationMasterRecords").size());
        assertEquals(3, server.received("GetItemMasterManageRecordsRange").size());
    }

    @Test
    public void aServerThatDoesNotAnswerGivesTheErrorMessage() {
        // Stopped before the screen opens, so every request fails; the null keeps tearDown from
        // stopping it again.
        server.stop();
        server = null;
        MasterDataActivity screen = openMasterScreen();
        screen.findViewById(R.id.btn_allreceive).performClick();
        waitForDialog(screen.getString(R.string.msg_receive_master_error));
        // A failed download writes no XML and records no item master date.
        assertFalse(new File(app.getSaveFileMaster(), "店舗.xml").exists());
        assertEquals(null, DAOMasterUpdate.getMasterLatestUpdate(app, "TB_ITEM_MASTER"));
    }

    @Test
    public void anItemMasterThatCannotBeStoredGivesTheErrorMessage() {
        // the same item code twice: the item master's key refuses the second row
        server.data().items.add(server.data().items.get(0));
        MasterDataActivity screen = openMasterScreen();
        screen.findViewById(R.id.btn_allreceive).performClick();
        waitForDialog(screen.getString(R.string.msg_receive_master_error));
        // The failed insert leaves TB_ITEM_MASTER without an update date, as if nothing had been
        // received.
        assertEquals(null, DAOMasterUpdate.getMasterLatestUpdate(app, "TB_ITEM_MASTER"));
    }

    @Test
    public void cloudModeRefusedByTheLicenceCheckDownloadsNothing() {
        // Cloud mode is a boolean in the SECTION_RFID preferences; the device id set next is what
        // the licence check sends.
        Util.setBooLeanSharedPreferences(app, "SECTION_RFID", "KEY_CLOUD_MODE", true);
        setting("KEY_DEVICE_ID", "ABCDEF0123456789");
        MasterDataActivity screen = openMasterScreen();
        screen.findViewById(R.id.btn_allreceive).performClick();
        // OK on this message ends the app (killProcess, which Robolectric records, and System.exit, which would end
        // the test's JVM): the test stops at the message
        waitForDialog(screen.getString(R.string.msg_receivedata_check_license_failure));
        // The licence check sends the device id as udidCode together with the tenant code.
        ShopServer.Record check = server.received("CheckTerminalAuthentication").get(0);
        assertEquals("ABCDEF0123456789", check.fields.get("udidCode"));
        assertEquals("99999", check.fields.get("tenantCode"));
        // After the refusal no master request follows, neither the paged item master nor the XML
        // masters.
        assertEquals(0, server.received("GetItemMasterManageRecordsRange").size());
        assertEquals(0, server.received("GetLocationMasterRecords").size());
        assertFalse(new File(app.getSaveFileMaster(), "店舗.xml").exists());
    }

    private MasterDataActivity openMasterScreen() {
        // Each step clicks a button and takes the activity it started from the previous one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.btn_sendreceive));
        MasterDataSelectActivity select = next(main, MasterDataSelectActivity.class).get();
        click(select.findViewById(R.id.btn_get_master_data));
        return next(select, MasterDataActivity.class).get();
    }


    private String master(String name) throws Exception {
        // The stored XML is read as UTF-8 so the Japanese element values compare as text.
        return new String(Files.readAllBytes(new File(app.getSaveFileMaster(), name + ".xml").toPath()), StandardCharsets.UTF_8);
    }

}
