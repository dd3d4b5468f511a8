package jp.co.talvito.rfmeister;

import static jp.co.talvito.rfmeister.AppTestSupport.prepareHandset;
import static jp.co.talvito.rfmeister.AppTestSupport.setting;
import static jp.co.talvito.rfmeister.AppTestSupport.waitForDialog;
import static jp.co.talvito.rfmeister.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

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
 * J0 main screen and reader link: a UF-2200 over Bluetooth and its battery; a UF-3000's reader chosen by BD address
 * (list of the readers in range, or QR code). The UF-3000 test runs first: the SDK keeps its BLE part in a singleton.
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
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void bdAddressChosenFromTheListOrByQrCodeIsTheReaderLinked() {
        setting("KEY_DEVICE_NAME", "UF-3000-HRQ-S");
        MainActivity main = start();
        waitForDialog(main.getString(R.string.err_main_msg_006)).getWindow().findViewById(R.id.btn_ok).performClick();
        readersInRange(READER_1, READER_2);

        // tap on the battery: the readers in range; the second one chosen is the one the SDK links to
        main.findViewById(R.id.view_bt).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BDSelectDialog);
        ListView list = dialog.findViewById(R.id.bd_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(READER_2, list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        waitUntil("the link to the chosen reader", 10000, () -> !shadowOf(device(READER_2)).getBluetoothGatts().isEmpty());
        assertTrue(shadowOf(device(READER_1)).getBluetoothGatts().isEmpty());

        // no stand-in answers over BLE: the link drops, and a reader that was not linked is not kept
        shadowOf(device(READER_2)).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        waitForDialog(main.getString(R.string.err_main_msg_005)).getWindow().findViewById(R.id.btn_ok).performClick();
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("SECTION_RFID", Context.MODE_PRIVATE)
                .getString("BDSelectVal", null));

        // long press: the QR code scan; the address it hands back is the one the SDK links to
        main.findViewById(R.id.view_bt).performLongClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "001122334401"));
        waitUntil("the link to the scanned reader", 10000, () -> !shadowOf(device(READER_1)).getBluetoothGatts().isEmpty());
        shadowOf(device(READER_1)).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        waitForDialog(main.getString(R.string.err_main_msg_005));
    }

    @Test
    public void uf2200LinksOverBluetoothAndBatteryFollowsTheReader() {
        StandInReader reader = StandInReader.pairedUf2200("UF-2200", "00:11:22:AA:BB:CC");
        MainActivity main = start();
        TextView battery = main.findViewById(R.id.txt_battery);

        waitUntil("the battery level", 10000, () -> "80%".contentEquals(battery.getText()));
        assertEquals(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_SPP.getInt(), RFIDBaseActivity.mLib.getCommunicationMode());

        reader.setBattery(45);
        waitUntil("the new battery level", 15000, () -> "45%".contentEquals(battery.getText()));
        assertTrue("no error message", ShadowDialog.getShownDialogs().isEmpty());
    }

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

    /** UF-3000 readers advertising near the handset: the running BLE scan sees them. */
    private static void readersInRange(String... addresses) {
        for (String address : addresses) {
            shadowOf(device(address)).setName("UF-3000");
            ScanResult result = new ScanResult(device(address), null, -50, 0);
            for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
