package jp.co.talvito.rfmeister;

import static jp.co.talvito.rfmeister.AppTestSupport.click;
import static jp.co.talvito.rfmeister.AppTestSupport.downloadMasters;
import static jp.co.talvito.rfmeister.AppTestSupport.next;
import static jp.co.talvito.rfmeister.AppTestSupport.prepareHandset;
import static jp.co.talvito.rfmeister.AppTestSupport.setting;
import static jp.co.talvito.rfmeister.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.talvito.stubs.ShopServer;
import jp.co.talvito.stubs.StandInReader;

/** J9 finding a tag: by barcode, by name and several items into SearchActivity, where MelnoNix drives the reader to the tag. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    private static final String TSHIRT_WHITE = "4912345000019";
    private static final String TSHIRT_BLACK = "4912345000026";
    private static final String MUG = "4512345000110";

    private final ShopServer server;
    private StandInReader reader;
    private ActivityController<MainActivity> mainController;

    public SearchJobTest() throws Exception {
        server = new ShopServer();
    }

    @Before
    public void handsetWithReaderAndMasters() throws Exception {
        server.start();
        prepareHandset();
        setting("KEY_SERVICE_URL", server.url());
        setting("KEY_TENANT_CODE", "99999");
        setting("KEY_TERMINAL_LOCATION", "101");
        reader = StandInReader.pairedUf2200("UF-2200", "00:11:22:AA:BB:CC");
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("reader linked", 20000, () -> RFIDBaseActivity.mLib.isDeviceEnabled());
        downloadMasters(mainController.get());
    }

    @After
    public void stop() {
        mainController.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void aScannedJanIsFoundByStepsOfPowerAndCountedInTheSearchList() throws Exception {
        StandInReader.Tag target = reader.addTag(ShopServer.sgtin96(TSHIRT_WHITE, 7, 5));
        target.minPower = 14;
        reader.addTag(ShopServer.sgtin96(MUG, 7, 6));

        ActivityController<SearchCondActivity> condController = openSearchCond();
        SearchCondActivity cond = condController.get();
        cond.findViewById(R.id.btn_item_code).performClick();
        reader.setBarcode(TSHIRT_WHITE);
        EditText code = cond.findViewById(R.id.edt_code);
        waitUntil("the scanned JAN", 10000, () -> TSHIRT_WHITE.equals(code.getText().toString()));
        click(cond.findViewById(R.id.btn_search));
        ActivityController<SearchActivity> searchController = started(cond, SearchActivity.class);
        condController.pause().stop();
        SearchActivity search = searchController.get();
        assertEquals(TSHIRT_WHITE, text(search, R.id.search_item_code));

        try {
        waitUntil("start button", 20000, () -> search.findViewById(R.id.btn_search_start).isEnabled());
        click(search.findViewById(R.id.btn_search_start));
        // the item's filter picks the T-shirt, not the mug; then the reader looks for that one tag only
        waitUntil("the tag picked", 20000, () -> "5".equals(text(search, R.id.search_serial_no)));
        assertEquals(TSHIRT_WHITE, text(search, R.id.search_item_code));
        waitUntil("select on the whole EPC", 10000, () -> reader.register("S11") == (0x04000000 | 32 << 8 | 96)
                && target.epc.equals(String.format("%08X%08X%08X", reader.register("P20"), reader.register("P21"), reader.register("P22")))
                && (reader.register("PI1") & 0x40000000) != 0);

        // the reader reads the tag at power 14 at best: the search starts its power just above
        waitUntil("power 15", 10000, () -> reader.register("PWR") == 15);
        target.minPower = 11;
        waitUntil("power 12", 10000, () -> reader.register("PWR") == 12);
        // out of reach: the power goes up a step at a time, at most 3 above the nearest
        target.minPower = 25;
        waitUntil("power 15 again", 10000, () -> reader.register("PWR") == 15);
        // right at the tag: the find power, and after 3 reads in a row "found"
        target.minPower = 0;
        waitUntil("found", 10000, () -> search.findViewById(R.id.btn_nextserial).isEnabled());
        assertEquals(9, reader.register("PWR"));

        // the next serial counts the find; stopped, the reader's filters are off again
        click(search.findViewById(R.id.btn_nextserial));
        waitUntil("searching again", 10000, () -> search.findViewById(R.id.btn_search_stop).getVisibility() == View.VISIBLE);
        click(search.findViewById(R.id.btn_search_stop));
        waitUntil("filters off", 20000, () -> (reader.register("PI1") & 0x40000000) == 0
                && search.findViewById(R.id.btn_search_list).isEnabled());
        click(search.findViewById(R.id.btn_search_list));
        ActivityController<SearchListReadActivity> listController = next(search, SearchListReadActivity.class);
        searchController.pause().stop();
        List<String> expected = new ArrayList<>();
        expected.add("Tシャツ 白 M|" + TSHIRT_WHITE + "|1");
        assertEquals(expected, rows(listController.get()));
        click(listController.get().findViewById(R.id.btn_back));
        assertTrue(listController.get().isFinishing());
        listController.pause().stop().destroy();
        searchController.restart().resume();

        // 終了 closes the search and its conditions: back to the menu
        waitUntil("start button", 20000, () -> search.findViewById(R.id.btn_search_start).isEnabled());
        click(search.findViewById(R.id.btn_close));
        waitUntil("search closed", 10000, search::isFinishing);
        searchController.pause().stop().destroy();
        shadowOf(cond).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertTrue(cond.isFinishing());
        condController.destroy();
        mainController.restart().resume();
        } finally {
            System.out.println("DBGLOG\n" + log());
            for (File f : app().getExternalFilesDir(null).listFiles(File::isFile)) {
                System.out.println("MNLOG " + f + "\n" + new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            }
        }
    }

    /** main btn_search → SearchCondActivity; the menu behind it stops */
    private ActivityController<SearchCondActivity> openSearchCond() {
        MainActivity main = mainController.get();
        click(main.findViewById(R.id.btn_search));
        ActivityController<SearchCondActivity> condController = next(main, SearchCondActivity.class);
        mainController.pause().stop();
        return condController;
    }

    /** the screen a tap started once the app's reader callback has run */
    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> expected) {
        waitUntil(expected.getSimpleName() + " started", 10000, () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, expected);
    }

    /** the search list as shown: name|code|count */
    private static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.list_records);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txt_item_name)).getText() + "|" + ((TextView) row.findViewById(R.id.txt_manage_code)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.txt_item_code)).getText());
        }
        return rows;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    private static String log() throws Exception {
        StringBuilder all = new StringBuilder();
        for (File f : new File(app().getLogPath()).listFiles(File::isFile)) {
            all.append(new String(Files.readAllBytes(f.toPath()), "Shift_JIS"));
        }
        return all.toString();
    }
}
