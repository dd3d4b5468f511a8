package jp.co.talvito;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TecRfidSuiteTest {

    @Test
    public void openAndListPairedReader() {
        Application context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = context.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));

        TecRfidSuite suite = TecRfidSuite.getInstance();
        assertEquals(0, suite.open("UF-2200", context));

        ArrayList<String> addresses = new ArrayList<>();
        assertEquals(0, suite.getBluetoothList(addresses));
        assertEquals(Collections.singletonList("00:11:22:AA:BB:CC"), addresses);
    }
}
