/*
 * Tests tag writing from the main menu's write button. setUp pairs a StandInReader and stores the
 * settings that shape the EPC serial: issuing place 3, terminal 5 and tag type 1, with their bit
 * positions. openChoicer waits for the reader link and opens the code screen; openWriter presses
 * OK to open the write screen; write presses the write button and waits for the success dialog
 * naming the JAN and serial. The activity controllers are kept in fields so backToChoicer and
 * tearDown can take each screen through its lifecycle in order. The checks read the reader's tag
 * objects (EPC, passwords, lock) and the serial counter DAOReadData keeps per JAN.
 */
package jp.co.talvito.rfmeister;

import static jp.co.talvito.rfmeister.AppTestSupport.click;
import static jp.co.talvito.rfmeister.AppTestSupport.next;
import static jp.co.talvito.rfmeister.AppTestSupport.prepareHandset;
import static jp.co.talvito.rfmeister.AppTestSupport.setting;
import static jp.co.talvito.rfmeister.AppTestSupport.waitForDialog;
import static jp.co.talvito.rfmeister.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.data.DAOReadData;
import jp.co.talvito.stubs.ShopServer;
import jp.co.talvito.stubs.StandInReader;

/** A JAN typed or scanned on the write screen becomes an SGTIN-96 EPC with the next serial, written to the blank tag in the reader's field. */
@RunWith(RobolectricTestRunner.class)
public class WriteTagJobTest {

    /**
     * The EPC of an unwritten tag: 24 hex digits, 96 bits of zeros.
     */
    private static final String BLANK = "000000000000000000000000";
    private static final String JAN = "4912345000019";

    private StandInReader reader;
    private ActivityController<MainActivity> main;
    private ActivityController<WriteChoicerActivity> choicer;
    private ActivityController<WriteTagActivity> writer;

    @Before
    public void setUp() {
        prepareHandset();
        // The model name and Bluetooth address the handset pairs with.
        reader = StandInReader.pairedUf2200("UF-2200", "00:11:22:AA:BB:CC");
        // the handy page's model; the terminal page: issuing place 3, terminal 5, tag type 1
        setting("KEY_DEVICE_NAME", "UF-2200-HMB-R");
        setting("KEY_ISSUANCE_PLACE", "3");
        setting("KEY_ISSUANCE_TERMINAL", "5");
        setting("KEY_TAG_TYPE", "1");
        setting("KEY_RESERVED1", "0");
        setting("KEY_RESERVED2", "0");
        // the writing page as it comes (place bits 0-6, terminal 7-13, tag type 14-15) with a lock password
        setting("KEY_WRITING_LOCK_PASS", "abcd");
        setting("KEY_WRITING_ISSUANCE_PLACE_OFFSET", "0");
        setting("KEY_WRITING_ISSUANCE_PLACE_LENGTH", "7");
        setting("KEY_WRITING_ISSUANCE_TERMINAL_OFFSET", "7");
        setting("KEY_WRITING_ISSUANCE_TERMINAL_LENGTH", "7");
        setting("CONFIG_ITEM_TAGTYPE_OFFSET", "14");
        setting("CONFIG_ITEM_TAGTYPE_LENGTH", "2");
        // Both reserve fields have length 0, so they take no bits of the serial.
        setting("CONFIG_ITEM_RESERVE1_OFFSET", "0");
        setting("CONFIG_ITEM_RESERVE1_LENGTH", "0");
        setting("CONFIG_ITEM_RESERVE2_OFFSET", "0");
        setting("CONFIG_ITEM_RESERVE2_LENGTH", "0");
    }

    @After
    public void tearDown() {
        // Screens close innermost first, writer, then choicer, then main, each through its back
        // button and then its lifecycle; a screen never opened, or one backToChoicer already
        // closed, is null and skipped.
        if (writer != null) {
            writer.get().findViewById(R.id.btn_back).performClick();
            writer.pause().stop().destroy();
        }
        if (choicer != null) {
            choicer.get().findViewById(R.id.btn_back).performClick();
            choicer.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void writesTheJanWithTheNextSerialThenPasswordsAndLock() {
        // typed JAN, the first serial
        ((EditText) openChoicer().findViewById(R.id.edt_code)).setText(JAN);
        // The blank tag the write is expected to reach.
        StandInReader.Tag tag = reader.addTag(BLANK);
        // a labelled tag further off, out of reach of the writing power (10) that the write sets first
        StandInReader.Tag farOff = reader.addTag(ShopServer.sgtin96(JAN, 7, 99));
        // Needs power 20 to answer, above the writing power 10, so only the blank tag is written.
        farOff.minPower = 20;
        write(JAN, 1);
        // ShopServer.sgtin96 builds the expected EPC from the JAN, a company prefix length of 7
        // and the serial.
        assertEquals("the new EPC", ShopServer.sgtin96(JAN, 7, serial(1)), tag.epc);
        EpcConverter converter = new EpcConverter(writer.get());
        // Decoding the written EPC must give back the JAN and the serial.
        assertEquals(JAN, converter.epc2JanCode(tag.epc));
        assertEquals(serial(1), converter.getEPCSerialNo(tag.epc));
        // 61626364 is the ASCII hex of "abcd", used as both access and kill password.
        assertEquals("access password abcd", "61626364", tag.accessPassword);
        assertEquals("kill password abcd", "61626364", tag.killPassword);
        assertEquals("EPC and kill password locked", 5, tag.locked);

        // the labelled tag goes, a blank one comes; the same JAN scanned, no lock password now: the next serial, no lock
        backToChoicer();
        // With an empty lock password the next write sets no passwords and no lock.
        setting("KEY_WRITING_LOCK_PASS", "");
        reader.removeTag(tag.epc);
        reader.removeTag(farOff.epc);
        tag = reader.addTag(BLANK);
        EditText code = choicer.get().findViewById(R.id.edt_code);
        code.setText("");
        // The reader delivers the JAN as a scan; the code field is filled in the background, hence
        // the wait.
        reader.setBarcode(JAN);
        waitUntil("the scanned JAN", 10000, () -> JAN.contentEquals(code.getText()));
        // The counter for this JAN kept the first write, so this one gets running number 2.
        write(JAN, 2);
        assertEquals(ShopServer.sgtin96(JAN, 7, serial(2)), tag.epc);
        // Without a lock password the access password stays zero and nothing is locked.
        assertEquals("00000000", tag.accessPassword);
        assertEquals(0, tag.locked);
        // The stored counter for the JAN is the last running number written.
        assertEquals(2, DAOReadData.getSequentialNumber(writer.get(), JAN));

        // a JAN whose prefix is not in gcpprefixformatlist.json: the company prefix length of setting.json (7), its own first serial
        backToChoicer();
        reader.removeTag(tag.epc);
        tag = reader.addTag(BLANK);
        code.setText("4012345000016");
        // The counter is kept per JAN, so a new JAN starts again at 1.
        write("4012345000016", 1);
        assertEquals(ShopServer.sgtin96("4012345000016", 7, serial(1)), tag.epc);
    }

    @Test
    public void refusesACodeNotAllDigitsALockedTagAndNoTag() {
        WriteChoicerActivity choice = openChoicer();
        ((EditText) choice.findViewById(R.id.edt_code)).setText("49123450000AB");
        // A code with letters is refused with msg_code_error_input, and no write screen is opened.
        click(choice.findViewById(R.id.btn_ok));
        ok(waitForDialog(choice.getString(R.string.msg_code_error_input)));
        assertNull("no write screen", shadowOf(choice).getNextStartedActivity());

        ((EditText) choice.findViewById(R.id.edt_code)).setText(JAN);
        openWriter();
        // An already written, locked tag with its own access password is the only tag in the
        // field.
        StandInReader.Tag locked = reader.addTag(ShopServer.sgtin96(JAN, 7, 77));
        locked.accessPassword = "11111111";
        locked.locked = 1;
        click(writer.get().findViewById(R.id.btn_read_start));
        ok(waitForDialog("エラーコード：301\nタグは既にロックされています。\n確認コード：301-57"));
        // The refusal leaves the locked tag's EPC as it was.
        assertEquals(ShopServer.sgtin96(JAN, 7, 77), locked.epc);

        reader.removeTag(locked.epc);
        // With no tag in the field the write gives error 717.
        click(writer.get().findViewById(R.id.btn_read_start));
        ok(waitForDialog("エラーコード：717\n周辺にタグがありません。\n確認コード：0-0"));
        // The failed attempts did not advance the counter for this JAN.
        assertEquals("the serial stays", 0, DAOReadData.getSequentialNumber(writer.get(), JAN));
    }

    /** From the code screen: OK, then the write button; the success dialog closed. */
    private void write(String jan, int expectedSerial) {
        WriteTagActivity write = openWriter();
        click(write.findViewById(R.id.btn_read_start));
        // The success dialog names the code and the running number, not the full serial.
        ok(waitForDialog("商品コード:" + jan + "\n連番:" + expectedSerial));
        // Any dialog still showing with the error title fails the test, so no error was left open
        // during the write.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.getWindow().findViewById(R.id.txt_title);
            assertFalse("no error on the way", d.isShowing() && write.getString(R.string.title_error).contentEquals(title.getText()));
        }
    }

    /** The 38-bit serial: place 3 (7 bits), terminal 5 (7 bits), tag type 1 (2 bits), then the running number. */
    private static long serial(int number) {
        // Bits are counted from the top of the 38: place bits 0–6 sit at shift 31 (38 − 7),
        // terminal bits 7–13 at 24, tag type bits 14–15 at 22, leaving 22 bits for the number.
        // serial(1) = 3·2^31 + 5·2^24 + 1·2^22 + 1 = 6530531329.
        return 3L << 31 | 5L << 24 | 1L << 22 | number;
    }

    private static void ok(Dialog dialog) {
        dialog.getWindow().findViewById(R.id.btn_ok).performClick();
    }

    /** The write screen's back button, as the user leaves it for the code screen. */
    private void backToChoicer() {
        // After the back click the writer pauses, the choicer restarts and resumes, then the
        // writer stops and is destroyed; writer is set to null so tearDown skips it.
        click(writer.get().findViewById(R.id.btn_back));
        writer.pause();
        choicer.restart().resume();
        writer.stop().destroy();
        writer = null;
    }

    private WriteChoicerActivity openChoicer() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView battery = main.get().findViewById(R.id.txt_battery);
        // A battery of 80% on the main screen shows the reader is linked before writing is tried.
        waitUntil("the reader's link", 10000, () -> "80%".contentEquals(battery.getText()));
        click(main.get().findViewById(R.id.btn_write));
        // Main pauses before the choicer is built and stops after it, as happens when one activity
        // starts another.
        main.pause();
        choicer = next(main.get(), WriteChoicerActivity.class);
        main.stop();
        return choicer.get();
    }

    private WriteTagActivity openWriter() {
        click(choicer.get().findViewById(R.id.btn_ok));
        // The same pause, build, stop order, from the code screen to the write screen.
        choicer.pause();
        writer = next(choicer.get(), WriteTagActivity.class);
        choicer.stop();
        return writer.get();
    }
}
