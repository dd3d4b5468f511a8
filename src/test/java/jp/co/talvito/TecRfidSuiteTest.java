/*
 * Drives the reader suite through the calls the app makes (open, Bluetooth listing, claim, enable)
 * against a StandInReader. It checks firmware and battery queries, continuous tag reading with
 * stop, EPC and password writes with locking, barcode reading, and a USB connection. Results
 * arrive on callbacks, so each callback pushes its arguments into the results queue and the test
 * blocks on that queue. After each test the suite is released and closed, so the next test claims
 * it afresh.
 */
package jp.co.talvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.co.talvito.model.TagPack;
import jp.co.talvito.stubs.StandInReader;
import jp.co.talvito.stubs.StandInUsbConnection;

/** TecRfidSuite as the app calls it (open, claimDevice, setDeviceEnabled), against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class TecRfidSuiteTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    private static final String EPC_A = "3034257BF7194E4000000001";
    private static final String EPC_B = "3034257BF7194E40000000B2";

    private final Application context = RuntimeEnvironment.getApplication();
    private final TecRfidSuite suite = TecRfidSuite.getInstance();
    /**
     * Callbacks add arrays of their arguments here; next() takes them in arrival order, so each
     * assertion consumes exactly one callback.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

    @After
    public void release() {
        // Release comes before close, the reverse of the open-then-claim order in connectUf2200.
        suite.releaseDevice();
        suite.close();
    }

    /**
     * Brings the suite to the enabled state in the app's order: open with the model name, list
     * paired addresses, claim the single address found, then enable. Every step must return 0. The
     * reader is created first so that the listing finds exactly its address.
     */
    private StandInReader connectUf2200() {
        StandInReader reader = StandInReader.pairedUf2200("UF-2200", ADDRESS);
        assertEquals(0, suite.open("UF-2200", context));
        ArrayList<String> addresses = new ArrayList<>();
        assertEquals(0, suite.getBluetoothList(addresses));
        assertEquals(Collections.singletonList(ADDRESS), addresses);
        assertEquals(0, suite.claimDevice(addresses.get(0), state -> { }));
        assertEquals(0, suite.setDeviceEnabled(true));
        return reader;
    }

    /** The next callback's arguments. */
    private Object[] next() throws InterruptedException {
        // The ten-second bound turns a missing callback into a test failure instead of a hang.
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return result;
    }

    /**
     * Turns on data events, starts a continuous read, and compares the keys of the first event
     * with the expected EPCs in lowercase, the form the suite keys tags by. It then stops the read
     * and requires a stop callback of (0, 0) and continuous mode switched off.
     */
    private void assertReadsAndStops(String... epcs) throws InterruptedException {
        BlockingQueue<HashMap<String, TagPack>> events = new LinkedBlockingQueue<>();
        assertEquals(0, suite.setDataEventEnabled(true));
        assertEquals(0, suite.startReadTags(null, null, -1, events::add, (rc, ext) -> results.add(new Object[] {"error", rc, ext})));
        HashMap<String, TagPack> tags = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no data event", tags);
        HashSet<String> expected = new HashSet<>();
        for (String epc : epcs) {
            expected.add(epc.toLowerCase());
        }
        assertEquals(expected, tags.keySet());

        assertEquals(0, suite.stopReadTags((rc, ext) -> results.add(new Object[] {"stop", rc, ext})));
        assertEquals(Arrays.asList("stop", 0, 0), Arrays.asList(next()));
        assertFalse(RfidProperty.isContinuousReadMode());
    }

    @Test
    public void firmwareVersionAndBatteryLevel() throws InterruptedException {
        StandInReader reader = connectUf2200();
        assertEquals(0, suite.getFirmwareVer((ver, rc, ext) -> results.add(new Object[] {ver, rc})));
        Object[] version = next();
        assertEquals(0, version[1]);
        // The version string is read by fixed columns: characters 16 to 35 hold the model name
        // padded with spaces, then further fixed fields start at 36 and 41.
        assertEquals("UF-2200-HxB", ((String) version[0]).substring(16, 36).trim());
        assertEquals("JP4", ((String) version[0]).substring(36, 39));
        assertEquals("#00F", ((String) version[0]).substring(41, 45));

        // The level set on the reader must come back unchanged through the battery callback,
        // together with result 0.
        reader.setBattery(57);
        assertEquals(0, suite.getBatteryLevel((level, rc, ext) -> results.add(new Object[] {level, rc})));
        assertEquals(Arrays.asList(57, 0), Arrays.asList(next()));
    }

    @Test
    public void continuousReadDeliversTheTagsInTheFieldUntilStopped() throws InterruptedException {
        StandInReader reader = connectUf2200();
        reader.addTag(EPC_A);
        reader.addTag(EPC_B);
        assertReadsAndStops(EPC_A, EPC_B);
    }

    @Test
    public void writeTagIdChangesTheEpcAndALockedTagRefusesWrites() throws InterruptedException {
        StandInReader reader = connectUf2200();
        reader.addTag(EPC_A);
        // Writes EPC_B over the only tag in the field, giving no current EPC. The single-tag read
        // that follows must then see only EPC_B.
        assertEquals(0, suite.writeTagID(null, EPC_B, 4, 10000, null, (rc, ext) -> results.add(new Object[] {rc, ext})));
        assertEquals(Arrays.asList(0, 0), Arrays.asList(next()));
        assertEquals(0, suite.readTags(1, null, null, null, 0, 0, 10000, (rc, ext, tags) -> results.add(new Object[] {rc, tags.keySet()})));
        assertEquals(Arrays.asList(0, Collections.singleton(EPC_B.toLowerCase())), Arrays.asList(next()));

        // The access password is written first, because lockTag is called with that same password.
        assertEquals(0, suite.writeTagAccessPassword(EPC_B, "11112222", 10000, null, (rc, ext) -> results.add(new Object[] {rc, ext})));
        assertEquals(Arrays.asList(0, 0), Arrays.asList(next()));
        assertEquals(0, suite.lockTag(EPC_B, 10000, "11112222", 1, (rc, ext) -> results.add(new Object[] {rc, ext})));
        assertEquals(Arrays.asList(0, 0), Arrays.asList(next()));
        // Once locked, an EPC write is refused with result 301 and extended code 0x39. The reader
        // still holds EPC_B, EPC_A does not exist, and the tag's locked value is 1.
        assertEquals(0, suite.writeTagID(EPC_B, EPC_A, 4, 10000, null, (rc, ext) -> results.add(new Object[] {rc, ext})));
        assertEquals(Arrays.asList(301, 0x39), Arrays.asList(next()));
        assertNull(reader.tag(EPC_A));
        assertEquals(1, reader.tag(EPC_B).locked);
    }

    @Test
    public void startReadBarcodeDeliversTheBarcode() throws InterruptedException {
        // the handset plays the SDK's read sound (no sound file here)
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        StandInReader reader = connectUf2200();
        // Enables the model check and waits for its (0, 0) callback before starting the barcode
        // read.
        assertEquals(0, suite.enableModelCheckProperty((rc, ext) -> results.add(new Object[] {rc, ext})));
        assertEquals(Arrays.asList(0, 0), Arrays.asList(next()));
        assertEquals(0, suite.startReadBarcode((barcodes, rc, ext) -> results.add(new Object[] {barcodes, rc}), context));
        // The barcode is set after startReadBarcode, so it arrives as a scan during the read; the
        // callback's map holds it under the key "Barcode".
        reader.setBarcode("4901234567894");
        Object[] read = next();
        assertEquals(0, read[1]);
        assertEquals("4901234567894", ((HashMap<?, ?>) read[0]).get("Barcode"));
        assertEquals(0, suite.stopReadBarcode((barcodes, rc, ext) -> { }));
    }

    /**
     * The USB connection is shadowed by StandInUsbConnection for this test only.
     */
    @Test
    @Config(shadows = StandInUsbConnection.class)
    public void uf3000ConnectsOverUsbAndReadsTags() throws InterruptedException {
        // There is no Bluetooth listing here: the reader is created for USB and claimed with the
        // word "USB", after which the suite must report USB communication mode.
        StandInReader reader = StandInReader.usbUf3000();
        reader.addTag(EPC_A);
        assertEquals(0, suite.open("UF-3000", context));
        assertEquals(0, suite.claimDevice("USB", state -> { }));
        assertEquals(TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt(), suite.getCommunicationMode());
        assertEquals(0, suite.setDeviceEnabled(true));
        assertReadsAndStops(EPC_A);
    }
}
