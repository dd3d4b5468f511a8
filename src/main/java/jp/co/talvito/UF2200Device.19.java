package jp.co.talvito;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class UF2200Device extends AbstractDevice
{
	protected static int ModelNameSize = 20;
	protected static int HardwareNameSize = 13;
	protected static int FWVersionNameOffset = 3;
	protected static int RegionNameSize = 4;
	protected static int CompareModelNameSize = 20;

	private Semaphore mSemaphoreGetFWSettings;
	private int onReadConfigurationResultCode;

	public String mStoragePath;

	private int restoreDeviceResisterSettings(HashMap<String, Integer> mapBackupSettings) {
		Log.info("Start");
		final int timeout = CenterManager.getOptionValue("Timeout");

		if (mapBackupSettings == null) {
			Log.error("Invalid argument");
			return 153;
		}

		for (String key : Def.FW_SETTINGS_BACKUP_REGISTER_LIST) {
			if (null == mapBackupSettings.get(key)) {
				Log.info("skipped:" + key);
				continue;
			}

			// Released by the write callback, or directly when the write request itself fails
			mSemaphoreGetFWSettings = new Semaphore(0);

			int retValue = configurationWrite(false, key, mapBackupSettings.get(key),
                new ConfigurationWriteListener() {
                @Override
                public void onWriteConfiguration(int resultCode, int stateCode) {
                    onReadConfigurationResultCode = resultCode;
                    if (onReadConfigurationResultCode != 0) {
                        Log.error("configurationWrite error!!! resultCode:" + resultCode);
                    }
                    mSemaphoreGetFWSettings.release();
                }
            });
			if (retValue != 0) {
				mSemaphoreGetFWSettings.release();
			}
			try {
				if (!mSemaphoreGetFWSettings.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
					Log.error("mSemaphoreGetFWSettings.tryAcquire returns false");
					break;
				}
			} catch (InterruptedException e) {
				Log.error(e.getMessage());
			}
		}

		onReadConfigurationResultCode = saveMemoryPrivateMethod();
		if (onReadConfigurationResultCode != 0) {
			Log.error("saveMemoryPrivateMethod Error ret:" + onReadConfigurationResultCode);
		}
		Log.info("End return:" + onReadConfigurationResultCode);
		return onReadConfigurationResultCode;
	}

	private int fwCheckSum(String fileName) throws java.io.IOException {
		Log.info("Start");

		int retValue = 153;
		FileInputStream inputStream = null;
		InputStreamReader reader = null;
		BufferedReader bufferedReader = null;
		try {
			String fwImagePath = mStoragePath + "/TEC/SDK/" + fileName;
			String strLine;
			String strBuffer;
			int nBufferLen;
			char[] caData;
			int nHexCheckSum;

			File fwImageFileObject = new File(fwImagePath);
			if (!fwImageFileObject.exists()) {
				Log.error("FW File does not exist:" + fwImagePath);
				retValue = 153;
			} else if (fwImageFileObject.length() < 1) {
				Log.error("FW File size is 0");
				retValue = 153;
			} else {
				inputStream = new FileInputStream(fwImageFileObject);
				reader = new InputStreamReader(inputStream, "UTF-8");
				bufferedReader = new BufferedReader(reader);

				while (true) {
					if (!bufferedReader.ready()) {
						retValue = 0;
						break;
					}
					strLine = bufferedReader.readLine();
					if (strLine != null) {
						if (!strLine.substring(0, 1).equals("S")) {
							Log.error("FW file format error line:" + strLine);
							retValue = 153;
							break;
						}

						strBuffer = strLine.substring(2);
						nBufferLen = strBuffer.length() / 2;
						caData = new char[nBufferLen];
						Asc_Hex_Data(strBuffer.toCharArray(), caData, 0);
						nHexCheckSum = 0;

						// The bytes of every record line must add up to 0xFF (mod 256)
						for(int i = 0; i < nBufferLen; i++) {
							nHexCheckSum += caData[i];
						}
						if((nHexCheckSum % 256) != 0xFF ) {
							Log.error("FW file checkSum error line:" + strLine);
							retValue = 153;
							break;
						}
					}
				}
			}
		} catch(java.io.UnsupportedEncodingException e) {
			Log.error(e.getMessage());
		} catch(java.io.FileNotFoundException e) {
			Log.error(e.getMessage());
		} catch(java.io.IOException e) {
			Log.error(e.getMessage());
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			if (reader != null) {
				reader.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			Log.info("End");
		}

		return retValue;
	}

	private int compareOpenDevice(String versionName, String openModelName) {

		if (openModelName.length() < (FWVersionNameOffset + HardwareNameSize + ModelNameSize)) {
			return 153;
		}

		openModelName = openModelName.substring((FWVersionNameOffset + HardwareNameSize), (FWVersionNameOffset + HardwareNameSize + ModelNameSize));
		if (openModelName.length() > versionName.length()) {
			openModelName = openModelName.substring(0, versionName.length());
		}
		if(!versionName.equalsIgnoreCase(openModelName)) {
			return 153;
		}
		return 0;
	}

	private int compareFWFileDevice(String deviceModelName, String fwFileModelName) {
		if (fwFileModelName.length() < (FWVersionNameOffset + HardwareNameSize + ModelNameSize)) {
			return 153;
		}

		fwFileModelName = fwFileModelName.substring(FWVersionNameOffset, (FWVersionNameOffset + HardwareNameSize + CompareModelNameSize));
		deviceModelName = deviceModelName.substring(0, fwFileModelName.length());
		if(!deviceModelName.equalsIgnoreCase(fwFileModelName)) {
			return 153;
		}
		return 0;
	}

	private int hiLowVersion(String deviceModelName, String fwFileModelName, boolean sleepFalseIsMsr) {
		int nRet = 106;
		Log.info("Start");
		try {
			int nModeConfig = CenterManager.getOptionValue("FWRewriteMode");
			int nOffset = HardwareNameSize + ModelNameSize + RegionNameSize + 2;
			String deviceVersion = deviceModelName.substring(nOffset, (nOffset + 3));
			deviceVersion = "0x" + deviceVersion;
			Log.info(deviceVersion);
			nOffset = FWVersionNameOffset + HardwareNameSize + ModelNameSize + RegionNameSize + 2;
			String strFWFileVersion = fwFileModelName.substring(nOffset, (nOffset + 3));
			strFWFileVersion = "0x" + strFWFileVersion;
			Log.info(strFWFileVersion);

			if(sleepFalseIsMsr)
			{
				if(deviceVersion.equals(strFWFileVersion))
				{
					nRet = 0;
				}
			}
			else
			{
				switch(nModeConfig)
				{
					default:
					case 0:
						if(strFWFileVersion.compareTo(deviceVersion) < 0)
						{
							nRet = 0;
						}
						break;
					case 1:
						nRet = 0;
						break;
					case 2:
						if(!deviceVersion.equals(strFWFileVersion))
						{
							nRet = 0;
						}
						break;
				}
			}
		} catch(Exception e) {
			Log.error(e.getMessage());
			nRet = 153;
		} finally {
			Log.info("End nRet = " + nRet);
		}
		return nRet;
	}

	private int writeFWRegisterFile(HashMap<String, Integer> mapBackupSettings)
	{
		Log.info("Start");
		int retValue = 106;
		FileOutputStream outputStream = null;
		OutputStreamWriter writer = null;
		BufferedWriter bufferedWriter = null;
		try {
			do {
				String strPath = mStoragePath + "/TEC/LowLevelConfigration/";
				File fileObject = new File(strPath);
				if (!fileObject.exists()) {
					if (fileObject.mkdirs() == false) {
						if (fileObject.exists() == false) {
							Log.error("Failed to create folder:" + strPath);
							retValue = Util.resultCodeSetter(106, 0);
							break;
						}
					}
				}
				ArrayList<String> list = new ArrayList<String>();
				File dir = new File(strPath);
				File[] files = dir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if(files[i].isFile()){
							final String fileName = files[i].getName();
							if (fileName.matches("\\A" + "LowLevelConfigration_" + "\\d{14}" + "\\.dat")) {
								list.add(fileName);
							}
						}
					}
				}
				int nLength = list.size();
				if (nLength > 2) {
					// Delete the oldest files so that only the two newest remain
					Collections.sort(list);
					for (int i = 0; i < nLength - 2; i++) {
						String fileName = strPath + list.get(i);
						fileObject = new File(fileName);
						if (!fileObject.delete()) {
							Log.error("Failed to delete file:" + fileName);
							return Util.resultCodeSetter(106, 0);
						}
					}
				}
				SimpleDateFormat simpleDataFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				Date date = new Date(System.currentTimeMillis());
				strPath = strPath + "LowLevelConfigration_" + simpleDataFormat.format(date) + ".dat";
				outputStream = new FileOutputStream(strPath,false);
				writer = new OutputStreamWriter(outputStream, "UTF-8");
				bufferedWriter = new BufferedWriter(writer);
				bufferedWriter.write("[VendorConfig]\n");
				for (String key : Def.FW_SETTINGS_BACKUP_REGISTER_LIST) {
					if (null != mapBackupSettings.get(key)) {
						String insertData =  key + "=" + String.format("%08X", mapBackupSettings.get(key)) + "\n";
						bufferedWriter.write(insertData);
					}
				}
				retValue = Util.resultCodeSetter(0, 0);
			}while(false);
		} catch(java.io.FileNotFoundException e) {
			Log.error(e.getMessage());
			retValue = Util.resultCodeSetter(106, 0);
		} catch(java.io.UnsupportedEncodingException e) {
			Log.error(e.getMessage());
			retValue = Util.resultCodeSetter(106, 0);
		} catch(java.io.IOException e) {
			Log.error(e.getMessage());
			retValue = Util.resultCodeSetter(106, 0);
		} finally {
			try {
				if (bufferedWriter != null) {
					bufferedWriter.close();
				}
				if (writer != null) {
					writer.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch(IOException e) {
				Log.error(e.getMessage());
			}
			Log.info("End");
		}
		return retValue;
	}
}
