package jp.co.talvito.rfmeister;

import static jp.co.talvito.rfmeister.AppTestSupport.prepareHandset;
import static jp.co.talvito.rfmeister.AppTestSupport.setting;
import static jp.co.talvito.rfmeister.AppTestSupport.settle;
import static jp.co.talvito.rfmeister.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.stubs.StandInReader;

/** Reader link of a UF-3000 on the USB port (own JVM: the SDK keeps its USB connection in a singleton). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenUf3000UsbJobTest {

    private ActivityController<MainActivity> controller;

    /** leaves the main screen as the app does (onStop ends the battery thread, onDestroy releases the reader) */
    @After
    public void tearDown() {
        // controller is still null if building the activity threw, and the guard keeps tearDown
        // from hiding that failure behind a NullPointerException.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void uf3000OnUsbLinksOverUsbOnceTheUserAllowsTheDevice() throws Exception {
        prepareHandset();
        setting("KEY_DEVICE_NAME", "UF-3000-HRQ-S");
        StandInReader.usbUf3000();
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = app.getSystemService(UsbManager.class);
        // The first entry of the device list is taken as the reader; an empty list would throw
        // NoSuchElementException here.
        UsbDevice reader = usb.getDeviceList().values().iterator().next();
        // Without permission the app cannot link at once and must go through its request path,
        // which is what this test exercises.
        shadowOf(usb).revokePermission(reader, app.getPackageName());

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView battery = main.findViewById(R.id.txt_battery);

        // the app asks for the device; the user allows it and the system answers the app's request
        PendingIntent[] request = new PendingIntent[1];
        // FLAG_NO_CREATE returns null until the app has made a broadcast PendingIntent with this
        // action and request code 0, so the lambda polls for the app's request; the one-element
        // array carries the found intent out, because a lambda can only assign through an
        // effectively final reference.
        waitUntil("the app's USB permission request", 10000, () -> (request[0] = PendingIntent.getBroadcast(app, 0,
                new Intent("RFLOGISPERT.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE)) != null);
        // The pause gives the app time to link too early, so that the assertion below would catch
        // it.
        settle(500);
        assertFalse("not linked before the user allows the device", RFIDBaseActivity.mLib.isClaimed());
        // The grant is recorded in the shadow UsbManager before the answer is sent, so a
        // permission check the app makes on receiving it sees the device as allowed.
        shadowOf(usb).addOrUpdateUsbDevice(reader, true);
        // The extras carry the device and the granted flag, as the system's broadcast does when
        // the user allows the device.
        request[0].send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, reader).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));

        // The battery text reaching 80% shows that the link is up and that the battery has been
        // read over USB.
        waitUntil("the battery level", 10000, () -> "80%".contentEquals(battery.getText()));
        assertEquals(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt(), RFIDBaseActivity.mLib.getCommunicationMode());
        assertTrue("no error message", ShadowDialog.getShownDialogs().isEmpty());
    }
}
