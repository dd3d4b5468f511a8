/*
 * Contract for a reader/writer link: state query, connect by address, disconnect, timed write of
 * raw bytes, and a listener for connection events.
 */
package jp.co.talvito;

/**
 * リーダライタとの通信の基底クラス
 */
abstract class AbstractConnection {
    public abstract int getState();

    public abstract boolean connect(String address);

    public abstract void dissconnect();

    public abstract boolean write(byte[] data, int timeoutTime);

    public abstract void setListener(ConnectionListener listener);
}
