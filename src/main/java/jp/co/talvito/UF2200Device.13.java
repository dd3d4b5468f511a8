package jp.co.talvito;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.TriggerSwModeCallback;

class UF2200Device extends AbstractDevice {
	static final Object mLock = new Object();
	private String preBarcodeData;	// 前回読み取ったバーコードデータ
	private ReadBarcodeCallback m_ReadBarcodeCallback;

	private BluetoothConnection bluetoothConnection = null;

	//入力キュー
	protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<CommandBean>();
	//処理中コマンドキュー
	protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<CommandBean>();

	private boolean modeChangingFlag;

	public String mStoragePath;

	protected boolean m_isStopReadBarcode;

	// サウンド設定ファイルにデフォルト設定を追記する
	private void createBarcodeSoundSettingFIle(String guidancePath) {
		FileOutputStream  fileOut = null;
		OutputStreamWriter oSWriterOut = null;
		BufferedWriter bw = null;
		try {
			// ファイル出力流作成
			fileOut  = new FileOutputStream(guidancePath, true);
			// OutputStreamReader作成
			oSWriterOut = new OutputStreamWriter(fileOut, "UTF-8");
			// BufferedWriter作成
			bw = new BufferedWriter(oSWriterOut);

			bw.write("SoundFile1,default1.mp3" + "\n" + "SoundFile2,default2.mp3" + "\n" + "SoundMode,0");

			bw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (oSWriterOut != null) {
				try {
					oSWriterOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}	

	@Override
	public int startReadBarcode(ReadBarcodeCallback callback, Context context) {

		synchronized (mLock) {
			Log.info("startReadBarcode start");

			//パラメータチェック
			if (callback == null) {
				String errorDetail = "パラメータ callbackが無い";
				Log.error(errorDetail);
				return Util.resultCodeSetter(153, 0);
			}
			// すでに実行中かチェック
			if (m_isStopReadBarcode == false) {
				String errorDetail = "既にバーコード継続リード実行中";
				Log.error(errorDetail);
				return Util.resultCodeSetter(151, 1);
			}
			// RFIDがで継続リード開始中はエラー
			if (RfidProperty.isContinuousReadMode() ) {
				String errorDetail = "既に継続リード実行中";
				Log.error(errorDetail);
				return Util.resultCodeSetter(151, 0);
			}
			// RFID電波出力自動調整中はエラーとする
			if (RfidProperty.isPowerAutomaticAdjustmentContinuousReadMode() || modeChangingFlag == true) {
				String errorDetail = "電波出力自動調整連続読取モード中";
				Log.error(errorDetail);
				return Util.resultCodeSetter(151, 3);
			}
			
			getReadBarcodeConfig(context);
			preBarcodeData = "";
			m_isStopReadBarcode = false;
			m_ReadBarcodeCallback = callback;
			Log.info("startReadBarcode Timer start");
			(new Timer()).schedule(new ContinuousReadBarcode(), 1L);
			Log.info("startReadBarcode Timer end");
			Log.info("startReadBarcode end");
			return Util.resultCodeSetter(0, 0);
		}
	}

	public int ReadBarcode(ReadBarcodeCallback callback)
	{
		Log.info("ReadBarcode start");

		//パラメータチェック
		if (callback == null) {
			String errorDetail = "パラメータ callbackが無い";
			Log.error(errorDetail);
			return Util.resultCodeSetter(153, 0);
		}

		//コマンド生成とキューイング
		String command = CommandGenerator.genStartReadBarcodeCommand();
		CommandBean commandBean = new CommandBean(command, CommandBean.CommandType.CommandTypeStartReadBarcode, callback, CommandBean.CallBackType.CallBackTypeStartReadBarcodeCallback, -1);
		//入力キューにコマンドを登録
		if(!inputQueue.offer(commandBean)){
			String errorDetail = "inputQueueへのofferに失敗";
			Log.error(errorDetail);
			return Util.resultCodeSetter(106, 0);
		}


		Log.info("ReadBarcode end");
		return Util.resultCodeSetter(0, 0);
	}

	@Override
	public int stopReadBarcode(ReadBarcodeCallback callback)
	{
		synchronized (mLock) {
			Log.info("stopReadBarcode start");
				//パラメータチェック
			if (callback == null) {
				String errorDetail = "パラメータ callbackが無い";
				Log.error(errorDetail);
				return Util.resultCodeSetter(153, 0);
			}
			//実行中かチェック
			if (m_isStopReadBarcode){
				String errorDetail = "バーコード連続読取モードではありません";
				Log.error(errorDetail);
				return Util.resultCodeSetter(106, 1);
			}
			m_isStopReadBarcode = true;
				//キューの中身は全部破棄
			inputQueue.clear();
			if (bluetoothConnection != null) {
					bluetoothConnection.abort();
			}
				//コマンド生成とキューイング
			String command = CommandGenerator.genStopReadBarcodeCommand();
				CommandBean commandBean = new CommandBean(command, CommandBean.CommandType.CommandTypeStopReadBarcode, callback, CommandBean.CallBackType.CallBackTypeStopReadBarcodeCallback, CenterManager.getOptionValue("Timeout"));
				//入力キューにコマンドを登録
			if(!inputQueue.offer(commandBean)){
				String errorDetail = "inputQueueへのofferに失敗";
				Log.error(errorDetail);
				return Util.resultCodeSetter(106, 0);
			}

			Log.info("stopReadBarcode end");
			return Util.resultCodeSetter(0, 0);
		}
	}

	@Override
	public int getTriggerSwModeBarcode(final TriggerSwModeCallback callback) {
		//パラメータチェック
		if (callback == null) {
			String errorDetail = "パラメータ callbackが無い";
			Log.error(errorDetail);
			return Util.resultCodeSetter(153, 0);
		}
		
		return configurationReadBarcode(false, "GCW", new ConfigurationReadListener() {
			@Override
			public void onReadConfiguration(int statusInformationFlags, int resultCode, int detailCode) {
				// トリガースイッチモードはビット18-19に格納されている
				int triggersw = (statusInformationFlags & 0xc0000) >> 18;
				if (triggersw == 0) {
					triggersw = 3;
				}
				Log.info("コールバック 開始");
				callback.onCallback(triggersw, resultCode, detailCode);
				Log.info("コールバック 終了");
			}
			
		});
	}

	private int configurationReadBarcode(boolean isCurrent, String condition, ConfigurationReadListener listener) {
		String command = CommandGenerator.genConfigurationReadCommand(condition);
		CommandBean commandBean = new CommandBean(
				command,
				CommandBean.CommandType.CommandTypeReadConfiguration,
				listener,
				CommandBean.CallBackType.CallBackTypeConfigurationRead,
				CenterManager.getOptionValue("Timeout"));
		
		if (isCurrent) {
			if (!currentExecCommandQueue.offer(commandBean)) {
				String errorDetail = "currentExecCommandQueueへのofferに失敗";
				Log.error(errorDetail);
				return Util.resultCodeSetter(106, 0);
			}
		} else {
			if (!inputQueue.offer(commandBean)) {
				String errorDetail = "inputQueueへのofferに失敗";
				Log.error(errorDetail);
				return Util.resultCodeSetter(106, 0);
			}
		}
		return Util.resultCodeSetter(0, 0);
	}

	@Override
	public int setTriggerSwModeBarcode(final int trigMode, final ResultCallback callback) {
		//パラメータチェック
		if (trigMode != 1 && trigMode != 2 && trigMode != 3) {
			String errorDetail = "パラメータ trigModeが範囲外";
			Log.error(errorDetail);
			return Util.resultCodeSetter(153, 0);
		}
		synchronized (mLock) {
			if (m_isStopReadBarcode == false) {
				String errorDetail = "既にバーコード継続リード実行中";
				Log.error(errorDetail);
				return Util.resultCodeSetter(151, 0);
			}
		}
		
		return configurationReadBarcode(false, "GCW", new ConfigurationReadListener() {
			@Override
			public void onReadConfiguration(int statusInformationFlags, int resultCode, int detailCode) {
				if (resultCode != 0) {
					// エラーなのでコールバックで返す
					if (callback != null) {
						Log.info("コールバック 開始");
						callback.onCallback(resultCode, detailCode);
						Log.info("コールバック 終了");
					}
					return;
				}
				
				// トリガースイッチモードのビット(18-19)のみを書き換える
				int sw_mode_bits = trigMode << 18;
				statusInformationFlags = (statusInformationFlags & ~0xc0000) | (0xc0000 & sw_mode_bits);
				configurationWriteBarcode(true, "GCW",
						statusInformationFlags, new ConfigurationWriteListener() {
							@Override
							public void onWriteConfiguration(int resultCode, int detailCode) {
								if (callback != null) {
									Log.info("コールバック 開始");
									callback.onCallback(resultCode, detailCode);
									Log.info("コールバック 終了");
								}
							}
				});
			}
		});
	}
	
	private int configurationWriteBarcode(boolean isCurrent, String condition, int statusInformationFlags, ConfigurationWriteListener listener) {
		String command = CommandGenerator.genConfigurationWriteCommand(condition, statusInformationFlags);
		CommandBean commandBean = new CommandBean(
				command,
				CommandBean.CommandType.CommandTypeWriteConfiguration,
				listener,
				CommandBean.CallBackType.CallBackTypeConfigurationWrite,
				CenterManager.getOptionValue("Timeout"));
		if (isCurrent) {
			if (!currentExecCommandQueue.offer(commandBean)) {
				String errorDetail = "currentExecCommandQueueへのofferに失敗";
				Log.error(errorDetail);
				return Util.resultCodeSetter(106, 0);
			}
		} else {
			if (!inputQueue.offer(commandBean)) {
				String errorDetail = "inputQueueへのofferに失敗";
				Log.error(errorDetail);
				return Util.resultCodeSetter(106, 0);
			}
		}
		return Util.resultCodeSetter(0, 0);
	}
	

	@Override
	public int getSdkOptions(HashMap<String, String> sdkoptions) {
		int ret = 501;
		BufferedReader bufferedReader = null;
		InputStreamReader inputStreamReader = null;
		FileInputStream mFin = null;

		Log.info("getSdkOptions() enter");
		HashMap<String, String> hashmap = new HashMap<String, String>();
		if (sdkoptions == null) {
			Log.error("sdkoptionsがnull");
			Log.info("getSdkOptions() leave");
			return Util.resultCodeSetter(153, 0);
		}

		// 設定ファイルがあるかチェック。無ければ終了
		String settingPath = mStoragePath + "/TEC/SDK/settings.txt";
		File file = new File(settingPath);
		if (!file.exists()) {
			String errorDetail = "SDK用設定ファイルがない："+settingPath;
			Log.error(errorDetail);
			Log.info("getSdkOptions() leave");
			return Util.resultCodeSetter(501, 0);
		}

		// 標準キーHashMap作成
		HashMap<String, String> defaultHashMap = new HashMap<String, String>();
		createDefaultHashMap(defaultHashMap);
		String read_data;
		try {
			mFin = new FileInputStream(file);
			inputStreamReader = new InputStreamReader(mFin, "UTF-8");
			bufferedReader = new BufferedReader(inputStreamReader);

			// 設定ファイルを全件読み込む
			while(bufferedReader.ready()) {
				read_data = bufferedReader.readLine();
				if (read_data == null) {
					continue;
				}
				// 標準キーHashMapのキーに一致したら読み込んで保持
				for (Map.Entry<String, String> entry: defaultHashMap.entrySet()) {
					String strkey = entry.getKey();
					Log.debug("key  " + strkey);

					// strkeyを含む行を設定値として保存
					if (read_data.indexOf(strkey + ",") != -1) {
						String value = read_data.substring(
								read_data.indexOf(strkey + ",") + (strkey + ",").length());
						Log.debug("value" + value);
						hashmap.put(strkey, value);
						break;
					}
				}
			}
			if (defaultHashMap.size() != hashmap.size()) {
				String errorDetail = "必要使用可能キー数：" + defaultHashMap.size() + " 使用可能キー指定数：" + hashmap.size();
				Log.error(errorDetail);
				Log.info("getSdkOptions() leave");
				return Util.resultCodeSetter(501, 0);
			}

			for (Map.Entry<String, String> entry: hashmap.entrySet()) {
				sdkoptions.put(entry.getKey(), entry.getValue());
			}

			ret = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.error(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.error(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.error(e.getMessage());
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
				if (mFin != null) {
					mFin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Log.info("getSdkOptions() leave ret:" + ret);
		return Util.resultCodeSetter(ret, 0);
	}
}
