package jp.co.talvito.rfmeister;

import static jp.co.talvito.rfmeister.AppTestSupport.text;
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

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import jp.co.talvito.stubs.ShopServer;
import jp.co.talvito.stubs.StandInReader;

/** Finding a tag: by barcode, by name and several items into SearchActivity, where MelnoNix drives the reader to the tag. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchJobTest.ShadowRadarSurface.class)
public class SearchJobTest {

    /**
     * JAN codes turned into SGTIN-96 EPCs by `ShopServer.sgtin96`. The white and black shirts are
     * the two items the server lists for "Tシャツ", and the mug is a third item that the filters must
     * keep out.
     */
    private static final String TSHIRT_WHITE = "4912345000019";
    private static final String TSHIRT_BLACK = "4912345000026";
    private static final String MUG = "4512345000110";

    private final ShopServer server;
    private StandInReader reader;
    private ActivityController<MainActivity> mainController;

    /**
     * Only builds the server; it does not listen until `handsetWithReaderAndMasters` starts it.
     */
    public SearchJobTest() throws Exception {
        server = new ShopServer();
    }

    @Before
    public void handsetWithReaderAndMasters() throws Exception {
        // The server is started before its URL is written into the settings below.
        server.start();
        prepareHandset();
        setting("KEY_SERVICE_URL", server.url());
        setting("KEY_TENANT_CODE", "99999");
        setting("KEY_TERMINAL_LOCATION", "101");
        reader = StandInReader.pairedUf2200("UF-2200", "00:11:22:AA:BB:CC");
        // `frames` is static and outlives a test, so it is cleared here; the checks that read the
        // last frame then only see this test's drawing.
        ShadowRadarSurface.frames.clear();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("reader linked", 20000, () -> RFIDBaseActivity.mLib.isDeviceEnabled());
        // Masters are downloaded only after the reader is linked, once for every test.
        downloadMasters(mainController.get());
    }

    @After
    public void stop() {
        // Only the menu's controller is torn down here; each test destroys the other screens it
        // opened.
        mainController.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void aScannedJanIsFoundByStepsOfPowerOnTheRadarAndCountedInTheSearchList() {
        // Serial 5 is what `search_serial_no` shows once this tag is picked. A `minPower` of 25
        // keeps it out of reach at first.
        StandInReader.Tag target = reader.addTag(ShopServer.sgtin96(TSHIRT_WHITE, 7, 5));
        target.minPower = 25;
        // No `minPower` is set, so the mug stays in reach throughout; the empty serial checked
        // after the settle shows that the item filter kept it out.
        reader.addTag(ShopServer.sgtin96(MUG, 7, 6));

        ActivityController<SearchCondActivity> condController = openSearchCond();
        SearchCondActivity cond = condController.get();
        // `btn_item_code` arms the barcode scan; the barcode set on the reader arrives in
        // `edt_code` asynchronously, hence the wait.
        cond.findViewById(R.id.btn_item_code).performClick();
        reader.setBarcode(TSHIRT_WHITE);
        EditText code = cond.findViewById(R.id.edt_code);
        waitUntil("the scanned JAN", 10000, () -> TSHIRT_WHITE.equals(code.getText().toString()));
        click(cond.findViewById(R.id.btn_search));
        // `started` waits for the reader callback to launch SearchActivity, and the conditions
        // screen is then stopped as if covered.
        ActivityController<SearchActivity> searchController = started(cond, SearchActivity.class);
        condController.pause().stop();
        SearchActivity search = searchController.get();
        assertEquals(TSHIRT_WHITE, text(search, R.id.search_item_code));

        // the reader reads only tags of the item (43 bits in, 47 bits long): not the mug in reach
        waitUntil("start button", 20000, () -> search.findViewById(R.id.btn_search_start).isEnabled());
        click(search.findViewById(R.id.btn_search_start));
        // Worked value: 0x04000000 | 43 << 8 | 47 = 0x04002B2F. Bit 0x40000000 of PI1 is the same
        // bit that the stop check later expects to be clear.
        waitUntil("the item's filter", 10000, () -> reader.register("S11") == (0x04000000 | 43 << 8 | 47)
                && (reader.register("PI1") & 0x40000000) != 0);
        // A second of reads with the mug in reach; `search_serial_no` must still be empty.
        settle(1000);
        assertEquals("", text(search, R.id.search_serial_no));

        // the T-shirt comes within reach (power 14): picked, the reader then looks for that one EPC
        target.minPower = 14;
        waitUntil("the tag picked", 10000, () -> "5".equals(text(search, R.id.search_serial_no)));
        // 32 << 8 | 96 gives 0x04002060. P20..P22 are printed as three 8-digit hex words, 24
        // digits in all, and compared with the tag's EPC.
        waitUntil("the tag's filter", 10000, () -> reader.register("S11") == (0x04000000 | 32 << 8 | 96)
                && target.epc.equals(String.format("%08X%08X%08X", reader.register("P20"), reader.register("P21"), reader.register("P22"))));

        // read at power 14 at best, the search sets the power just above; nearer, lower
        waitUntil("power 15", 10000, () -> reader.register("PWR") == 15);
        // The last frame is the one just drawn; its `img_target` position comes from `target`, and
        // the coordinates are pixels of the 240×240 bitmap.
        assertEquals("straight ahead (no heading: no sensor events) at half range: power 14 of 9..19",
                "(108,54)", target(ShadowRadarSurface.frames.get(ShadowRadarSurface.frames.size() - 1)));
        // Read at 11 at best, so the search is expected to settle one above, at 12.
        target.minPower = 11;
        waitUntil("power 12", 10000, () -> reader.register("PWR") == 12);
        // lost: a step up after each 3 misses, at most 3 above the nearest
        target.minPower = 25;
        waitUntil("power 15 again", 10000, () -> reader.register("PWR") == 15);
        // at the tag: the find power, and after 3 reads in a row found; the radar shows the RSSI (0xC0)
        target.minPower = 0;
        waitUntil("found", 10000, () -> search.findViewById(R.id.btn_nextserial).isEnabled());
        assertEquals(9, reader.register("PWR"));
        // Only y changes, from 54 to 81, once the RSSI drives the radar.
        waitUntil("the RSSI on the radar", 10000, () -> "(108,81)".equals(target(ShadowRadarSurface.frames.get(ShadowRadarSurface.frames.size() - 1))));

        // the next serial counts the find; stopped, the reader's filters are off again
        click(search.findViewById(R.id.btn_nextserial));
        // searching again once the radio waves show again (the stop button stays shown while the last search stops)
        waitUntil("searching again", 10000, () -> search.findViewById(R.id.img_rfid).getVisibility() == View.VISIBLE
                && search.findViewById(R.id.btn_search_stop).getVisibility() == View.VISIBLE);
        // Stopping waits on two things: the PI1 bit being cleared and `btn_search_list` becoming
        // enabled.
        click(search.findViewById(R.id.btn_search_stop));
        waitUntil("filters off", 20000, () -> (reader.register("PI1") & 0x40000000) == 0
                && search.findViewById(R.id.btn_search_list).isEnabled());
        // After the stop the last frame draws no target, so `target` gives null.
        assertEquals(null, target(ShadowRadarSurface.frames.get(ShadowRadarSurface.frames.size() - 1)));
        click(search.findViewById(R.id.btn_search_list));
        ActivityController<SearchListReadActivity> listController = next(search, SearchListReadActivity.class);
        searchController.pause().stop();
        // One row whose last column is 1, the single find that next serial counted; the mug never
        // appears.
        assertEquals(Collections.singletonList("Tシャツ 白 M|" + TSHIRT_WHITE + "|1"), rows(listController.get()));
        click(listController.get().findViewById(R.id.btn_back));
        assertTrue(listController.get().isFinishing());
        listController.pause().stop().destroy();
        // The search screen comes back to the front once the list closes.
        searchController.restart().resume();

        // 終了 closes the search and the code conditions: back to the menu
        waitUntil("start button", 20000, () -> search.findViewById(R.id.btn_search_start).isEnabled());
        click(search.findViewById(R.id.btn_close));
        // `btn_close` finishes the search; its result is then handed by hand to the conditions
        // screen, which finishes too.
        waitUntil("search closed", 10000, search::isFinishing);
        searchController.pause().stop().destroy();
        shadowOf(cond).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertTrue(cond.isFinishing());
        condController.destroy();
        // The menu is stopped since `openSearchCond`; `backToMenu` resumes it.
        backToMenu();
    }

    @Test
    public void anItemChosenByNameIsSearchedFromTheServersList() {
        // Serial 12 is what the found check shows; with `minPower` 25 the first start cannot find
        // it.
        StandInReader.Tag tag = reader.addTag(ShopServer.sgtin96(TSHIRT_BLACK, 7, 12));
        tag.minPower = 25;

        ActivityController<SearchCondActivity> condController = openSearchCond();
        SearchCondActivity cond = condController.get();
        // A name instead of a scanned code makes `btn_search` open SearchListActivity from a
        // server lookup.
        cond.<EditText>findViewById(R.id.edt_code).setText("Tシャツ");
        click(cond.findViewById(R.id.btn_search));
        ActivityController<SearchListActivity> listController = started(cond, SearchListActivity.class);
        condController.pause().stop();
        // The first SearchItem request carries the typed name plus location 101 and tenant 99999,
        // set in `@Before`.
        ShopServer.Record asked = server.received("SearchItem").get(0);
        assertEquals("Tシャツ", asked.fields.get("searchItemName"));
        assertEquals("101", asked.fields.get("locationCode"));
        assertEquals("99999", asked.fields.get("tenantCode"));
        SearchListActivity list = listController.get();
        List<String> expected = new ArrayList<>();
        expected.add("Tシャツ 白 M|TS-WH-M|" + TSHIRT_WHITE);
        expected.add("Tシャツ 黒 L|TS-BK-L|" + TSHIRT_BLACK);
        // `rows` reads name, manage code and item code; on this screen the last column holds the
        // JAN.
        assertEquals(expected, rows(list));

        // Row 1 is the black shirt, the second of the two rows asserted above.
        shadowOf(list.<ListView>findViewById(R.id.list_records)).performItemClick(1);
        ActivityController<SearchActivity> searchController = next(list, SearchActivity.class);
        listController.pause().stop();
        SearchActivity search = searchController.get();
        assertEquals(TSHIRT_BLACK, text(search, R.id.search_item_code));
        waitUntil("start button", 20000, () -> search.findViewById(R.id.btn_search_start).isEnabled());
        // out of reach: stopped at once (MelnoNix may still be setting up the reader), started again nearer
        click(search.findViewById(R.id.btn_search_start));
        // The main looper is idled a full second so the stop button accepts the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the stop button takes taps a second after the start
        click(search.findViewById(R.id.btn_search_stop));
        waitUntil("stopped", 20000, () -> search.findViewById(R.id.btn_search_start).getVisibility() == View.VISIBLE
                && !ShadowDialog.getLatestDialog().isShowing());
        // In reach now, so the second start finds the tag.
        tag.minPower = 0;
        click(search.findViewById(R.id.btn_search_start));
        waitUntil("found", 20000, () -> search.findViewById(R.id.btn_nextserial).isEnabled());
        assertEquals("12", text(search, R.id.search_serial_no));

        // stopped, 終了 closes the list; the conditions stay for the next name
        click(search.findViewById(R.id.btn_search_stop));
        // Stopped means `btn_close` is enabled and the latest dialog is closed.
        waitUntil("stopped", 20000, () -> search.findViewById(R.id.btn_close).isEnabled() && !ShadowDialog.getLatestDialog().isShowing());
        click(search.findViewById(R.id.btn_close));
        waitUntil("search closed", 20000, search::isFinishing);
        searchController.pause().stop().destroy();
        // The search's result closes the list, but the list's result with null data leaves the
        // conditions screen open, as asserted next.
        shadowOf(list).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertTrue(list.isFinishing());
        listController.destroy();
        shadowOf(cond).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), null);
        assertFalse(cond.isFinishing());
        // The conditions screen is resumed so its back button can be tapped.
        condController.restart().resume();
        click(cond.findViewById(R.id.btn_back));
        waitUntil("conditions closed", 10000, cond::isFinishing);
        condController.pause().stop().destroy();
        backToMenu();
    }

    @Test
    public void severalItemsChosenByNameAreFoundOneAfterAnother() {
        // No `minPower` on any of the three tags, so all are in reach from the start; only the two
        // chosen shirts may be counted.
        reader.addTag(ShopServer.sgtin96(TSHIRT_WHITE, 7, 1));
        reader.addTag(ShopServer.sgtin96(TSHIRT_BLACK, 7, 2));
        reader.addTag(ShopServer.sgtin96(MUG, 7, 3));

        ActivityController<SearchCondActivity> condController = openSearchCond();
        SearchCondActivity cond = condController.get();
        // `btn_multi_search` opens the several-items screen, and its `btn_add` looks the typed
        // name up on the server.
        click(cond.findViewById(R.id.btn_multi_search));
        ActivityController<SearchMultiItemActivity> multiController = started(cond, SearchMultiItemActivity.class);
        condController.pause().stop();
        SearchMultiItemActivity multi = multiController.get();
        multi.<EditText>findViewById(R.id.edt_code).setText("Tシャツ");
        click(multi.findViewById(R.id.btn_add));
        ActivityController<SearchListActivity> listController = started(multi, SearchListActivity.class);
        multiController.pause().stop();
        SearchListActivity list = listController.get();
        ListView rows = list.findViewById(R.id.list_records);
        // The adapter is filled asynchronously from the server; the wait is for both shirt rows.
        waitUntil("the server's items", 20000, () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        // Ticks `choiceSearch` in each of the two rows.
        for (int i = 0; i < 2; i++) {
            rows.getAdapter().getView(i, null, rows).findViewById(R.id.choiceSearch).performClick();
        }
        click(list.findViewById(R.id.btn_add));
        // `btn_add` on the list finishes it at once; the result, with no data, goes back to the
        // multi screen, which then holds two codes.
        assertTrue(list.isFinishing());
        listController.pause().stop().destroy();
        shadowOf(multi).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), null);
        multiController.restart().resume();
        ListView codes = multi.findViewById(R.id.list_item_code);
        assertEquals(2, codes.getAdapter().getCount());

        // `btn_confirm` starts SearchActivity over the chosen codes.
        click(multi.findViewById(R.id.btn_confirm));
        ActivityController<SearchActivity> searchController = started(multi, SearchActivity.class);
        multiController.pause().stop();
        SearchActivity search = searchController.get();
        waitUntil("start button", 20000, () -> search.findViewById(R.id.btn_search_start).isEnabled());
        click(search.findViewById(R.id.btn_search_start));
        // `btn_nextnumber` enables once one item is found; which shirt comes first is not fixed,
        // so its code is kept to tell the second apart.
        waitUntil("one found", 20000, () -> search.findViewById(R.id.btn_nextnumber).isEnabled());
        String first = text(search, R.id.search_item_code);
        click(search.findViewById(R.id.btn_nextnumber));
        waitUntil("the other found", 20000, () -> search.findViewById(R.id.btn_nextnumber).isEnabled()
                && !first.equals(text(search, R.id.search_item_code)));
        // A third next with both items done brings up `err_search_msg_011`, closed with its OK
        // button.
        click(search.findViewById(R.id.btn_nextnumber));
        waitForDialog(search.getString(R.string.err_search_msg_011)).getWindow().findViewById(R.id.btn_ok).performClick();

        // stopped, the search list has each item found once
        click(search.findViewById(R.id.btn_search_stop));
        // Stopped means `btn_search_list` is enabled and the latest dialog is closed.
        waitUntil("stopped", 20000, () -> search.findViewById(R.id.btn_search_list).isEnabled() && !ShadowDialog.getLatestDialog().isShowing());
        click(search.findViewById(R.id.btn_search_list));
        ActivityController<SearchListReadActivity> readController = next(search, SearchListReadActivity.class);
        List<String> expected = new ArrayList<>();
        expected.add("Tシャツ 白 M|" + TSHIRT_WHITE + "|1");
        expected.add("Tシャツ 黒 L|" + TSHIRT_BLACK + "|1");
        // One row per shirt, each counted once; the mug was never chosen, so it is absent.
        assertEquals(expected, rows(readController.get()));
        click(readController.get().findViewById(R.id.btn_back));
        readController.pause().stop().destroy();

        // 終了 closes the search and the item choice; the conditions stay
        click(search.findViewById(R.id.btn_close));
        waitUntil("search closed", 10000, search::isFinishing);
        searchController.pause().stop().destroy();
        shadowOf(multi).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertTrue(multi.isFinishing());
        multiController.destroy();
        condController.restart().resume();
        click(cond.findViewById(R.id.btn_back));
        waitUntil("conditions closed", 10000, cond::isFinishing);
        condController.pause().stop().destroy();
        backToMenu();
    }

    /** The radar's SurfaceView with a surface to draw on (Robolectric's gives no canvas): the frames, as their canvas describes them. */
    @Implements(SurfaceView.class)
    public static class ShadowRadarSurface extends ShadowSurfaceView {
        /**
         * Static so the test methods can read what any shadow instance posted. It is synchronized
         * so that frame adds and the test's reads may come from different threads.
         */
        static final List<String> frames = Collections.synchronizedList(new ArrayList<>());
        /**
         * One holder per shadow; `getHolder` always hands back this one.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // Each lock returns a fresh 240×240 bitmap, so every frame is drawn from blank;
                // `target` coordinates are in this frame.
                return new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // `ShadowCanvas.visualize` describes the draw calls as text, which is what
                // `target` searches.
                frames.add(ShadowCanvas.visualize(canvas));
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** main btn_search → SearchCondActivity; the menu behind it stops */
    private ActivityController<SearchCondActivity> openSearchCond() {
        // Taps the menu's search button and then stops the menu as Android would; `backToMenu`
        // later restarts it.
        MainActivity main = mainController.get();
        click(main.findViewById(R.id.btn_search));
        ActivityController<SearchCondActivity> condController = next(main, SearchCondActivity.class);
        mainController.pause().stop();
        return condController;
    }

    /** back at the menu, which reads the reader's battery again (its thread links to the reader first) */
    private void backToMenu() {
        // The battery is set before the menu resumes; the wait then proves the menu read it again,
        // since the text must change to "79%".
        reader.setBattery(79);
        mainController.restart().resume();
        TextView battery = mainController.get().findViewById(R.id.txt_battery);
        waitUntil("the battery on the menu", 10000, () -> "79%".equals(battery.getText().toString()));
    }

    /** the screen a tap started once the app's reader callback has run */
    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> expected) {
        // `peekNextStartedActivity` does not consume the intent, so `next` can still take it
        // afterwards.
        waitUntil(expected.getSimpleName() + " started", 10000, () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, expected);
    }

    /** the search list as shown: name|code|count */
    private static List<String> rows(Activity screen) {
        // Each row is built with `getView(i, null, list)` and read as bound: name, then
        // `txt_manage_code`, then `txt_item_code`.
        ListView list = screen.findViewById(R.id.list_records);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txt_item_name)).getText() + "|" + ((TextView) row.findViewById(R.id.txt_manage_code)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.txt_item_code)).getText());
        }
        return rows;
    }

    /** where a radar frame drew the target, "(x,y)", or null */
    private static String target(String frame) {
        // Takes the first `img_target` draw in the frame, such as "(108,54)". Returns null when
        // the frame drew no target, as after a stop.
        Matcher m = Pattern.compile("drawable/img_target at (\\(\\d+,\\d+\\))").matcher(frame);
        return m.find() ? m.group(1) : null;
    }
}
