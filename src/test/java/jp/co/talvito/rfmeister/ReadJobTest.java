package jp.co.talvito.rfmeister;

import static jp.co.talvito.rfmeister.AppTestSupport.app;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

/** Reading the tags at a location: ReadSelectActivity → ReadActivity → ItemDetailActivity, suspend/resume, confirm and send. */
@RunWith(RobolectricTestRunner.class)
public class ReadJobTest {

    /**
     * TSHIRT_WHITE gets three tags, TSHIRT_BLACK two and MUG one, all set up in
     * handsetWithReaderAndMasters.
     */
    private static final String TSHIRT_WHITE = "4912345000019";
    private static final String TSHIRT_BLACK = "4912345000026";
    private static final String MUG = "4512345000110";
    /** a JAN of the shop's company prefix that the item master lacks */
    private static final String UNKNOWN = "4912345000040";

    private final ShopServer server;
    private StandInReader reader;
    private ActivityController<MainActivity> mainController;
    private ActivityController<ReadSelectActivity> selectController;
    /**
     * Kept in the order the tags were added; the second test relies on index 0 being white T-shirt
     * serial 1.
     */
    private final List<String> known = new ArrayList<>();
    private String unknownEpc;

    public ReadJobTest() throws Exception {
        server = new ShopServer();
    }

    @Before
    public void handsetWithReaderAndMasters() throws Exception {
        server.start();
        prepareHandset();
        atShop(server);
        // the model as the settings' handy page saves it (the read screen takes an unset model for a UF-3000)
        setting("KEY_DEVICE_NAME", "UF-2200-HMB-R");
        reader = StandInReader.pairedUf2200("UF-2200", "00:11:22:AA:BB:CC");
        // Serials 1–3 of the white T-shirt, 11–12 of the black one and 21 of the mug; the unknown
        // item gets serial 31.
        for (int serial = 1; serial <= 3; serial++) {
            known.add(reader.addTag(ShopServer.sgtin96(TSHIRT_WHITE, 7, serial)).epc);
        }
        for (int serial = 11; serial <= 12; serial++) {
            known.add(reader.addTag(ShopServer.sgtin96(TSHIRT_BLACK, 7, serial)).epc);
        }
        known.add(reader.addTag(ShopServer.sgtin96(MUG, 7, 21)).epc);
        unknownEpc = reader.addTag(ShopServer.sgtin96(UNKNOWN, 7, 31)).epc;

        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        // The masters are downloaded only after the reader is linked.
        waitUntil("reader linked", 20000, () -> RFIDBaseActivity.mLib.isDeviceEnabled());
        downloadMasters(mainController.get());
    }

    /** leaves the menu as Android does: its battery thread ends and it releases the reader */
    @After
    public void stop() {
        // Stops the menu before the server it was talking to.
        mainController.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void tagsReadAtASubLocationAreGroupedByItemSuspendedResumedAndSent() throws Exception {
        setting("KEY_READ_DATA_OUT_POWER", "25");
        setting("KEY_READ_DATA_Q_VALUE", "6");
        setting("KEY_MODE_READ", "Miller4 中速");
        save("KEY_AUTO_SEND", true);
        save("KEY_TIME_SYNC", true);

        ActivityController<ReadActivity> readController = openReadScreen();
        ReadActivity read = readController.get();
        // the read screen's settings reach the reader: power 25, Q 6 and session 0 in PI1, Miller4 medium speed in PP1
        assertEquals(25, reader.register("PWR"));
        assertEquals(6, reader.register("PI1") >> 4 & 0xF);
        assertEquals(0, reader.register("PI1") & 3);
        assertEquals(1, reader.register("PP1") >> 8 & 7);
        assertEquals(2, reader.register("PP1") >> 16 & 3);

        // readAll waits for a total of 6, because the master check is on and the unknown tag does
        // not count.
        readAll(read);
        // the unknown tag stays out (KEY_READ_DATA_CHECK_ITEM_MASTER is on by default)
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("TS-WH-M", "3");
        expected.put("TS-BK-L", "2");
        expected.put("MG-BL", "1");
        // Map equality ignores order, so only each manage code's count is checked here.
        assertEquals(expected, rows(read));
        // 6 = 3 + 2 + 1; the unknown tag is not counted.
        assertEquals("6", text(read, R.id.txt_total_read_count));

        // a row opens the item's detail with its serials
        ListView list = read.findViewById(R.id.list_records);
        // The row is found by its manage code, since the list's order is not asserted.
        int row = new ArrayList<>(rows(read).keySet()).indexOf("TS-WH-M");
        shadowOf(list).performItemClick(row);
        // The read screen is paused and stopped as Android would do when the detail screen covers
        // it.
        readController.pause().stop();
        ActivityController<ItemDetailActivity> detailController = next(read, ItemDetailActivity.class);
        ItemDetailActivity detail = detailController.get();
        assertEquals(TSHIRT_WHITE, text(detail, R.id.txt_item_code));
        assertEquals("Tシャツ 白 M", text(detail, R.id.txt_item_name));
        assertEquals("3", text(detail, R.id.txt_serial_read));
        ListView serials = detail.findViewById(R.id.lbl_serial_records);
        List<Object> listed = new ArrayList<>();
        for (int i = 0; i < serials.getAdapter().getCount(); i++) {
            listed.add(serials.getAdapter().getItem(i));
        }
        // The serials are the ones given to sgtin96 for the white T-shirt.
        assertEquals(Arrays.asList("1", "2", "3"), listed);
        click(detail.findViewById(R.id.btn_back));
        assertTrue(detail.isFinishing());
        detailController.pause().stop().destroy();
        // Restart, then the detail screen's result code, then resume: the order Android uses when
        // it returns to a screen with a result.
        readController.restart();
        shadowOf(read).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        readController.resume();
        // An enabled start button means the screen is ready to read again after coming back.
        waitUntil("start button", 20000, () -> read.findViewById(R.id.btn_read_start).isEnabled());

        // a plain pause (the display going off) saves the reads with the server's time and leaves the screen open
        readController.pause();
        // Reading/ is expected to be empty before the pause, so one file there is the reads that
        // the pause saved.
        waitUntil("saved on pause", 10000, () -> new File(app().getSaveFileReading()).listFiles().length == 1);
        // The settle gives the screen time to finish late, if it did, before the check below.
        settle(500);
        assertFalse(read.isFinishing());
        readController.resume();

        // suspend: the reads wait in Reading/ and the screens go back to the menu
        click(read.findViewById(R.id.btn_interruption));
        waitForDialog(read.getString(R.string.info_read_msg_001)).getWindow().findViewById(R.id.btn_ok).performClick();
        waitUntil("suspended", 10000, read::isFinishing);
        // leave also hands the result to the choice screen and brings the menu to the front.
        leave(readController);
        File[] suspended = new File(app().getSaveFileReading()).listFiles();
        assertEquals(1, suspended.length);
        // The name starts with 101 and 1, the values the later send carries as LocationCode and
        // SubLocationCode, then 14 digits and _Read.txt.
        assertTrue(suspended[0].getName(), suspended[0].getName().matches("101_1_\\d{14}_Read\\.txt"));

        // resume: the same location shows the reads again
        ActivityController<ReadActivity> resumedController = openReadScreen();
        ReadActivity resumed = resumedController.get();
        // The same counts as before the suspend, so the saved file restored every row.
        assertEquals(expected, rows(resumed));

        // confirm with auto-send: saved to Data/, sent by AddOrgEpcRecords and then removed
        click(resumed.findViewById(R.id.btn_confirm));
        waitForDialog(resumed.getString(R.string.info_read_msg_002)).getWindow().findViewById(R.id.btn_ok).performClick();
        waitForDialog(resumed.getString(R.string.msg_senddata_success)).getWindow().findViewById(R.id.btn_ok).performClick();
        assertTrue(resumed.isFinishing());
        leave(resumedController);
        // The confirm sent the reads in exactly one request.
        List<ShopServer.Record> sent = server.received("AddOrgEpcRecords");
        assertEquals(1, sent.size());
        assertEquals("1", sent.get(0).fields.get("BizStepCode"));
        assertEquals("1", sent.get(0).fields.get("SubLocationCode"));
        assertEquals("101", sent.get(0).fields.get("LocationCode"));
        assertEquals("99999", sent.get(0).fields.get("TenantCode"));
        // Both sides are sorted because the test does not fix the send order; the unknown EPC is
        // not among them.
        assertEquals(sorted(known), sorted(sent.get(0).epcs));
        // After a successful send both Data/ and Reading/ are empty.
        assertEquals(0, new File(app().getDataPath()).listFiles().length);
        assertEquals(0, new File(app().getSaveFileReading()).listFiles().length);
    }

    @Test
    public void withoutTheMasterCheckTheUnknownTagIsListedClearEmptiesAndTheSavedResultWaitsUnsentInData() throws Exception {
        // With the master check off, tags whose JAN the item master lacks are listed too.
        save("KEY_READ_DATA_CHECK_ITEM_MASTER", false);

        ActivityController<ReadActivity> readController = openReadScreen();
        ReadActivity read = readController.get();
        readAll(read);
        // An item missing from the master is listed under "JAN:" followed by its JAN.
        assertEquals("1", rows(read).get("JAN:" + UNKNOWN));
        // 7 = the six known tags plus the unknown one.
        assertEquals("7", text(read, R.id.txt_total_read_count));

        click(read.findViewById(R.id.btn_clear));
        assertEquals(0, read.<ListView>findViewById(R.id.list_records).getAdapter().getCount());
        assertEquals("0", text(read, R.id.txt_total_read_count));
        // Clearing must not have logged a failed delete of the read data.
        assertFalse(log().contains("read data delete failed."));

        // the cleared tags are read again; confirm without auto-send leaves the result in Data/
        reader.removeTag(known.get(0));
        readAll(read);
        assertEquals("6", text(read, R.id.txt_total_read_count));
        click(read.findViewById(R.id.btn_confirm));
        waitForDialog(read.getString(R.string.info_read_msg_005)).getWindow().findViewById(R.id.btn_ok).performClick();
        waitForDialog("保存しました。").getWindow().findViewById(R.id.btn_ok).performClick();
        assertTrue(read.isFinishing());
        leave(readController);
        File[] data = new File(app().getDataPath()).listFiles();
        assertEquals(1, data.length);
        // Kept without auto-send, the file in Data/ is named like the one in Reading/ but ends in
        // _Read_0.txt.
        assertTrue(data[0].getName(), data[0].getName().matches("101_1_\\d{14}_Read_0\\.txt"));
        List<String> expected = new ArrayList<>(known.subList(1, known.size()));
        expected.add(unknownEpc);
        // The file holds one EPC per line: every known EPC but the removed first one, plus the
        // unknown one.
        assertEquals(sorted(expected), sorted(Files.readAllLines(data[0].toPath())));
        assertTrue(server.received("AddOrgEpcRecords").isEmpty());

        // the unsent result warns before reading at the same location again
        MainActivity main = mainController.get();
        click(main.findViewById(R.id.btn_read));
        ReadSelectActivity select = next(main, ReadSelectActivity.class).get();
        // Position 1 is 売場, as openReadScreen checks.
        select.<Spinner>findViewById(R.id.spin_floor).setSelection(1);
        click(select.findViewById(R.id.btn_ok));
        // Cancel on this warning starts SendDataActivity from the choice screen, as the next line
        // checks.
        waitForDialog("選択した場所の未送信データがあります。\nよろしいですか？").getWindow().findViewById(R.id.btn_cancel).performClick();
        assertEquals(SendDataActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        // The choice screen was built by next, not by a controller kept here, so it is finished
        // directly.
        select.finish();
    }

    /** main btn_read → ReadSelectActivity → 売場 → ReadActivity, linked to the reader */
    private ActivityController<ReadActivity> openReadScreen() {
        MainActivity main = mainController.get();
        click(main.findViewById(R.id.btn_read));
        selectController = next(main, ReadSelectActivity.class);
        ReadSelectActivity select = selectController.get();
        Spinner floors = select.findViewById(R.id.spin_floor);
        // Position 1 of the floor spinner must be 売場; the tests choose that position by number.
        assertEquals("売場", ((LocationMasterItems) floors.getItemAtPosition(1)).getLocationName());
        floors.setSelection(1);
        click(select.findViewById(R.id.btn_ok));
        ActivityController<ReadActivity> readController = next(select, ReadActivity.class);
        ReadActivity read = readController.get();
        assertEquals("場所：売場", text(read, R.id.txt_level));
        // An enabled start button is taken to mean the read screen is linked and ready.
        waitUntil("start button", 20000, () -> read.findViewById(R.id.btn_read_start).isEnabled());
        // the menu and the choice screen wait behind the read screen
        mainController.pause().stop();
        selectController.pause().stop();
        return readController;
    }

    /** the read screen has finished with its result 1001: the choice screen closes too, back to the menu */
    private void leave(ActivityController<ReadActivity> readController) {
        // Must be called after the read screen has finished.
        ReadActivity read = readController.get();
        readController.pause().stop().destroy();
        // The read screen's result is handed to the choice screen, which must then finish; this is
        // how both screens go back to the menu.
        shadowOf(selectController.get()).receiveResult(read.getIntent(), shadowOf(read).getResultCode(), null);
        assertTrue(selectController.get().isFinishing());
        selectController.destroy();
        // The menu is restarted and resumed so that the next openReadScreen starts from the front
        // screen.
        mainController.restart().resume();
    }

    /** start, wait until every tag in the field is listed, stop */
    private void readAll(ReadActivity read) {
        click(read.findViewById(R.id.btn_read_start));
        // The target is worked out before reading starts, from the tags on the reader and the
        // master-check setting.
        String count = String.valueOf(readable());
        waitUntil("tags read", 20000, () -> count.equals(text(read, R.id.txt_total_read_count)));
        click(read.findViewById(R.id.btn_read_stop));
        // A visible start button means the reader has stopped, so a later step does not find
        // reading still running.
        waitUntil("reading stopped", 10000, () -> read.findViewById(R.id.btn_read_start).getVisibility() == View.VISIBLE);
    }

    private int readable() {
        // Counts the known EPCs still on the reader; a removed tag's lookup returns null and adds
        // nothing.
        int n = 0;
        for (String epc : known) {
            n += reader.tag(epc) != null ? 1 : 0;
        }
        boolean check = Util.getBooleanSharedPreferences(RuntimeEnvironment.getApplication(), "SECTION_RFID",
                "KEY_READ_DATA_CHECK_ITEM_MASTER", true);
        // The unknown tag adds one only when the master check is off; the default of true is the
        // same default the app uses.
        return n + (check ? 0 : 1);
    }

    /** the list as shown: manage code → count */
    private static Map<String, String> rows(ReadActivity read) {
        ListView list = read.findViewById(R.id.list_records);
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A manage code seen twice would overwrite the earlier count, so the map holds one
            // entry per code.
            rows.put(((TextView) row.findViewById(R.id.txt_manage_code)).getText().toString(),
                    ((TextView) row.findViewById(R.id.txt_item_count)).getText().toString());
        }
        return rows;
    }

    private static List<String> sorted(List<String> l) {
        List<String> s = new ArrayList<>(l);
        // A null comparator sorts in the strings' natural order, and the copy leaves the caller's
        // list unchanged.
        s.sort(null);
        return s;
    }

    private static String log() throws Exception {
        StringBuilder all = new StringBuilder();
        // Each log file is decoded as Shift_JIS and the texts are joined; listFiles gives null
        // when the folder is missing, which throws here.
        for (File f : new File(app().getLogPath()).listFiles(File::isFile)) {
            all.append(new String(Files.readAllBytes(f.toPath()), "Shift_JIS"));
        }
        return all.toString();
    }

    private static void save(String key, boolean value) {
        // Boolean settings go into the SECTION_RFID section; setting is used here for the string
        // values.
        Util.setBooLeanSharedPreferences(RuntimeEnvironment.getApplication(), "SECTION_RFID", key, value);
    }
}
