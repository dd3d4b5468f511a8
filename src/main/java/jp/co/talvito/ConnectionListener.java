/*
 * Receives events from the link to the reader/writer: connection state changes, received packets,
 * response timeouts, and notices for a successful connection, a failed connection attempt and a
 * lost connection.
 */
package jp.co.talvito;

/**
 * リーダライタとの通信イベントの通知.
 */
interface ConnectionListener {
    /** 接続状態の変化 (BluetoothConnection.STATE_*, UsbConnection.STATE_USB_*) */
    void onStateChanged(int state);

    /** STX/ETX・チェックサムを除いた受信パケット (FW更新中は1バイトの応答) */
    void onReceivePacket(byte[] receivePacket);

    /** 応答待ちタイムアウト */
    void onTimeout(boolean isChecksumErrorTimeout, boolean isFWTimeout);

    void onConnected(String deviceName);

    void onConnectionFailed();

    void onConnectionLost();
}
