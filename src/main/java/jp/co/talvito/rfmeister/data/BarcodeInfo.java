/*
 * Wraps one scanned barcode with its type and length as given, and on construction derives a
 * printable form and a hex form of the data. The fields are final, so the object cannot change
 * after it is built.
 */
package jp.co.talvito.rfmeister.data;

import java.nio.charset.StandardCharsets;

public class BarcodeInfo {
    private final String m_type;
    private final String m_length;
    private final String m_barcode;
    private final String m_showdata;
    private final String m_hexdata;

    public BarcodeInfo(String type, String len, String barcode) {
        m_type = type;
        m_length = len;
        m_barcode = barcode;
        m_showdata = convContorolCode(barcode);
        m_hexdata = convStr2Hexstr(barcode);
    }

    public String getType() {
        return m_type;
    }

    public String getLength() {
        return m_length;
    }

    public String getData() {
        return m_barcode;
    }

    public String getShowData() {
        return m_showdata;
    }

    public String getHexData() {
        return m_hexdata;
    }

    /**
     * Encodes each UTF-8 byte as two uppercase hex digits: "A1" gives bytes 0x41 0x31 and so
     * "4131".
     */
    public String convStr2Hexstr(String str) {
        byte []bytes = str.getBytes(StandardCharsets.UTF_8);

        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for(Byte b: bytes){
            sb.append(String.format("%02X", b));
        }
        return String.valueOf(sb);
    }

    public String convContorolCode(String str) {
        byte []bytes = str.getBytes(StandardCharsets.UTF_8);

        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (Byte b : bytes) {
            // Bytes are signed, so every byte of a multi-byte UTF-8 character is negative and also
            // becomes ･. For example, é gives ･･ and a tab gives ･.
            if (b < ' ' || b == 0x7f ) {
                sb.append("･");
            } else {
                sb.append(String.format("%c", b));
            }
        }

        return String.valueOf(sb);
    }
}
