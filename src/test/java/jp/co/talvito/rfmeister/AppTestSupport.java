package jp.co.talvito.rfmeister;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.stubs.ShopServer;

/** What every app test needs: a handset with its storage and permissions, and a way to wait for the app's threads. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Storage mounted, sounds playable and the permissions MainActivity asks for granted, as on a handset that was set up;
     * its reader model is the UF-2200 that the stand-in reader plays unless a test sets another.
     */
    public static void prepareHandset() {
        // Written before any activity is built, so the first screen already finds a reader model;
        // a test may overwrite it afterwards.
        setting("KEY_DEVICE_NAME", "UF-2200-HMB-R");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source gets an empty MediaInfo, so Robolectric's MediaPlayer can prepare any
        // sound the app plays instead of failing on a source it does not know.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Writes one of the app's settings (file SECTION_RFID), as the settings screens do. */
    public static void setting(String key, String value) {
        Util.setSharedPreferences(RuntimeEnvironment.getApplication(), "SECTION_RFID", key, value);
    }

    /** Points the app at the shop server stand-in: its URL, its tenant, and its first store as the terminal's store. */
    public static void atShop(ShopServer shop) {
        setting("KEY_SERVICE_URL", shop.url());
        setting("KEY_TENANT_CODE", shop.data().tenantCode);
        setting("KEY_TERMINAL_LOCATION", String.valueOf(shop.data().stores.get(0).code));
    }

    /** Runs the main looper and waits (real time, for AsyncTasks, the reader and the servers) until the condition holds. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        // The deadline is wall-clock time because the work being waited on runs on real threads,
        // not on the looper's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idle first so that callbacks posted to the main thread by background threads have
            // run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that already holds
            // passes even with a timeout of 0.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // A 20 ms pause keeps the loop from spinning while the real threads work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed and looping on.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for the given real time. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout is ms plus 1000, so the deadline assertion cannot fire before the condition
        // does. For example, settle(600) gives up only after 1600 ms.
        waitUntil("time", ms + 1000, () -> System.currentTimeMillis() >= end);
    }

    /** A user's tap: the app ignores a second tap within 500 ms (BaseActivity.isFastDoubleClick). */
    public static void click(View button) {
        // 600 ms is more than the 500 ms window, so two click calls in a row both count as taps.
        settle(600);
        assertTrue("button enabled", button.isEnabled());
        button.performClick();
    }

    /** Waits for the app's message dialog (Util.showCustomAlertDialog) with the given text. */
    public static Dialog waitForDialog(String message) {
        // A one-element array, because the lambda cannot assign a local variable.
        Dialog[] found = new Dialog[1];
        waitUntil("dialog \"" + message + "\"", 20000, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // A dialog that is not showing, or that has no window, is skipped, so closed
                // dialogs never match.
                TextView msg = d.isShowing() && d.getWindow() != null ? d.getWindow().findViewById(R.id.txt_msg) : null;
                if (msg != null && message.contentEquals(msg.getText())) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        // Never null here: waitUntil returns only after found[0] has been set.
        return found[0];
    }

    /** Downloads every master from the shop server through the app's own screens, then back to the menu. */
    public static void downloadMasters(MainActivity main) {
        click(main.findViewById(R.id.btn_sendreceive));
        MasterDataSelectActivity select = next(main, MasterDataSelectActivity.class).get();
        click(select.findViewById(R.id.btn_get_master_data));
        MasterDataActivity screen = next(select, MasterDataActivity.class).get();
        screen.findViewById(R.id.btn_allreceive).performClick();
        waitForDialog(screen.getString(R.string.msg_receive_master_success)).getWindow().findViewById(R.id.btn_ok).performClick();
        // Finishing the select screen brings the menu back. The MasterDataActivity is left as it
        // is.
        select.finish();
    }

    /** Starts the activity that the given one started last (a button press), as Android would. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        // getNextStartedActivity consumes the intent, so a second next() for the same tap fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + expected.getSimpleName() + " to be started, got " + intent,
                intent != null && intent.getComponent() != null
                        && expected.getName().equals(intent.getComponent().getClassName()));
        // setup() runs create, start, post-create, resume and visible, like a normal launch.
        return Robolectric.buildActivity(expected, intent).setup();
    }

    public static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** the user taps the row of this manage code */
    public static void openRow(Activity screen, String manageCode) {
        ListView list = screen.findViewById(R.id.list_records);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView inflates a fresh row, so rows that are off screen are reached
            // too.
            View row = list.getAdapter().getView(i, null, list);
            if (manageCode.equals(text(row, R.id.txt_manage_code))) {
                // The row is clicked directly, bypassing click(), so the double-tap window is
                // waited out here.
                settle(600);
                row.findViewById(R.id.ll_next).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + manageCode);
    }

    /** the serial numbers that an item's detail screen lists */
    public static Set<String> serials(Activity detail) {
        ListView list = detail.findViewById(R.id.lbl_serial_records);
        Set<String> serials = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The set drops order and duplicate serials.
            serials.add(text(list.getAdapter().getView(i, null, list), R.id.txt_serial));
        }
        return serials;
    }

    public static Dialog showingDialogWith(int id) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // There is no break, so of several matching dialogs the last one shown is returned.
            if (d.isShowing() && d.findViewById(id) != null) {
                found = d;
            }
        }
        assertNotNull("no dialog showing", found);
        return found;
    }

    /** the messages of the message dialogs showing now; they are closed */
    public static List<String> messagesShown() {
        List<String> messages = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.txt_msg) != null) {
                messages.add(((TextView) d.findViewById(R.id.txt_msg)).getText().toString());
                // Dismissed so that later calls, and waitForDialog, no longer see these messages.
                d.dismiss();
            }
        }
        return messages;
    }

    public static SharedPreferences prefs() {
        // The same file that setting() writes to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SECTION_RFID", Context.MODE_PRIVATE);
    }
}
