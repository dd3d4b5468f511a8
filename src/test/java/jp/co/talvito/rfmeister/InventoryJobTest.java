package jp.co.talvito.rfmeister;

import static jp.co.talvito.rfmeister.AppTestSupport.app;
import static jp.co.talvito.rfmeister.AppTestSupport.openRow;
import static jp.co.talvito.rfmeister.AppTestSupport.read;
import static jp.co.talvito.rfmeister.AppTestSupport.serials;
import static jp.co.talvito.rfmeister.AppTestSupport.text;
import static jp.co.talvito.rfmeister.AppTestSupport.atShop;
import static jp.co.talvito.rfmeister.AppTestSupport.click;
import static jp.co.talvito.rfmeister.AppTestSupport.downloadMasters;
import static jp.co.talvito.rfmeister.AppTestSupport.next;
import static jp.co.talvito.rfmeister.AppTestSupport.prepareHandset;
import static jp.co.talvito.rfmeister.AppTestSupport.setting;
import static jp.co.talvito.rfmeister.AppTestSupport.settle;
import static jp.co.talvito.rfmeister.AppTestSupport.waitForDialog;
import static jp.co.talvito.rfmeister.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.CategoryMasterItems;
import jp.co.talvito.rfmeister.data.LocationMasterItems;
import jp.co.talvito.stubs.ShopServer;
import jp.co.talvito.stubs.StandInReader;

/** Inventory: the count of a sub-location against its book stock from the shop server. */
@RunWith(RobolectricTestRunner.class)
public class InventoryJobTest {

    /**
     * JAN codes of the seeded items. Tags are built from them with ShopServer.sgtin96, and the row
     * assertions pin their management codes: WHITE_M is TS-WH-M, BLACK_L is TS-BK-L, MUG is MG-BL
     * and TOTE is TB-01.
     */
    private static final String WHITE_M = "4912345000019";
    private static final String BLACK_L = "4912345000026";
    private static final String MUG = "4512345000110";
    private static final String TOTE = "4512345000127";
    private static final String TOWEL = "4512345000134";

    /**
     * Built in the constructor so its data can be edited before start() and again mid-test, as the
     * first test does with stock.get(2).
     */
    private final ShopServer server;
    private StandInReader reader;
    /**
     * Stays null until a test builds MainActivity, which tearDown relies on.
     */
    private ActivityController<MainActivity> mainController;

    /**
     * JUnit makes a new instance for each test, so each test starts from fresh server data.
     */
    public InventoryJobTest() throws Exception {
        server = new ShopServer();
    }

    @Before
    public void setUp() throws Exception {
        // the towel is in 売場's book stock too, but hidden from inventories at 渋谷店
        ShopServer.Stock towel = new ShopServer.Stock();
        // Location 101, sub-location 1 are the codes the sent record carries for 売場, so this row
        // sits in 売場's book stock.
        towel.location = 101;
        towel.subLocation = 1;
        towel.itemCode = TOWEL;
        towel.count = 2;
        server.data().stock.add(towel);
        // The server must be running before atShop is given it. The reader is paired only after
        // the handset has been prepared.
        server.start();
        prepareHandset();
        atShop(server);
        reader = StandInReader.pairedUf2200("UF-2200", "00:11:22:AA:BB:CC");
    }

    @After
    public void tearDown() {
        // A test that fails before building MainActivity leaves this null.
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void countWithTagsAndABarcodeThenConfirmSendsItToTheServer() {
        // Mixing lets a barcode scan add to an RFID count, and auto-send makes confirm send at
        // once rather than only save. The power of 25 comes back later as the reader's PWR
        // register.
        flag("KEY_INVENORY_MIX_RFID_BARCODE", true);
        flag("KEY_AUTO_SEND", true);
        setting("KEY_INVENORY_OUT_POWER", "25");
        // Together with sold-check bit 0, this makes the second mug tag (serial bit 37 set, 1L <<
        // 37 | 2 = 137438953474) count as sold, so MG-BL reads 1, not 2.
        setting("INVENTORY_CONFIG_ITEM_CHECK_JANCODE", MUG);
        setting("INVENTORY_CONFIG_ITEM_SOLD_CHECK_BIT", "0");
        // Of the tags added below, only WHITE_M 1 and 2, MUG 1 and TOTE 9 end up counted. The sold
        // mug, the hidden towel and the code outside the item master leave no row.
        for (String epc : epcs(WHITE_M, 1, 2)) {
            reader.addTag(epc);
        }
        reader.addTag(ShopServer.sgtin96(MUG, 7, 1));
        reader.addTag(ShopServer.sgtin96(MUG, 7, 1L << 37 | 2));   // the first serial bit marks it sold
        reader.addTag(ShopServer.sgtin96(TOTE, 7, 9));             // not in 売場's book stock
        reader.addTag(ShopServer.sgtin96(TOWEL, 7, 1));            // hidden
        reader.addTag(ShopServer.sgtin96("4912345000040", 7, 1));  // not in the item master

        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        downloadMasters(mainController.get());
        // the downloaded book stock is a day old; meanwhile a fifth mug came in
        File bookStock = new File(app().getSaveFileMaster(), "理論在庫.xml");
        // Setting the file's date back one day makes the filter treat the book stock as stale and
        // ask before using it.
        assertTrue(bookStock.setLastModified(System.currentTimeMillis() - 24 * 3600 * 1000L));
        // The third stock row is the mug (MG-BL). Its book count on the server rises from 4 (as
        // the third test shows) to 5.
        server.data().stock.get(2).count = 5;

        ActivityController<InventoryFilterActivity> filterController = openFilter();
        choose(filterController.get(), "売場", null);
        click(filterController.get().findViewById(R.id.btn_ok));
        // not the old one: the book stock of 売場 fresh from the server
        waitForDialog("理論在庫が最新ではありませんが、\nよろしいですか？").getWindow().findViewById(R.id.btn_cancel).performClick();
        ActivityController<InventoryActivity> inventoryController = open(filterController, InventoryActivity.class);
        InventoryActivity inventory = inventoryController.get();
        assertEquals("1", server.received("GetApartPlaceLogicalStockRecords").get(1).fields.get("subLocationCode"));
        // Before any read, every row shows 0 / book count. The towel has book stock 2 but no row
        // because it is hidden, and the total 0/10 is 5 + 2 + 3.
        assertEquals("{MG-BL=0 / 5, TS-BK-L=0 / 2, TS-WH-M=0 / 3}", rows(inventory).toString());
        assertEquals("0/10", text(inventory, R.id.txt_inventory_total));
        assertEquals(1, server.received("GetInventoryHideItemRecords").size());

        readField(inventory);
        assertEquals(25, reader.register("PWR"));
        // TB-01 appears with book 0 because the tote was read but is outside 売場's stock. The total
        // goes to 4/10 (2 + 1 + 1 read).
        assertEquals("{MG-BL=1 / 5, TB-01=1 / 0, TS-BK-L=0 / 2, TS-WH-M=2 / 3}", rows(inventory).toString());
        assertEquals("4/10", text(inventory, R.id.txt_inventory_total));

        reader.setBarcode(BLACK_L);
        // One scan of BLACK_L raises the total from 4 to 5, showing barcode counts join the RFID
        // counts in mixed mode.
        waitUntil("barcode counted", 10000, () -> "5/10".equals(text(inventory, R.id.txt_inventory_total)));
        assertEquals("{MG-BL=1 / 5, TB-01=1 / 0, TS-BK-L=1 / 2, TS-WH-M=2 / 3}", rows(inventory).toString());

        click(inventory.findViewById(R.id.btn_confirm));
        waitForDialog("棚卸データを送信します。\nよろしいですか？").getWindow().findViewById(R.id.btn_ok).performClick();
        waitForDialog(inventory.getString(R.string.msg_senddata_success)).getWindow().findViewById(R.id.btn_ok).performClick();
        // With auto-send on, success finishes the inventory screen. Its result then makes the
        // filter finish as well.
        assertTrue(inventory.isFinishing());
        back(inventoryController, filterController);
        assertTrue(filterController.get().isFinishing());

        // One tag record goes out with BizStepCode 2. It holds only the counted EPCs and none of
        // the sold, hidden or unknown ones.
        List<ShopServer.Record> sent = server.received("AddOrgEpcRecords");
        assertEquals(1, sent.size());
        assertEquals("2", sent.get(0).fields.get("BizStepCode"));
        assertEquals("1", sent.get(0).fields.get("SubLocationCode"));
        assertEquals("101", sent.get(0).fields.get("LocationCode"));
        List<String> counted = epcs(WHITE_M, 1, 2);
        counted.add(ShopServer.sgtin96(MUG, 7, 1));
        counted.add(ShopServer.sgtin96(TOTE, 7, 9));
        assertEquals(new HashSet<>(counted), new HashSet<>(sent.get(0).epcs));
        // Barcode counts go as a separate record keyed by JAN.
        List<ShopServer.Record> barcodes = server.received("AddBCInventoryDetailRecords");
        assertEquals(1, barcodes.size());
        assertEquals("{" + BLACK_L + "=1}", barcodes.get(0).itemCounts.toString());
        // An empty data folder shows that nothing stays in the outbox after a successful send.
        assertEquals(0, new File(app().getDataPath()).list().length);
    }

    @Test
    public void suspendedCountResumesFromTheFilterAndWhatAutoSendCannotSendStaysForTheSendScreen() throws Exception {
        // Same flags as the first test, but no output-power or sold-check settings.
        flag("KEY_INVENORY_MIX_RFID_BARCODE", true);
        flag("KEY_AUTO_SEND", true);
        reader.addTag(ShopServer.sgtin96(WHITE_M, 7, 1));
        reader.addTag(ShopServer.sgtin96(BLACK_L, 7, 1));
        // The mug is read but filtered out by category, so it never gets a row.
        reader.addTag(ShopServer.sgtin96(MUG, 7, 1));     // 雑貨, outside the chosen category

        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        downloadMasters(mainController.get());
        ActivityController<InventoryFilterActivity> filterController = openFilter();
        choose(filterController.get(), "売場", "衣料");
        click(filterController.get().findViewById(R.id.btn_ok));
        ActivityController<InventoryActivity> inventoryController = open(filterController, InventoryActivity.class);
        InventoryActivity inventory = inventoryController.get();
        assertEquals("場所：売場　カテゴリ：衣料", text(inventory, R.id.txt_level));
        // Only clothing rows remain, so the book total is 2 + 3 = 5. After two tags and one scan,
        // the total below is 3/5.
        assertEquals("{TS-BK-L=0 / 2, TS-WH-M=0 / 3}", rows(inventory).toString());
        readField(inventory);
        reader.setBarcode(WHITE_M);
        waitUntil("barcode counted", 10000, () -> "3/5".equals(text(inventory, R.id.txt_inventory_total)));
        assertEquals("{TS-BK-L=1 / 2, TS-WH-M=2 / 3}", rows(inventory).toString());

        // suspend: the count so far goes to Inventory/ and InventoryBC/, back to the menu
        click(inventory.findViewById(R.id.btn_suspand));
        waitForDialog("棚卸を一時保存します。\nよろしいですか?").getWindow().findViewById(R.id.btn_ok).performClick();
        waitUntil("suspended", 10000, inventory::isFinishing);
        back(inventoryController, filterController);
        back(filterController, mainController);
        File[] suspended = new File(app().getSaveFileInventory()).listFiles();
        assertEquals(1, suspended.length);
        // A suspend file is named location_sub-location_14-digit stamp_Inventory.txt.
        assertTrue(suspended[0].getName(), suspended[0].getName().matches("101_1_\\d{14}_Inventory\\.txt"));
        // The content is compared after upper-casing and split on the separator the file uses, so
        // letter case of the stored EPCs does not matter.
        assertEquals(new HashSet<>(Arrays.asList(ShopServer.sgtin96(WHITE_M, 7, 1), ShopServer.sgtin96(BLACK_L, 7, 1))),
                new HashSet<>(Arrays.asList(read(suspended[0]).toUpperCase().split("HASNOH"))));
        File[] suspendedBarcodes = new File(app().getSaveFileInventoryBC()).listFiles();
        // Barcode counts are stored as JAN_count followed by the same separator.
        assertEquals(WHITE_M + "_1HASNOH", read(suspendedBarcodes[0]));

        // a suspend of an earlier day is offered for use; used, the count goes on from it
        String old = suspended[0].getName().substring(0, 6) + "20240401090000_Inventory.txt";
        assertTrue(suspended[0].renameTo(new File(suspended[0].getParentFile(), old)));
        filterController = openFilter();
        choose(filterController.get(), "売場", "衣料");
        click(filterController.get().findViewById(R.id.btn_ok));
        waitForDialog("古い一時保存データが存在します。\nデータを使用しますか？\n保存日付：2024年04月01日")
                .getWindow().findViewById(R.id.btn_ok).performClick();
        inventoryController = open(filterController, InventoryActivity.class);
        InventoryActivity resumed = inventoryController.get();
        // Resumed counts equal those at suspend time, including the barcode count.
        assertEquals("{TS-BK-L=1 / 2, TS-WH-M=2 / 3}", rows(resumed).toString());
        assertEquals("3/5", text(resumed, R.id.txt_inventory_total));

        // confirm while the server is down: the outbox keeps the files, the suspend files are gone
        View start = resumed.findViewById(R.id.btn_read_start);
        // The reader must have connected before the server is stopped. After that, confirm's send
        // fails.
        waitUntil("reader connected", 20000, start::isEnabled);
        server.stop();
        click(resumed.findViewById(R.id.btn_confirm));
        waitForDialog("棚卸データを送信します。\nよろしいですか？").getWindow().findViewById(R.id.btn_ok).performClick();
        waitForDialog(resumed.getString(R.string.msg_senddata_failure)).getWindow().findViewById(R.id.btn_ok).performClick();
        back(inventoryController, filterController);
        back(filterController, mainController);
        // After confirm the suspend files are gone even though the send failed. The data goes to
        // the outbox instead.
        assertEquals(0, new File(app().getSaveFileInventory()).list().length);
        assertEquals(0, new File(app().getSaveFileInventoryBC()).list().length);
        TreeMap<String, String> outbox = new TreeMap<>();
        for (File f : new File(app().getDataPath()).listFiles()) {
            assertTrue(f.getName(), f.getName().matches("101_1_\\d{14}_Inventory(BC)?_0\\.txt"));
            // substring(21) drops the 6-character "101_1_", the 14-digit stamp and one underscore,
            // leaving "Inventory_0.txt" or "InventoryBC_0.txt".
            outbox.put(f.getName().substring(21), read(f));
        }
        assertEquals(2, outbox.size());
        assertEquals(new HashSet<>(Arrays.asList(ShopServer.sgtin96(WHITE_M, 7, 1), ShopServer.sgtin96(BLACK_L, 7, 1))),
                new HashSet<>(Arrays.asList(outbox.get("Inventory_0.txt").split("\n"))));
        // Outbox barcode files hold JAN_count lines with no separator, unlike the suspend file.
        assertEquals(WHITE_M + "_1", outbox.get("InventoryBC_0.txt"));

        // back on line, the send screen lists and sends them
        server.start();
        // Sets the service URL again after the server restarts, so the app sends to it.
        setting("KEY_SERVICE_URL", server.url());
        click(mainController.get().findViewById(R.id.btn_sendreceive));
        ActivityController<MasterDataSelectActivity> selectController = open(mainController, MasterDataSelectActivity.class);
        click(selectController.get().findViewById(R.id.btn_send_data));
        ActivityController<SendDataActivity> sendController = open(selectController, SendDataActivity.class);
        SendDataActivity send = sendController.get();
        ListView list = send.findViewById(R.id.list_records);
        TreeMap<String, String> listed = new TreeMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            listed.put(text(row, R.id.txt_business), text(row, R.id.txt_quantity));
        }
        // Rows are keyed by business name: the tag file lists 2 EPCs and the barcode file 1 line.
        assertEquals("{B 棚卸=1, 棚卸=2}", listed.toString());
        click(send.findViewById(R.id.btn_allsend));
        // Both records can arrive in either order, so the wait checks both counts.
        waitUntil("sent", 10000, () -> server.received("AddBCInventoryDetailRecords").size() == 1
                && server.received("AddOrgEpcRecords").size() == 1);
        assertEquals("2", server.received("AddOrgEpcRecords").get(0).fields.get("BizStepCode"));
        assertEquals(2, server.received("AddOrgEpcRecords").get(0).epcs.size());
        assertEquals("{" + WHITE_M + "=1}", server.received("AddBCInventoryDetailRecords").get(0).itemCounts.toString());
        click(send.findViewById(R.id.btn_back));
        back(sendController, selectController);
        // back insists the screen is finishing, so the select screen is finished by hand first.
        selectController.get().finish();
        back(selectController, mainController);
    }

    @Test
    public void anItemsDetailShowsItsSerialsAndItsSearchCountsAFoundTagIntoTheInventory() throws Exception {
        // No flags are set here, so confirm saves to the outbox instead of sending.
        for (String epc : epcs(WHITE_M, 1, 2)) {
            reader.addTag(epc);
        }
        reader.addTag(ShopServer.sgtin96(TOTE, 7, 9));
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        downloadMasters(mainController.get());
        ActivityController<InventoryFilterActivity> filterController = openFilter();
        choose(filterController.get(), "売場", null);
        click(filterController.get().findViewById(R.id.btn_ok));
        ActivityController<InventoryActivity> inventoryController = open(filterController, InventoryActivity.class);
        InventoryActivity inventory = inventoryController.get();
        readField(inventory);
        // MG-BL shows its unchanged book count of 4 here. The total read is 3.
        assertEquals("{MG-BL=0 / 4, TB-01=1 / 0, TS-BK-L=0 / 2, TS-WH-M=2 / 3}", rows(inventory).toString());

        openRow(inventory, "TS-WH-M");
        ActivityController<InventoryItemDetailActivity> detailController = open(inventoryController, InventoryItemDetailActivity.class);
        InventoryItemDetailActivity detail = detailController.get();
        assertEquals(WHITE_M, text(detail, R.id.txt_item_code));
        assertEquals("Tシャツ 白 M", text(detail, R.id.txt_item_name));
        assertEquals("TS-WH-M", text(detail, R.id.txt_management_code));
        assertEquals("衣料", text(detail, R.id.txt_category1));
        assertEquals("トップス", text(detail, R.id.txt_category2));
        assertEquals("2", text(detail, R.id.txt_serial_read));
        assertEquals("3", text(detail, R.id.txt_serial_total));
        // The detail lists serials 1 and 2 read of 3 in book stock.
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), serials(detail));

        // the third one turns up: the search (inventory mode) finds it and counts it
        reader.addTag(ShopServer.sgtin96(WHITE_M, 7, 3));
        click(detail.findViewById(R.id.btn_search));
        ActivityController<SearchActivity> searchController = open(detailController, SearchActivity.class);
        SearchActivity search = searchController.get();
        View start = search.findViewById(R.id.btn_search_start);
        waitUntil("reader connected", 20000, start::isEnabled);
        click(start);
        // The search shows the found tag's serial, and in inventory mode it adds it to the count.
        waitUntil("tag found", 20000, () -> "3".equals(text(search, R.id.search_serial_no)));
        click(search.findViewById(R.id.btn_search_stop));
        // Back becomes enabled only once the search has stopped.
        waitUntil("search stopped", 10000, () -> search.findViewById(R.id.btn_back).isEnabled());
        click(search.findViewById(R.id.btn_back));
        waitUntil("search left", 10000, search::isFinishing);
        back(searchController, detailController);
        assertEquals("3", text(detail, R.id.txt_serial_read));
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), serials(detail));
        click(detail.findViewById(R.id.btn_back));
        back(detailController, inventoryController);
        // TS-WH-M is now complete, and the total is 4/9 (3 + 1 read, 4 + 2 + 3 book).
        assertEquals("{MG-BL=0 / 4, TB-01=1 / 0, TS-BK-L=0 / 2, TS-WH-M=3 / 3}", rows(inventory).toString());
        assertEquals("4/9", text(inventory, R.id.txt_inventory_total));

        // the tote's detail resets its unsent read: outside the book stock, it leaves the list
        openRow(inventory, "TB-01");
        detailController = open(inventoryController, InventoryItemDetailActivity.class);
        // Reset clears the item's reads that have not been sent yet. With book stock 0, the TB-01
        // row then leaves the list.
        click(detailController.get().findViewById(R.id.btn_reset));
        waitForDialog(inventory.getString(R.string.warn_inventory_reset_count2)).getWindow().findViewById(R.id.btn_ok).performClick();
        // Lets the reset finish before the read count is checked.
        settle(50);
        assertEquals("0", text(detailController.get(), R.id.txt_serial_read));
        click(detailController.get().findViewById(R.id.btn_back));
        back(detailController, inventoryController);
        assertEquals("{MG-BL=0 / 4, TS-BK-L=0 / 2, TS-WH-M=3 / 3}", rows(inventory).toString());
        // Losing the tote's one read drops the total to 3/9.
        assertEquals("3/9", text(inventory, R.id.txt_inventory_total));

        click(inventory.findViewById(R.id.btn_confirm));
        // With auto-send off, confirm asks to save rather than send.
        waitForDialog("棚卸データを保存します。\nよろしいですか？").getWindow().findViewById(R.id.btn_ok).performClick();
        waitForDialog("保存しました。").getWindow().findViewById(R.id.btn_ok).performClick();
        back(inventoryController, filterController);
        File[] outbox = new File(app().getDataPath()).listFiles();
        assertEquals(1, outbox.length);
        // The single outbox file lists the three white shirts one per line. The reset tote is not
        // in it.
        assertEquals(new HashSet<>(epcs(WHITE_M, 1, 2, 3)), new HashSet<>(Arrays.asList(read(outbox[0]).split("\n"))));
    }

    private static void flag(String key, boolean value) {
        // Stores a boolean setting under the "SECTION_RFID" section of the app's shared
        // preferences.
        Util.setBooLeanSharedPreferences(RuntimeEnvironment.getApplication(), "SECTION_RFID", key, value);
    }

    private ActivityController<InventoryFilterActivity> openFilter() {
        click(mainController.get().findViewById(R.id.btn_inventory));
        ActivityController<InventoryFilterActivity> filter = open(mainController, InventoryFilterActivity.class);
        // choose uses the spinners, so this waits until the filter screen has set
        // mSpinLocationCode.
        waitUntil("filter ready", 10000, () -> filter.get().mSpinLocationCode != null);
        return filter;
    }

    /** the user picks the sub-location and (when not null) the category of level 1 by their names */
    private static void choose(InventoryFilterActivity filter, String subLocation, String category) {
        Spinner floor = filter.findViewById(R.id.spin_floor);
        // Every name match is selected, so with duplicate names the last one wins. With no match
        // the selection stays as it was.
        for (int i = 0; i < floor.getCount(); i++) {
            if (subLocation.equals(((LocationMasterItems) floor.getItemAtPosition(i)).getLocationName())) {
                floor.setSelection(i);
            }
        }
        // Gives the selection handler time to run before the category spinners are touched.
        settle(50);
        if (category != null) {
            Spinner level = filter.findViewById(R.id.spin_category_num);
            // Level goes first because the name spinner is filled for the chosen level.
            level.setSelection(1);
            settle(50);
            Spinner name = filter.findViewById(R.id.spin_category_name);
            for (int i = 0; i < name.getCount(); i++) {
                if (category.equals(((CategoryMasterItems) name.getItemAtPosition(i)).getCategoryName())) {
                    name.setSelection(i);
                }
            }
            settle(50);
        }
    }

    /** the reader connects (start button enabled), the user reads and stops */
    private static void readField(Activity screen) {
        View start = screen.findViewById(R.id.btn_read_start);
        // The start button stays disabled until the reader has connected, which can take a while.
        waitUntil("reader connected", 20000, start::isEnabled);
        click(start);
        // The reader scans for 1.5 seconds of looper time.
        settle(1500);
        click(screen.findViewById(R.id.btn_read_stop));
        // Start is hidden while reading, so its return to visible means the stop has finished.
        waitUntil("reading stopped", 10000, () -> start.getVisibility() == View.VISIBLE);
    }

    /** the screen has finished: Android ends it and hands its result to the screen below, which comes back */
    private static void back(ActivityController<? extends Activity> finished, ActivityController<? extends Activity> below) {
        Activity activity = finished.get();
        assertTrue(activity.getClass().getSimpleName() + " finished", activity.isFinishing());
        finished.pause().stop().destroy();
        // Delivers the finished screen's result code and data to the screen below, as Android
        // would.
        shadowOf(below.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // A screen that finished on that result, such as the filter after a sent inventory, is not
        // restarted. The caller then calls back again for it.
        if (!below.get().isFinishing()) {
            below.restart().resume();
        }
    }

    /** the screen the last tap started comes up over the given one, which goes to the background */
    private static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Class<T> expected) {
        // Waits up to 20 s for the last tap to start an activity before pausing and stopping the
        // current one.
        waitUntil(expected.getSimpleName() + " started", 20000, () -> shadowOf(from.get()).peekNextStartedActivity() != null);
        from.pause().stop();
        return next(from.get(), expected);
    }

    /** manage code → read / book count, as the list rows show them */
    private static TreeMap<String, String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.list_records);
        // A TreeMap sorts rows by management code, so toString is stable. A repeated code would
        // overwrite its earlier row.
        TreeMap<String, String> rows = new TreeMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(text(row, R.id.txt_manage_code), text(row, R.id.txt_stock_count));
        }
        return rows;
    }

    private static List<String> epcs(String jan, long... serials) {
        // Returns a mutable list, which the first test extends with more EPCs.
        List<String> epcs = new ArrayList<>();
        for (long serial : serials) {
            epcs.add(ShopServer.sgtin96(jan, 7, serial));
        }
        return epcs;
    }
}
