/*
 * Drives one UsbDevice: open() opens the connection, collects bulk and interrupt endpoints from
 * all interfaces and claims their interfaces; write() and read() choose an endpoint by a
 * UsbConstants transfer-type value and use bulkTransfer. close() releases the interfaces and
 * clears every field, so a later call sees no connection. Every I/O method is synchronized on the
 * driver and returns -1 or false, or throws IOException, while mConnection is null.
 * setControlCommand sends class-specific requests addressed to an interface, such as the CDC codes
 * defined here.
 */
package jp.co.talvito;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;

/**
 * UsbSerialDriver class
 *
 * Class for handling USB communication
 */
public class UsbSerialDriver {
    // Interface allocated by RFID Device
    public final static int USB_INTERFACE_CNT = 1;
    public final static int USB_INTERFACE_BLK = 2;
    public final static int USB_INTERFACE_INT = 3;

    // for CDC Setting command
    public final static int USB_RT_ACM = 0x21;

    // CDC parameter
    public final static int CDC_CONTROL_LINE_OFF = 0x00;
    /**
     * For CDC SET_CONTROL_LINE_STATE, bit 0 is DTR and bit 1 is RTS, so 0x03 raises both and 0x00
     * drops both.
     */
    public final static int CDC_CONTROL_LINE_ON = 0x03;

    // CDC Request
    public final static int SET_LINE_CODING = 0x20;
    /**
     * CDC request codes passed as requestType to setControlCommand.
     */
    public final static int SET_CONTROL_LINE_STATE = 0x22;

    /**
     * ORed into bmRequestType in setControlCommand: 0x20 (class) | 0x01 (interface) | 0x00 (host
     * to device) gives 0x21, the same value as USB_RT_ACM.
     */
    public static final int USB_RECIP_INTERFACE = 0x01;

    private UsbManager mUsbManager;

    private UsbDevice mDevice;

    // USB EndPoint
    private UsbEndpoint mEndpointIntrIn;
    private UsbEndpoint mEndpointIntrOut;
    private UsbEndpoint mEndpointBlkIn;
    private UsbEndpoint mEndpointBlkOut;

    // USB interface
    private UsbInterface mInterfaceIntr;
    private UsbInterface mInterfaceBlk;

    private UsbDeviceConnection mConnection;

    public UsbSerialDriver(UsbManager usbmanager, UsbDevice usbdevice) {
        mUsbManager = usbmanager;
        mDevice = usbdevice;
    }

    /**
     * open
     *
     * @return result of open() method call
     */
    public synchronized boolean open() {
        // Returns false if the device cannot be opened or an interface cannot be claimed; claiming
        // uses force = false, so a kernel driver already bound is not detached.
        Log.debug("open start.");
        Log.debug("mDevice:" + mDevice);
        // open connection
        mConnection = mUsbManager.openDevice(mDevice);
        if (mConnection == null) {
            Log.error("Failed to open USB device");
            return false;
        }
        Log.debug("Succeeded in open");
        Log.debug("### device info:" + mDevice.toString());

        // Each endpoint overwrites the field for its type and direction, so the last match wins,
        // and each interface field holds the last interface that had that endpoint type.
        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            UsbInterface Interface = mDevice.getInterface(i);
            for (int ii = 0; ii < Interface.getEndpointCount(); ii++) {
                UsbEndpoint ep = Interface.getEndpoint(ii);
                switch (ep.getType()) {
                    case UsbConstants.USB_ENDPOINT_XFER_BULK:
                        mInterfaceBlk = Interface;
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            mEndpointBlkIn = ep;
                        } else {
                            mEndpointBlkOut = ep;
                        }
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_INT:
                        mInterfaceIntr = Interface;
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            mEndpointIntrIn = ep;
                        } else {
                            mEndpointIntrOut = ep;
                        }
                        break;
                }
            }
        }

        Log.debug("### mEndpointIntrIn:" + mEndpointIntrIn);
        Log.debug("### mEndpointIntrOut:" + mEndpointIntrOut);
        Log.debug("### mEndpointBlkIn:" + mEndpointBlkIn);
        Log.debug("### mEndpointBlkOut:" + mEndpointBlkOut);


        // A missing endpoint type is skipped, so open() can succeed with no bulk or interrupt
        // endpoints; read and write then fail on the null endpoint.
        if (mInterfaceIntr != null) {
            if (!mConnection.claimInterface(mInterfaceIntr, false)) {
                Log.error("An error occurred in claimInterface(Intr)");
                return false;
            }
        }
        if (mInterfaceBlk != null) {
            if (!mConnection.claimInterface(mInterfaceBlk, false)) {
                Log.error("An error occurred in claimInterface(Blk)");
                return false;
            }
        }

        return true;

    }

    /**
     * Close
     *
     * @return result of close() method call
     */
    public synchronized boolean close() {
        // Release failures are only logged; the connection is still closed and all fields cleared,
        // and the method returns true.
        Log.debug("Start");

        if (mConnection == null) {
            Log.error("mConnection is null");
            return false;
        }

        if (mInterfaceIntr != null) {
            if (!mConnection.releaseInterface(mInterfaceIntr)) {
                Log.error("An error occurred in releaseInterface(Intr)");
            }
        }
        if (mInterfaceBlk != null) {
            if (!mConnection.releaseInterface(mInterfaceBlk)) {
                Log.error("An error occurred in releaseInterface(Blk)");
            }
        }
        // Close Connection
        mConnection.close();
        mConnection = null;
        mInterfaceIntr = null;
        mInterfaceBlk = null;
        mEndpointIntrOut = null;
        mEndpointIntrIn = null;
        mEndpointBlkOut = null;
        mEndpointBlkIn = null;

        return true;
    }

    /**
     * Data transmission
     *
     * @param data Sending data
     * @param type Endpoint type
     * @return operation result Write data number : success -1 or less: failure
     */
    public synchronized int write(byte[] data, int timeout, int type) {
        // A negative timeout becomes 0, which bulkTransfer treats as waiting with no limit. An
        // unknown type or missing endpoint returns -1; otherwise bulkTransfer's result is
        // returned, the bytes sent or a negative value on failure.
        Log.debug("write:" + dump(data));

        if (mConnection == null) {
            Log.error("mConnection is null");
            return -1;
        }
        // Set infinity
        if (timeout < 0) {
            timeout = 0;
            Log.debug("timeout is infinite(" + timeout + ")");

        }
        // Select end points from endpoint type
        UsbEndpoint ep = null;
        switch (type) {
            case UsbConstants.USB_ENDPOINT_XFER_BULK:
                ep = mEndpointBlkOut;
                break;
            case UsbConstants.USB_ENDPOINT_XFER_INT:
                ep = mEndpointIntrOut;
                break;
            default:
                break;
        }
        if (ep == null) {
            Log.error("endpoint is null");
            return -1;
        }
        // 送信
        return mConnection.bulkTransfer(ep, data, data.length, timeout);
    }

    /**
     * Data receive
     */
    public synchronized byte[] read(int type) throws Exception{
        // Throws IOException with no connection or no endpoint for the type; otherwise it reads a
        // single transfer of at most one packet.
        byte[] data;

        if (mConnection == null) throw(new IOException("mConnection is null"));


        // Select end points from endpoint type
        UsbEndpoint ep = null;
        switch (type) {
            case UsbConstants.USB_ENDPOINT_XFER_BULK:
                ep = mEndpointBlkIn;
                break;
            case UsbConstants.USB_ENDPOINT_XFER_INT:
                ep = mEndpointIntrIn;
                break;
            default:
                break;
        }
        if (ep == null) {
            Log.error("endpoint is null");
            throw(new IOException("USB endpoint is invalid"));
        }
        // receive timeout. attention: receive never timeout when set "0" for timeout value
        int timeout = ep.getInterval();
        if (timeout == 0) {
            timeout = 50;
        }
        Log.debug("before bulkTransfer timeout=" + timeout);
        Log.debug("######## bulkTransfer endpoint.getMaxPacketSize()=" + ep.getMaxPacketSize());
        // With a maximum packet size of 64 and 10 bytes received, len is 10 and a 10-byte copy is
        // returned.
        byte[] tmp = new byte[ep.getMaxPacketSize()];
        int len = mConnection.bulkTransfer(ep, tmp, tmp.length, timeout);
        // Trim data array
        if (len > 0) {
            data = Arrays.copyOfRange(tmp, 0, len);
            Log.debug("recv data(len=" + data.length + "):" + dump(data));
        } else {
            // A timeout and a transfer error both give this empty array, so callers cannot tell
            // them apart.
            data = new byte[0]; //empty array
            Log.debug("recv data(len=" + data.length + ")");
        }
        return data;
    }

    /**
     * Debug dump
     */
    public static String dump(byte[] data) {
        // Masking with 0xff prints each byte as two unsigned hex digits followed by a space: byte
        // -1 becomes "ff ". Null gives "".
        StringBuilder sb = new StringBuilder();
        if (data == null) {
            return "";
        }
        int size = data.length;
        for (int i = 0; i < size; i++) {
            sb.append(String.format("%02x ", data[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * 制御コマンド発行
     */
    public synchronized boolean setControlCommand(int requestType,
                                                  int value, byte[] buffer) {
        // Addresses interface index 0 with value as wValue and a 1000 ms timeout; a null buffer
        // sends a zero-length data stage. Any negative result returns false.
        Log.debug("setControlCommand");
        int ret;

        if (mConnection == null) {
            Log.error("mConnection is null.");
            return false;
        }

        ret = mConnection.controlTransfer(
                UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE | UsbConstants.USB_DIR_OUT, requestType, value, 0, buffer, buffer!=null?buffer.length:0, 1000);
       Log.debug("controlTransfer response value=" + ret);
       if (ret < 0) {
            Log.error("An error occurred in controlTransfer. request = " + requestType);
            return false;
        }
        return true;
    }
}
