package jp.co.talvito;

import android.media.MediaPlayer;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.model.TagPack;

class UF2200Device extends AbstractDevice {

	static final Object mLock = new Object();

	private HashMap<String, TagPack> dataEventBuffar = new HashMap<String, TagPack>();

	protected HashMap<String, Date> twiceDuplicateBuffar = new HashMap<String, Date>();

	protected DataEventHandler dataEventHandler = null;

	protected ErrorEventHandler errorEventHandler;

	private boolean stopReqFlg;
	private ResultCallback stopCallback = null;

	private ReadBarcodeCallback m_ReadBarcodeCallback;
	protected boolean m_isStopReadBarcode;
	private int m_soundmode;
	private int isSameBarcode;
	private String m_soundfile1;
	private String m_soundfile2;
	private String preBarcodeData;
	MediaPlayer mp;
	

	public String mStoragePath;


	private boolean sendCommandRunnableAbortFlag;

	private class ContinuousReadTask extends TimerTask {

		private int timeout = -1;
		private byte[] filterID = null;
		private byte[] filterMask = null;
		private ErrorEventHandler errorEventHandler = null;

		public ContinuousReadTask(int timeout, byte[] filterID, byte[] filterMask, ErrorEventHandler errorEventHandler) {
			if (timeout == -1) {
				this.timeout = 600000;
			} else {
				this.timeout = timeout;
			}
			this.filterID = filterID;
			this.filterMask = filterMask;
			this.errorEventHandler = errorEventHandler;
		}

		@Override
		public void run() {
			Log.debug("ContinuousReadTask run!");
			final boolean powerAutomaticAdjustmentContinuousReadMode;
			boolean continuousReadMode;
			final boolean isOK;
			synchronized (mLock) {
				powerAutomaticAdjustmentContinuousReadMode = RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode();
				continuousReadMode = RfidProperty.isContinuousReadMode();
				isOK = stopReqFlg;
			}
			if (!isOK && !continuousReadMode && !powerAutomaticAdjustmentContinuousReadMode)
				return;
			if (!isOK) {
				int tid = powerAutomaticAdjustmentContinuousReadMode ? 5 : 1;
				final int readTagIDs_ret = readTagIDs(false, tid, filterID, filterMask, timeout,
						new ResultTagCallback(){
					@Override
					public void onCallback(final int result, final int error_code, final
							HashMap<String, TagPack> tagPack) {

						HashMap<String, TagPack> tagPack_	= (tagPack == null) ? null
								: new HashMap<String, TagPack>(tagPack);

						if (CenterManager.getOptionValue("TwiceDuplicateEnable") != 0) {

							if (tagPack_ != null) {
								HashMap<String, TagPack> _tagPack = new HashMap<String, TagPack>();

								for (Map.Entry<String, TagPack> entry : tagPack_.entrySet()) {
								    if (twiceDuplicateBuffar.containsKey(entry.getKey()) == false) {
									    twiceDuplicateBuffar.put(entry.getKey(), new Date());
								    } else {
								    	_tagPack.put(entry.getKey(), tagPack_.get(entry.getKey()));
								    	twiceDuplicateBuffar.remove(entry.getKey());
								    }
								}
								tagPack_ = new HashMap<String, TagPack>(_tagPack);
							}

							optimizeBuffar();
						}

						synchronized (mLock) {
							// データイベントバッファリング
							if (tagPack_ != null) {
								if ((dataEventBuffar.size() + tagPack_.size()) >= 3000) {
									for (Map.Entry<String, TagPack> entry : tagPack_.entrySet()) {
										dataEventBuffar.put(entry.getKey(), entry.getValue());
										if (dataEventBuffar.size() > 3000) {
											Log.info("バッファリング中のタグ数が3000を超えています。");
											break;
										}
									}
								} else {
									Log.debug("取得したタグの数 = " + tagPack_.size());
									Log.debug("現在のdataEventBuffar = " + dataEventBuffar.size());
									dataEventBuffar.putAll(tagPack_);
								}
							}
							if (RfidProperty.isDataEventEnabled() && dataEventHandler != null) {
								if (dataEventBuffar.size() == 0
										&& CenterManager.getOptionValue("ZeroFire") == 0) {
									Log.debug("バッファリング中のデータイベントが0でzeroFireが0なのでイベント通知しない");

								} else {
									RfidProperty.setDataEventEnabled(false);
									HashMap<String, TagPack> dataEventBuffar_ = new HashMap<String, TagPack>(dataEventBuffar);
									Log.info("コールバック 開始");
									dataEventHandler.onEvent(dataEventBuffar_);
									Log.info("コールバック 終了");
									dataEventBuffar.clear();
								}
							}
						}

						if (result != 0 && errorEventHandler != null) {
							errorEventHandler.onEvent(result, error_code);
						}

						// 結果が107の場合、または中断された場合は再読取りしない
						if (result != 107 && (!sendCommandRunnableAbortFlag)) {
							Timer timer = new Timer();
							long intervalTimer = RfidProperty.getReadTimerInterval();
							if (intervalTimer <= 0) {
								intervalTimer = 1;
							}
							Log.debug("インターバル = " + intervalTimer);
							timer.schedule(new ContinuousReadTask(timeout, filterID, filterMask, errorEventHandler),
									intervalTimer);
						}
					}
				});
				if (readTagIDs_ret != 0) {
					stopContinuousTask();
					if (errorEventHandler != null) {
						Log.info("コールバック 開始");
						errorEventHandler.onEvent(readTagIDs_ret, 0);
						Log.info("コールバック 終了");
					}

				}
			} else {
				final int readTagIDs_ret = readTagIDs(false, 2, filterID, filterMask, timeout,
						new ResultTagCallback(){
					@Override
					public void onCallback(final int result, final int error_code, final
							HashMap<String, TagPack> tagPack) {
						if (result != 0) {
							synchronized (mLock) {
								if (stopCallback != null) {
									Log.info("コールバック 開始");
									stopCallback.onCallback(result, error_code);
									Log.info("コールバック 終了");
									stopCallback = null;
								}
							}
						} else {
							synchronized (mLock) {
								// データイベントバッファリング
								if (tagPack != null) {
									if ((dataEventBuffar.size() + tagPack.size()) >= 3000) {
										for (Map.Entry<String, TagPack> entry : tagPack.entrySet()) {
										    dataEventBuffar.put(entry.getKey(), entry.getValue());
										    if (dataEventBuffar.size() > 3000) {
										    	Log.info("バッファリング中のタグ数が3000を超えています。");
										    	break;
										    }
										}
									} else {
										Log.debug("取得したタグの数 = " + tagPack.size());
										Log.debug("現在のdataEventBuffar = " + dataEventBuffar.size());
										dataEventBuffar.putAll(tagPack);
									}
								}
							}
							synchronized (mLock) {
								// 停止コールバックを通知する
								if (stopCallback != null) {
									Log.info("コールバック 開始");
									stopCallback.onCallback(result, error_code);
									Log.info("コールバック 終了");
									stopCallback = null;
								}
							}
						}
					}
				});
				if (readTagIDs_ret != 0) {
					// 読取り開始でエラーが発生した場合
					stopContinuousTask();
					synchronized (mLock) {
						if (stopCallback != null) {
							Log.info("コールバック 開始");
							stopCallback.onCallback(readTagIDs_ret, 0);
							Log.info("コールバック 終了");
							stopCallback = null;
						}
					}
				} else {
					stopContinuousTask();
				}
			}
		}
	}

	private class ContinuousReadBarcode extends TimerTask {

		@Override
		public void run() {
			// Barcode連読停止フラグがセットされた場合、処理を終了する
			Log.info("ContinuousReadBarcode run start");
			synchronized (mLock) {
				if (m_isStopReadBarcode) {
					Log.info("ContinuousReadBarcode run end");
					return;
				}
			}
			// BarcodeRead
			ReadBarcode(new ReadBarcodeCallback() {
				@Override
				public void onCallback(HashMap<String, String> barcodeData, int result, int error_code) {
					// 正常にBarcodeデータが読めた場合のみ実行する
					if (result == 0 && barcodeData != null && barcodeData.get("Barcode") != null) {

						if (m_soundmode == 0 || m_soundmode == 1) {
							if (m_soundmode == 1) {
								// 前回の読取りバーコードと比較
								if (barcodeData.get("Barcode").equals(preBarcodeData)) {
									switch (isSameBarcode) {
									case 0:
										isSameBarcode = 1;
										break;
									case 1:
										isSameBarcode = 2;
										break;
									case 2:
										isSameBarcode = 2;
										break;
									}
								} else {
									isSameBarcode = 0;
								}
							} else {
								isSameBarcode = 0;
							}

							// サウンド出力
							if (isSameBarcode == 1) {
								startBarcodeReadSound(1);
							} else {
								startBarcodeReadSound(0);
							}
						}
						preBarcodeData = barcodeData.get("Barcode");

						Log.info("ReadBarcodeコールバック 開始");
						m_ReadBarcodeCallback.onCallback(barcodeData, result, error_code);
						Log.info("ReadBarcodeコールバック 終了");
					} else {
						synchronized (mLock) {
							// Barcode連読停止フラグがセットされ、結果が112の場合、
							// コールバックを返さない
							if (!(m_isStopReadBarcode && result == 112)) {
								m_ReadBarcodeCallback.onCallback(null, result, error_code);
							} else {
								Log.info("not return callback");
							}
						}
					}
					// Reading again.
					new Timer().schedule(new ContinuousReadBarcode(), (long)1);

				}
			});
			Log.info("ContinuousReadBarcode run end");
		}

		private void  startBarcodeReadSound(int soundtype){

			try {
				if (mp!=null)
				{
					mp.release();
					mp=null;
				}

				String soundfile = "";
				switch (soundtype) {
				case 0:
					soundfile = mStoragePath + "/TEC/sound/" + m_soundfile1;
				break;
				case 1:
					soundfile = mStoragePath + "/TEC/sound/" + m_soundfile2;
				break;
				default:
					soundfile = mStoragePath + "/TEC/sound/" + m_soundfile1;

				}

				mp = new MediaPlayer();
				mp.setDataSource(soundfile);
				mp.prepare();
				mp.start();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
