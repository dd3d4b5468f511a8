package jp.co.talvito.stubs;

import static jp.co.talvito.rfmeister.AppTestSupport.atShop;
import static jp.co.talvito.rfmeister.AppTestSupport.prepareHandset;
import static jp.co.talvito.rfmeister.AppTestSupport.setting;
import static jp.co.talvito.rfmeister.AppTestSupport.waitUntil;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.talvito.rfmeister.MainActivity;
import jp.co.talvito.rfmeister.R;

/**
 * The start of RF Meister in its host here, Robolectric (README: "Start").
 * It starts the shop-server and FTP stand-ins on this machine, puts the stand-in reader within reach
 * as the paired UF-2200, points the app's settings at them, starts MainApplication and MainActivity
 * and prints the main screen: the menu buttons and whether each is enabled, the shop, the battery level.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The app's FTP port is fixed (MainActivity.FtpSendLogsTask): the FTP stand-in listens there. */
    public static final int APP_FTP_PORT = 21;

    private static final int[] MENU = {R.id.btn_inventory, R.id.btn_inventory_simple, R.id.btn_read,
            R.id.btn_arrival, R.id.btn_shipment, R.id.btn_search, R.id.btn_write, R.id.btn_sendreceive,
            R.id.btn_setting};

    /** Puts the stand-in reader within reach, points the app's settings at the stand-ins and starts the app. */
    public static MainActivity launch(ShopServer shop, StandInReader reader) {
        prepareHandset();
        atShop(shop);
        setting("CONFIG_ITEM_TERMINALLOCATION", shop.data().stores.get(0).name);
        setting("KEY_LOG_FTP_ADDRESS", "127.0.0.1");
        setting("KEY_LOG_FTP_USERID", "rfmeister");
        setting("KEY_LOG_FTP_PASSWORD", "rfmeister");
        reader.setBattery(80);
        for (ShopServer.Item item : shop.data().items) {
            reader.addTag(ShopServer.sgtin96(item.itemCode, 7, 1));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView battery = main.findViewById(R.id.txt_battery);
        waitUntil("the reader's battery level", 30000, () -> battery.getText().length() > 0);
        return main;
    }

    /** The main screen as the user sees it. */
    public static String screen(MainActivity main) {
        StringBuilder text = new StringBuilder("RF Meister ").append(text(main, R.id.txt_version)).append('\n');
        text.append("店舗: ").append(text(main, R.id.txt_shop_id)).append(' ').append(text(main, R.id.txt_shop_name)).append('\n');
        text.append("バッテリー: ").append(text(main, R.id.txt_battery)).append('\n');
        for (int id : MENU) {
            View button = main.findViewById(id);
            text.append(button.getContentDescription()).append(button.isEnabled() ? "  [有効]" : "  [無効]").append('\n');
        }
        return text.toString();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void run() throws Exception {
        ShopServer shop = new ShopServer();
        shop.start();
        FtpStandIn ftp = new FtpStandIn("rfmeister", "rfmeister", APP_FTP_PORT);
        ftp.start();
        try {
            MainActivity main = launch(shop, StandInReader.pairedUf2200("UF-2200", "00:11:22:AA:BB:CC"));
            System.out.println("\n==== 店舗サーバ " + shop.url() + " / FTP 127.0.0.1:" + ftp.port() + " ====\n" + screen(main));
        } finally {
            ftp.stop();
            shop.stop();
        }
    }
}
