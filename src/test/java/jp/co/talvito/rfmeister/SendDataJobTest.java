/*
 * Checks the send screen by writing result files straight into the app's Data directory, in the
 * names and contents the reading screens use. It opens the send screen from the main menu and
 * checks the list rows and what the stub shop server receives for each file kind. Each test gets a
 * fresh server that `setUp` starts and hands to `atShop`. The first test also downloads the
 * location masters so the place column shows names, sends all seven files, and expects the Data
 * directory to be empty afterwards. The second test has the server refuse an arrival and expects
 * the file to stay.
 */
package jp.co.talvito.rfmeister;

import static jp.co.talvito.rfmeister.AppTestSupport.text;
import static jp.co.talvito.rfmeister.AppTestSupport.atShop;
import static jp.co.talvito.rfmeister.AppTestSupport.click;
import static jp.co.talvito.rfmeister.AppTestSupport.next;
import static jp.co.talvito.rfmeister.AppTestSupport.prepareHandset;
import static jp.co.talvito.rfmeister.AppTestSupport.waitForDialog;
import static jp.co.talvito.rfmeister.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.talvito.rfmeister.common.WebApiUtil;
import jp.co.talvito.stubs.ShopServer;

/** Result files in Data/, in the writers' forms, listed and sent to the shop server from the send screen. */
@RunWith(RobolectricTestRunner.class)
public class SendDataJobTest {

    /**
     * Built and started anew in `setUp`, stopped in `tearDown`.
     */
    private ShopServer server;
    /**
     * Gives the Data directory (`getDataPath`) and the master directory (`getSaveFileMaster`) the
     * helpers write into.
     */
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        prepareHandset();
        server = new ShopServer();
        server.start();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        atShop(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsAndSendsEachKindOfResultFile() throws Exception {
        // MainActivity is set up before any file exists; the send list is only read later, when
        // the send screen opens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Master files go in before the send screen opens, so the place column can show location
        // and sub-location names.
        masters();
        // The serial counts, 2, 3, 2, 2, 2 and 1, are what the quantity column shows for each
        // file.
        List<String> read = epcs("4912345000019", 1, 2);
        List<String> inventory = epcs("4912345000033", 5, 6, 7);
        List<String> shipping = epcs("4512345000110", 11, 12);
        List<String> container = epcs("4512345000127", 21, 22);
        List<String> arrival = epcs("4912345000026", 1001, 1002);
        List<String> noArrival = epcs("4512345000134", 31);
        String sscc = sscc96(4912345, 1234567890L);
        // file names and contents as ReadActivity, InventoryActivity, ShippingRead, ShippingReadContainer and ArrivalReadActivity write them
        place("101_1_20240401100000_Read_0.txt", read);
        place("101_2_20240401100100_Inventory_0.txt", inventory);
        // Barcode inventory lines are "JAN_count"; the quantity column sums them, 3 + 2 = 5.
        place("101_2_20240401100100_InventoryBC_0.txt", Arrays.asList("4912345000019_3", "4512345000110_2"));
        place("101_-1_20240401100200_102_Shipping_0.txt", shipping);
        List<String> contShip = new ArrayList<>(container);
        // The SSCC goes first, then the container's EPCs; the row still counts 2, so the SSCC line
        // is not counted.
        contShip.add(0, sscc);
        place("101_-1_20240401100300_201_ContShip_0.txt", contShip);
        place("101_-1_20240401100400_1_102_Arrival_0.txt", arrival);
        // A NoArrival file names no target place, so its place column is empty.
        place("101_-1_20240401100500_3064_-1_NoArrival_0.txt", noArrival);

        SendDataActivity screen = openSendScreen(main);
        // Waits for all seven rows. In each row the time is the name's 14-digit timestamp cut to
        // minutes, so 100000 becomes 10:00.
        Map<String, String> rows = rows(screen, 7);
        assertEquals("読込|2|2024-04-01 10:00|売場", rows.get("Read_0"));
        assertEquals("棚卸|3|2024-04-01 10:01|バックヤード", rows.get("Inventory_0"));
        assertEquals("B 棚卸|5|2024-04-01 10:01|バックヤード", rows.get("InventoryBC_0"));
        assertEquals("出荷|2|2024-04-01 10:02|新宿店", rows.get("Shipping_0"));
        assertEquals("出荷|2|2024-04-01 10:03|梅田店", rows.get("ContShip_0"));
        assertEquals("入荷|2|2024-04-01 10:04|新宿店", rows.get("_Arrival_0"));
        assertEquals("入荷|1|2024-04-01 10:05|", rows.get("NoArrival_0"));

        // `btn_allsend` sends every listed file; the success dialog appears only after all of
        // them.
        click(screen.findViewById(R.id.btn_allsend));
        waitForDialog(screen.getString(R.string.msg_senddata_success));

        // sent one after another in the list's (file name) order
        List<ShopServer.Record> org = server.received("AddOrgEpcRecords");
        assertEquals(2, org.size());
        ShopServer.Record sentRead = org.get(0);
        ShopServer.Record sentInventory = org.get(1);
        assertEquals(read, sentRead.epcs);
        // BizStepCode and SubLocationCode come out as 1 for read and 2 for inventory; the second
        // name segment is 1 and 2 respectively. LocationCode is the first segment, and UpdateDate
        // is the timestamp in ISO form with Z.
        assertEquals("1", sentRead.fields.get("BizStepCode"));
        assertEquals("1", sentRead.fields.get("SubLocationCode"));
        assertEquals("101", sentRead.fields.get("LocationCode"));
        assertEquals("2024-04-01T10:00:00Z", sentRead.fields.get("UpdateDate"));
        assertEquals(inventory, sentInventory.epcs);
        assertEquals("2", sentInventory.fields.get("BizStepCode"));
        assertEquals("2", sentInventory.fields.get("SubLocationCode"));

        ShopServer.Record sentBarcodes = server.received("AddBCInventoryDetailRecords").get(0);
        // The "JAN_count" lines arrive as an item-to-count map, sent with BizStepCode 6.
        assertEquals(Map.of("4912345000019", 3, "4512345000110", 2), sentBarcodes.itemCounts);
        assertEquals("6", sentBarcodes.fields.get("BizStepCode"));

        ShopServer.Record sentShipping = server.received("AddShipmentRecords").get(0);
        assertEquals(shipping, sentShipping.epcs);
        // The target location is the name's segment after the timestamp: 102 here and 201 for the
        // container shipment.
        assertEquals("102", sentShipping.fields.get("shipmentTargetLocationCode"));

        ShopServer.Record sentContainer = server.received("AddShipmentWithContainerRecords").get(0);
        assertEquals(container, sentContainer.epcs);
        assertEquals("201", sentContainer.fields.get("shipmentTargetLocationCode"));
        // The hex SSCC is the file's first line; the URN decodes it back to the prefix 4912345 and
        // serial 1234567890 given to `sscc96`.
        assertEquals(sscc, sentContainer.fields.get("hexstrSSCC"));
        assertEquals("urn:epc:tag:sscc-96:0.4912345.1234567890", sentContainer.fields.get("urnSSCC"));

        ShopServer.Record sentArrival = server.received("AddArrivalRecordsWithAlreadyHappen").get(0);
        assertEquals(arrival, sentArrival.epcs);
        // The 1 after the timestamp in the Arrival name is sent as the shipment index, and the
        // server marks shipment 0 received.
        assertEquals("1", sentArrival.fields.get("shipmentBizStepIndexNum"));
        assertTrue(server.data().shipments.get(0).received);

        ShopServer.Record sentNoArrival = server.received("AddArrivalRecordsNoShipmentData").get(0);
        assertEquals(noArrival, sentNoArrival.epcs);
        // For NoArrival the index sent is the 3064 segment of its name.
        assertEquals("3064", sentNoArrival.fields.get("shipmentBizStepIndexNum"));

        // Every sent file is removed, leaving the Data directory empty.
        assertEquals(0, new File(app.getDataPath()).list().length);
    }

    @Test
    public void aRefusedSendKeepsTheFileAndSaysSo() throws Exception {
        // the shipment was already received by another terminal: the server refuses this arrival
        ShopServer.Shipment shipment = server.data().shipments.get(0);
        // Shipment 0 is marked as already received, with a receipt key from another terminal, so
        // the server refuses this arrival.
        shipment.received = true;
        shipment.receiptKey = "2024-04-01T09:30:00Z|9-9";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String name = "101_-1_20240401100400_1_102_Arrival_0.txt";
        place(name, epcs("4912345000026", 1001, 1002));

        SendDataActivity screen = openSendScreen(main);
        // One row; the call only waits for the list to load.
        rows(screen, 1);
        click(screen.findViewById(R.id.btn_allsend));
        waitForDialog(screen.getString(R.string.msg_senddata_failure));
        // The request is made exactly once, and the refused file stays in Data.
        assertEquals(1, server.received("AddArrivalRecordsWithAlreadyHappen").size());
        assertTrue(new File(app.getDataPath(), name).exists());
    }

    private SendDataActivity openSendScreen(MainActivity main) {
        // Menu `btn_sendreceive` opens MasterDataSelectActivity, whose `btn_send_data` opens the
        // send screen.
        click(main.findViewById(R.id.btn_sendreceive));
        MasterDataSelectActivity select = next(main, MasterDataSelectActivity.class).get();
        click(select.findViewById(R.id.btn_send_data));
        return next(select, SendDataActivity.class).get();
    }

    /** the send list once loaded: file kind → "business|count|date|place" */
    private static Map<String, String> rows(SendDataActivity screen, int count) {
        ListView list = screen.findViewById(R.id.list_records);
        // The adapter fills asynchronously; the wait is for exactly `count` rows.
        waitUntil("the send list", 10000, () -> list.getAdapter().getCount() == count);
        ListAdapter adapter = list.getAdapter();
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // The row's kind is found from its first file path.
            String path = ((jp.co.talvito.rfmeister.data.SendDataItemRecord) adapter.getItem(i)).getFilePath().get(0);
            String kind = null;
            // "_Arrival_0" keeps the leading underscore so a NoArrival path does not match it too.
            // With these keys at most one matches each of the test's paths; a path matching none
            // puts its row under the null key.
            for (String k : new String[]{"Read_0", "Inventory_0", "InventoryBC_0", "Shipping_0", "ContShip_0", "_Arrival_0", "NoArrival_0"}) {
                kind = path.contains(k) ? k : kind;
            }
            rows.put(kind, text(row, R.id.txt_business) + "|" + text(row, R.id.txt_quantity) + "|"
                    + text(row, R.id.txt_create_date) + "|" + text(row, R.id.txt_2));
        }
        return rows;
    }

    /** 店舗 and 詳細場所 as the master download stores them (the server's answers) */
    private void masters() throws Exception {
        // The master directory may not exist yet on a fresh handset, so it is created before the
        // two downloads.
        new File(app.getSaveFileMaster()).mkdirs();
        HashMap<String, String> tenant = new HashMap<>();
        tenant.put("tenantCode", "99999");
        // Fetches both masters from the stub server with tenant 99999, into the files named 店舗.xml
        // and 詳細場所.xml.
        WebApiUtil.HttpDownload2File(app, "GetLocationMasterRecords", server.url(), tenant, app.getSaveFileMaster() + "/店舗.xml");
        WebApiUtil.HttpDownload2File(app, "GetSubLocationMasterRecords", server.url(), tenant, app.getSaveFileMaster() + "/詳細場所.xml");
    }

    private void place(String name, List<String> lines) throws Exception {
        // Lines are joined with "\n" and no trailing newline, written as UTF-8 under the given
        // name in Data.
        Files.write(new File(app.getDataPath(), name).toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> epcs(String jan, long... serials) {
        List<String> list = new ArrayList<>();
        for (long serial : serials) {
            // Each serial becomes an EPC of the JAN through `ShopServer.sgtin96`, with the same
            // middle argument SearchJobTest uses.
            list.add(ShopServer.sgtin96(jan, 7, serial));
        }
        return list;
    }

    /** SSCC-96, filter 0, partition 5 (7-digit company prefix, 10-digit serial reference) */
    private static String sscc96(long companyPrefix, long serialReference) {
        // Bit layout: the 8-bit header 0x31 is followed by a 3-bit filter of 0 and a 3-bit
        // partition of 5, then a 24-bit prefix, a 34-bit serial reference and 24 zero bits. That
        // makes 14 + 24 + 34 + 24 = 96 bits.
        BigInteger v = BigInteger.valueOf(0x31L << 6 | 5).shiftLeft(24).add(BigInteger.valueOf(companyPrefix))
                .shiftLeft(34).add(BigInteger.valueOf(serialReference)).shiftLeft(24);
        // 96 bits print as 24 upper-case hex digits, zero-padded on the left.
        return String.format("%024X", v);
    }
}
