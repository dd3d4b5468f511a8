package jp.co.talvito;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.ResultCallback;

class UF2200Device extends AbstractDevice {

	protected static int TEXT_MAXSIZE = 0x00065000;										//read-control-txt max size
	protected static int CSUMDATA_SIZE = 2;												//Check sum size
	protected static int FWVER_SIZE = 52;												//firmver size
	protected static int WRTENDFLG_SIZE = 2;											//writeend flag size

	protected static int FWVER_ADDR = 0x00000100;										//firmver address
	protected static int SIZEINFO_ADDR = 0x00000134;									//txt size info address
	protected static int WRTENDFLG_ADDR = 0x00000138;									//writeend flag address
	protected static int WRTENDFLG_DATA1 = 0x5A;										//writeend flag data1
	protected static int WRTENDFLG_DATA2 = 0xA5;										//writeend flag data2

	public String mStoragePath;
	private String mFirmVer;
	private int mAsyncProcResultCode;
	private int mAsyncProcResultCodeExtended;
	private Semaphore mSemaphore;
	private Semaphore mSemaphoreUpdateFW;
	private Semaphore mSemaphoreGetFWSettings;
	private int onReadConfigurationResultCode;

	/* machine code */
	private byte[] convertData;

	/* binary data */
	long m_ulPGM_START;
	long m_ulPGM_END_ADD;

	/*******************************************************************************
	 function Name	: fileConvert
	 Parameters	: String fileName
	 ArrayList<String> firmwareVersions
	 boolean verifyOnly
	 Return		: resultCode
	 Description	: This function converts the S-record text file into binary data (convertData).
	 : If firmwareVersions is not null, the firmware version in the data is added to it.
	 : If verifyOnly is true, no binary data is built.
	 *******************************************************************************/
	private int fileConvert(String fileName, ArrayList<String> firmwareVersions, boolean verifyOnly) throws IOException {
		int resultCode = 0;

		Log.info("Start");

		/* parameter check */
		if((fileName != null) && (!fileName.isEmpty())) {
			File file = new File(mStoragePath + "/TEC/SDK/" + fileName);
			if(!file.exists()) {
				/* Specified file is not exist */
				Log.error("specified file is not exist:" + mStoragePath + "/TEC/SDK/" + fileName);
				resultCode = Util.resultCodeSetter(153, 0);
				Log.info("End");
				return resultCode;
			}
		} else {
			/* Specified fileName is not exist */
			Log.error("fileName is invalid:" + fileName);
			resultCode = Util.resultCodeSetter(153, 0);
			Log.info("End");
			return resultCode;
		}

		int _convertSize;
		int read_max;
		int simplemode;
		long nTypeNo;

		char[] _convertData;
		long nDataAdd;
		long nLastAdd;

		boolean bPGMEgEnd;

		long nRetSize;
		long n;

		InputStreamReader fin = null;
		BufferedReader br = null;
		FileInputStream is = null;

		try {

			is = new FileInputStream(mStoragePath + "/TEC/SDK/" + fileName);
			fin = new InputStreamReader(is, "UTF-8");
			br = new BufferedReader(fin);

			_convertSize = TEXT_MAXSIZE;
			_convertData = new char[_convertSize];

			// 0xFFのデータを準備する。
			char NullData = 0xFF;
			for(int i = 0; i < _convertSize; i++)
			{
				_convertData[i] = NullData;
			}

			read_max = 2;

			simplemode = 0;

			nTypeNo = 0;

			nDataAdd = 0;
			nLastAdd = 0;

			bPGMEgEnd = false;

			int readCharNum = 0;

			// simplemode 1..4: S1 record, 129..131: S2 record, 5..6: S0/S8/S9 record
			while (true) {

				switch (simplemode) {
					case 129:
					case 0:
					case 1:
					case 5:
						read_max = 2;			//S
						break;
					case 2:
					case 4:
						read_max = 4;
						break;
					case 6:
						read_max = (int) (nTypeNo * 2 + 2);
						break;
					case 131:
					case 3:
						read_max = (int) ((nTypeNo * 2) - read_max - 2);
						break;
					case 130:
						read_max = 6;
						break;
					default:
						break;
				}
				char[] buf = new char[1024];
				if (read_max < 0 || read_max > buf.length) {
					resultCode = -1;
					break;
				}
				if ((readCharNum = br.read(buf, 0, read_max)) != -1) {

					if (readCharNum != read_max) {
						resultCode = -1;
						break;
					}

					switch (simplemode) {
						case 0:

							if (buf[0] != 'S') {
								buf[1] = 0;
								resultCode = -2;
							}
							if (buf[1] == '1')
								simplemode = 1; //S1
							else
							if (buf[1] == '2')
								simplemode = 129;//S2
							else
							if (buf[1] == '8')
								simplemode = 5;//S8
							else
							if (buf[1] == '9')
								simplemode = 5;//S9
							else
							if (buf[1] == '0')
								simplemode = 5;//S0
							else
								simplemode = -1;
							break;

						case 1: //BYTE COUNT READ
						case 129:
							nTypeNo = Asc_Hex(buf);
							simplemode++;
							break;

						case 2: //ADD READ
						case 130:
							nDataAdd = Asc_Hex(buf);
							//最初のアドレスを開始アドレスとして保持
							if(bPGMEgEnd == false)
							{
								bPGMEgEnd = true;
								m_ulPGM_START = nDataAdd;
							}
							nDataAdd = nDataAdd - m_ulPGM_START;
							simplemode++;
							break;

						case 3: //DATA READ
						case 131:
							if ((nDataAdd >= 0) && ((nDataAdd + read_max / 2 - 1) < _convertSize)) {
								//読込み終端アドレス取得(開始アドレス+読込みバイト数-1)
								if ((nDataAdd < (_convertSize - 3)) && ((nDataAdd + read_max / 2 - 1) > nLastAdd)) {
									nLastAdd = nDataAdd + read_max / 2 - 1;
								}
								Asc_Hex_Data(buf, _convertData, nDataAdd);
							}
							simplemode = 4;
							break;

						case 4: //CR-LF READ
							//Res Data delete !!
							if(buf[2] == '\r' && buf[3] == '\n')
								simplemode = 0;
							else {
								resultCode = -3;
								simplemode = 0;
							}
							break;

						case 5: //BYTE DATA READ
							nTypeNo = Asc_Hex(buf);
							simplemode++;
							break;

						case 6: //Res Data delete !!
							simplemode = 0;
							break;

						default:
							break;
					}

					if (resultCode != 0)
						break;
				}
				else {
					//EOF reached
					break;
				}
			}

			// 取得したファームウェアバージョンを返す
			if(firmwareVersions != null) {
				char[] firmver;
				firmver = new char[FWVER_SIZE];
				for (int i = 0; i < FWVER_SIZE; i++) {
					firmver[i] = _convertData[FWVER_ADDR + i];
				}
				firmwareVersions.add(new String(firmver));
			}
			// verifyOnlyモードの場合、後続処理はしない
			if (verifyOnly)
			{
				return 0;
			}

			if(resultCode != 0)
			{
				//readデータ確認でエラー発生している場合、後続処理はしない
				return resultCode;
			}

			/* 終端部PADDING・更新情報のセット */
			nRetSize = nLastAdd + WRTENDFLG_SIZE + CSUMDATA_SIZE;

			m_ulPGM_END_ADD = nRetSize;
			n = (nRetSize + 1) & 3;	//Align My binary size
			if( n != 0 )
			{
				n = (4-n);
				m_ulPGM_END_ADD = nRetSize&0xfffffffc;
				m_ulPGM_END_ADD = m_ulPGM_END_ADD + 4 - 1;
				for( int j = ((int)nLastAdd + 1) ; j < n ; j++ ){
					_convertData[j] = NullData;
				}
				nLastAdd = nLastAdd+n;
			}

			if( m_ulPGM_END_ADD < _convertSize )
			{

				//-----------------------------------------------------------------------
				// チェックサムをセットする
				//-----------------------------------------------------------------------
				long particular = m_ulPGM_END_ADD - CSUMDATA_SIZE + 1;
				long nCsumAdd = particular + 1;

				byte[] bfd = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt((int)m_ulPGM_START + (int)m_ulPGM_END_ADD + 1).array();
				for (int k = 0; k < bfd.length; k++) {
					_convertData[SIZEINFO_ADDR + k] = (char)bfd[ bfd.length -1 - k];
				}

				bfd = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt((int)m_ulPGM_START + (int)nLastAdd+ 1).array();
				for (int k = 0; k < bfd.length; k++) {
					_convertData[WRTENDFLG_ADDR + k] = (char)bfd[ bfd.length -1 - k];
				}

				_convertData[(int)nLastAdd+1] = (char)WRTENDFLG_DATA1;
				_convertData[(int)nLastAdd+2] = (char)WRTENDFLG_DATA2;
				_convertData[(int)particular] = 0xFF;	//データを格納

				_convertData[(int)nCsumAdd] = 0;

				int nCSum = 0;
				for (int i = 0; i < m_ulPGM_END_ADD; i++) {
					nCSum += _convertData[i];
				}
				_convertData[(int)nCsumAdd] = (char) (0xFF - nCSum);

				//-----------------------------------------------------------------------
				// ファイルコンバート処理
				//-----------------------------------------------------------------------
				convertData = new byte[TEXT_MAXSIZE];

				for (int i = 0, j = 0; i < _convertSize; i++, j++) {
					convertData[j] = (byte)_convertData[i];
				}
				return resultCode;
			}
			return -4;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(br != null) br.close();
			if(fin != null) fin.close();
			if(is != null) is.close();
			Log.info("End");
		}

		return resultCode;
	}

	/** hex char array to long */
	private long  Asc_Hex(char[] token){

		StringBuilder gskStr = new StringBuilder();
		gskStr.append("0x");
		for (char c : token) {
			if (c == 0) break;
			gskStr.append(c);
		}
		return  Long.decode(gskStr.toString());
	}

	private void Asc_Hex_Data(char[] token, char[] data,long Add) {
		String gskStr;
		gskStr = "0x";
		for (char c : token) {
			if (c == 0) break;
			gskStr =  gskStr + c;
			if(gskStr.length() == 4){
				data[(int) Add] = (char) Long.decode(gskStr).byteValue();
				Add++;
				gskStr = "0x";
			}
		}
	}

	private void Asc_Hex_Byte_Data(char[] token, byte[] data, long Add) {
		String gskStr;
		gskStr = "0x";
		for (char c : token) {
			if (c == 0) break;
			gskStr =  gskStr + c;
			if(gskStr.length() == 4){
				data[(int) Add] = Long.decode(gskStr).byteValue();
				Add++;
				gskStr = "0x";
			}
		}
	}

	/***
	 * function Name	: getFirmwareVerPrivateMethod
	 * Parameters	:
	 * Return		: firmVer
	 * Description	: This func gets the firmware version from the device and waits for the callback.
	 */
	private String getFirmwareVerPrivateMethod() {
		Log.info("start");

		mFirmVer = null;
		int processingTimeTimeout = CenterManager.getOptionValue("Timeout");

		mSemaphoreUpdateFW = new Semaphore(0);
		getFirmwareVer(new FirmwareVerCallback() {
			public void onCallback(String firmVer, int resultCode, int resultCodeExtended) {
				Log.info("onCallback firmVer:" + firmVer);
				Log.info("onCallback resultCode:" + resultCode);
				Log.info("onCallback resultCodeExtended:" + resultCodeExtended);
				mFirmVer = firmVer;
				mAsyncProcResultCode = resultCode;
				mAsyncProcResultCodeExtended = resultCodeExtended;
				mSemaphoreUpdateFW.release();
			}
		});
		try
		{
			if(!mSemaphoreUpdateFW.tryAcquire(processingTimeTimeout, TimeUnit.MILLISECONDS))
			{
				Log.error("mSemaphoreUpdateFW.tryAcquire returns false");
				mAsyncProcResultCode = 112;
				mAsyncProcResultCodeExtended = 0;
			}
		} catch (InterruptedException ex)
		{
			Log.error(ex.getMessage());
		}

		Log.info("end");
		return mFirmVer;
	}

	/*******************************************************************************
	 function Name	: backupFWRegister
	 Parameters	: HashMap<String, Integer> registerList
	 Return		: resultCode
	 Description	: Reads the registers of Def.FW_SETTINGS_BACKUP_REGISTER_LIST into the map.
	 *******************************************************************************/
	private int backupFWRegister(HashMap<String, Integer> registers) {
		Log.info("Start");

		int processingTimeTimeout = CenterManager.getOptionValue("Timeout");

		/* Check parameters */
		if(registers == null) {

			/* Invalid argument */
			Log.error("Invalid argument");
			return 153;
		}

		registers.clear();
		for(String RegisterName: Def.FW_SETTINGS_BACKUP_REGISTER_LIST) {

			mSemaphoreGetFWSettings = new Semaphore(0);

			/* Get configuration */
			if(configurationRead(false,RegisterName, new ConfigurationReadListener() {
				@Override
				public void onReadConfiguration(int readValue, int resultCode, int resultCodeExtended) {

					onReadConfigurationResultCode = resultCode;

					Log.info("onReadConfiguration is called RegisterName = " + RegisterName);
					if(resultCode != 0) {
						Log.error("configurationRead error!!! resultCode:" + resultCode);
					} else {

						Log.info("readValue：0x" + Integer.toHexString(readValue));
						registers.put(RegisterName, readValue);
					}

					mSemaphoreGetFWSettings.release();
				}
			}) != 0) {

				mSemaphoreGetFWSettings.release();
			}
			try
			{
				if(!mSemaphoreGetFWSettings.tryAcquire(
						processingTimeTimeout, TimeUnit.MILLISECONDS))
				{
					Log.error("mSemaphoreGetFWSettings.tryAcquire returns false");
					onReadConfigurationResultCode = 112;
					break;
				}
			} catch (InterruptedException ex)
			{
				Log.error(ex.getMessage());
			}

		}

		// 1件でも取得できていれば正常終了とする
		Log.info("hm.size():" + registers.size());
		if(registers.size() > 0){
			onReadConfigurationResultCode = 0;
		}

		Log.info("End return:" + onReadConfigurationResultCode);
		return onReadConfigurationResultCode;
	}

	/**
	 * function Name	: saveMemoryPrivateMethod
	 * Parameters	:
	 * Return		: mAsyncProcResultCode
	 * Description	: メモリへ保存。コールバックを同期で待つ
	 */
	private int saveMemoryPrivateMethod() {
		Log.info("start");

		mFirmVer = null;
		int processingTimeTimeout = CenterManager.getOptionValue("Timeout");

		mSemaphore = new Semaphore(0);
		saveMemory(new ResultCallback() {
			public void onCallback(int resultCode, int resultCodeExtended) {
				Log.info("onCallback resultCode:" + resultCode);
				Log.info("onCallback resultCodeExtended:" + resultCodeExtended);

				mAsyncProcResultCode = resultCode;
				mAsyncProcResultCodeExtended = resultCodeExtended;
				mSemaphore.release();
			}
		});
		try
		{
			if(!mSemaphore.tryAcquire(processingTimeTimeout, TimeUnit.MILLISECONDS))
			{
				Log.error("mSemaphoreUpdateFW.tryAcquire returns false");
				mAsyncProcResultCode = 112;
				mAsyncProcResultCodeExtended = 0;
			}
		} catch (InterruptedException ex)
		{
			Log.error(ex.getMessage());
		}

		Log.info("end");
		return mAsyncProcResultCode;
	}

}
