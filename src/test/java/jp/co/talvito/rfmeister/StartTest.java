package jp.co.talvito.rfmeister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.talvito.stubs.ShopServer;
import jp.co.talvito.stubs.Start;
import jp.co.talvito.stubs.StandInReader;

/** The start (README): the main screen with its menus (cloud mode off) and the reader's battery level. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startReachesTheMainScreenWithTheReadersBattery() throws Exception {
        ShopServer shop = new ShopServer();
        shop.start();
        try {
            StandInReader reader = StandInReader.pairedUf2200("UF-2200", "00:11:22:AA:BB:CC");
            String screen = Start.screen(Start.launch(shop, reader));
            assertTrue(screen, screen.contains("店舗: 101 渋谷店\nバッテリー: 80%\n"));
            assertEquals(screen, 9, screen.split("\\[有効\\]").length - 1);
        } finally {
            // The server is stopped in finally so that its port is released even when an assertion
            // fails.
            shop.stop();
        }
    }
}
