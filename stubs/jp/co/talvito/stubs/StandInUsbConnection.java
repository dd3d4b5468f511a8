package jp.co.talvito.stubs;

// StandInUsbConnection: the USB side of the stand-in for the reader (StandInReader.usbUf3000()).
// Robolectric's ShadowUsbDeviceConnection sends every bulk transfer out, and hands data in only to a
// UsbRequest, which the SDK does not use: it reads with bulkTransfer on the IN endpoint. This shadow
// gives those reads the stand-in's replies and the writes to the stand-in.
// Use it as a shadow of the test: @Config(shadows = StandInUsbConnection.class).

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class StandInUsbConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        StandInReader reader = StandInReader.usb;
        if (reader == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return reader.usbRead(buffer, length, timeout);
        }
        reader.usbWrite(Arrays.copyOf(buffer, length));
        return length;
    }
}
