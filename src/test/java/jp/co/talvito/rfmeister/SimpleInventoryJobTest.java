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
import static jp.co.talvito.rfmeister.AppTestSupport.settle;
import static jp.co.talvito.rfmeister.AppTestSupport.waitForDialog;
import static jp.co.talvito.rfmeister.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Set;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.talvito.rfmeister.data.LocationMasterItems;
import jp.co.talvito.stubs.ShopServer;
import jp.co.talvito.stubs.StandInReader;

/** Simple inventory: stock data read from the field, then a later field counted against it. */
@RunWith(RobolectricTestRunner.class)
public class SimpleInventoryJobTest {

    private static final String WHITE_M = "4912345000019";
    private static final String BLACK_L = "4912345000026";
    private static final String MUG = "4512345000110";
    private static final String TOTE = "4512345000127";

    private final ShopServer server;
    private StandInReader reader;
    /**
     * Only the main screen's controller is kept in a field, so tearDown ends just that one; the
     * screens above it are destroyed through back().
     */
    private ActivityController<MainActivity> mainController;

    public SimpleInventoryJobTest() throws Exception {
        server = new ShopServer();
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        prepareHandset();
        atShop(server);
        reader = StandInReader.pairedUf2200("UF-2200", "00:11:22:AA:BB:CC");
    }

    @After
    public void tearDown() {
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void stockDataReadFromTheFieldThenALaterFieldShowsTheShortItems() throws Exception {
        // The first field holds six tags: three white M, two black L and one mug, giving total
        // "6".
        for (String epc : epcs(WHITE_M, 1, 2, 3)) {
            reader.addTag(epc);
        }
        for (String epc : epcs(BLACK_L, 1, 2)) {
            reader.addTag(epc);
        }
        reader.addTag(ShopServer.sgtin96(MUG, 7, 1));

        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        downloadMasters(main);

        // the stock data of 売場
        ActivityController<SimpleInventoryMenuActivity> menuController = openMenu(main);
        SimpleInventoryMenuActivity menu = menuController.get();
        click(menu.findViewById(R.id.btn_stockdata));
        ActivityController<SimpleInventorySelectActivity> selectController = open(menuController, SimpleInventorySelectActivity.class);
        // chooseSubLocation returns the select screen so the OK click can follow directly.
        SimpleInventorySelectActivity select = chooseSubLocation(selectController.get(), "売場");
        click(select.findViewById(R.id.btn_ok));
        ActivityController<SimpleInventoryCreateDataInventory> createController = open(selectController, SimpleInventoryCreateDataInventory.class);
        SimpleInventoryCreateDataInventory create = createController.get();
        assertEquals("場所：売場", text(create, R.id.txt_level));
        readField(create, "6");
        // TreeMap keeps rows sorted by manage code, so the map's string form is stable whatever
        // order the list shows.
        assertEquals("{MG-BL=1, TS-BK-L=2, TS-WH-M=3}", rows(create).toString());

        // a row: the item and its serials
        openRow(create, "TS-WH-M");
        ActivityController<SimpleInventoryItemDetailActivity> detailController = open(createController, SimpleInventoryItemDetailActivity.class);
        SimpleInventoryItemDetailActivity detail = detailController.get();
        assertEquals(WHITE_M, text(detail, R.id.txt_item_code));
        assertEquals("Tシャツ 白 M", text(detail, R.id.txt_item_name));
        assertEquals("3", text(detail, R.id.txt_serial_read));
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), serials(detail));
        click(detail.findViewById(R.id.btn_back));
        back(detailController, createController);

        // confirm saves the stock data and leaves for the main menu
        click(create.findViewById(R.id.btn_confirm));
        // Confirming saves the stock data; after OK the create screen finishes and each screen
        // below is finished through its result.
        waitForDialog("保存しました。").getWindow().findViewById(R.id.btn_ok).performClick();
        back(createController, selectController);
        back(selectController, menuController);
        back(menuController, mainController);
        File[] stock = new File(app().getSaveFileSimpleInventory()).listFiles();
        assertEquals(1, stock.length);
        // One stock file, named for store 101, a 14-digit stamp and "Stock-Read_0".
        assertTrue(stock[0].getName(), stock[0].getName().matches("101_1_\\d{14}_Stock-Read_0\\.txt"));
        Set<String> stockEpcs = new HashSet<>(epcs(WHITE_M, 1, 2, 3));
        stockEpcs.addAll(epcs(BLACK_L, 1, 2));
        stockEpcs.add(ShopServer.sgtin96(MUG, 7, 1));
        // The file text, uppercased and split on that marker, has to give exactly the six EPCs
        // read.
        assertEquals(stockEpcs, new HashSet<>(Arrays.asList(read(stock[0]).toUpperCase().split("HASNOH"))));

        // later: a white M and both black Ls are gone, a tote and a second mug are new
        reader.removeTag(ShopServer.sgtin96(WHITE_M, 7, 3));
        // After this, from the stock only white M 1 and 2 and mug 1 remain on the reader; the tote
        // and mug 2 are added outside the stock.
        for (String epc : epcs(BLACK_L, 1, 2)) {
            reader.removeTag(epc);
        }
        reader.addTag(ShopServer.sgtin96(TOTE, 7, 9));
        reader.addTag(ShopServer.sgtin96(MUG, 7, 2));

        menuController = openMenu(main);
        menu = menuController.get();
        click(menu.findViewById(R.id.btn_simpleinventory));
        selectController = open(menuController, SimpleInventorySelectActivity.class);
        select = selectController.get();
        // With the default choice no stock file matches, so OK stays disabled until 売場 is chosen.
        assertEquals("在庫データがありません", text(select, R.id.txt_file_name));   // 全て: no stock data there
        assertFalse(select.findViewById(R.id.btn_ok).isEnabled());
        chooseSubLocation(select, "売場");
        // The file label starts with the first four of the 14 stamp digits, which sit at
        // characters 6 to 9 of the name after "101_1_"; the prefix plus four digits and "/" is 16
        // characters.
        assertEquals("在庫データ作成日時: " + stock[0].getName().substring(6, 10) + "/", text(select, R.id.txt_file_name).substring(0, 16));
        click(select.findViewById(R.id.btn_ok));
        ActivityController<SimpleInventoryReadActivity> readController = open(selectController, SimpleInventoryReadActivity.class);
        SimpleInventoryReadActivity inventory = readController.get();
        // Before reading, every stock item shows 0 against its stock count, totalling 0/6.
        assertEquals("0/6", text(inventory, R.id.txt_inventory_total));
        assertEquals("{MG-BL=0 / 1, TS-BK-L=0 / 2, TS-WH-M=0 / 3}", rows(inventory).toString());
        readField(inventory, "3/6");
        // only the stock data's tags count: the new tote and mug are not taken in
        assertEquals("3/6", text(inventory, R.id.txt_inventory_total));
        assertEquals("{MG-BL=1 / 1, TS-BK-L=0 / 2, TS-WH-M=2 / 3}", rows(inventory).toString());
        // After this button the list shows only items below their stock count; MG-BL at 1 / 1
        // drops out.
        click(inventory.findViewById(R.id.btn_show_all));   // the items still short
        assertEquals("{TS-BK-L=0 / 2, TS-WH-M=2 / 3}", rows(inventory).toString());

        openRow(inventory, "TS-WH-M");
        ActivityController<SimpleInventoryItemDetailReadActivity> detailReadController = open(readController, SimpleInventoryItemDetailReadActivity.class);
        SimpleInventoryItemDetailReadActivity detailRead = detailReadController.get();
        assertEquals("Tシャツ 白 M", text(detailRead, R.id.txt_item_name));
        assertEquals("2", text(detailRead, R.id.txt_serial_read));
        // Only the serials still present and in the stock are shown: 3 was removed.
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), serials(detailRead));
        click(detailRead.findViewById(R.id.btn_back));
        back(detailReadController, readController);

        // suspend keeps the count made so far
        click(inventory.findViewById(R.id.btn_suspand));
        waitForDialog("簡易棚卸を一時保存します。\nよろしいですか?").getWindow().findViewById(R.id.btn_ok).performClick();
        // Saving happens before the screen finishes, so the wait is on isFinishing rather than on
        // a dialog.
        waitUntil("saved", 10000, inventory::isFinishing);
        back(readController, selectController);
        back(selectController, menuController);
        back(menuController, mainController);
        File[] counted = new File(app().getSaveFileSimpleInventoryRead()).listFiles();
        assertEquals(1, counted.length);
        // The suspended count is kept as a "Simpl-Inventory" file holding the three EPCs counted
        // so far.
        assertTrue(counted[0].getName(), counted[0].getName().matches("101_1_\\d{14}_Simpl-Inventory\\.txt"));
        Set<String> countedEpcs = new HashSet<>(epcs(WHITE_M, 1, 2));
        countedEpcs.add(ShopServer.sgtin96(MUG, 7, 1));
        assertEquals(countedEpcs, new HashSet<>(Arrays.asList(read(counted[0]).toUpperCase().split("HASNOH"))));

        // back at the same place the count goes on from there; confirm ends it and drops the kept count
        menuController = openMenu(main);
        // Reopening the same sub-location reloads the suspended count, so the total starts at 3/6
        // instead of 0/6.
        click(menuController.get().findViewById(R.id.btn_simpleinventory));
        selectController = open(menuController, SimpleInventorySelectActivity.class);
        click(chooseSubLocation(selectController.get(), "売場").findViewById(R.id.btn_ok));
        readController = open(selectController, SimpleInventoryReadActivity.class);
        inventory = readController.get();
        assertEquals("3/6", text(inventory, R.id.txt_inventory_total));
        assertEquals("{MG-BL=1 / 1, TS-BK-L=0 / 2, TS-WH-M=2 / 3}", rows(inventory).toString());
        waitUntil("reader connected", 20000, inventory.findViewById(R.id.btn_read_start)::isEnabled);
        click(inventory.findViewById(R.id.btn_confirm));
        // Confirming this count keeps no count data: the suspended file is deleted while the stock
        // file stays.
        waitForDialog("簡易棚卸を終了します。\nデータは保存されません。").getWindow().findViewById(R.id.btn_ok).performClick();
        back(readController, selectController);
        back(selectController, menuController);
        back(menuController, mainController);
        assertEquals(0, new File(app().getSaveFileSimpleInventoryRead()).listFiles().length);
        assertEquals(1, new File(app().getSaveFileSimpleInventory()).listFiles().length);
    }

    /** the screen has finished: Android ends it and hands its result to the screen below, which comes back */
    private static void back(ActivityController<? extends Activity> finished, ActivityController<? extends Activity> below) {
        Activity activity = finished.get();
        // The screen must already be finishing by its own action; this helper only carries out
        // what Android would do next.
        assertTrue(activity.getClass().getSimpleName() + " finished", activity.isFinishing());
        finished.pause().stop().destroy();
        // Passes result code and result intent so the screen below can react; a screen that
        // finishes on that result is not resumed.
        shadowOf(below.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        if (!below.get().isFinishing()) {
            below.restart().resume();
        }
    }

    /** main menu → simple inventory menu (the main screen goes to the background) */
    private ActivityController<SimpleInventoryMenuActivity> openMenu(MainActivity main) {
        click(main.findViewById(R.id.btn_inventory_simple));
        // Uses the main controller, so the main screen is paused and stopped before the menu
        // opens.
        return open(mainController, SimpleInventoryMenuActivity.class);
    }

    /** the screen the last tap started comes up over the given one, which goes to the background */
    private static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Class<T> expected) {
        // The screen below is stopped before next() looks up the started activity, unlike the
        // pause, open, stop order in the shipment test.
        from.pause().stop();
        return next(from.get(), expected);
    }

    private static SimpleInventorySelectActivity chooseSubLocation(SimpleInventorySelectActivity select, String name) {
        Spinner spinner = select.findViewById(R.id.spin_floor);
        // Every item whose name matches is selected in turn, so the last match wins; with no match
        // the selection stays as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(((LocationMasterItems) spinner.getItemAtPosition(i)).getLocationName())) {
                spinner.setSelection(i);
            }
        }
        // Gives the selection time to update the screen, e.g. the stock file label.
        settle(50);
        return select;
    }

    /** the reader connects (start button enabled), the user reads until the total shows this, a moment more, and stops */
    private static void readField(Activity screen, String total) {
        View start = screen.findViewById(R.id.btn_read_start);
        waitUntil("reader connected", 20000, start::isEnabled);
        click(start);
        waitUntil("total " + total, 10000, () -> total.equals(text(screen, R.id.txt_inventory_total)));
        // Keeps reading a moment after the total is reached, so an extra tag that wrongly counts
        // would still change the total before stopping.
        settle(500);
        click(screen.findViewById(R.id.btn_read_stop));
        // Reading counts as stopped once the start button is visible again.
        waitUntil("reading stopped", 10000, () -> start.getVisibility() == View.VISIBLE);
    }

    /** manage code → count, as the list rows show them */
    private static TreeMap<String, String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.list_records);
        TreeMap<String, String> rows = new TreeMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A second row with the same manage code would overwrite the first in the map.
            rows.put(text(row, R.id.txt_manage_code), text(row, R.id.txt_stock_count));
        }
        return rows;
    }

    private static List<String> epcs(String jan, long... serials) {
        List<String> epcs = new ArrayList<>();
        for (long serial : serials) {
            // Builds one SGTIN-96 EPC per serial for the given item code with the same fixed
            // second argument as the other tags.
            epcs.add(ShopServer.sgtin96(jan, 7, serial));
        }
        return epcs;
    }
}
