/*
 * Connects to a reader over BLE or over USB, chosen by the address passed to connect, and runs one
 * background thread that gathers incoming bytes. connect records the link type, starts a
 * ConnectThreadUF3000 and sets state 1. That thread calls connected directly for USB; for BLE it
 * opens the GATT link, and connected runs once the DeviceListener sees STATE_CONNECTED. connected
 * starts or reuses the static read thread and sets state 2, the only state in which write sends.
 * The read thread appends each chunk to leftover bytes, keeps what getEtxPos returns, and on any
 * exception reports connection lost.
 */
package jp.co.talvito;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.TimerTask;

import jp.co.talvito.BLE.FCLBluetoothLE;

class UF3000Connection extends BluetoothConnection {
	/**
	 * 接続種別
	 */
	private static final int CONNECT_NONE = 0;
	private static final int CONNECT_BLE = 1;
	private static final int CONNECT_USB = 2;

	/**
	 * Vendor and product IDs handed to UsbConnection.getInstance when the object is built.
	 */
	private static final int USB_VENDOR_ID = 2214;
	private static final int USB_PRODUCT_ID = 100;


	/**
	 * Milliseconds the USB read loop sleeps after an empty read before polling again.
	 */
	private final static int DELAY = 5;

	public int connectType = CONNECT_NONE;

	/**
	 * Static, so every instance shares it; write locks on it to cancel the timeout and TimeOutTask
	 * locks on it to set isTimeout.
	 */
	static final Object mTimerLock = new Object();

	BluetoothConnectionBLE connectionBLE;
	UsbConnection connectionUSB;

	/**
	 * Set to 0 by dissconnect and connectionLost, 1 by connect and 2 by connected.
	 */
	private int mState = 0;
	private ConnectThreadUF3000 mConnectThread;
	/**
	 * Static, so a read thread still alive from one instance is reused by any instance's connected
	 * instead of a second thread being started.
	 */
	private static ConnectedThreadUF3000 mConnectedThread;

	private ConnectionListener listener = null;

	/**
	 * Written by each TimeOutTask's constructor and passed to listener.onTimeout when a task runs;
	 * a newer task overwrites an older one's values.
	 */
	private boolean isCheckSumErrorTimeOut = false;
	private boolean isFWTimeout = false;

	/**
	 * コンストラクタ。<br>
	 *
	 * @param	context アプリケーションコンテキスト
	 * @param	connectListener UI処理部分とのリスナー
	 */
	public UF3000Connection(Context context, ConnectionListener connectListener){
		super(context, connectListener);
		listener = connectListener;
		connectionBLE = new BluetoothConnectionBLE(context, connectListener, this.connectListener);
		connectionUSB = UsbConnection.getInstance(context, USB_VENDOR_ID, USB_PRODUCT_ID, connectListener);
		// From API level R on, the app's own external files directory is used; older levels use
		// the external storage root. Appending "" turns the File into its path string.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			setStoragePath(context.getExternalFilesDir(null) + "");
		} else {
			setStoragePath(Environment.getExternalStorageDirectory() + "");
		}
	}



	/**
	 * Passed to BluetoothConnectionBLE in the constructor. STATE_CONNECTED calls connected;
	 * STATE_DISCONNECTED changes RfidProperty only and leaves mState as it is.
	 */
	private DeviceListener connectListener = new DeviceListener() {
		@Override
		public void onStateChanged(int state) {
			Log.info("Start state = " + state);
			if (state == BluetoothProfile.STATE_CONNECTED) {
				connected();
			}
			if (state == BluetoothProfile.STATE_DISCONNECTED) {
				RfidProperty.setClaimed(false);
				RfidProperty.setState(2);
			}
		}
	};

	public boolean usbOpen(){
		if (connectionUSB != null) {
			return connectionUSB.open();
		}
		return false;
	}

	public boolean isUSBConnected() {
		return connectionUSB.isConnected();
	}

	public boolean isUSBPermission() {
		return connectionUSB.isUSBPermission();
	}


	/**
	 * 接続状態を設定
	 *
	 * @param state 状態フラグ
	 */
	private synchronized void setState(int state) {
		// The listener hears only real changes, so repeated setState(0) calls from dissconnect and
		// connectionLost are reported once.
		if (mState != state) {
			mState = state;
			if (listener != null) {
				listener.onStateChanged(state);
			}
		}
	}

	/**
	 * 接続状態を取得
	 *
	 * @return 状態フラグ
	 */
	@Override
	public synchronized int getState() {
		return mState;
	}


	@Override
	public synchronized boolean connect(String mac){
		// Any address equal to "USB", ignoring case, selects USB. Anything else is treated as a
		// BLE address, and a failed connectionBLE.connect returns false before a thread starts or
		// the state changes.
		if (mac.equalsIgnoreCase("USB")) {
			connectType = CONNECT_USB;
		} else {
			connectType = CONNECT_BLE;
			boolean ret = connectionBLE.connect(mac);
			if (!ret) {
				return false;
			}
		}
		Log.info("connectType = " + connectType);

		mConnectThread = new ConnectThreadUF3000();
		mConnectThread.start();

		setState(1);
		return true;
	}


	private synchronized void connected() {

		// A live read thread is kept and only given the current listener and link type, so its
		// buffered bytes carry across reconnects.
		stopThread();
		Log.info("mConnectedThread = " + mConnectedThread);
		if (mConnectedThread == null || !mConnectedThread.isAlive()) {
			mConnectedThread = new ConnectedThreadUF3000(listener);
			Log.info("mConnectedThread = " + mConnectedThread);
			Log.info("Start reading Thread");
			mConnectedThread.setConnectType(connectType);
			mConnectedThread.start();
		}
		else {
			Log.info("Read thread already started");
			mConnectedThread.setListener(listener);
			mConnectedThread.setConnectType(connectType);
		}
		setState(2);
	}


	private synchronized void stopThread() {
		timeoutTaskCancel();
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}


	@Override
	public void dissconnect() {
		Log.info("Start");

		// Both links are closed whichever one is in use. The static read thread is left running
		// for a later connected to reuse.
		stopThread();

		if (connectionBLE != null) {
			connectionBLE.dissconnect();
		}

		if (connectionUSB != null) {
			connectionUSB.close();
		}

		setState(0);
		Log.info("End");
	}

	@Override
	public synchronized void abort() {
		if (mConnectedThread != null) {
			mConnectedThread.abort();
		}
	}


	@Override
	public boolean write(byte[] requestData, int timeoutTime){
		Log.info("connectType = " + connectType);
		Log.debug("timeoutTime = " +  timeoutTime);
		ConnectedThreadUF3000 r = null;
		// The thread reference is read under the object lock, but the send happens outside it, so
		// other synchronized methods are not held while it runs.
		synchronized (this) {
			if (getState() != 2) {
				return false;
			}
			r = mConnectedThread;
		}
		synchronized (mTimerLock) {
			timeoutTaskCancel();
		}
		boolean result = r.write(connectType, requestData, timeoutTime);
		// A timeout starts only after a successful send; -1 means none, and any other value goes
		// to startTimeoutTask.
		if(result) {
			// -1はタイムアウトなし
			if (timeoutTime != -1) {
				startTimeoutTask(false, true, timeoutTime, "Set timeout");
			}
		}

		return result;
	}

	private class ConnectThreadUF3000 extends Thread {
		public ConnectThreadUF3000() {
		}

		/**
		 * Has an empty body, so stopThread only drops the reference.
		 */
		public void cancel() {
		}

		@Override
		public void run() {
			setName("ConnectThread");
			Log.info("connectType = " + connectType);
			// For USB the thread calls connected itself; for BLE it starts the GATT connection and
			// leaves connected to connectListener.
			switch (connectType) {
				case CONNECT_BLE: {
					connectionBLE.connectGatt();
					break;
				}
				case CONNECT_USB: {
					connected();
					break;
				}
			}

			synchronized (UF3000Connection.this) {
				mConnectThread = null;
			}
		}
	}


	private class ConnectedThreadUF3000 extends BluetoothConnection.ConnectedThread {
		/**
		 * Leftover bytes from earlier reads. Each new chunk goes after them, and the result is
		 * replaced by what getEtxPos returns.
		 */
		private byte[] bRxData = new byte[]{};
		private int mConnectType = CONNECT_NONE;

		private boolean bFlgEnd = false;

		public ConnectedThreadUF3000(ConnectionListener listener) {
			setListener(listener);
		}

		public void setConnectType(int status) {
			mConnectType = status;
		}

		@Override
		public void run() {
			Log.info("ConnectedThreadUF3000 run start");
			bFlgEnd = false;

			int size;
			byte[] buf = new byte[1024];

			// With no link type, or after an empty BLE read, the loop goes straight to the next
			// pass; only an empty USB read waits DELAY ms first.
			while (!bFlgEnd) {
				try {
					ByteBuffer ret = null;
					switch (mConnectType) {
						case CONNECT_NONE: {
							continue;
						}

						case CONNECT_BLE: {
							int len = FCLBluetoothLE.getInstance().readData(buf, 1024);
							if (len < 1) {
								continue;
							}
							Log.info("recv data(len=" + len + "):" + Util.dump(buf, len));
							// A pending clear drops the leftover bytes before joining, so 5
							// leftover bytes and a 12-byte read give a 17-byte buffer, or 12 if a
							// clear is pending.
							if (isClearRxData) {
								Log.error("Clear Receive buffer");
								bRxData = new byte[]{};
								isClearRxData = false;
							}
							ret = ByteBuffer.allocate(len + bRxData.length);
							ret.put(bRxData);
							ret.put(Arrays.copyOfRange(buf, 0, len));
							break;
						}

						case CONNECT_USB: {
							Log.debug("Start Reading from USB");
							final UsbConnection usbReader = connectionUSB;
							byte[] usbBuf = usbReader.read(2);
							Log.debug("Finish Reading from USB length = " + usbBuf.length);

							size = usbBuf.length;
							if (size < 1) {
								Log.debug("size is 0");
								try {
									Thread.sleep(DELAY);
								} catch (InterruptedException e) {
									Log.error("failed to Thread.sleep" + e.getMessage());
									e.printStackTrace();
								}
								continue;
							}

							usbReader.timeoutTaskCancel();

							Log.info("recv data(len=" + size + "):" + Util.dump(usbBuf, size));
							if (isClearRxData) {
								Log.error("Clear Receive buffer");
								bRxData = new byte[]{};
								isClearRxData = false;
							}
							ret = ByteBuffer.allocate(size + bRxData.length);
							ret.put(bRxData);
							ret.put(Arrays.copyOfRange(usbBuf, 0, size));
							break;
						}

						// Any other link type counts as a read failure: the IOException is caught
						// below, the type drops to CONNECT_NONE and connectionLost runs.
						default: {
							Log.error("connectType is illegal = " + connectType);
							throw new IOException("connectType is illegal");
						}
					}
					Log.debug("End reading");
					byte[] bytes = getEtxPos(ret.array());
					bRxData = bytes;
				} catch (IOException e) {
					Log.error("Disconnection(IOException) " + e.getMessage() );
					Log.error(Util.getStackTraceToString(e));
					// After a failure the loop keeps running but does not read until
					// setConnectType is called again, as connected does for a live thread.
					mConnectType = CONNECT_NONE;
					connectionLost();
				} catch (Exception e) {
					Log.error("Disconnection(Exception) " + e.getMessage() );
					Log.error(Util.getStackTraceToString(e));
					mConnectType = CONNECT_NONE;
					connectionLost();
				}

				// Checked again after each pass, so a clear requested during a read also empties
				// the buffer before the next read.
				if (isClearRxData) {
					Log.error("Clear Receive buffer");
					bRxData = new byte[]{};
					isClearRxData = false;
				}
			}

			Log.info("ConnectedThreadUF3000 run end");
		}

		/**
		 * データ送信<br>
		 *
		 * @param type
		 * @param data		送信データ
		 * @return	true(リクエストが正常に送信された場合)、false(それ以外のとき)
		 */
		public boolean write(int type, byte[] data, int timeoutTime){
			Log.info("connectType = " + connectType);
			// Any pending timeout is cancelled before sending. A USB send counts as success for
			// any nonzero result from connectionUSB.write; unknown types return false.
			timeoutTaskCancel();
			switch (type) {
				case CONNECT_BLE: {
					return connectionBLE.write(data);
				}
				case CONNECT_USB: {
					return (connectionUSB.write(data, timeoutTime, 2) != 0);
				}
				default: {
					return false;
				}
			}
		}

	}

	private void connectionLost() {
		// The timeout is cancelled before the listener hears of the loss; state then goes to 0.
		timeoutTaskCancel();
		if (listener != null) {
			listener.onConnectionLost();
		}
		setState(0);
	}

	private class TimeOutTask extends TimerTask {
		private TimeOutTask(boolean checkSumErrTimeOut ,boolean firmTimeout) {
			// Building a task resets isTimeout and overwrites both outer flags at once, before the
			// task runs.
			isTimeout = false;
			isCheckSumErrorTimeOut = checkSumErrTimeOut;
			isFWTimeout = firmTimeout;
		}
		@Override
		public synchronized void run() {
			Log.error("Timeout occurred");
			// isTimeout is set under mTimerLock, the lock write holds while cancelling, but the
			// listener is called outside that lock.
			synchronized (mTimerLock) {
				isTimeout = true;
			}
			if (listener != null) {
				listener.onTimeout(isCheckSumErrorTimeOut, isFWTimeout);
			}
		}
	}
}
