package jp.co.talvito.rfmeister;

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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.LocationMasterItems;
import jp.co.talvito.stubs.ShopServer;
import jp.co.talvito.stubs.StandInReader;

/** Shipment from store 101: by item to a store chosen by area, by SSCC container to a store found by name. */
@RunWith(RobolectricTestRunner.class)
public class ShipmentJobTest {

    private static final String WHITE_SHIRT = "4912345000019";   // TS-WH-M
    private static final String MUG = "4512345000110";           // MG-BL
    /**
     * Because this tag matches no master row, the expected read totals ("3" by item, "2" in the
     * container) leave it out.
     */
    private static final String UNKNOWN = "4912345000040";       // in no master: stays out, KEY_SHIPMENT_CHECK_ITEM_MASTER is on by default
    /**
     * Matched exactly by waitForDialog, so the embedded line breaks must stay as the screens show
     * them.
     */
    private static final String CONFIRM = "移動出荷を確定し、\nデータを送信します。\nよろしいですか？";

    private final ShopServer server;
    /**
     * Every controller handed out by open(), in opening order; tearDown walks it backwards so the
     * newest screen ends first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Controllers already paused and stopped by forward() and not resumed since; tearDown only
     * destroys these instead of pausing and stopping them again.
     */
    private final Set<ActivityController<?>> stopped = new HashSet<>();
    private StandInReader reader;

    public ShipmentJobTest() throws Exception {
        server = new ShopServer();
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        prepareHandset();
        atShop(server);
        // With auto-send on, confirming sends at once, which is why the data directory is expected
        // to be empty afterwards.
        save("KEY_AUTO_SEND", true);
        reader = StandInReader.pairedUf2200("UF-2200", "00:11:22:AA:BB:CC");
    }

    @After
    public void tearDown() {
        // Reverse order ends screens from the top of the stack down to the main screen.
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> c = opened.get(i);
            if (stopped.contains(c)) {
                c.destroy();
            } else if (!c.get().isDestroyed()) {
                // A screen that is neither stopped nor already destroyed is still resumed, so it
                // goes through the full pause, stop and destroy sequence.
                c.pause().stop().destroy();
            }
        }
        server.stop();
    }

    @Test
    public void byItemToAStoreChosenByAreaIsSentAndBecomesThatStoresArrival() {
        // Three known tags: two serials of one item and one of another, giving rows "TS-WH-M 2"
        // and "MG-BL 1".
        String[] epcs = {ShopServer.sgtin96(WHITE_SHIRT, 7, 11), ShopServer.sgtin96(WHITE_SHIRT, 7, 12), ShopServer.sgtin96(MUG, 7, 21)};
        for (String epc : epcs) {
            reader.addTag(epc);
        }
        reader.addTag(ShopServer.sgtin96(UNKNOWN, 7, 13));
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class).setup());
        downloadMasters(main);

        click(main.findViewById(R.id.btn_shipment));
        ShippingEncloseActivity enclose = forward(main, ShippingEncloseActivity.class);
        click(enclose.findViewById(R.id.btn_shipment_each));
        ShippingSelect select = forward(enclose, ShippingSelect.class);
        ((Spinner) select.findViewById(R.id.spinArena)).setSelection(1);   // 関東
        // Gives the area selection time to take effect before the store list is checked.
        settle(50);
        touch(select.findViewById(R.id.spinLocation2));
        Spinner stores = select.findViewById(R.id.spinLocation);
        // Only the two stores of the chosen area are listed; selecting index 1 picks 新宿店, which
        // the sent record shows as location 102.
        assertEquals(Arrays.asList("渋谷店", "新宿店"), names(stores));
        stores.setSelection(1);
        settle(50);
        click(select.findViewById(R.id.btn_ok));

        ShippingRead read = forward(select, ShippingRead.class);
        assertEquals("新宿店", text(read, R.id.txt_target));
        readAll(read, "3");
        ListView items = read.findViewById(R.id.list_records);
        // Rows are compared as a set because the list order is not part of what is checked; the
        // next line finds which row holds the shirt.
        assertEquals(new HashSet<>(Arrays.asList("TS-WH-M 2", "MG-BL 1")), new HashSet<>(Arrays.asList(rowText(items, 0), rowText(items, 1))));
        int shirtRow = rowText(items, 0).startsWith("TS-WH-M") ? 0 : 1;
        // row() waits for the laid-out child, since a click needs a real view; rowText reads
        // through the adapter instead and needs no layout.
        click(row(items, shirtRow).findViewById(R.id.ll_next));
        ShippingItemDetailActivity detail = forward(read, ShippingItemDetailActivity.class);
        assertEquals(WHITE_SHIRT, text(detail, R.id.txt_item_code));
        assertEquals("Tシャツ 白 M", text(detail, R.id.txt_item_name));
        assertEquals("2", text(detail, R.id.txt_serial_read));
        ListView serials = detail.findViewById(R.id.lbl_serial_records);
        assertEquals(new HashSet<>(Arrays.asList("11", "12")), new HashSet<>(Arrays.asList(
                text(serials.getAdapter().getView(0, null, serials), R.id.txt_serial), text(serials.getAdapter().getView(1, null, serials), R.id.txt_serial))));
        click(detail.findViewById(R.id.btn_back));
        assertTrue(detail.isFinishing());
        // Returning from the detail screen resumes the read screen, after which the reader has to
        // link again before the start button is enabled.
        back(read);
        waitUntil("reader linked again", 15000, read.findViewById(R.id.btn_read_start)::isEnabled);

        click(read.findViewById(R.id.btn_confirm));
        waitForDialog(CONFIRM).getWindow().findViewById(R.id.btn_ok).performClick();
        waitForDialog(read.getString(R.string.msg_senddata_success)).getWindow().findViewById(R.id.btn_ok).performClick();
        backToMenu(read, select, enclose);
        // The data directory must hold no files, showing the records went to the server instead of
        // being kept on the handset.
        assertEquals(0, new File(((MainApplication) RuntimeEnvironment.getApplication()).getDataPath()).list().length);   // sent, not kept
        ShopServer.Record sent = server.received("AddShipmentRecords").get(0);
        assertEquals("101", sent.fields.get("LocationCode"));
        assertEquals("102", sent.fields.get("shipmentTargetLocationCode"));
        // All three read EPCs are sent, uppercased; the unknown tag is not among them.
        assertEquals(upper(epcs), new HashSet<>(sent.epcs));

        // store 102 now has it among its arrivals (GetArrivalList, arrival EPC list)
        ShopServer.Shipment arrival = server.data().shipments.get(server.data().shipments.size() - 1);
        // The last shipment stored by the server links store 101 to 102 with the same EPCs, so it
        // shows up as that store's arrival.
        assertEquals(101, arrival.from);
        assertEquals(102, arrival.to);
        assertEquals(upper(epcs), new HashSet<>(arrival.epcs));
    }

    @Test
    public void byContainerFoundByStoreNameSendsTheSsccWithItsItems() {
        // Two containers with serial references 123 and 124 are on the reader; only the first is
        // opened and sent.
        String box = sscc96(2, "4912345", 123);
        String otherBox = sscc96(2, "4912345", 124);
        String[] packed = {ShopServer.sgtin96(MUG, 7, 31), ShopServer.sgtin96(WHITE_SHIRT, 7, 32)};
        reader.addTag(box);
        reader.addTag(otherBox);
        for (String epc : packed) {
            reader.addTag(epc);
        }
        reader.addTag(ShopServer.sgtin96(UNKNOWN, 7, 33));
        // With this set, the container button leads to the store search screen rather than a store
        // picker.
        save("KEY_SEARCH_TYPE_SHIPPING", true);
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class).setup());
        downloadMasters(main);

        click(main.findViewById(R.id.btn_shipment));
        ShippingEncloseActivity enclose = forward(main, ShippingEncloseActivity.class);
        click(enclose.findViewById(R.id.btn_shipment_box));
        ShippingSeach search = forward(enclose, ShippingSeach.class);
        ((RadioButton) search.findViewById(R.id.btn_item_name)).setChecked(true);
        ((EditText) search.findViewById(R.id.edt_code)).setText("田");
        // The name search for "田" matches exactly one store, 梅田店 (code 201, area 関西).
        click(search.findViewById(R.id.btn_ok));
        ShippingSearchList found = forward(search, ShippingSearchList.class);
        ListView stores = found.findViewById(R.id.list_records);
        assertEquals(1, stores.getAdapter().getCount());
        View store = row(stores, 0);
        assertEquals("201 梅田店 関西", text(store, R.id.txt_location_code) + " " + text(store, R.id.txt_location_name) + " " + text(store, R.id.txt_area_name));
        stores.performItemClick(store, 0, 0);

        // the container screen reads only SSCC-96 tags: the filter on the header 0x31 is in the reader
        ShippingReadSSCC containers = forward(found, ShippingReadSSCC.class);
        assertEquals("梅田店", text(containers, R.id.txt_target));
        View start = containers.findViewById(R.id.btn_read_start);
        // The screen links the reader after it opens, so starting before the button is enabled
        // would do nothing.
        waitUntil("reader linked", 15000, start::isEnabled);
        click(start);
        ListView boxes = containers.findViewById(R.id.list_records);
        // Exactly two rows: both containers, with no SGTIN tags, since the reader is filtering on
        // the SSCC header.
        waitUntil("containers read", 10000, () -> boxes.getAdapter().getCount() == 2);
        // While reading, the filter bit in PI1 is set, S11 asks for 8 bits from bit 32 of the EPC
        // bank (32 << 8 | 8 = 8200), and the top byte of P20 is 0x31.
        assertEquals(0x40000000L, reader.register("PI1") & 0x40000000L);
        assertEquals(32 << 8 | 8, reader.register("S11") & 0xFFFFFF);   // 8 bits from bit 32 of the EPC bank
        assertEquals(0x31, reader.register("P20") >>> 24);
        click(containers.findViewById(R.id.btn_read_stop));
        waitUntil("reading stopped", 5000, start::isShown);
        // Stopping has to clear the filter bit again, otherwise later reads on other screens would
        // see only SSCC tags.
        waitUntil("filter released", 5000, () -> (reader.register("PI1") & 0x40000000L) == 0);
        // The list order is not fixed, so the row with manage code 0000000123 (the box) is looked
        // up and the other row must be 124.
        int boxRow = "0000000123".equals(rowManageCode(boxes, 0)) ? 0 : 1;
        assertEquals("0000000124", rowManageCode(boxes, 1 - boxRow));
        click(row(boxes, boxRow).findViewById(R.id.ll_next));

        ShippingReadContainer container = forward(containers, ShippingReadContainer.class);
        assertEquals("梅田店", text(container, R.id.txt_target));
        // Inside the container only the two known item tags count; the unknown one is read but
        // left out of the total.
        readAll(container, "2");
        ListView items = container.findViewById(R.id.list_records);
        assertEquals(new HashSet<>(Arrays.asList("TS-WH-M 1", "MG-BL 1")), new HashSet<>(Arrays.asList(rowText(items, 0), rowText(items, 1))));
        click(container.findViewById(R.id.btn_confirm));
        waitForDialog(CONFIRM).getWindow().findViewById(R.id.btn_ok).performClick();
        waitForDialog(container.getString(R.string.msg_senddata_success)).getWindow().findViewById(R.id.btn_ok).performClick();
        backToMenu(container, containers, found, search, enclose);

        ShopServer.Record sent = server.received("AddShipmentWithContainerRecords").get(0);
        assertEquals("101", sent.fields.get("LocationCode"));
        assertEquals("201", sent.fields.get("shipmentTargetLocationCode"));
        // The hex form is compared to sscc96's output, which %X writes in uppercase.
        assertEquals(box, sent.fields.get("hexstrSSCC"));
        // Serial reference 123 appears padded to ten digits in the URN, after filter 2 and the
        // seven-digit prefix.
        assertEquals("urn:epc:tag:sscc-96:2.4912345.0000000123", sent.fields.get("urnSSCC"));
        assertEquals(upper(packed), new HashSet<>(sent.epcs));
    }

    @Test
    public void withACompanyPrefixSetOnlyThatCompanysContainersAreReadForAStoreFoundByCode() {
        reader.addTag(sscc96(0, "4912345", 123));
        // This second container's company prefix differs, so with the prefix setting on, the
        // reader-side filter has to keep it out.
        reader.addTag(sscc96(0, "4512345", 77));   // another company's container: the screen would list it, the reader must not report it
        save("KEY_SEARCH_TYPE_SHIPPING", true);
        // The company prefix lengthens the reader filter from 8 to 38 bits, as checked below.
        setting("KEY_SHIPMENT_COMPANY_PREFIX", "4912345");
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class).setup());
        downloadMasters(main);

        click(main.findViewById(R.id.btn_shipment));
        ShippingEncloseActivity enclose = forward(main, ShippingEncloseActivity.class);
        click(enclose.findViewById(R.id.btn_shipment_box));
        ShippingSeach search = forward(enclose, ShippingSeach.class);
        EditText code = search.findViewById(R.id.edt_code);
        code.setText("999");
        click(search.findViewById(R.id.btn_ok));
        // Searching by code (the default choice) for 999 finds no store and shows this dialog; the
        // screen stays open for a second try.
        waitForDialog("該当する店舗がありません。").getWindow().findViewById(R.id.btn_ok).performClick();
        code.setText("201");
        click(search.findViewById(R.id.btn_ok));

        ShippingReadSSCC containers = forward(search, ShippingReadSSCC.class);
        assertEquals("梅田店", text(containers, R.id.txt_target));
        View start = containers.findViewById(R.id.btn_read_start);
        waitUntil("reader linked", 15000, start::isEnabled);
        click(start);
        ListView boxes = containers.findViewById(R.id.list_records);
        waitUntil("container read", 10000, () -> boxes.getAdapter().getCount() > 0);
        // 38 bits = 8 header + 3 filter + 3 partition + 24 company prefix, starting at bit 32, so
        // a tag with another prefix never matches.
        assertEquals(32 << 8 | 38, reader.register("S11") & 0xFFFFFF);   // header, filter, partition, company prefix
        click(containers.findViewById(R.id.btn_read_stop));
        waitUntil("reading stopped", 5000, start::isShown);
        // Checked after stopping, so a late report of the other company's container would still
        // show up as a second row.
        assertEquals(1, boxes.getAdapter().getCount());
        assertEquals("0000000123", rowManageCode(boxes, 0));

        click(containers.findViewById(R.id.btn_back));
        // Leaving the container screen asks for confirmation first; only after OK does the screen
        // finish.
        waitForDialog(containers.getString(R.string.info_shipment_msg_003)).getWindow().findViewById(R.id.btn_ok).performClick();
        assertTrue(containers.isFinishing());
    }

    /** SSCC-96: header 0x31, filter, partition 5 (7-digit company prefix in 24 bits), serial reference in 34 bits, 24 bits reserved */
    private static String sscc96(int filter, String companyPrefix, long serialReference) {
        // The first 14 bits are the header, filter and partition: for filter 2, 0x31 << 6 | 2 << 3
        // | 5 = 0xC55. Then 24 bits of prefix, 34 of serial and 24 zero bits follow, 96 bits in
        // all.
        BigInteger v = BigInteger.valueOf(0x31L << 6 | filter << 3 | 5)
                .shiftLeft(24).add(new BigInteger(companyPrefix))
                .shiftLeft(34).add(BigInteger.valueOf(serialReference))
                .shiftLeft(24);
        // Pads to 24 hex digits so a value that starts with zero bits still has the full 96-bit
        // width.
        return String.format("%024X", v);
    }

    /** the sent screen finishes with result 1001, and each screen before it follows (onActivityResult) */
    private static void backToMenu(Activity sent, Activity... before) {
        // The loop runs before.length + 1 times so the last screen reached is also asserted to be
        // finishing. Each handoff passes the child's intent and result code but no result data.
        Activity child = sent;
        for (int i = before.length - 1; i >= -1; i--) {
            assertTrue(child.getLocalClassName(), child.isFinishing());
            if (i >= 0) {
                // Robolectric does not hand results on by itself, so each screen below gets the
                // child's result here and is expected to finish in turn.
                shadowOf(before[i]).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), null);
                child = before[i];
            }
        }
    }

    /** start, wait for the total, stop */
    private static void readAll(Activity read, String total) {
        View start = read.findViewById(R.id.btn_read_start);
        waitUntil("reader linked", 15000, start::isEnabled);
        click(start);
        // The total text must equal the given string exactly, e.g. "3" once all known tags are
        // read.
        waitUntil("tags read", 10000, () -> total.equals(text(read, R.id.txt_inventory_total)));
        click(read.findViewById(R.id.btn_read_stop));
        // Reading counts as stopped once the start button is shown again.
        waitUntil("reading stopped", 5000, start::isShown);
    }

    /** a finger on the view (the store spinner shows its list on touch) */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at (1, 1), with no matching ACTION_UP.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        settle(50);
    }

    private static void save(String key, boolean value) {
        // Boolean settings go into the "SECTION_RFID" section the app reads its preferences from.
        Util.setBooLeanSharedPreferences(RuntimeEnvironment.getApplication(), "SECTION_RFID", key, value);
    }

    private static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each spinner item is a location master row; only its name is compared.
            names.add(((LocationMasterItems) spinner.getItemAtPosition(i)).getLocationName());
        }
        return names;
    }

    private static Set<String> upper(String... epcs) {
        Set<String> set = new HashSet<>();
        for (String epc : epcs) {
            // The expected EPCs are uppercased so the set compares with what the server recorded.
            set.add(epc.toUpperCase());
        }
        return set;
    }

    private <T extends Activity> T open(ActivityController<T> controller) {
        opened.add(controller);
        return controller.get();
    }

    /** the screen the last tap started comes on top: the one below pauses, then stops, as on a handset */
    private <T extends Activity> T forward(Activity from, Class<T> expected) {
        ActivityController<?> below = controller(from);
        // Pausing before the next screen starts and stopping after it is created follows the
        // lifecycle order a handset would show.
        below.pause();
        T top = open(next(from, expected));
        below.stop();
        // Marks the screen below so tearDown only destroys it.
        stopped.add(below);
        return top;
    }

    /** the screen on top finished: the one below comes back */
    private void back(Activity to) {
        ActivityController<?> below = controller(to);
        // restart then resume brings a stopped screen back; removing it from stopped makes
        // tearDown pause and stop it again before destroying.
        below.restart().resume();
        stopped.remove(below);
    }

    private ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> c : opened) {
            // Controllers are matched by instance identity; a screen not opened through open()
            // fails the test here.
            if (c.get() == activity) {
                return c;
            }
        }
        throw new AssertionError(activity + " not opened");
    }

    private static View row(ListView list, int position) {
        // Waits until the ListView has laid out at least position + 1 children, since getChildAt
        // only returns laid-out views.
        waitUntil("row " + position, 5000, () -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Joins manage code and count with a space, e.g. "TS-WH-M 2", built from a fresh adapter
        // view rather than a laid-out row.
        return text(row, R.id.txt_manage_code) + " " + text(row, R.id.txt_stock_count);
    }

    private static String rowManageCode(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.txt_manage_code);
    }
}
