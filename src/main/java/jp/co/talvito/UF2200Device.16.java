package jp.co.talvito;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

import jp.co.talvito.callback.AntennaDuplicateCheckCallback;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.MisreadingPreventionSettingsCallback;
import jp.co.talvito.callback.ResultCallback;

class UF2200Device extends AbstractDevice {

	static final Object mLock = new Object();
	
	/** 通信用のセマフォ */
	private Semaphore mPhaseSemaphore;
	
	/** アンテナ重複チェック設定 ON/OFF */
	public int mDuplicationCheck;
	
	@Override
	public int setAntennaDuplicateCheck(final int checked, final ResultCallback callback) {

		if (checked != 0 && checked != 1) {
			Log.error("パラメータ checkedが範囲外");
			return Util.resultCodeSetter(153, 0);
		}

        // 別スレッドでの処理
        ExecutorService service = Executors.newSingleThreadExecutor();
        try {
            service.execute(new Runnable() {
                public void run() {
					try {
						Log.debug("Start waiting");
						mPhaseSemaphore.acquire();
						Log.debug("Stop waiting");

						configurationRead(false, "PCW", new ConfigurationReadListener(){
							@Override
							public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
								if (resultCode != 0) {
									Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
									if(callback != null){
										Log.info("コールバック 開始");
										callback.onCallback(resultCode, resultCodeExtended);
										Log.info("コールバック 終了");
									}
									mPhaseSemaphore.release();
									return;
								}

								int setValue = (readValue & 0xffbfffff) | (checked == 1 ? 0x00400000 : 0x00000000);
								configurationWrite(true, "PCW", setValue, new ConfigurationWriteListener(){
									@Override
									public void onWriteConfiguration(int resultCode, int resultCodeExtended){
										if (resultCode != 0) {
											Log.error("onWriteConfiguration resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
										} else {
											mDuplicationCheck = checked;
											Log.debug("アンテナ重複チェック設定=" + mDuplicationCheck);
										}
										if(callback != null){
											Log.info("コールバック 開始");
											callback.onCallback(resultCode, resultCodeExtended);
											Log.info("コールバック 終了");
										}
										mPhaseSemaphore.release();
									}
								});
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.error(e.getMessage());

						if (callback != null) {
							Log.info("コールバック 開始");
							callback.onCallback(106, 0);
							Log.info("コールバック 終了");
						}
					}
                }
            });
            // ここでserviceにタスクを投げるのが完了している
            service.shutdown();
            return 0;
        } catch (RejectedExecutionException e) {
			e.printStackTrace();
			Log.error(e.getMessage());
			return 106;
        }
	}
	
	@Override
	public int getAntennaDuplicateCheck(final AntennaDuplicateCheckCallback callback) {

		if (callback == null) {
			Log.error("パラメータ callbackが無い");
			return Util.resultCodeSetter(153, 0);
		}

        // 別スレッドでの処理
        ExecutorService service = Executors.newSingleThreadExecutor();
        try {
            service.execute(new Runnable() {
                public void run() {
					try {
						Log.debug("Start waiting");
						mPhaseSemaphore.acquire();
						Log.debug("Stop waiting");

						configurationRead(false, "PCW", new ConfigurationReadListener(){
							@Override
							public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
								if (resultCode == 0){
									mDuplicationCheck = (readValue & 0x00400000) == 0x00400000 ? 1 : 0;
									Log.debug("アンテナ重複チェック設定=" + mDuplicationCheck);
									Log.info("コールバック 開始");
									callback.onCallback(mDuplicationCheck, resultCode, resultCodeExtended);
									Log.info("コールバック 終了");

								} else {
									Log.error("configurationReadコールバックエラー resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);

									Log.info("コールバック 開始");
									callback.onCallback(0, resultCode, resultCodeExtended);
									Log.info("コールバック 終了");

								}
								mPhaseSemaphore.release();
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.error(e.getMessage());

						Log.info("コールバック 開始");
						callback.onCallback(0, 106, 0);
						Log.info("コールバック 終了");

					}
                }
            });
            // ここでserviceにタスクを投げるのが完了している
            service.shutdown();
            return 0;
        } catch (RejectedExecutionException e) {
			e.printStackTrace();
			Log.error(e.getMessage());
			return 106;
        }
	}

	private int readValPCW = 0;
	@Override
	public int getMisreadingPreventionSettings(final MisreadingPreventionSettingsCallback callback) {

		if(callback == null){
			Log.error("パラメータ callbackが無い");
			return Util.resultCodeSetter(153, 0);
		}
		readValPCW = 0;

		return configurationRead(false, "PCW", new ConfigurationReadListener(){
			@Override
			public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
				if (resultCode != 0) {
					Log.info("コールバック 開始");
					callback.onCallback(0, resultCode, resultCodeExtended);
					Log.info("コールバック 終了");

				} else {
					Log.debug("PCWの内容:=0x" + Integer.toHexString(readValue));
					readValPCW = readValue;
					int pcwD70 = readValue & 0x000000FF;
					Log.debug("pcwD70    =0x" + Integer.toHexString(pcwD70));

					if(pcwD70 == 0x00){
						Log.debug("D7-0が0の場合、読取識別番号=0で終了");
						Log.info("コールバック 開始");
						callback.onCallback(0, 0, 0);
						Log.info("コールバック 終了");
					} else {
						configurationRead(false, "PP1", new ConfigurationReadListener(){
							@Override
							public void onReadConfiguration(int readValPP1, int resultCode, int resultCodeExtended) {
								if(resultCode == 0){
									Log.debug("readValPP1=0x" + Integer.toHexString(readValPP1));
									int id = Util.getIdFromMisreadingPreventionSettingsTable(readValPP1, (readValPCW & 0x000000FF));
									if(id < 0) {
										Log.info("コールバック 開始 resulcode = 106");
										callback.onCallback(0, 106, 0);
										Log.info("コールバック 終了");
									} else {
										Log.info("コールバック 開始 id = " + id);
										callback.onCallback(id, 0, 0);
										Log.info("コールバック 終了");
									}

								} else {
									Log.info("コールバック 開始");
									callback.onCallback(0, resultCode, resultCodeExtended);
									Log.info("コールバック 終了");
								}
							}
						});
					}
				}
			}
		});
	}
	
	private HashMap<String, Integer> mapWriteValue;
	@Override
	public int setMisreadingPreventionSettings(final int id, final ResultCallback callback) {

		Log.debug("setMisreadingPreventionSettings enter id=" + id);

		mapWriteValue = Util.getMisreadingPreventionSettingsTableValue(id);
		if (mapWriteValue == null) {
			Log.error("パラメータ 読取識別番号不正:" + id);
			return Util.resultCodeSetter(153, 0);
		}
		
		return configurationRead(false, "PCW", new ConfigurationReadListener(){
			@Override
			public void onReadConfiguration(int readValuePCW, int resultCode, int resultCodeExtended) {
				if (resultCode != 0) {
					if(callback != null){
						Log.info("コールバック 開始");
						callback.onCallback(resultCode, resultCodeExtended);
						Log.info("コールバック 終了");
					}
					return;
				}
					
				Log.debug("読み込んだPCWの値：0x" + Integer.toHexString(readValuePCW));
				int pCWD70Value = mapWriteValue.get("PCWD70");
				Log.debug("取得したPCWD7-0の値：0x" + pCWD70Value);
				int writeValuePCW = (readValuePCW & 0xFFFFFF00) | pCWD70Value;
				Log.debug("作成したPCWの値：0x" + Integer.toHexString(writeValuePCW));
				final int fPCWD70Value = pCWD70Value;
				configurationWrite(true, "PCW", writeValuePCW, new ConfigurationWriteListener(){
					@Override
					public void onWriteConfiguration(int resultCode, int resultCodeExtended){
						if (resultCode != 0) {
							if(callback != null){
								Log.info("コールバック 開始");
								callback.onCallback(resultCode, resultCodeExtended);
								Log.info("コールバック 終了");
							}
							return;
						}
						
						if (fPCWD70Value == 0 ) {
							Log.info("PCWD7-0が0なのでPP1レジスタは書き込まずに終了");
							if(callback != null){
								Log.info("コールバック 開始");
								callback.onCallback(resultCode, resultCodeExtended);
								Log.info("コールバック 終了");
							}
							return;
						}

						int writeValuePP1 = mapWriteValue.get("PP1");
						configurationWrite(true, "PP1", writeValuePP1, new ConfigurationWriteListener(){
							@Override
							public void onWriteConfiguration(int resultCode, int resultCodeExtended){
								if(callback != null){
									Log.info("コールバック 開始");
									callback.onCallback(resultCode, resultCodeExtended);
									Log.info("コールバック 終了");
								}
							}
						});
					}
				});
			}
		});
	}

	// PCWレジスタのD7-0の１Byteだけ書き込む処理
	private int setPCWD70ResultCode;
	private int setPCWD70(final int value, final ResultCallback callback) {
		Log.debug("setPCWD70 enter value:" + value);
		
		int ret = 0;

		if (value < 0 || value > 255 ) {
			Log.error("setPCWD70 引数不正:" + value);
			return Util.resultCodeSetter(153, 0);
		}

		// まずPCWの値を読み込む
		ret = configurationRead(false, "PCW", new ConfigurationReadListener(){
			@Override
			public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {
				Log.debug("onReadConfiguration enter");
				// コールバックエラーが起きたら終了する
				if (resultCode != 0) {
					Log.error("configurationReadがエラー終了 resultCode:" + resultCode);
					if (callback != null) {
						Log.info("callback start");
						callback.onCallback(resultCode,resultCodeExtended);
						Log.info("callback end");
					}
					return;
				}
				Log.debug("readValue：0x" + Integer.toHexString(readValue));

				// D7-0に引数で受け取ったvalue(0～255)の値を埋め込む
				int newPCW = (readValue & 0xFFFFFF00) | value;
				Log.debug("newPCW   ：0x" + Integer.toHexString(newPCW));
				int ret = configurationWrite(true, "PCW", newPCW, new ConfigurationWriteListener(){
					@Override
					public void onWriteConfiguration(int resultCode, int resultCodeExtended){
						Log.debug("onWriteConfiguration enter");
						setPCWD70ResultCode = resultCode;
						if (callback != null) {
							Log.info("callback start");
							// resultsCodeは起動を受け取ったresultCodeを使う
							callback.onCallback(resultCode,resultCodeExtended);
							Log.info("callback end");
						}
					}
				});
				// 起動時のエラー処理
				if (ret != 0) {
					// newPCWの値を書き込む時の対象
					setPCWD70ResultCode = ret;
					if (callback != null) {
						Log.info("callback start");
						// resultCodeは起動時の戻り値を使う
						callback.onCallback(ret,0);
						Log.info("callback end");
					}
				}
			}
		});
		if (ret != 0) {
			// configurationReadを起動したときのエラー処理
			setPCWD70ResultCode = ret;
		}
		Log.debug("setPCWD70 leave ret:" + setPCWD70ResultCode);
		
		return setPCWD70ResultCode;
	}

	protected HashMap<String, Date> twiceDuplicateBuffar = new HashMap<String, Date>();
	protected DataEventHandler dataEventHandler = null;

	private ResultCallback stopCallback = null;

	private boolean stopReqFlg;		// 停止要求フラグ

	private boolean modeChangingFlag; // モード切り替え中フラグ

	protected boolean m_isStopReadBarcode;

	@Override
	public int startPowerAutomaticAdjustmentContinuousReadMode(final int timeOut, final ResultCallback callback,
			final DataEventHandler dataEventHandler, final ErrorEventHandler errorEventHandler) {
		Log.info("startPowerAutomaticAdjustmentContinuousReadMode start");

		// バーコードリード中エラー
		if(!m_isStopReadBarcode){
			Log.error("既にバーコード継続リード実行中");
			return Util.resultCodeSetter(151, 1);
		}

		// 引数チェック
		// タイムアウト 範囲外
		if(timeOut != -1 && (timeOut < 6000 || 600000 < timeOut)){
			Log.error("タイムアウトのパラメータ異常 = " + timeOut);
			return Util.resultCodeSetter(153, 3);
		}

		synchronized (mLock) {

			// 連続リード中エラー
			if(RfidProperty.isContinuousReadMode()){
				Log.error("継続リード中");
				if(callback != null){
					callback.onCallback(151, 0);
				}
			}
			// バーコードリード中エラー
			else if(!m_isStopReadBarcode){
				Log.error("既にバーコード継続リード実行中");
				if(callback != null){
					callback.onCallback(151, 1);
				}
			}
			// 電波出力自動調整連続読取モード中エラー
			else if(RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() || modeChangingFlag){
				Log.error("電波出力自動調整連続読取モード中");
				if(callback != null){
					callback.onCallback(151, 3);
				}
			}
			// 連読モード開始処理
			else {
				// 連読待ち受け状態に遷移
				modeChangingFlag = true;

				isPowerAutomaticAdjustmentModeVersion(new ResultCallback() {
					@Override
					public void onCallback(int resultCode, int resultCodeExtended) {
						modeChangingFlag = false;

						if(resultCode != 0){
							if(callback != null){
								callback.onCallback(resultCode, resultCodeExtended);
							}
							return;
						}

						if(callback != null){
							callback.onCallback(0, 0);
						}

						stopReqFlg = false;
						twiceDuplicateBuffar.clear();
						UF2200Device.this.dataEventHandler = dataEventHandler;

						// 電波出力自動調整連続読取モードに遷移
						RfidProperty.setPowerAutomaticAdjustmentContinuousReadMode(true);

						// 非同期処理開始
						new Timer().schedule(new ContinuousReadTask(timeOut, null, null, errorEventHandler), 1L);
					}
				});
			}
			Log.info("startPowerAutomaticAdjustmentContinuousReadMode end");
		}

		return Util.resultCodeSetter(0, 0);
	}

	@Override
	public int stopPowerAutomaticAdjustmentContinuousReadMode(ResultCallback stopCallback) {
		synchronized (mLock) {
			Log.info("stopPowerAutomaticAdjustmentContinuousReadMode start");

			if(stopReqFlg){
				Log.error("電波出力自動調整連続読取モード停止中です");
				stopCallback.onCallback(106, 3);
			}
			stopReqFlg = true;

			this.stopCallback = stopCallback;
			Log.info("stopPowerAutomaticAdjustmentContinuousReadMode end");
		}

		return Util.resultCodeSetter(0, 0);
	}

	@Override
	public int changeContinuousReadMode(int readMode, final ResultCallback callback) {
		synchronized (mLock) {
			Log.info("changeContinuousReadMode start readMode=" + readMode);

			if ((!RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() && !RfidProperty.isContinuousReadMode()) || stopReqFlg) {
				Log.error("連続読取モード中でないと変更できません");
				callback.onCallback(106, 4);
			}
			// 通常連読からRFID自動調整連読へ
			if (readMode == 1) {
				modeChangingFlag = true;
				isPowerAutomaticAdjustmentModeVersion(new ResultCallback() {
					@Override
					public void onCallback(int resultCode, int resultCodeExtended) {
						modeChangingFlag = false;
						
						if(resultCode != 0){
							if(callback != null){
								callback.onCallback(resultCode, resultCodeExtended);
							}
							return;
						}
 
						callback.onCallback(0, 0);

						RfidProperty.setPowerAutomaticAdjustmentContinuousReadMode(true);

						RfidProperty.setContinuousReadMode(false);
					}
				});
			}
			// RFID自動調整連読から通常連読へ
			else {
				// 連読のモードだけ変える
				RfidProperty.setContinuousReadMode(true);

				RfidProperty.setPowerAutomaticAdjustmentContinuousReadMode(false);

				callback.onCallback(0, 0);
			}

			Log.info("changeContinuousReadMode end");
		}

		return Util.resultCodeSetter(0, 0);
	}
}
