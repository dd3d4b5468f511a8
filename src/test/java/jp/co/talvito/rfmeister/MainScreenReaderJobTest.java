package jp.co.talvito.rfmeister;

import static jp.co.talvito.rfmeister.AppTestSupport.prepareHandset;
import static jp.co.talvito.rfmeister.AppTestSupport.setting;
import static jp.co.talvito.rfmeister.AppTestSupport.settle;
import static jp.co.talvito.rfmeister.AppTestSupport.waitForDialog;
import static jp.co.talvito.rfmeister.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.stubs.StandInReader;

/**
 * Main screen and reader link: a UF-2200 over Bluetooth and its battery; a UF-3000 over BLE chosen by BD address
 * (list of the readers in range, or QR code), kept and linked again at the next start. The BLE test runs first: the SDK
 * keeps its BLE part in a singleton.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainScreenReaderJobTest {

    private static final String READER_1 = "00:11:22:33:44:01";
    private static final String READER_2 = "00:11:22:33:44:02";

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        prepareHandset();
    }

    /** leaves the main screen as the app does (onStop ends the battery thread, onDestroy releases the reader) */
    @After
    public void tearDown() {
        // controller is null when a test fails before start().
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void bleReaderChosenInTheListOrByQrCodeIsLinkedKeptAndUsedAtTheNextStart() {
        setting("KEY_DEVICE_NAME", "UF-3000-HRQ-S");
        StandInReader.bleUf3000("UF-3000", READER_1).setBattery(55);
        StandInReader.bleUf3000("UF-3000", READER_2);
        MainActivity main = start();
        // The first start shows err_main_msg_006; closing it is the first step of this test.
        waitForDialog(main.getString(R.string.err_main_msg_006)).getWindow().findViewById(R.id.btn_ok).performClick();
        settle(300); // the readers' adverts reach the app's BLE scan

        // tap on the battery: the readers in range; the one chosen is linked over BLE and kept
        main.findViewById(R.id.view_bt).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BDSelectDialog);
        ListView list = dialog.findViewById(R.id.bd_list);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            listed.add((String) list.getAdapter().getItem(i));
        }
        // Compared as sets: the order the adverts arrive in is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(READER_1, READER_2)), new HashSet<>(listed));
        // The click goes by READER_2's index in the order the list shows.
        shadowOf(list).performItemClick(listed.indexOf(READER_2));
        TextView battery = main.findViewById(R.id.txt_battery);
        waitUntil("the chosen reader's battery", 15000, () -> "80%".contentEquals(battery.getText()));
        // The choice is kept under BDSelectVal in SECTION_RFID, which the next start reads.
        assertEquals(READER_2, bdSelectVal());
        assertEquals(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_BLE.getInt(), RFIDBaseActivity.mLib.getCommunicationMode());
        // READER_1 was listed but never linked, so it has no GATT.
        assertTrue(shadowOf(device(READER_1)).getBluetoothGatts().isEmpty());

        // the next start links to the kept reader, asking nothing
        controller.pause().stop().destroy();
        // The dialogs shown so far; the second start must add none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        main = start();
        TextView battery2 = main.findViewById(R.id.txt_battery);
        waitUntil("the kept reader's battery", 15000, () -> "80%".contentEquals(battery2.getText()));
        // Two GATTs on READER_2: one from the first start, one from this start.
        assertEquals(2, shadowOf(device(READER_2)).getBluetoothGatts().size());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // long press: the QR code scan; the address it hands back is linked and kept
        main.findViewById(R.id.view_bt).performLongClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scan hands back the address without colons; "001122334401" must end up kept as
        // READER_1.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "001122334401"));
        // The battery switches from READER_2's 80% to READER_1's 55%.
        waitUntil("the scanned reader's battery", 15000, () -> "55%".contentEquals(battery2.getText()));
        assertEquals(READER_1, bdSelectVal());
    }

    @Test
    public void uf2200LinksOverBluetoothAndBatteryFollowsTheReader() {
        StandInReader reader = StandInReader.pairedUf2200("UF-2200", "00:11:22:AA:BB:CC");
        MainActivity main = start();
        TextView battery = main.findViewById(R.id.txt_battery);

        waitUntil("the battery level", 10000, () -> "80%".contentEquals(battery.getText()));
        assertEquals(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_SPP.getInt(), RFIDBaseActivity.mLib.getCommunicationMode());

        // The battery thread must pick up the new level on its own; 15 s gives it time.
        reader.setBattery(45);
        waitUntil("the new battery level", 15000, () -> "45%".contentEquals(battery.getText()));
        assertTrue("no error message", ShadowDialog.getShownDialogs().isEmpty());
    }

    /**
     * Kept in the field so tearDown, or the second start in the BLE test, can close this screen.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static BluetoothDevice device(String address) {
        return adapter().getRemoteDevice(address);
    }

    private static String bdSelectVal() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SECTION_RFID", Context.MODE_PRIVATE).getString("BDSelectVal", null);
    }
}
