/*
 * Runs the arrival screens end to end against a ShopServer and a StandInReader. The flow is main
 * menu, arrival list fetched from the server, the chosen shipment's EPC list, tag reading, item
 * detail, and the confirmation that posts the arrival. Each test places tags on the reader before
 * opening screens, then checks what the screens show and what the server recorded. Helpers poll
 * the main looper in real time because the reader and the server answer from other threads. Every
 * opened controller is kept, and tearDown destroys them newest first before stopping the server.
 */
package jp.co.talvito.rfmeister;

import static jp.co.talvito.rfmeister.AppTestSupport.text;
import static jp.co.talvito.rfmeister.AppTestSupport.atShop;
import static jp.co.talvito.rfmeister.AppTestSupport.click;
import static jp.co.talvito.rfmeister.AppTestSupport.downloadMasters;
import static jp.co.talvito.rfmeister.AppTestSupport.next;
import static jp.co.talvito.rfmeister.AppTestSupport.prepareHandset;
import static jp.co.talvito.rfmeister.AppTestSupport.waitForDialog;
import static jp.co.talvito.rfmeister.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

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
import jp.co.talvito.stubs.ShopServer;
import jp.co.talvito.stubs.StandInReader;

/** Arrival inspection: a shipment to this store (102 → 101 in the server's data) read in and confirmed. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalJobTest {

    private static final String SHIRT = "4912345000026";   // 2 in the shipment (serials 1001, 1002)
    private static final String TOWEL = "4512345000134";   // 1 in the shipment (serial 1001)
    private static final String CONTAINER = "31152BD36400000001000000";   // SSCC-96 4912345 / 1

    private final ShopServer server;
    /**
     * Controllers of every screen a test opened, in opening order; open() and choose() add to it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private StandInReader reader;

    public ArrivalJobTest() throws Exception {
        server = new ShopServer();
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        prepareHandset();
        atShop(server);
        Util.setBooLeanSharedPreferences(RuntimeEnvironment.getApplication(), "SECTION_RFID", "KEY_AUTO_SEND", true);
        // The reader is paired in setUp so that it exists before MainActivity starts; each test
        // then adds its own tags.
        reader = StandInReader.pairedUf2200("UF-2200", "00:11:22:AA:BB:CC");
    }

    @After
    public void tearDown() {
        // Newest first, so a screen is destroyed before the one that started it. Controllers a
        // test already destroyed itself, such as readController, are skipped.
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> c = opened.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        server.stop();
    }

    @Test
    public void shipmentReadInAndConfirmedThenASecondArrivalIsRefused() {
        reader.addTag(ShopServer.sgtin96(SHIRT, 7, 1001));
        reader.addTag(ShopServer.sgtin96(TOWEL, 7, 1001));
        // Two tags belong to the shipment and one does not, so the read total can reach only 2 of
        // the 3 expected.
        reader.addTag(ShopServer.sgtin96("4912345000019", 7, 5));   // not in the shipment
        MainActivity main = openMain();
        downloadMasters(main);

        ArrivalSelectActivity select = openArrivalList(main, 1);
        // Three is the number of items the only shipment expects: two shirts and one towel.
        assertEquals("3", text(select, R.id.txt_total));
        ActivityController<ArrivalReadActivity> readController = choose(select, 0);
        // Choosing the first row asks the server for that shipment's EPC list by its index, 1.
        assertEquals("1", server.received(ShopServer.GET_ARRIVAL_EPCLIST).get(0).fields.get("shipmentBizStepIndexNum"));
        ArrivalReadActivity read = readController.get();
        assertEquals("0/3", text(read, R.id.txt_inventory_total));
        read(read, "2/3");

        // arrived / expected per item; the tag outside the shipment is not counted
        ListView items = read.findViewById(R.id.list_records);
        // Each row is the manage code and the count text joined by a space: the shirt shows 1 of 2
        // read, the towel 1 of 1.
        assertEquals(Arrays.asList("TS-BK-L 1 / 2", "HT-01 1 / 1"), Arrays.asList(rowText(items, 0), rowText(items, 1)));
        assertEquals(2, items.getAdapter().getCount());
        click(row(items, 0).findViewById(R.id.ll_next));
        ArrivalItemDetailActivity detail = open(next(read, ArrivalItemDetailActivity.class));
        assertEquals("Tシャツ 黒 L", text(detail, R.id.txt_item_name));
        assertEquals("1", text(detail, R.id.txt_serial_read));
        ListView serials = detail.findViewById(R.id.lbl_serial_records);
        // Serial 1001 was read and carries the ○ mark; 1002 was expected but not read, so its mark
        // is empty.
        assertEquals(Arrays.asList("1001 ○", "1002 "), Arrays.asList(serialText(serials, 0), serialText(serials, 1)));
        click(detail.findViewById(R.id.btn_back));
        assertTrue(detail.isFinishing());

        // The confirmation posts only the two read tags that belong to the shipment, with its
        // index 1 and this store's code 101.
        confirm(read, R.string.msg_senddata_success);
        ShopServer.Record sent = server.received("AddArrivalRecordsWithAlreadyHappen").get(0);
        assertEquals("1", sent.fields.get("shipmentBizStepIndexNum"));
        assertEquals("101", sent.fields.get("LocationCode"));
        // Both sides are uppercased, so the comparison does not depend on the case the app sends
        // EPCs in.
        assertEquals(upper(ShopServer.sgtin96(SHIRT, 7, 1001), ShopServer.sgtin96(TOWEL, 7, 1001)), upper(sent.epcs));
        assertTrue(read.isFinishing());
        readController.pause().stop().destroy();

        // a second arrival of the same shipment (a screen opened from the same list) is refused
        ArrivalReadActivity again = open(Robolectric.buildActivity(ArrivalReadActivity.class, readController.getIntent()).setup());
        read(again, "2/3");
        confirm(again, R.string.err_arrival_msg_006);
        // The refused arrival is still posted, so two requests are recorded; the refusal comes
        // back as err_arrival_msg_006.
        assertEquals(2, server.received("AddArrivalRecordsWithAlreadyHappen").size());
        assertTrue(again.isFinishing());
    }

    @Test
    public void arrivalWithoutShipmentDataSendsEveryTagRead() {
        // Without shipment data nothing filters the read, so all three tags count, including the
        // product that matched no shipment in the first test.
        String[] tags = {ShopServer.sgtin96(SHIRT, 7, 1001), ShopServer.sgtin96(SHIRT, 7, 1002), ShopServer.sgtin96("4912345000019", 7, 5)};
        for (String epc : tags) {
            reader.addTag(epc);
        }
        ArrivalSelectActivity select = openArrivalList(openMain(), 1);
        // btn_nodata opens the read screen directly, without choosing a shipment or waiting for an
        // EPC list.
        click(select.findViewById(R.id.btn_nodata));
        ArrivalReadActivity read = open(next(select, ArrivalReadActivity.class));
        assertEquals("データなし", text(read, R.id.txt_target));
        read(read, "3");
        // counts only (no expected); no masters on this handset, so the rows show the JAN
        ListView items = read.findViewById(R.id.list_records);
        // Compared as sets, because only the rows' contents are checked, not their order.
        assertEquals(new HashSet<>(Arrays.asList("JAN: " + SHIRT + " 2", "JAN: 4912345000019 1")),
                new HashSet<>(Arrays.asList(rowText(items, 0), rowText(items, 1))));
        confirm(read, R.string.msg_senddata_success);
        ShopServer.Record sent = server.received("AddArrivalRecordsNoShipmentData").get(0);
        assertEquals(upper(tags), upper(sent.epcs));
        assertEquals("101", sent.fields.get("LocationCode"));
        // No-data mode must never use the shipment endpoint.
        assertTrue(server.received("AddArrivalRecordsWithAlreadyHappen").isEmpty());
    }

    @Test
    public void containerShipmentSetsTheContainerFilterAndArrivesWholeByItsTag() {
        // A second shipment, index 2, sent from store 201 to this store 101. It is packed in a
        // container given in hex and URN form and holds one shirt and one towel.
        ShopServer.Shipment box = new ShopServer.Shipment();
        box.index = 2;
        box.from = 201;
        box.to = 101;
        box.updateDate = "2024-04-02T10:00:00Z";
        box.containerHex = CONTAINER;
        box.containerUrn = "urn:epc:id:sscc:4912345.0000000001";
        box.epcs.addAll(Arrays.asList(ShopServer.sgtin96(SHIRT, 7, 2001), ShopServer.sgtin96(TOWEL, 7, 2001)));
        server.data().shipments.add(box);
        // In the field are the container tag, the shirt from the box, and a towel that is not in
        // the box; the towel inside the box is never placed on the reader.
        reader.addTag(CONTAINER);
        reader.addTag(ShopServer.sgtin96(SHIRT, 7, 2001));
        reader.addTag(ShopServer.sgtin96(TOWEL, 7, 9));   // not in the box

        ArrivalSelectActivity select = openArrivalList(openMain(), 2);
        ListView shipments = select.findViewById(R.id.list_records);
        // The new shipment is the second row, labelled with its sending store.
        assertEquals("◆201:梅田店", text(shipments.getAdapter().getView(1, null, shipments), R.id.tvLocation));
        ArrivalReadActivity read = choose(select, 1).get();
        // 0/2: the two items inside the container are what is expected.
        assertEquals("0/2", text(read, R.id.txt_inventory_total));
        // select filter 1 on the reader: EPC bank from bit 32 (after CRC and PC), 96 bits, the container's EPC
        waitUntil("select filter on", 15000, () -> (reader.register("PI1") & 0x40000000) != 0);
        // 32 << 8 | 96 is 0x2060, so the register must read 0x04002060.
        assertEquals(0x04000000 | 32 << 8 | 96, reader.register("S11"));
        // The three 32-bit registers, each printed as eight upper-case hex digits, together give
        // back the 24-digit container EPC.
        assertEquals(CONTAINER, String.format("%08X%08X%08X", reader.register("P20"), reader.register("P21"), reader.register("P22")));

        read(read, "2/2");
        confirm(read, R.string.msg_senddata_success);
        ShopServer.Record sent = server.received("AddArrivalRecordsWithAlreadyHappen").get(0);
        assertEquals("2", sent.fields.get("shipmentBizStepIndexNum"));
        // The posted list holds the container tag and both boxed items, including the boxed towel
        // that was never read.
        assertEquals(upper(CONTAINER, ShopServer.sgtin96(SHIRT, 7, 2001), ShopServer.sgtin96(TOWEL, 7, 2001)), upper(sent.epcs));
    }

    /** the main screen, once it shows the reader's battery (linked) */
    private MainActivity openMain() {
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class).setup());
        // The main screen shows the battery level only once linked, so waiting for "80%" waits for
        // the link to the reader.
        waitUntil("reader linked", 20000, () -> "80%".equals(text(main, R.id.txt_battery)));
        return main;
    }

    /** main btn_arrival: the store's arrivals from GetArrivalList */
    private ArrivalSelectActivity openArrivalList(MainActivity main, int count) {
        click(main.findViewById(R.id.btn_arrival));
        ArrivalSelectActivity select = open(next(main, ArrivalSelectActivity.class));
        ListView shipments = select.findViewById(R.id.list_records);
        // Waits until the list has exactly count rows, then checks that the list request asked for
        // this store's arrivals, 101.
        waitUntil("arrival list", 10000, () -> shipments.getAdapter().getCount() == count);
        assertEquals("101", server.received("GetArrivalList").get(0).fields.get("arrivalLocationCode"));
        return select;
    }

    /** a shipment of the list: its EPC list, then the read screen */
    private ActivityController<ArrivalReadActivity> choose(ArrivalSelectActivity select, int position) {
        click(row(select.findViewById(R.id.list_records), position).findViewById(R.id.ll_next));
        // The row tap fetches the EPC list before the read screen starts, so this waits until a
        // start is queued. peek leaves that start in place for next() to consume.
        waitUntil("EPC list", 10000, () -> shadowOf(select).peekNextStartedActivity() != null);
        ActivityController<ArrivalReadActivity> read = next(select, ArrivalReadActivity.class);
        opened.add(read);
        return read;
    }

    /**
     * Taps confirm, accepts the fixed confirmation prompt, then waits for the message with the
     * string resource id answer and closes it.
     */
    private static void confirm(ArrivalReadActivity read, int answer) {
        click(read.findViewById(R.id.btn_confirm));
        waitForDialog("移動入荷を確定し、\nデータを送信します。\nよろしいですか？").getWindow().findViewById(R.id.btn_ok).performClick();
        waitForDialog(read.getString(answer)).getWindow().findViewById(R.id.btn_ok).performClick();
    }

    private static Set<String> upper(String... epcs) {
        return upper(Arrays.asList(epcs));
    }

    private static Set<String> upper(List<String> epcs) {
        Set<String> set = new HashSet<>();
        for (String epc : epcs) {
            set.add(epc.toUpperCase());
        }
        return set;
    }

    /**
     * Registers the controller for tearDown and returns its activity.
     */
    private <T extends Activity> T open(ActivityController<T> controller) {
        opened.add(controller);
        return controller.get();
    }

    private static View row(ListView list, int position) {
        // Returns the child the list has laid out rather than a fresh adapter view, after waiting
        // until that row has been drawn.
        waitUntil("row " + position, 5000, () -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Manage code and count text joined by a space, for example "HT-01 1 / 1".
        return text(row, R.id.txt_manage_code) + " " + text(row, R.id.txt_stock_count);
    }

    private static String serialText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Serial and read mark joined by a space, for example "1001 ○", or "1002 " when the mark
        // is empty.
        return text(row, R.id.txt_serial) + " " + text(row, R.id.ll_serial_head_read);
    }

    /**
     * Waits for the start button to be enabled, meaning the reader is linked, then taps it and
     * waits for total to appear as the read count. It then taps stop and waits for start to show
     * again; click()'s 600 ms pause keeps each tap outside the app's double-tap window.
     */
    private static void read(ArrivalReadActivity read, String total) {
        View start = read.findViewById(R.id.btn_read_start);
        waitUntil("reader linked", 15000, start::isEnabled);
        click(start);
        waitUntil("tags read", 10000, () -> total.equals(text(read, R.id.txt_inventory_total)));
        click(read.findViewById(R.id.btn_read_stop));
        waitUntil("reading stopped", 5000, start::isShown);
    }
}
