/*
 * Manages a Bluetooth serial link to an RFID reader/writer and turns the bytes it receives into
 * framed packets for a ConnectionListener. connect(address) starts a ConnectThread that blocks on
 * the socket connect; on success it hands the socket to a ConnectedThread and reports the state
 * change and the device name. The ConnectedThread reads raw chunks in a loop, appends them to a
 * pending buffer and passes that to getEtxPos, which cuts out STX…ETX frames, checks each
 * checksum, sends payloads to onReceivePacket and keeps any incomplete tail for the next read.
 * write sends a command and arms a response timer, which getEtxPos replaces with an analysis
 * timer, while checksum failures can arm their own timer. All timers share isTimeout,
 * isClearRxData and isAnalyticalTimeOut under the class-wide mTimerLock; a fired timer can make
 * the reader discard data until a later timer cancel, such as the one at the start of write,
 * clears isTimeout.
 */
package jp.co.talvito;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * RFIDリーダライタとの通信を行う Bluetooth版
 */
class BluetoothConnection extends AbstractConnection {
    /**
     * SPP用UUID
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Bluetoothマネージャオブジェクト
     */
    private final BluetoothManager mBluetoothManager;

    /**
     * 現在の接続状態
     */
    private int mState;

    /**
     * 接続なし
     */
    public static final int STATE_NONE = 0;

    /**
     * 接続中
     */
    public static final int STATE_CONNECTING = 1;

    /**
     * 接続完了
     */
    public static final int STATE_CONNECTED = 2;

    /**
     * 接続イベントリスナー
     */
    private ConnectionListener listener = null;

    /**
     * 接続スレッド
     */
    private ConnectThread mConnectThread;

    /**
     * 通信スレッド
     */
    private ConnectedThread mConnectedThread;

    /**
     * チェックサムまでのタイムアウトデフォルト値
     */
    public static final int DEFAULTS_CHECKSUM_TIMEOUT = 1000;

    /**
     * 解析タイムアウトのデフォルト値
     */
    public static final int DEFAULTS_ANALYTICAL_TIMEOUT = 3000;

    /**
     * FW更新処理での制御コマンド応答待ちタイムアウトフラグ
     */
    private boolean isFWTimeout = false;

    /**
     * タイムアウト設定ファイルのパス
     */
    private static final String TIMEOUT_SETTING_FULL_PATH = "/TEC/SDK/timeoutSetting.txt";
    /**
     * 解析タイムアウト設定ファイルのパス
     */
    private static final String ANALYTICAL_TIMEOUT_SETTING_FULL_PATH = "/TEC/SDK/analyticalTimeout.txt";
    /**
     * FW更新中か否かのフラグ
     */
    public static boolean mFWUpdateBootMode = false;

    /**
     * タイマーロックオブジェクト
     */
    final static Object mTimerLock = new Object();
    /**
     * STX-ETX内部の受信バッファクリアフラグ
     */
    protected boolean isClearRxData = false;
    /**
     * タイムアウトタイマー
     */
    protected Timer timeoutTimer = null;
    /**
     * タイムアウトタスク
     */
    protected TimeOutTask timeoutTask = null;
    /**
     * タイムアウトフラグ(タイムアウト又は中断状態の場合は受信データを全て読み捨てる)
     */
    protected boolean isTimeout = false;
    /**
     * 解析タイムアウトフラグ(解析完了タイムアウトの場合に途中まで受信していたデータを無効にするためのフラグ)
     */
    protected boolean isAnalyticalTimeOut = false;
    /**
     * 解析タイマー開始済みフラグ(解析タイマーを二重に開始しないためのフラグ)
     */
    protected boolean isAnalyticalTimerStart = false;
    /**
     * チェックサムエラーによるタイマータイムアウトフラグ(チェックサムエラーによるタイムアウトの場合の制御判定に使用)
     */
    private boolean isCheckSumErrorTimeOut = false;

    /**
     * コンストラクタ
     *
     * @param context  アプリケーションコンテキスト
     * @param listener 接続イベントリスナー
     */
    public BluetoothConnection(Context context, ConnectionListener listener) {
        // Only the manager reference is kept; connect rejects every call if this reference is
        // null.
        mBluetoothManager = BluetoothManager.getInstance(context);

        // The field is set directly rather than through setState, so constructing the object sends
        // no onStateChanged event.
        mState = STATE_NONE;

        // The listener may be null; every callback site checks for null before calling it, and
        // setListener can replace it later.
        this.listener = listener;
    }

    /**
     * ストレージパス設定
     *
     * @param mStoragePath ストレージパス
     */
    @SuppressWarnings("WeakerAccess")
    protected void setStoragePath(String mStoragePath) {
        // Both timeout setting files are resolved as this path plus a fixed relative path and are
        // read fresh each time a timeout is needed, so a new path applies to the next read.
        this.mStoragePath = mStoragePath;
    }

    /**
     * ストレージパス
     */
    protected String mStoragePath;

    /**
     * 接続状態をセットする
     *
     * @param state 接続状態
     */
    private synchronized void setState(int state) {
        // Only a real change updates the field and notifies the listener, so a repeated call with
        // the same state, e.g. dissconnect while already STATE_NONE, produces no onStateChanged.
        if (mState != state) {
            mState = state;
            if (listener != null) {
                // The callback runs while this object's monitor is held, because setState is
                // synchronized; a listener that blocks here also blocks connect, write's state
                // check and the other synchronized methods.
                listener.onStateChanged(state);
            }
        }
    }

    /**
     * 接続状態を返す
     *
     * @return 接続状態
     */
    @Override
    public synchronized int getState() {
        return mState;
    }

    /**
     * 指定したアドレスのBluetoothデバイスに接続する
     *
     * @param address アドレス
     * @return 接続処理設定完了ならtrue
     */
    @Override
    public synchronized boolean connect(String address) {
        // Returns false without touching any existing thread when the manager or device is
        // missing, so an open connection survives a bad address.
        if (mBluetoothManager == null) {
            Log.error("mBluetoothManagerがnull");
            return false;
        }

        BluetoothDevice device = null;
        try {
            // An invalid address raises IllegalArgumentException, which is only printed; device
            // stays null and the next check returns false.
            device = mBluetoothManager.getBluetoothDevice(address);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (device == null) {
            Log.error("deviceがnull");
            return false;
        }

        // 接続トライ中のスレッド及び通信中のスレッドを停止する
        stopThread();

        // 接続中スレッドを起動する
        mConnectThread = new ConnectThread(device);
        // The attempt continues on its own thread; this method returns true once the thread is
        // started, and success or failure is reported later through connected or connectionFailed.
        mConnectThread.start();

        // Because connect holds the monitor and setState is synchronized, the new thread cannot
        // publish its own state until this call returns, so listeners see STATE_CONNECTING before
        // STATE_CONNECTED or STATE_NONE.
        setState(STATE_CONNECTING);

        return true;
    }

    /**
     * 接続完了後処理
     * 通信スレッドを作成してスレッドを起動する
     *
     * @param socket 接続に使用したBluetoothソケット
     * @param device 接続したデバイス
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // 接続トライ中のスレッド及び通信中のスレッドを停止する
        stopThread();

        // 通信中スレッドを起動する
        mConnectedThread = new ConnectedThread(socket);
        // The reader starts at once, but write cannot reach it before mState becomes
        // STATE_CONNECTED, since write checks mState under the same monitor this method holds.
        mConnectedThread.start();

        setState(STATE_CONNECTED);

        // onConnected follows onStateChanged(STATE_CONNECTED) and receives the name reported by
        // the device object.
        if (listener != null) {
            listener.onConnected(device.getName());
        }
    }

    /**
     * 通信に使用しているスレッドをすべて停止する
     */
    private synchronized void stopThread() {
        // Cancelling the timer first also resets isTimeout and isAnalyticalTimerStart, so a new
        // connection starts with no leftover timeout state.
        timeoutTaskCancel();

        if (mConnectThread != null) {
            // Closing the attempt's socket makes a connect still blocking in that thread fail, so
            // that thread ends through its failure path.
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null) {
            // Closing the socket and streams makes the blocking read in the reader thread throw,
            // which ends its loop.
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * 通信を終了する
     */
    @Override
    public void dissconnect() {
        // Not synchronized itself, but stopThread and setState each take the monitor;
        // ConnectThread also calls it when an attempt ends without a connection.
        stopThread();

        setState(STATE_NONE);
    }

    /**
     * 処理中断する
     */
    public synchronized void abort() {
        // Only a connected reader can be aborted; while a connection is still being made this does
        // nothing.
        if (mConnectedThread != null) {
            mConnectedThread.abort();
        }
    }

    /**
     * 指定したデータを送信する
     *
     * @param b           送信データ
     * @param timeoutTime 受信監視タイムアウト（ミリ秒）
     * @return 送信結果
     */
    @Override
    public boolean write(byte[] b, int timeoutTime) {
        Log.debug("timeoutTime = " + timeoutTime);
        // 現在の接続状態を確認
        ConnectedThread t;
        // State and thread are read together under the monitor so the thread matches
        // STATE_CONNECTED; the send runs outside the lock so a slow write does not hold up connect
        // or the state callbacks.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return false;
            }
            t = mConnectedThread;
        }

        // Cancelling first clears isTimeout, so replies to this command are parsed instead of
        // being thrown away as leftovers of an earlier timeout, and it drops any timer still
        // running for a previous command.
        timeoutTaskCancel();

        // 送信
        boolean result = t.write(b);

        // The response timer is armed only after a successful send; a failed send leaves no timer
        // running.
        if (result) {
            // A timeoutTime of -1 sends without a timer; any other value, including 0, schedules
            // one, e.g. 500 fires 500 ms later unless cancelled. It is started with isFwTimeout
            // true, so on firing it sets isClearRxData, and it leaves isAnalyticalTimerStart
            // false, so the first received chunk replaces it with the analysis timer from
            // getEtxPos.
            if (timeoutTime != -1) {  // ノンブロッキングモードでない場合
                // 受信待ちのスレッドにタイムアウトを設定する
                startTimeoutTask(false, true, timeoutTime, "Set timeout");
            }
        }

        return result;
    }

    /**
     * タイムアウトタイマー解除処理
     */
    protected void timeoutTaskCancel() {
        // The timer, task and flags are changed here under mTimerLock, a static lock shared by
        // every instance of this class.
        synchronized (mTimerLock) {
            if (timeoutTask != null) {
                // Both the task and its Timer are cancelled; each Timer carries a single task, so
                // cancelling it also ends its background thread.
                timeoutTask.cancel();
                timeoutTask = null;
            }
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
            // Clearing isTimeout lets getEtxPos parse data again, and clearing
            // isAnalyticalTimerStart makes the next frame start arm a fresh analysis timer.
            isTimeout = false;
            isAnalyticalTimerStart = false;
            Log.debug("タイムアウト解除");
        }
    }

    /**
     * タイムアウトタイマー開始処理
     *
     * @param isChecksumError チェックサムエラーの場合true
     * @param isFwTimeout     FW更新処理での制御コマンド応答待ちまでのタイムアウトの場合true
     * @param timeout         タイムアウト時間
     * @param log             タイマー設定時に出力するログ
     */
    protected void startTimeoutTask(boolean isChecksumError, boolean isFwTimeout, int timeout, String log) {
        // A new Timer is made for every start after the old task and timer are cancelled, so at
        // most one task is pending at a time.
        synchronized (mTimerLock) {
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
            Log.debug("タイムアウト解除");

            timeoutTimer = new Timer();
            // The task constructor resets isTimeout and overwrites the shared
            // isCheckSumErrorTimeOut and isFWTimeout flags, so those flags describe the most
            // recently started timer.
            timeoutTask = new TimeOutTask(isChecksumError, isFwTimeout);
            // The task runs once after the delay in milliseconds; a delay of 0 runs it right away
            // on the timer thread.
            timeoutTimer.schedule(timeoutTask, timeout);
            Log.debug(log + timeout);

            // FW更新時・チェックサムエラー発生時以外は解析タイマーの開始ここで確定
            if (!isChecksumError && !isFwTimeout) {
                // Only the plain analysis timer, with both flags false, sets
                // isAnalyticalTimerStart, which keeps getEtxPos from restarting it on each chunk;
                // response and checksum timers leave the flag as it was.
                isAnalyticalTimerStart = true;
            }
        }
    }

    /**
     * 接続失敗処理
     */
    private void connectionFailed() {
        // Stops any pending timer, then sets STATE_NONE and only after that calls
        // onConnectionFailed.
        timeoutTaskCancel();

        setState(STATE_NONE);

        if (listener != null) {
            listener.onConnectionFailed();
        }
    }

    /**
     * 通信切断時処理
     */
    private void connectionLost() {
        // Unlike connectionFailed, onConnectionLost is called before the state changes, so during
        // the callback getState still returns the earlier state.
        timeoutTaskCancel();

        if (listener != null) {
            listener.onConnectionLost();
        }

        setState(STATE_NONE);
    }

    /**
     * タイムアウトタスククラス
     */
    private class TimeOutTask extends TimerTask {
        /**
         * Only constructed inside startTimeoutTask while mTimerLock is held; run reads the shared
         * outer flags, not copies taken here.
         */
        private TimeOutTask(boolean isChecksumError, boolean isFwTimeout) {
            isTimeout = false;
            isCheckSumErrorTimeOut = isChecksumError;
            isFWTimeout = isFwTimeout;

        }

        /**
         * Runs on the Timer thread. Outside continuous read mode it sets isTimeout so getEtxPos
         * discards all input; a timer started with isFwTimeout sets isClearRxData, an analysis
         * timer sets isClearRxData and isAnalyticalTimeOut, and a checksum timer sets neither. The
         * listener is called after the lock is released.
         */
        @Override
        public synchronized void run() {
            Log.error("タイムアウト発生");
            synchronized (mTimerLock) {
                // 連続読み込みモード中の場合はisTimeout=falseのまま
                if (!RfidProperty.isContinuousReadModeEx()) {
                    isTimeout = true;
                }
                if (isFWTimeout) {
                    // FW更新の場合は受信バッファをクリアする
                    isClearRxData = true;
                } else {
                    if (!isCheckSumErrorTimeOut) {
                        isAnalyticalTimeOut = true;
                        isClearRxData = true;
                    }
                }
            }
            if (listener != null) {
                listener.onTimeout(isCheckSumErrorTimeOut, isFWTimeout);
            }
        }
    }

    /**
     * 接続スレッドクラス
     */
    private class ConnectThread extends Thread {
        /**
         * Null when the RFCOMM socket could not be created; run then disconnects without trying to
         * connect.
         */
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;

            // BluetoothSocketを取得する
            try {
                // Creates an RFCOMM socket for the service UUID in MY_UUID; no connection is made
                // yet.
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
                e.printStackTrace();
                Log.error("SPPソケット生成失敗 " + e.getMessage());
            }
            mmSocket = tmp;
        }

        public void run() {
            setName("ConnectThread");

            // デバイス探索を中止
            mBluetoothManager.stopBluetoothDiscovery();

            // A missing socket ends the attempt through dissconnect, which sets STATE_NONE without
            // calling onConnectionFailed.
            if (mmSocket == null) {
                dissconnect();
                return;
            }

            // Bluetoothソケットへ接続する。ブロッキングモードのため接続完了までreturnしない。
            try {
                mmSocket.connect();
            } catch (IOException e) {
                e.printStackTrace();
                Log.error("connect失敗 " + e.getMessage());
                // The listener hears onConnectionFailed first; the socket is then closed and
                // dissconnect clears both thread fields, and since the state is already STATE_NONE
                // no second state event is sent.
                connectionFailed();
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    e.printStackTrace();
                    Log.error("ソケットClose失敗 " + e2.getMessage());
                }

                // 切断状態にする
                BluetoothConnection.this.dissconnect();
                return;
            }

            // 接続スレッドをリセットする
            synchronized (BluetoothConnection.this) {
                // Clearing the field under the monitor keeps the stopThread inside connected from
                // cancelling this thread, which would close the socket that was just connected.
                mConnectThread = null;
            }

            // 接続完了後処理
            connected(mmSocket, mmDevice);
        }

        /**
         * Called from stopThread on another thread; closing the socket also aborts a connect that
         * is still blocking in run.
         */
        public void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.error("ソケットClose失敗 " + e.getMessage());
            }
        }
    }

    /**
     * 通信用スレッドクラス
     */
    protected class ConnectedThread extends Thread {
        /**
         * These fields are not final because cancel sets them to null after closing them; the
         * no-argument constructor leaves all three null.
         */
        private BluetoothSocket mmSocket;
        private InputStream mmInStream = null;
        private OutputStream mmOutStream = null;
        /**
         * Bytes received but not yet consumed by getEtxPos: either empty or an incomplete frame
         * starting at its STX.
         */
        private byte[] bRxData = new byte[0];

        /**
         * A failure to get either stream is only logged; run then returns at once when the input
         * stream is null, and write returns false when the output stream is null.
         */
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                Log.error("ソケットからストリーム取得失敗 " + e.getMessage());
            }
        }

        /**
         * Leaves socket and streams null, so run ends at once and write returns false.
         */
        public ConnectedThread() {
        }

        public void run() {
            // Each read takes at most 1024 bytes; longer frames are assembled over several reads
            // in bRxData.
            final int MAX_RLEN = 1024;
            byte[] buffer = new byte[MAX_RLEN];
            int bytes;

            if (mmInStream == null) {
                // ストリームが取得できていないので、スレッドを起動しない
                return;
            }

            // データ受信待ちのループを開始する
            while (true) {
                try {
                    Log.debug("読み込み開始");
                    // 受信データ待ち受け
                    bytes = mmInStream.read(buffer);//ブロッキングメソッド（データ受信までループ無し）
                    Log.debug("読み込み終了");

                    Log.info("recv data(len=" + bytes + "):" + Util.dump(buffer, bytes));

                    // Checked before appending: a timer that fired while read was blocking asks
                    // for the stale tail to be dropped, so the new chunk is parsed on its own.
                    if (isClearRxData) {
                        Log.error("Clear Receive buffer");
                        bRxData = new byte[0];
                        isClearRxData = false;
                    }

                    //受信データ結合
                    ByteBuffer bytesBuf = ByteBuffer.allocate(bRxData.length + bytes);
                    // The new chunk goes after the kept tail, e.g. a 6-byte tail and a 10-byte
                    // read give a 16-byte array that starts at the earlier STX.
                    bytesBuf.put(bRxData);
                    bytesBuf.put(Arrays.copyOfRange(buffer, 0, bytes));
                    bRxData = bytesBuf.array();

                    //STX-ETX抽出
                    bRxData = getEtxPos(bRxData);  // データ解析を行う。解析済のデータは削除される。STX-ETX内の受信データもチェック済。

                } catch (IOException e) {
                    // A read failure, such as one caused by cancel closing the streams, ends the
                    // loop after connectionLost resets the state.
                    Log.error("通信切断 " + e.getMessage());
                    Log.error(Util.getStackTraceToString(e));
                    connectionLost();  // 接続切れになった
                    return;
                } catch (Exception e) {
                    // Any other exception, including one thrown by a listener called inside
                    // getEtxPos, also ends the reader and reports a lost connection.
                    Log.error("通信切断 " + e.getMessage());
                    Log.error(Util.getStackTraceToString(e));
                    connectionLost();
                    return;
                }

                // Checked again after parsing, so a timer that fired during getEtxPos also clears
                // whatever tail getEtxPos returned.
                if (isClearRxData) {
                    Log.error("Clear Receive buffer");
                    bRxData = new byte[0];
                    isClearRxData = false;
                }
            }
        }

        /**
         * リーダライタにデータを送信する
         *
         * @param data 送信データ
         * @return 送信成功の場合true
         */
        public boolean write(byte[] data) {
            // Blocking write to the socket; it returns false instead of throwing when the stream
            // is missing or the write fails, and the outer write then skips arming the timer.
            if (mmOutStream == null) {
                Log.error("mmOutStream : null ");
                return false;
            }
            try {
                mmOutStream.write(data);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Log.error("ソケットwrite失敗 " + e.getMessage());
            }

            return false;
        }

        /**
         * Cancels the timer on the caller's thread, then on a separate short-lived thread sets
         * isTimeout outside continuous read mode and calls onTimeout(false, false), so later input
         * is discarded as after a real timeout and the listener does not run while the outer abort
         * holds the monitor.
         */
        public void abort() {
            Log.error("処理中断");

            timeoutTaskCancel();

            new Thread(() -> {
                // 処理中断状態にする。とりあえずタイムアウトが発生したことにする。
                synchronized (mTimerLock) {
                    // 連続読み込みモード中の場合はisTimeout=falseのまま
                    if (!RfidProperty.isContinuousReadModeEx()) {
                        isTimeout = true;
                    }
                }
                if (listener != null) {
                    listener.onTimeout(false, false);
                }
            }).start();
        }

        /**
         * Closes socket, input stream and output stream in that order, nulling each; an
         * IOException from one close skips the closes after it.
         */
        public void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                    mmSocket = null;
                }
                if (mmInStream != null) {
                    mmInStream.close();
                    mmInStream = null;
                }
                if (mmOutStream != null) {
                    mmOutStream.close();
                    mmOutStream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.error("ソケットclose失敗 " + e.getMessage());
            }
        }

        /**
         * TDモード判定
         *
         * @return 0:レスポンス不足 1:範囲外 2:TDレスポンス
         */
        private int isTDMode(byte[] buf) {
            // 先頭の0x00を読み飛ばした位置から判定する
            Log.debug("isTDMode = " + Util.asHex(buf));
            // Skips leading zero bytes, then needs the three TDCODE bytes: the result is 0 when
            // fewer than three bytes remain, 1 on the first mismatch and 2 on a full match. E.g.
            // {0x02} gives 0, and {0x02, 0x41, 0x00} gives 1 at index 1.
            int spos = 0;
            int len = buf.length;
            final byte[] TDCODE = {0x02, 0x54, 0x44};

            for (spos = 0; spos < len; spos++) {
                if (buf[spos] != 0x00) {
                    break;
                }
            }
            Log.debug("isTDMode spos = " + spos);

            int wlen = TDCODE.length;
            // A too-short buffer gives 0, not 1, so getEtxPos waits for more data instead of
            // treating the frame as an ordinary reply.
            if (wlen > len - spos) {
                return 0;
            }

            for (int i = 0; i < wlen; i++) {
                if (buf[i + spos] != TDCODE[i]) {
                    return 1;
                }
            }

            return 2;
        }

        /**
         * BR モード判定
         *
         * @return 0:レスポンス不足 1:範囲外 2:BRレスポンス
         */
        private int isBRMode(byte[] buf) {
            // 先頭の0x00を読み飛ばした位置から判定する
            Log.debug("isTDMode = " + Util.asHex(buf));
            // Same three-way result as isTDMode, matched against this method's own three-byte
            // prefix; the local array is named TDCODE here too but holds different bytes.
            int spos = 0;
            int len = buf.length;
            final byte[] TDCODE = {0x02, 0x42, 0x52};
            for (spos = 0; spos < len; spos++) {
                if (buf[spos] != 0x00) {
                    break;
                }
            }
            Log.debug("isBRMode spos = " + spos);

            int wlen = TDCODE.length;
            if (wlen > len - spos) {
                return 0;
            }

            for (int i = 0; i < wlen; i++) {
                if (buf[i + spos] != TDCODE[i]) {
                    return 1;
                }
            }

            return 2;
        }

        /**
         * チェックサムを確認する
         *
         * @param buf データバッファ(末尾2バイトがチェックサム)
         * @return チェックサムが一致すればtrue
         */
        private boolean sumCheck(byte[] buf) {
            // チェックサム計算をする文字
            Log.debug("チェックサムする文字 = " + new String(buf, Charset.forName("UTF-8")));

            String str = null;
            // The buffer runs from the STX up to the ETX, ETX excluded; its last two bytes are the
            // checksum as two hex text characters, and every byte before them, STX included, is
            // summed.
            if (buf.length < 2) {
                return false;
            }
            // The two checksum bytes are read as UTF-8 text; a non-hex pair makes parseLong throw
            // and the frame counts as bad.
            str = new String(buf, buf.length - 2, 2, Charset.forName("UTF-8"));

            int iSum;
            try {
                iSum = (int) Long.parseLong(str, 16);
            } catch (Exception e) {
                e.printStackTrace();
                Log.error("チェックサムエラー:" + str + ":" + e.getMessage());
                return false;
            }

            Log.debug("iSum = " + iSum);

            byte[] bytes = Arrays.copyOfRange(buf, 0, buf.length);

            int plus = 0;

            for (int i = 0; i < buf.length - 2; i++) {
                // Each byte is masked with 0xff so values above 0x7F add as 128 to 255 instead of
                // as negatives.
                plus += (int) (bytes[i] & 0xff);
            }

            Log.debug("plus = " + plus);

            // The sum is taken modulo 256 and must equal the parsed value. E.g. bytes 0x02, 0x41,
            // 0x42 followed by the text 85: 2 + 65 + 66 = 133, 133 % 256 = 133, and hex 85 is 133,
            // so the check passes.
            int rest = plus % 256;
            return rest == iSum;
        }

        /**
         * STX-ETXの文字列を返す
         *
         * @param buf データバッファ
         * @return 解析後データ
         */
        protected synchronized byte[] getEtxPos(byte[] buf) {
            //タイムアウトの場合、全て読み捨てる。
            synchronized (mTimerLock) {
                // Under a timeout or abort every chunk, complete frames included, is thrown away;
                // isTimeout stays set until timeoutTaskCancel or a new timer task clears it, as
                // write does before each send.
                if (isTimeout) {
                    Log.info("タイムアウト又は中断状態の為、全て読み捨てる");
                    return new byte[0];
                }
            }

            // spos is the scan position and iSumPos the index of the current frame's STX; both
            // index buf and its copy bytes, which hold the same contents.
            int spos = 0;
            int isTDResponse = 0;
            int isBRResponse = 0;
            int iSumPos = 0;
            int isMultiEpc = 0;
            int isBarcode = 0;
            // CTRL holds STX, ETX and the 0x00 pad that may follow an ETX.
            final Byte[] CTRL = {0x02, 0x03, 0x00};
            byte[] bytes = Arrays.copyOfRange(buf, 0, buf.length);
            Log.debug("Data length:" + buf.length);
            Log.debug("解析データ(HEX) = " + Util.asHex(buf));

            // The analysis timeout is read from the settings file on every call, defaulting to
            // 3000 ms, so a changed file applies to the next received chunk.
            int timeout = readAnalyticalTimeOutSettingFile();
            //STX-ETX-(0x00)繰り返しループ
            do {
                // 解析タイムアウトのタイマー開始
                if (!isAnalyticalTimerStart) { //二重でタイマー起動しないように制御する。
                    // The first frame start of a response arms the analysis timer and clears
                    // isAnalyticalTimeOut; later chunks see isAnalyticalTimerStart and leave it
                    // running until timeoutTaskCancel resets the flag. Starting it also cancels
                    // write's response timer.
                    isAnalyticalTimeOut = false;
                    startTimeoutTask(false, false, timeout, "Set timeout for response analysis:");
                }

                //STXを探す
                boolean isSTX = false;
                // Bytes before the next STX are skipped; iSumPos marks the STX and spos moves just
                // past it. E.g. for 0x00 0x00 0x02 ..., iSumPos is 2 and spos is 3.
                for (int i = spos; i < buf.length; i++) {
                    if (bytes[i] == CTRL[0]) {
                        Log.debug("スタートポジション確定iStxPos=" + i);
                        iSumPos = i;
                        spos = i;
                        isSTX = true;
                        //あれば以後の処理をする
                        spos++;
                        break;
                    }
                }

                //STXが無ければ以降の処理はしない
                if (!isSTX) {
                    // Without an STX from spos onward, the rest of the buffer is dropped.
                    Log.debug("STXが無い");
                    Log.debug("mFWUpdateBootMode = " + mFWUpdateBootMode);
                    // In FW update mode a buffer of exactly one byte is the reply itself and goes
                    // to the listener unframed; buf is the whole pending buffer, so the byte
                    // qualifies only when nothing else is pending with it.
                    if (mFWUpdateBootMode && buf.length == 1) {
                        // FW更新の場合、FWからの応答はSTXなしの1バイト
                        if (listener != null) {
                            Log.debug("Notify a lister of FW download response. (No STX and length is 1.) ");
                            listener.onReceivePacket(bytes);
                        }
                        return new byte[0];
                    }
                    Log.error("STXが無い。データの信憑性がない為、全て読み捨てる");
                    return new byte[0];
                }

                //TDの解析が必要か判断
                Log.debug("TDのレスポンスか判別可能");
                // Both checks start at the STX, so their zero-skipping has no effect here because
                // the first byte is 0x02.
                int isBrMode = this.isBRMode(Arrays.copyOfRange(bytes, iSumPos, bytes.length));
                int isTdMode = this.isTDMode(Arrays.copyOfRange(bytes, iSumPos, bytes.length));

                //TD,BRは一つのみ、かつ完全なレスポンスで無ければ処理しない
                if (isTdMode == 2) {
                    Log.debug("TDのレスポンスです");
                    // A TD match is chosen before a BR match.
                    isTDResponse = 1;
                    isBRResponse = 0;
                } else if (isBrMode == 2) {
                    Log.debug("BRのレスポンスです");
                    isBRResponse = 1;
                    isTDResponse = 0;
                } else if (isTdMode == 1 && isBrMode == 1) {
                    Log.debug("TD,BRのレスポンスではない");
                    isTDResponse = 0;
                    isBRResponse = 0;
                } else {
                    // Reached when both checks returned 0, which happens together because both
                    // prefixes are three bytes long; fewer than three bytes follow the STX, so the
                    // tail from the STX is kept, e.g. a buffer ending in a lone 0x02 returns that
                    // byte.
                    Log.debug("TD,BRも判別できなければ、データとして未熟だから、あまりをかえす");
                    return Arrays.copyOfRange(buf, iSumPos, buf.length);
                }

                //TDレスポンスならば、専用の処理をする
                if (isTDResponse != 0) {
                    //MultiEPC判断
                    if ((buf.length - spos) >= 5) {
                        // Only tested when at least five bytes follow spos; the MultiEPC header is
                        // expected two bytes after spos.
                        if (Util.startsWith(bytes, spos + 2, Def.MULTIEPC_RESPHEAD)) {
                            Log.debug("MultiEPCが含まれています");
                            isMultiEpc = 1;
                        } else {
                            Log.debug("MultiEPCが含まれていません");
                            isMultiEpc = 0;
                        }
                    }

                    //MultiEPCの場合の処理
                    if (isMultiEpc != 0) {
                        // Moves five bytes past spos to the first record.
                        spos += (3 + 2); //MultiEPCの識別文字分ポジションを進める
                        while (spos < buf.length) {

                            //共通コマンド終了判定用バイト判定
                            if ((buf.length - spos) < 2) {
                                Log.debug("MultiEPC フラグ部分のサイズに到達していないので、あまりを返す");
                                return Arrays.copyOfRange(buf, iSumPos, buf.length);
                            }
                            // Each record starts with a flag byte whose clear top bit ends the
                            // list; its third byte is the data length and the record takes 3 plus
                            // that many bytes. E.g. a record 0x80, x, 0x04 with four data bytes
                            // moves spos by 7.
                            int flag = ((int) (bytes[spos]) & 0x80);
                            if (flag == 0) {
                                Log.debug("MultiEPCが終了しました");
                                break;
                            }
                            //データサイズ部分判定
                            int datasize;
                            if ((buf.length - spos) < 3) {
                                Log.debug("MultiEPC データサイズ部分のサイズに到達していないので、あまりを返す");
                                return Arrays.copyOfRange(buf, iSumPos, buf.length);
                            }
                            // The length byte is signed, so values from 0x80 up read as negative
                            // and the whole buffer is dropped.
                            datasize = bytes[spos + 2];
                            if (datasize < 0) {
                                Log.error("MultiEPC データサイズが0以下。データの信憑性がない為、全て読み捨てる");
                                return new byte[0];
                            }
                            //データ部分判定
                            if ((buf.length - spos) < datasize) {
                                // An incomplete record keeps the tail from the STX so the next
                                // read can complete it.
                                Log.debug("MultiEPC データサイズ分のデータ量に到達していないので、あまりを返す");
                                return Arrays.copyOfRange(buf, iSumPos, buf.length);
                            }
                            spos += 3 + datasize;
                        }
                    } else {
                        // TDエラー応答の場合はエラー部分を読み飛ばす
                        if (Util.startsWith(bytes, iSumPos + 1, Def.TD_ERROR_RESPHEAD)) {
                            // For a TD error reply, the bytes after spos up to the end of the
                            // error header are skipped, then each following five-byte CMD_ERR
                            // block.
                            spos += (2 + Def.TD_ERROR_RESPHEAD.length);
                            while (Util.startsWith(bytes, spos, Def.CMD_ERR)) {
                                spos += 5;
                            }
                        } else {
                            spos += 2; //タグレスポンスの先頭文字分ポジションを進める
                        }
                    }

                    // tmpSpos keeps where the trailing part starts, before the ETX search moves
                    // spos.
                    Integer tmpSpos = spos;
                    //tmpSposからETXを探す
                    boolean isETX = false;
                    while (spos < buf.length) {
                        if (bytes[spos] != CTRL[1]) {
                            spos++;
                            continue;
                        }
                        // Once an ETX is found and index tmpSpos + 3 lies inside the buffer, the
                        // byte at tmpSpos must be 0x3B and the one three later an ETX, or the
                        // buffer is dropped; shorter tails skip this test.
                        if (((tmpSpos + 3) < buf.length)
                                && (bytes[tmpSpos] != 0x3B || bytes[tmpSpos + 3] != CTRL[1])) {
                            Log.error("先頭データが「；」かつ４バイト目が「ETX」ではない。データの信憑性がない為、全て読み捨てる");
                            return new byte[0];
                        }
                        //サムチェック データを切り取ってリスナーを発行する。
                        if (!sumCheck(Arrays.copyOfRange(buf, iSumPos, spos))) {
                            Log.debug("受信データのチェックサムを確認したら、不一致。受信データに信憑性が無いので処理できません");
                            // A bad TD checksum arms a checksum timer from the settings file,
                            // default 1000 ms, and drops the whole buffer; that timer replaces the
                            // analysis timer and on firing sets isTimeout but not isClearRxData.
                            int checkSumTimeout = readTimeOutSettingFile();
                            startTimeoutTask(true, false, checkSumTimeout, "Set timeout for checksum error:");
                            Log.error("チェックサムエラー。データの信憑性がない為、全て読み捨てる");
                            return new byte[0];
                        }
                        // The payload leaves out the STX and the three bytes before the ETX. E.g.
                        // an STX at 0 and an ETX at 10 give bytes 1 to 6.
                        byte[] inData = Arrays.copyOfRange(buf, iSumPos + 1, spos - 3);  //STXとセミコロンとsum(2byte),ETXを除去
                        Log.debug("One TD Record:" + Util.asHex(inData));
                        if (isMultiEpc == 0) {
                            Log.debug("マルチEPCデータが無い時は、ファイナルと判断する");
                            // A frame with no MultiEPC data ends the response: the cancel stops
                            // the timer and clears isAnalyticalTimerStart, so the next frame start
                            // arms a new one; MultiEPC frames keep the timer running.
                            timeoutTaskCancel();
                        }

                        if (listener != null) {
                            Log.debug("リスナ発行 パケットデータを返す（バイナリ）");
                            listener.onReceivePacket(inData);
                        }
                        // Moves past the ETX to the next byte.
                        spos++;
                        isETX = true;
                        break;
                    }

                    if (!isETX) {
                        // ETXが無い
                        // 本関数内の値を破棄し、STX〜の値を呼び出し元へ返す。
                        bytes = Arrays.copyOfRange(buf, iSumPos, buf.length);
                        Log.debug("ETXが無い あまりのデータを返す");
                        Log.debug("rest data:" + new String(bytes, Charset.forName("UTF-8")));
                        // Without an ETX the frame is kept from its STX; frames already delivered
                        // during this call are not part of the returned tail.
                        return bytes;
                    }
                } else if (isBRResponse != 0) {
                    //BR コマンドの場合は、専用の処理をする
                    //SIZE判断
                    if ((buf.length - spos) >= 5) {
                        if (Util.startsWith(bytes, spos + 2, Def.BARCODE_RESPHEAD)) {
                            Log.debug("Barcodeが含まれています");
                            isBarcode = 1;
                        } else {
                            Log.debug("Barcodeが含まれていません");
                            isBarcode = 0;
                        }
                    }
                    // spos moves five bytes whether or not the barcode header was seen.
                    spos += 5;

                    if ((isBarcode != 0)) {
                        // After the header come two text fields ended by ':', a type and a decimal
                        // length, then that many data bytes; the fields are scanned in the whole
                        // buffer decoded as text.
                        String line = new String(Arrays.copyOfRange(buf, 0, buf.length), Charset.forName("UTF-8"));
                        char[] temp = line.toCharArray();
                        int size = 0;

                        int i = spos;
                        while (i < temp.length) {
                            // ":"までの文字列長を取得
                            if (temp[i] == ':') {
                                break;
                            }
                            i++;
                            size++;
                        }

                        // Not enough bytes yet for the type field and its ':', so the tail from
                        // the STX is kept.
                        if ((buf.length - spos) < size + 1) {
                            Log.debug("BR種別部分のサイズに到達していないので、あまりを返す");
                            return Arrays.copyOfRange(buf, iSumPos, bytes.length);
                        }
                        int lenPos = spos + size + 1; //種別と":"分移動する
                        //LEN判断
                        size = 0;
                        i = lenPos;
                        // isLargeSize only records whether a ':' ends the length field.
                        boolean isLargeSize = false;
                        while (i < temp.length) {
                            if (temp[i] == ':') {
                                isLargeSize = true;
                                break;
                            }
                            i++;
                            size++;
                        }

                        if ((buf.length - spos) < size + 1) {
                            Log.debug("BR長さ部分のサイズに到達していないので、あまりを返す");
                            return Arrays.copyOfRange(buf, iSumPos, bytes.length);
                        }

                        if (!isLargeSize) {
                            Log.debug("Returns the remainder since there is no separator after SIZE.");
                            return Arrays.copyOfRange(buf, iSumPos, bytes.length);
                        }

                        // A length field of 2, 3 or 4 characters passes; 1 or 5 characters drop
                        // the whole buffer.
                        if ((size < 2) || (4 < size)) {
                            Log.error("Since the data length of SIZE is invalid, all data is discarded.");
                            return new byte[0];
                        }

                        String str = new String(Arrays.copyOfRange(buf, lenPos, size + lenPos), Charset.forName("UTF-8"));
                        int dataSize;
                        try {
                            // Parsed as decimal; text that does not parse drops the whole buffer.
                            dataSize = Integer.parseInt(str);

                        } catch (NumberFormatException e) {
                            Log.error("The format of SIZE is invalid, so all reading is discarded.");
                            return new byte[0];
                        }

                        if ((buf.length - spos) < dataSize) {
                            Log.debug("BRデータサイズ分に到達していないので、あまりを返す");
                            return Arrays.copyOfRange(buf, iSumPos, bytes.length);
                        }

                        // E.g. a two-character type and the length text 0012: lenPos is spos + 3,
                        // the length field has size 4 and value 12, and spos becomes lenPos + 4 +
                        // 1 + 12, which is spos + 20.
                        spos = lenPos + size + 1 + dataSize; //LENと":"とデータ分移動する
                    }

                    boolean isETX = false;
                    while (spos < buf.length) {
                        if (bytes[spos] != CTRL[1]) {
                            spos++;
                            continue;
                        }

                        // A bad BR checksum only drops this frame; scanning goes on after its ETX
                        // with no timer change, unlike the TD path.
                        if (sumCheck(Arrays.copyOfRange(buf, iSumPos, spos))) {
                            byte[] inData = Arrays.copyOfRange(buf, iSumPos + 1, spos - 3);  //STXと末尾3バイト及びETXを除去
                            Log.debug("One BR Record:" + Util.asHex(inData));
                            // A good BR frame ends the response, so the timer is cancelled before
                            // delivery.
                            timeoutTaskCancel();
                            if (listener != null) {
                                Log.debug("リスナ発行 パケットデータを返す（バイナリ）");
                                listener.onReceivePacket(inData);
                            }
                        } else {
                            Log.debug("受信データのチェックサムを確認したら、不一致。受信データに信憑性が無いので処理できません");
                        }
                        spos++;
                        isETX = true;
                        break;
                    }
                    if (!isETX) {
                        Log.debug("ETXが無い あまりのデータを返す");
                        bytes = Arrays.copyOfRange(buf, iSumPos, buf.length);
                        Log.debug("rest data:" + new String(bytes, Charset.forName("UTF-8")));
                        return bytes;
                    }
                } else {
                    // 通常の処理
                    boolean isETX = false;
                    // For ordinary replies the first ETX after the STX ends the frame.
                    while (spos < buf.length) {  //ETXを探す
                        if (bytes[spos] != CTRL[1]) {
                            spos++;
                            continue;
                        }

                        if (sumCheck(Arrays.copyOfRange(buf, iSumPos, spos))) {
                            byte[] inData = Arrays.copyOfRange(buf, iSumPos + 1, spos - 3);  //STXと末尾3バイト及びETXを除去
                            String dataString = new String(inData, Charset.forName("UTF-8"));
                            // 途中応答(「R+」で始まり「,b:」を含む)以外はタイマーを切る
                            if (!(dataString.startsWith("R+") && dataString.contains(",b:"))) {
                                // Intermediate replies that start with R+ and contain ,b: keep the
                                // analysis timer running; every other valid frame stops it, e.g.
                                // an R+ reply without ,b: counts as final.
                                timeoutTaskCancel();
                            }
                            if (!isAnalyticalTimeOut) {
                                // 解析タイムアウトの場合は途中までのデータを破棄
                                if (listener != null) {
                                    // Delivery is skipped once the analysis timer has fired;
                                    // isAnalyticalTimeOut stays true until the next response arms
                                    // a new analysis timer.
                                    Log.debug("リスナ発行 パケットデータを返す（文字列）" + dataString);
                                    listener.onReceivePacket(inData);
                                }
                            }
                        } else {
                            Log.debug("受信データのチェックサムを確認したら、不一致。受信データに信憑性が無いので処理できません");
                            // T+応答のチェックサムエラー時は即時タイムアウトさせる
                            if (Util.startsWith(buf, 0, new byte[]{0x02, 'T', '+'})) {
                                // When the pending buffer starts with an STX and T+ and its
                                // checksum fails, a 0 ms checksum timer fires at once, and the 10
                                // ms sleep gives the timer thread time to set isTimeout and call
                                // onTimeout(true, false) before parsing goes on.
                                startTimeoutTask(true, false, 0, "Set timeout for checksum error:");
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // A bad frame is still skipped past its ETX, and the scan goes on with the
                        // next frame.
                        spos++;
                        isETX = true;
                        break;
                    }

                    if (!isETX) {
                        // After an analysis timeout an incomplete ordinary frame is dropped
                        // instead of kept.
                        if (isAnalyticalTimeOut) {
                            Log.error("Analysis timeout occurred. Delete the response data waiting for ETX reception.");
                            return new byte[0];
                        }
                        Log.debug("ETXが無い あまりのデータを返す");
                        bytes = Arrays.copyOfRange(buf, iSumPos, buf.length);
                        Log.debug("rest data:" + new String(bytes, Charset.forName("UTF-8")));
                        return bytes;
                    }
                }

                //ETX後の0x00除去
                if ((spos < buf.length) && (bytes[spos] == CTRL[2])) {
                    Log.debug("ETXの後に0x00が存在。スキップします");
                    // Only one 0x00 after an ETX is skipped here; more zero bytes are passed over
                    // by the next STX search.
                    spos++;
                }
            } while (spos < buf.length);
            // Every byte was consumed, so no tail is kept.
            Log.debug("あまり無し");
            return new byte[0];
        }

        /**
         * イベントリスナー設定
         *
         * @param listener 接続イベントリスナー
         */
        public void setListener(ConnectionListener listener) {
            // Sets the same outer listener field that the outer setListener sets.
            BluetoothConnection.this.listener = listener;
        }
    }

    /**
     * イベントリスナー設定
     *
     * @param listener 接続イベントリスナー
     */
    @Override
    public void setListener(ConnectionListener listener) {
        // Takes effect for the next callback; null turns all callbacks off.
        this.listener = listener;
    }

    /**
     * タイムアウト時間読み込み
     *
     * @return タイムアウト時間
     */
    private int readTimeOutSettingFile() {
        // Falls back to 1000 ms when the file is missing.
        int timeout = DEFAULTS_CHECKSUM_TIMEOUT;
        String checkSumTimeout = "CheckSumTimeout,";
        File file = new File(mStoragePath + TIMEOUT_SETTING_FULL_PATH);
        if (!file.exists()) {
            return timeout;
        }

        FileInputStream fisTimeoutSettingFile = null;
        InputStreamReader isrTimeoutSettingFile = null;
        BufferedReader brTimeoutSettingFile = null;

        try {
            fisTimeoutSettingFile = new FileInputStream(file);
            isrTimeoutSettingFile = new InputStreamReader(fisTimeoutSettingFile, "UTF-8");
            brTimeoutSettingFile = new BufferedReader(isrTimeoutSettingFile);

            while (brTimeoutSettingFile.ready()) {
                String line = brTimeoutSettingFile.readLine();
                if (line != null) {
                    // Each line has the CheckSumTimeout, prefix removed and the rest parsed, so
                    // the last line wins, e.g. CheckSumTimeout,500 gives 500; a line that does not
                    // parse stops reading and keeps the value from the lines before it.
                    timeout = Integer.parseInt(line.replace(checkSumTimeout, ""));
                    Log.debug("timeout:" + timeout);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader already closes the reader and stream beneath it, so the
            // later closes find them closed.
            try {
                // 1.クローズ処理
                if (brTimeoutSettingFile != null) {
                    brTimeoutSettingFile.close();
                }
                if (isrTimeoutSettingFile != null) {
                    isrTimeoutSettingFile.close();
                }
                if (fisTimeoutSettingFile != null) {
                    fisTimeoutSettingFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return timeout;
    }

    /**
     * 解析タイムアウト時間読み込み
     *
     * @return 解析タイムアウト時間
     */
    private int readAnalyticalTimeOutSettingFile() {
        // Falls back to 3000 ms when the file is missing or cannot be read.
        int timeout = DEFAULTS_ANALYTICAL_TIMEOUT;
        String analyticalTimeout = "AnalyticalTimeout,";
        File file = new File(mStoragePath + ANALYTICAL_TIMEOUT_SETTING_FULL_PATH);
        if (!file.exists()) {
            return timeout;
        }

        FileInputStream fisTimeoutSettingFile = null;
        InputStreamReader isrTimeoutSettingFile = null;
        BufferedReader brTimeoutSettingFile = null;

        try {
            fisTimeoutSettingFile = new FileInputStream(file);
            isrTimeoutSettingFile = new InputStreamReader(fisTimeoutSettingFile, "UTF-8");
            brTimeoutSettingFile = new BufferedReader(isrTimeoutSettingFile);

            while (brTimeoutSettingFile.ready()) {
                String line = brTimeoutSettingFile.readLine();
                if (line != null) {
                    String settingValue = line.replace(analyticalTimeout, "");
                    // Only a positive value replaces the current one, e.g. AnalyticalTimeout,0
                    // leaves 3000 and AnalyticalTimeout,2500 gives 2500; a line that does not
                    // parse stops reading with the value from earlier lines.
                    if (Integer.parseInt(settingValue) > 0) {
                        timeout = Integer.parseInt(settingValue);
                    }
                    Log.debug("timeout:" + timeout);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            try {
                // 1.クローズ処理
                if (brTimeoutSettingFile != null) {
                    brTimeoutSettingFile.close();
                }
                if (isrTimeoutSettingFile != null) {
                    isrTimeoutSettingFile.close();
                }
                if (fisTimeoutSettingFile != null) {
                    fisTimeoutSettingFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return timeout;
    }
}
