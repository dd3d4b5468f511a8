/*
 * Offset and length of a serial area, both fixed at construction.
 */
package jp.co.talvito.rfmeister.data;

// シリアル領域(開始位置・データ長)
public class Serialdata {

    private final int offset;
    private final int length;

    public Serialdata(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }
}
