/*
 * Tests the log upload that runs when MainActivity is built. setUp starts an FtpStandIn on port 21
 * whose user and password match the app settings. It also creates the unsent and sent log folders
 * and writes one Shift-JIS log for a past day. Each test sets the FTP password, seeds older
 * .log.gz files and builds MainActivity. It then polls with waitUntil until the background job has
 * changed the folders, and checks where each gzipped log ended up. On success the logs are on the
 * server and in the sent folder; with a wrong password they stay in unsent; either folder is
 * pruned to three files.
 */
package jp.co.talvito.rfmeister;

import static jp.co.talvito.rfmeister.AppTestSupport.prepareHandset;
import static jp.co.talvito.rfmeister.AppTestSupport.setting;
import static jp.co.talvito.rfmeister.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.stubs.FtpStandIn;

/** At each start the app gzips past days' operation logs into Log/unsent, sends them by FTP and moves them to Log/sent. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadJobTest {

    /**
     * Its date part 20240105 is the day sendName puts into the expected upload name.
     */
    private static final String PAST_LOG = "RFMeisterLog_20240105_0_0.log";
    /**
     * Written in Shift-JIS and read back through gunzip with the same charset, so the job must
     * carry the bytes unchanged, CRLF included.
     */
    private static final String PAST_TEXT = "2024/01/05 09:00:00.000 INFO  MainActivity.onCreate/100   起動\r\n";

    private FtpStandIn ftp;
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        prepareHandset();
        // The user matches KEY_LOG_FTP_USERID below; the password setting is left to each test so
        // one of them can make it wrong.
        ftp = new FtpStandIn("rfmeister", "ftp-pass", 21);
        ftp.start();
        setting("KEY_LOG_FTP_ADDRESS", "127.0.0.1");
        setting("KEY_LOG_FTP_USERID", "rfmeister");
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Both folders must exist before the job runs: list() on a missing folder returns null,
        // not the empty array the assertions expect.
        new File(app.getUnsentLogPath()).mkdirs();
        new File(app.getSentLogPath()).mkdirs();
        Files.write(new File(app.getLogPath(), PAST_LOG).toPath(), PAST_TEXT.getBytes("Shift-JIS"));
    }

    @After
    public void tearDown() {
        // Stopping frees port 21 for the next test's server.
        ftp.stop();
    }

    @Test
    public void pastLogIsSentByFtpAndMovedToSentKeepingThreeNewest() throws Exception {
        setting("KEY_LOG_FTP_PASSWORD", "ftp-pass");
        // each past day's log goes under its own day's name: a second one, of the day before
        Files.write(new File(app.getLogPath(), "RFMeisterLog_20240104_0_0.log").toPath(), "2024/01/04\r\n".getBytes("Shift-JIS"));
        String gz = sendName("20240105");
        String gzBefore = sendName("20240104");
        // With the two new archives the sent folder holds five files, so keeping three leaves only
        // older[2] of these.
        String[] older = {"0_0_0_0_20240101.log.gz", "0_0_0_0_20240102.log.gz", "0_0_0_0_20240103.log.gz"};
        for (String name : older) {
            gzip(new File(app.getSentLogPath(), name));
        }

        // setup() runs the activity through onCreate, onStart and onResume; the upload runs in the
        // background, hence the polling below.
        Robolectric.buildActivity(MainActivity.class).setup();

        File sent = new File(app.getSentLogPath());
        // The wait ends only when both new archives are in sent and older[1] is gone, so the move
        // and the pruning have both happened.
        waitUntil("the logs sent and the sent folder pruned", 15000,
                () -> new File(sent, gz).exists() && new File(sent, gzBefore).exists() && !new File(sent, older[1]).exists());
        assertEquals(PAST_TEXT, gunzip(new File(ftp.home(), gz)));
        assertEquals(PAST_TEXT, gunzip(new File(sent, gz)));
        assertEquals("2024/01/04\r\n", gunzip(new File(ftp.home(), gzBefore)));
        assertFalse(new File(app.getLogPath(), PAST_LOG).exists());
        // Nothing is left waiting once every send succeeded.
        assertArrayEquals(new String[0], new File(app.getUnsentLogPath()).list());
        String[] kept = sent.list();
        // File.list() gives no order, so the names are sorted before the comparison.
        Arrays.sort(kept);
        assertArrayEquals(new String[] {older[2], gzBefore, gz}, kept);
    }

    @Test
    public void wrongPasswordKeepsTheLogUnsentKeepingThreeNewest() throws Exception {
        setting("KEY_LOG_FTP_PASSWORD", "wrong");
        String gz = sendName("20240105");
        String[] older = {"0_0_0_0_20240101.log.gz", "0_0_0_0_20240102.log.gz", "0_0_0_0_20240103.log.gz"};
        for (String name : older) {
            // The older archives go into unsent this time, because a failed send leaves its
            // archive there and that folder is the one pruned.
            gzip(new File(app.getUnsentLogPath(), name));
        }

        Robolectric.buildActivity(MainActivity.class).setup();

        File unsent = new File(app.getUnsentLogPath());
        // Four files in unsent, the new archive and three older ones, must drop to three, so
        // older[0], the earliest, is the one removed.
        waitUntil("the failed send and the unsent folder pruned", 15000,
                () -> new File(unsent, gz).exists() && !new File(unsent, older[0]).exists());
        assertEquals(PAST_TEXT, gunzip(new File(unsent, gz)));
        String[] kept = unsent.list();
        Arrays.sort(kept);
        assertArrayEquals(new String[] {older[1], older[2], gz}, kept);
        // A refused login puts nothing on the server and moves nothing to sent.
        assertArrayEquals(new String[0], new File(app.getSentLogPath()).list());
        assertArrayEquals(new String[0], ftp.home().list());
        // Today's log, named by LogUtil.getCurrentLogName, is still in the log folder: only past
        // days' logs are taken.
        assertTrue(new File(app.getLogPath(), LogUtil.getCurrentLogName(app) + ".log").exists());
    }

    /** The name a past day's log is sent under: the terminal's codes, then the log's day. */
    private String sendName(String day) {
        // Replaces the trailing eight digits of LogUtil.getLogNameSendZIP's name with the given
        // day; a name ending in some date becomes one ending in 20240105, then .log.gz is added.
        return LogUtil.getLogNameSendZIP(app).replaceAll("\\d{8}$", day) + ".log.gz";
    }

    private static void gzip(File file) throws IOException {
        // Closing the stream in try-with-resources writes the gzip trailer; without it
        // GZIPInputStream could not read the file back.
        try (GZIPOutputStream out = new GZIPOutputStream(Files.newOutputStream(file.toPath()))) {
            out.write(PAST_TEXT.getBytes("Shift-JIS"));
        }
    }

    private static String gunzip(File file) throws IOException {
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until read() returns -1, appending only the n bytes each call filled.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), Charset.forName("Shift-JIS"));
        }
    }
}
