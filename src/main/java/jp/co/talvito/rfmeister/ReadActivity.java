/*
 * Runs an RFID reading session for one selected location: each tag EPC read is turned into a JAN
 * code, and the reads are grouped per item code for display, a sound and a running total. Reads
 * enter through mDataEvent, or through getPrevReadData restoring temp files in onCreate, and fill
 * three shared structures: the inherited mReadData map (EPC to JAN, for de-duplication),
 * mReadDataTable (JAN to ReadData) and mReadDataList (display order). onStart connects the reader
 * on a background thread, writes its settings, asks for the trigger mode and then starts reading
 * automatically or waits for the start button. onPause rewrites a temp file so the session
 * survives, and the confirm button writes a send file and, with auto-send on, posts its EPCs to a
 * SOAP service in batches. When time sync is enabled, getTimeServer or getTimeServerSendData first
 * fetch server time into the formatTimeServer fields that the save and send tasks then read.
 */
package jp.co.talvito.rfmeister;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.EndCallback;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.model.TagPack;
import jp.co.talvito.rfmeister.adapter.ReadItemListAdapter;
import jp.co.talvito.rfmeister.common.AsyncHttpPostGetTimeServer;
import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.RFIDCommonUtil;
import jp.co.talvito.rfmeister.common.RFIDConnectedCallBack;
import jp.co.talvito.rfmeister.common.SoundQueue;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.DAOItemMaster;
import jp.co.talvito.rfmeister.data.DAOReadData;
import jp.co.talvito.rfmeister.data.ItemMasterItems;
import jp.co.talvito.rfmeister.data.LocationMasterItems;
import jp.co.talvito.rfmeister.data.ReadData;
import jp.co.talvito.rfmeister.data.ReadEpcItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ReadActivity extends RFIDBaseActivity implements NotifyForActivityInterface {
	/**
	 * Request code used when opening ItemDetailActivity; onActivityResult re-arms auto-save when
	 * this code comes back.
	 */
	protected static final int REQ_DETAIL_ACTIVITY = 1;
	/** XML Media type const */
	public static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");
	/** read list */
	protected ListView mListView = null;
	/** total read count */
	protected TextView mTvTotalReadCount = null;
	/** clear button */
	protected ImageView mBtnClearIv = null;
	/** interruption button */
	protected ImageView mBtnInterruptionIv = null;
	/** confirm button */
	protected ImageView mBtnConfirmIv = null;
	/** read start button */
	protected ImageView mBtnReadStartIv = null;
	/** read stop button */
	protected ImageView mBtnReadStopIv = null;
	/** trigger mode type */
	protected volatile int triggerModeType = 3;
	/** trigger toggle status */
	protected volatile boolean isTriggerToggle = false;
	/** main trigger ON/OFF status */
	protected volatile boolean isTriggerOn = false;
	/** read item list adapter */
	private ReadItemListAdapter mItemListAdapter = null;
	/** read data table: key=item code, value: ReadData */
	private final Hashtable<String, ReadData> mReadDataTable = new Hashtable<>();
	/** read data list */
	private final ArrayList<ReadData> mReadDataList = new ArrayList<>();
	/** total read count */
	private int mTotalReadCount = 0;
	/** epc converter */
	private EpcConverter epcConverter;
	/** base code */
	private long baseCode;
	/**
	 * When true, onPause rewrites the temp save file. It is cleared before every deliberate finish
	 * and before opening the detail screen, so those exits do not save again, and onResume sets it
	 * back to true.
	 */
	private volatile boolean mIsAutoSave = true;
	/** file path */
	private String filePathEPC = "";
	/**
	 * Server time in yyyyMMddHHmmss form, filled by getTimeServer or getTimeServerSendData. With
	 * time sync on, both save tasks use it in place of the device clock as the file-name
	 * timestamp; it stays empty until a server time has been parsed.
	 */
	private String formatTimeServerSaveReadData = "";
	/**
	 * Server time in yyyy-MM-dd'T'HH:mm:ss'Z' form; with time sync on and this value non-empty, it
	 * replaces the device-clock ReadDate and UpdateDate in the SOAP request.
	 */
	private String formatTimeServerSendData = "";
	/**
	 * Loaded from KEY_AUTO_SEND in onCreate; decides whether sendData also posts the saved EPC
	 * file to the server or only saves it locally.
	 */
	boolean autoSend = false;
	/**
	 * Set when the detail screen is opened while a trigger is active; in toggle mode the next
	 * deviceConnect sees it, clears it and skips the automatic restart of reading once.
	 */
	boolean checkStartDetail = false;

	//読み込み成功時の音声
	private ConcurrentLinkedDeque<SoundQueue> mSoundQueues;
	/**
	 * A new thread is created and started in each onStart and asked to stop in onStop through
	 * isShutdownThread.
	 */
	private SoundThread mSoundThread;
	/**
	 * Polled by SoundThread between sleeps; onStop sets it to end the loop, and onStart resets it
	 * after starting the new thread.
	 */
	private volatile boolean isShutdownThread = false;
	//マスタチェック設定（true:する）
	boolean itemMasterCheck;

	/**
	 * The order matters: the sound queue, converter, baseCode and itemMasterCheck must all exist
	 * before getPrevReadData, because restoring uses each of them, and restoring must finish
	 * before initView so that initListView's first refresh shows the restored rows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_read);
		String logMessage = "onCreate処理開始";
		LogUtil.logOutput(this, Log.VERBOSE, logMessage);
		// mkdir creates only the last folder level, so the parent of the reading folder must
		// already exist; a failed mkdir is not logged.
		String folderPath = mApp.getSaveFileReading();
		File folder = new File(folderPath);
		boolean status = true;
		if (!folder.exists()) {
			status = folder.mkdir();
			if (status) {
				logMessage = "Folder Reading create";
				LogUtil.logOutput(this, Log.VERBOSE, logMessage);
			}
		}
		// Created here, not in onStart, because getPrevReadData queues one sound entry per
		// restored tag.
		mSoundQueues = new ConcurrentLinkedDeque<>();
		epcConverter = new EpcConverter(mContext);
		baseCode = getBaseCode();

		itemMasterCheck = Util.getBooleanSharedPreferences(this, "SECTION_RFID",
				"KEY_READ_DATA_CHECK_ITEM_MASTER", getResources().getBoolean(R.bool.dft_value_read_data_check_item_master));
		autoSend = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_AUTO_SEND", false);
		// Fills mReadData, mReadDataTable and mReadDataList from earlier temp files before any
		// view reads them.
		getPrevReadData();

		logMessage = "画面初期処理開始";
		LogUtil.logOutput(this, Log.VERBOSE, logMessage);

		initView();
		logMessage = "onCreate処理終了";
		LogUtil.logOutput(this, Log.VERBOSE, logMessage);
	}

	/**
	 * Rebuilds the session from temp files in the reading folder, using the same EPC-to-item steps
	 * as mDataEvent. A file is used only when its name, split on '_', has at most five parts, the
	 * first equals the terminal location and the second equals the selected location code; for
	 * example "A_7_<timestamp>_Read.txt" splits into four parts and matches terminal "A" at
	 * location 7.
	 */
	private void getPrevReadData() {
		LogUtil.logOutput(mContext, Log.DEBUG, "getPrevReadData");
		mReadData.clear();

		// 読取業務一時保存ファイル列挙
		File appFolder = new File(mApp.getSaveFileReading());
		// listFiles returns null when the folder is missing or unreadable; the for-each below
		// depends on a non-null array.
		File[] listOfFiles = appFolder.listFiles();

		String terminalLocation;
		terminalLocation = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");

		final Intent intent1 = getIntent();
		LocationMasterItems selectedLocationItem;
		// The location passed in by the caller chooses which temp files belong to this session; it
		// is dereferenced inside the loop without a null check.
		selectedLocationItem = (LocationMasterItems) intent1.getSerializableExtra("selectedLocationItem");

		ArrayList<String> records = new ArrayList<>();

		for (File file : listOfFiles) {
			String[] nameParts = file.getName().split("_");
			if (nameParts.length <= 5 && nameParts[0].equals(terminalLocation) && nameParts[1].equals(selectedLocationItem.getLocationCode() + "")) {
				// readFromFile joins all lines, and the split on the separator literal then yields
				// one EPC per element; String.split drops trailing empty strings, so the trailing
				// separator adds no blank record.
				records.addAll(Arrays.asList(readFromFile(file.getPath()).split("HASNOH")));
			}
		}

		for (String record : records) {
			// An EPC already in mReadData, such as one present in two temp files, is skipped, so
			// each EPC is counted only once.
			if (!mReadData.containsKey(record)) {
				// EPCs that cannot be turned into a JAN code are dropped without logging here,
				// unlike in mDataEvent.
				String janCode = epcConverter.epc2JanCode(record);
				if (janCode != null) {
					ReadEpcItems readEpcItems = new ReadEpcItems();
					// Insert Unique Key
					readEpcItems.BaseCode = baseCode;
					readEpcItems.ItemCode = janCode;
					readEpcItems.EpcCode = record;
					// マスタから製番を取得
					ItemMasterItems itemMaster = DAOItemMaster.getItemMaster(mContext, baseCode, janCode);
					String itemName;
					// Without a master row or management code, the management code falls back to
					// "JAN:" plus the code, e.g. JAN 4901234567894 gives "JAN:4901234567894", and
					// the item name stays empty.
					if (itemMaster == null || itemMaster.getManageCode() == null) {
						readEpcItems.ManageCode = "JAN:" + janCode;
						itemName = "";
					} else {
						readEpcItems.ManageCode = itemMaster.getManageCode();
						itemName = itemMaster.getItemName() == null ? "" : itemMaster.getItemName();
					}
					//マスタに登録が無い場合、登録しない
					if (itemMasterCheck && itemMaster == null) {
						continue;
					}
					// 重複チェック用のデータを保持
					mReadData.put(record, janCode);

					//表示エリアＤｔａに保持
					if (!mReadDataTable.containsKey(janCode)) {
						ReadData readData = new ReadData();
						readData.ItemCode = janCode;
						readData.ItemName = itemName;
						readData.ManageCode = readEpcItems.ManageCode;
						readData.epcItemsList = new ArrayList<>();
						readData.epcItemsList.add(readEpcItems);
						// ReadCount is kept equal to the size of epcItemsList in both branches;
						// refreshListView sums it into the total.
						readData.ReadCount = readData.epcItemsList.size();
						mReadDataTable.put(janCode, readData);
						mReadDataList.add(0, readData);
					} else {
						ReadData readData = mReadDataTable.get(janCode);
						if (readData != null) {
							readData.epcItemsList.add(readEpcItems);
							readData.ReadCount = readData.epcItemsList.size();
						}
					}

					// ConcurrentLinkedDeque is unbounded, so offer succeeds in practice; the log
					// branch covers only a false return.
					SoundQueue queue = new SoundQueue();
					boolean success = mSoundQueues.offer(queue);
					if (!success) {
						LogUtil.logOutput(mContext, 0, "sound queuing failed.");
					}


				}
			}
		}
		LogUtil.logOutput(mContext, Log.VERBOSE, "getPrevReadData data count=" + mReadDataList.size());
	}

	/**
	 * Any exception during view setup is caught and logged, so the screen can open partly
	 * initialised rather than crash.
	 */
	private void initView() {
		try {
			String logMessage = "画面初期処理開始";
			LogUtil.logOutput(this, Log.VERBOSE, logMessage);
			// set title bar
			setTitleBar(R.color.colorTitleBarBgRead, getString(R.string.title_read));

			// The radio-wave image stays hidden until updateRadioWaveAnim shows it during active
			// reading.
			mImgRfid = findViewById(R.id.img_rfid);
			mImgRfid.setVisibility(View.INVISIBLE);
			// total read count
			mTvTotalReadCount = findViewById(R.id.txt_total_read_count);
			// button
			initButton();
			// list
			initListView();

			Intent intent;
			intent = getIntent();
			// The location label is shown only when the selectedLocationItem extra is present.
			LocationMasterItems selectedLocationItem = (LocationMasterItems) intent.getSerializableExtra("selectedLocationItem");
			if (Objects.nonNull(selectedLocationItem)) {
				TextView txtLevel = findViewById(R.id.txt_level);
				txtLevel.setVisibility(View.VISIBLE);
				txtLevel.setText("場所：" + selectedLocationItem.getLocationName());
			}
			logMessage = "画面初期処理終了";
			LogUtil.logOutput(this, Log.VERBOSE, logMessage);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logOutput(mContext, 0, "画面初期処理エラー");
			LogUtil.logOutput(mContext, 0, e.getMessage());
		}
	}

	/**
	 * Wires the back, start, stop, clear, interruption and confirm buttons. Each action that ends
	 * a session first stops reading through stopReadTags and continues in its MyCallback, so no
	 * dialog or finish runs while the reader is still active.
	 */
	private void initButton() {

		//		back button
		mBtnReturn = findViewById(R.id.btn_back);
		if (Objects.nonNull(mBtnReturn)) {
			mBtnReturn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//２重クリックの防止
					if(isFastDoubleClick()){
						return;
					}
					// The image is visible only while reading is shown as active, so back is
					// ignored during a read.
					if (mImgRfid.getVisibility() == View.VISIBLE) {
						return;
					}

					// With nothing read, back stops reading and finishes at once; otherwise a
					// confirm dialog asks first. In both cases mIsAutoSave is cleared before
					// finish so onPause does not write a temp file on the way out.
					if (mTotalReadCount == 0) {
						LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタン");
						stopReadTags(false, new MyCallback() {
							@Override
							public void done() {
								mIsAutoSave = false;
								finish();
							}
						});
					} else {
						Util.showCustomAlertDialog(mContext, getResources().getString(R.string.msg_confirm), getResources().getString(R.string.info_read_msg_004),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタン");
										stopReadTags(false, new MyCallback() {
											@Override
											public void done() {
												mIsAutoSave = false;
												finish();
											}
										});

									}
								}, new View.OnClickListener() {
									@Override
									public void onClick(View v) {}} );
					}
				}
			});
		}

		// read start button
		mBtnReadStartIv = findViewById(R.id.btn_read_start);
		mBtnReadStartIv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LogUtil.logOutput(mContext, Log.VERBOSE, "読取開始ボタンClick");
				//２重クリックの防止
				if(isFastDoubleClick()){
					return;
				}
				startReadTags(true);
			}
		});

		// read stop button
		mBtnReadStopIv = findViewById(R.id.btn_read_stop);
		mBtnReadStopIv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LogUtil.logOutput(mContext, Log.VERBOSE, "読取停止ボタンClick");
				//２重クリックの防止
				if(isFastDoubleClick()){
					return;
				}
				// Turns the stop button off for 500 ms as well as the double-click check, so
				// repeated taps cannot issue several stop requests.
				mBtnReadStopIv.setClickable(false);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mBtnReadStopIv.setClickable(true);
					}
				}, 500);

				// The progress dialog is closed by stopReadTags when the reader's stop callback
				// arrives or the stop call fails.
				showProgress("処理中","しばらくお待ちください");
				stopReadTags(true,null);
			}
		});


		/** clear button */
		mBtnClearIv = findViewById(R.id.btn_clear);
		// Resets the counters, the list and the three in-memory structures and deletes the
		// database read rows for baseCode; temp files on disk are left alone until the next save
		// replaces them through deleteFileSaveTemp.
		mBtnClearIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.logOutput(mContext, Log.VERBOSE, "クリアボタンClick");
				mTotalReadCount = 0;
				mItemListAdapter.clear();
				mTvTotalReadCount.setText("0");
					mReadDataList.clear();
					mReadDataTable.clear();
					mReadData.clear();
					boolean status = DAOReadData.delete(mContext, baseCode);
					if (!status) {
						LogUtil.logOutput(mContext, 0, "read data delete failed.");
					}
			}
		});

		// interruption button
		mBtnInterruptionIv = findViewById(R.id.btn_interruption);
		// Stops reading and then asks whether to interrupt. Yes saves the session to a temp file,
		// sets result 1001 and finishes; No restarts reading only in trigger modes 1 and 2,
		// because in mode 3 the user restarts with the start button.
		mBtnInterruptionIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtil.logOutput(mContext, Log.VERBOSE, "中断ボタンClick");

				showProgress("処理中","しばらくお待ちください");
				stopReadTags(false,new MyCallback() {
					@Override
					public void done() {
						dismissProgress();
						String msg;
						msg=getResources().getString(R.string.info_read_msg_001);
						Util.showCustomAlertDialog(mContext,getString(R.string.msg_interruption), msg, getString(R.string.msg_jpn_yes),
								new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {

										// Old temp files for this location are removed first so
										// that only the new save remains; AsyncSaveDataTempTask
										// deletes them again on its background thread.
										deleteFileSaveTemp();
										boolean isSetTimeServer = Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC",
												false);
										if (isSetTimeServer) {
											// The exact value "save_temp" makes getTimeServer
											// finish the activity after saving, matching the
											// non-sync branch below.
											getTimeServer("save_temp");
										} else {


											new AsyncSaveDataTempTask(mContext, "AsyncSaveDataTempTask", new AsyncCallback() {
												@Override
												public void preExecute() {
													// loading
													showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
												}

												@Override
												public void postExecute(boolean result) {
													dismissProgress();
													if (!result) {
														Util.showCustomAlertDialog(ReadActivity.this, getString(R.string.title_error),
																getString(R.string.err_inventory_msg_011), null, null);

														return;
													}

													// Cleared so that the onPause triggered by finish
													// does not save the same data a second time.
													mIsAutoSave = false;
													ReadActivity.this.setResult(1001);
													ReadActivity.this.finish();
												}

												@Override
												public void postCancel() {
													dismissProgress();
												}
											}).execute();
										}

									}
								}, getString(R.string.msg_jpn_no), new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Modes 1 and 2 are the trigger-driven modes, and only
										// they resume reading automatically after the dialog.
										if (triggerModeType == 1 || triggerModeType == 2) {
											startReadTags(true);
										}
									}
								});
					}
				});

			}
		});

		// confirm button
		mBtnConfirmIv = findViewById(R.id.btn_confirm);
		// Stops reading, then refuses to continue when the total is zero and otherwise asks for
		// confirmation before calling sendData. The two autoSend branches differ only in the
		// message shown, and sendData itself checks autoSend again to choose between save-and-send
		// and save-only.
		mBtnConfirmIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//２重クリックの防止
				if(isFastDoubleClick()){
					return;
				}

				showProgress("処理中","しばらくお待ちください");
				stopReadTags(false,new MyCallback() {
					@Override
					public void done() {
						dismissProgress();
						// mTotalReadCount is the sum of ReadCount values computed by
						// refreshListView, so it reflects de-duplicated EPCs.
						if (mTotalReadCount == 0) {
							Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "データがありません。", new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (triggerModeType == 1 || triggerModeType == 2) {
										startReadTags(false);
									}
								}
							}, null);
							LogUtil.logOutput(mContext, 1, "データがありません。");
							return;
						}
						if (autoSend) {
							String msg = getResources().getString(R.string.info_read_msg_002);
							Util.showCustomAlertDialog(mContext, "", msg, getString(R.string.msg_jpn_yes), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									sendData();
								}
							}, getString(R.string.msg_jpn_no), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (triggerModeType == 1 || triggerModeType == 2) {
										startReadTags(false);
									}
								}
							});
						} else {
							String msg;
							msg = getResources().getString(R.string.info_read_msg_005);
							Util.showCustomAlertDialog(mContext, "", msg, getString(R.string.msg_jpn_yes), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									sendData();
								}
							}, getString(R.string.msg_jpn_no), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (triggerModeType == 1 || triggerModeType == 2) {
										startReadTags(false);
									}
								}
							});
						}
					}
				});


			}
		});
	}

	/**
	 * Sorts the display list by management code in ascending order; when either code is null the
	 * pair compares as equal and keeps its relative order, because Collections.sort is stable.
	 */
	private void sortReadData() {
		LogUtil.logOutput(mContext, Log.VERBOSE, "sendData start");
		Collections.sort(mReadDataList, new Comparator<ReadData>() {

			public int compare(ReadData item1, ReadData item2) {
				if (item1.getManageCode() == null || item2.getManageCode() == null) {
					return 0;
				}
				return item1.getManageCode().compareTo(item2.getManageCode());

			}
		});
		LogUtil.logOutput(mContext, Log.VERBOSE, "sendData end");
	}


	/**
	 * Removes the temp files, since a confirmed session no longer needs restoring, and then saves
	 * a send file with AsyncSaveDataSendTask. With time sync on, the server time is fetched first:
	 * getTimeServerSendData for auto-send, and getTimeServer with an empty type for save-only.
	 */
	private void sendData() {
		LogUtil.logOutput(mContext, Log.VERBOSE, "sendData start");

		deleteFileSaveTemp();

		if (autoSend) {

			boolean isSetTimeServer = Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false);
			if (isSetTimeServer) {
				getTimeServerSendData();
			} else {
				new AsyncSaveDataSendTask(mContext, "AsyncSaveDataSendTask", new AsyncCallback() {
					@Override
					public void preExecute() {
						// loading
						showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
					}

					@Override
					public void postExecute(boolean result) {
						dismissProgress();
						if (!result) {
							Util.showCustomAlertDialog(ReadActivity.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011),
									null, null);
							return;
						}

						/**
						 * 送信処理
						 */
						if (filePathEPC.length() > 0) {
							String strFilePath = filePathEPC;
							final File file = new File(strFilePath);

							String[] strFileName = file.getName().split("_");
							// Send file names look like "loc_code_time_Read_0.txt", which split on
							// '_' into loc, code, time, "Read", "0.txt", so index 3 is "Read" and
							// index 1 is the location code.
							if (strFileName[3].equals("Read")) {
								List<String> listEPCList = new ArrayList<String>();
								readFromFileSend(file.getPath(), listEPCList);
								String serviceUrl = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
								String subLocationCode = strFileName[1];


								AsyncCallback asyncCallback = new AsyncCallback() {
									@Override
									public void preExecute() {
										showProgress(getResources().getString(R.string.msg_sending_to_server),
												getResources().getString(R.string.msg_please_wait));
									}

									@Override
									public void postExecute(boolean result) {
										LogUtil.logOutput(mContext, Log.VERBOSE, "HttpSendDataTask Return Result:" + result);
										// On success the send file is deleted; on failure it stays
										// on disk, and both paths finish with result 1001.
										if (result) {
											//送信成功
											mIsAutoSave = false;
											//ファイル削除
											Util.deleteFile(file.getPath());
											String msg;
											msg = getResources().getString(R.string.msg_senddata_success);
											Util.showCustomAlertDialog(mContext, "", msg, view -> {
												setResult(1001);
												mIsAutoSave = false;
												finish();
											}, null);

										} else {
											String msg = getResources().getString(R.string.msg_senddata_failure);
											Util.showCustomAlertDialog(mContext, getString(R.string.title_error), msg, view -> {
												setResult(1001);
												mIsAutoSave = false;
												finish();
											}, null);
										}
									}

									@Override
									public void postCancel() {}
								};


								// The API name becomes the element name inside the SOAP body, and
								// the location code from the file name becomes SubLocationCode.
								new AsyncHttpPostTaskSendEpcList(ReadActivity.this, "AddOrgEpcRecords", serviceUrl, subLocationCode, listEPCList, asyncCallback)
										.execute();


							}
						}
						//送信処理ここまで
					}

					@Override
					public void postCancel() {
						dismissProgress();
					}
				}).execute();


			}
		} else {
			boolean isSetTimeServer = Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false);
			if (isSetTimeServer) {
				getTimeServer("");
			} else {
				new AsyncSaveDataSendTask(mContext, "AsyncSaveDataSendTask", new AsyncCallback() {
					@Override
					public void preExecute() {

						// loading

						showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
					}

					@Override
					public void postExecute(boolean result) {

						dismissProgress();
						if (!result) {
							Util.showCustomAlertDialog(ReadActivity.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011),
									null, null);

							return;
						}
						String msg=  "保存しました。";
						Util.showCustomAlertDialog(ReadActivity.this, "", msg, view -> {
							setResult(1001);
							mIsAutoSave = false;
							finish();
						}, null);
					}

					@Override
					public void postCancel() {
						dismissProgress();
					}
				}).execute();
			}
		}

	}


	/**
	 * Start and stop buttons stay disabled until the trigger-mode query in deviceConnect turns
	 * them on for mode 3. The reader connection runs on its own thread, and the sound thread is
	 * started for this visible period.
	 */
	@Override
	protected void onStart() {
		String message = "onStart開始";
		LogUtil.logOutput(mContext, Log.VERBOSE, message);
		super.onStart();

		this.setListener(this);
		disableStartStopBtn();
		updateReadBtnState();
		deviceConnect();

		mSoundThread = new SoundThread();
		mSoundThread.start();
		// Reset after start() so that the loop of the new thread keeps running until onStop sets
		// the flag again.
		isShutdownThread = false;
		message = "onStart終了";
		LogUtil.logOutput(mContext, Log.VERBOSE, message);

	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Re-arms auto-save after any return to the screen, including after the detail screen cleared
	 * it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mIsAutoSave = true;
	}

	/**
	 * While auto-save is on, every pause replaces this location's temp file with the current
	 * reads. "save_temp_pause" starts with "save_temp", so getTimeServer takes the temp-save path
	 * but does not finish the activity.
	 */
	@Override
	protected void onPause() {
		LogUtil.logOutput(mContext, Log.VERBOSE, "onPause処理開始");
		super.onPause();
		if (mIsAutoSave) {
			deleteFileSaveTemp();

			boolean isSetTimeServer = Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false);
			if (isSetTimeServer) {
				getTimeServer("save_temp_pause");
			} else {
				new AsyncSaveDataTempTask(mContext, "AsyncSaveDataTempTask", new AsyncCallback() {
					@Override
					public void preExecute() {

						// loading
						showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
					}

					@Override
					public void postExecute(boolean result) {

						dismissProgress();
						if (!result) {
							Util.showCustomAlertDialog(ReadActivity.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011),
									null, null);
							return;
						}
					}

					@Override
					public void postCancel() {
						dismissProgress();
					}
				}).execute();
			}
		}
	}

	/**
	 * Stops reading without an error dialog, then asks the sound thread to stop and waits at most
	 * one second for it.
	 */
	@Override
	protected void onStop() {

		LogUtil.logOutput(mContext, Log.VERBOSE, "onStop処理開始");
		stopReadTags(false, null);
		try {
			isShutdownThread = true;
			if (mSoundThread != null) {
				mSoundThread.join(1000);
			}
		} catch (InterruptedException e) {}

		super.onStop();
		LogUtil.logOutput(mContext, Log.VERBOSE, "onStop処理終了");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.logOutput(mContext, Log.VERBOSE, "onDestroy処理開始");
		LogUtil.logOutput(mContext, Log.VERBOSE, "onDestroy処理終了");
	}


	/**
	 * Sends the hardware back key through the same confirmation logic as the on-screen back
	 * button.
	 */
	@Override
	public void onBackPressed() {
		mBtnReturn.callOnClick();
	}


	/**
	 * Coming back from the detail screen re-arms auto-save; in trigger modes, result code 1
	 * restarts reading without an error dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQ_DETAIL_ACTIVITY:
				mIsAutoSave = true;
				break;
			default:
		}
		if (triggerModeType == 1 || triggerModeType == 2) {
			if (resultCode == 1) {
				startReadTags(false);/** read tags start */
			}
		}
	}

	/**
	 * Builds the adapter, fills it from mReadDataList and opens the detail screen for a tapped
	 * row, passing that item's code and all of its EPCs.
	 */
	private void initListView() {
		LogUtil.logOutput(mContext, Log.VERBOSE, "リスト初期化処理開始");
		mListView = findViewById(R.id.list_records);
		mItemListAdapter = new ReadItemListAdapter(this, R.layout.list_read_row);

		refreshListView();
		mListView.setAdapter(mItemListAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				// Turns the list off for 500 ms so that a double tap cannot start two detail
				// screens.
				mListView.setEnabled(false);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mListView.setEnabled(true);
					}
				}, 500);

				LogUtil.logOutput(mContext, Log.VERBOSE, "リスト" + (position + 1) + "行目を選択");
				@SuppressWarnings("rawtypes")
				ReadItemListAdapter adapter = (ReadItemListAdapter) parent.getAdapter();
				ReadData readData = (ReadData) adapter.getItem(position);

				Intent intent = new Intent(ReadActivity.this, ItemDetailActivity.class);
				// Marks the detail screen to resume the trigger, and sets checkStartDetail so the
				// next reconnect in toggle mode does not restart reading by itself.
				if (isTriggerOn || isTriggerToggle) {
					intent.putExtra("RESUME_TRIGGER", "RESUME_TRIGGER");
					checkStartDetail = true;
				}

				// Only mode 3 returns here; in modes 1 and 2 these branches just log and the code
				// goes on to stop reading and open the detail screen.
				if (triggerModeType == 1 && isTriggerOn) {
					LogUtil.logOutput(mContext, Log.VERBOSE, "読取中のため画面遷移不可(トリガーモード)");
				} else if (triggerModeType == 2 && isTriggerToggle) {
					LogUtil.logOutput(mContext, Log.VERBOSE, "読取中のため画面遷移不可(トリガーモード)");
				}else if(triggerModeType == 3 && mIsStartReadTags){
					LogUtil.logOutput(mContext, Log.VERBOSE, "読取中のため画面遷移不可(非トリガーモード)");
					return;
				}

				// Reading is stopped and auto-save cleared before leaving, so the onPause caused
				// by the new screen does not save.
				stopReadTags(false, null);
				disableStartStopBtn();
				List<String> serialList = new ArrayList<>();
				for (ReadEpcItems epcItems : readData.getEpcItemsList()) {
					serialList.add(epcItems.EpcCode);
				}
				intent.putExtra("BusinessKbn", "READ");
				intent.putExtra("KEY_ITEM_CODE", readData.getItemCode());
				intent.putExtra("KEY_SERIAL_LIST", (ArrayList) serialList);
				mIsAutoSave = false;
				startActivityForResult(intent, REQ_DETAIL_ACTIVITY);
				LogUtil.logOutput(mContext, Log.VERBOSE, "Received intent data itemCode=" + readData.getItemCode() + ", epcList=" + serialList);
				LogUtil.logOutput(mContext, Log.VERBOSE, "品番明細画面へ遷移");
			}
		});
		LogUtil.logOutput(mContext, Log.VERBOSE, "リスト初期化処理終了");
	}


	/**
	 * Resets reading and trigger state and refreshes the buttons and animation before handing off
	 * to the inherited disconnect. The dialog is shown only when a read was running at disconnect
	 * time.
	 */
	@Override
	public void disconnectDevice(String titleID, String messageID, String infoID) {
		boolean checkRunningSend = false;
		if(mIsStartReadTags){
			checkRunningSend = true;
		}
		mIsStartReadTags = false;
		isTriggerOn = false;
		isTriggerToggle = false;
		disableStartStopBtn();
		updateRadioWaveAnim();
		updateReadBtnState();
		deviceDisConnect(checkRunningSend);
		if (checkRunningSend) {
			Util.showCustomAlertDialog(mContext, titleID, messageID, null, null);
		}
		dismissProgress();
		LogUtil.logOutput(mContext, Log.VERBOSE, "RFID切断処理");
	}

	/**
	 * Reconnects only when the reader uses USB mode and the USB device is not already claimed;
	 * other modes are left alone.
	 */
	@Override
	public void connectOnline() {
		LogUtil.logOutput(mContext, Log.VERBOSE, "connectOnline communicationMode=" + mLib.getCommunicationMode() + ", isClaimed=" + mLib.isClaimed());
		// UF-3000USBの場合
		if ((mLib.getCommunicationMode() == TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_USB.getInt()) && (!mLib.isClaimed())) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "try to connect USB");
			deviceConnect("USB", mRFIDConnectedCallback);
		}
	}

	/** DeviceEventHandler */
	private final DataEventHandler mDataEvent = new DataEventHandler() {
		@Override
		public synchronized void onEvent(HashMap<String, TagPack> data) {
			if(mSoundQueues.size() > 0){
				mSoundQueues.clear();
			}

			Log.d("確認","RFID読取り");
			String console;
			for (Map.Entry<String, TagPack> map : data.entrySet()) {
				String rfidTagTid = map.getKey();

				// 重複チェック
				if (!mReadData.containsKey(rfidTagTid)) {
					ItemMasterItems itemMaster = null;
					String productNumber ="";
					String janCode = "";

					janCode = epcConverter.epc2JanCode(rfidTagTid);

					//JANコード変換失敗
					if(janCode == null) {
						console = "Not Jan:" + rfidTagTid;
						Log.d("ReadActivity",console);
						LogUtil.logOutput(mContext,1,"JANコードへ変換エラー");
						continue;
					}

					ReadEpcItems readEpcItems = new ReadEpcItems();
					// Insert Unique Key
					readEpcItems.BaseCode = baseCode;
					readEpcItems.ItemCode = janCode;
					readEpcItems.EpcCode = rfidTagTid;
					// マスタから製番を取得
					itemMaster = DAOItemMaster.getItemMaster(mContext, baseCode, janCode);
					if (itemMaster == null || itemMaster.getManageCode() == null) {
						readEpcItems.ManageCode = "JAN:" + janCode;
					} else {
						readEpcItems.ManageCode = itemMaster.getManageCode();
						productNumber = itemMaster.getItemName() == null ? "" : itemMaster.getItemName();
					}
					//マスタに登録が無い場合、登録しない
					if (itemMasterCheck && itemMaster == null) {
						continue;
					}
					// 重複チェック用のデータを保持
					mReadData.put(rfidTagTid, janCode);

					//表示エリアＤｔａに保持
					if (!mReadDataTable.containsKey(janCode)) {
						ReadData readData = new ReadData();
						readData.ItemCode = janCode;
						readData.ItemName = productNumber;
						readData.ManageCode = readEpcItems.ManageCode;
						readData.epcItemsList = new ArrayList<>();
						readData.epcItemsList.add(readEpcItems);
						readData.ReadCount = readData.epcItemsList.size();
						mReadDataTable.put(janCode, readData);
						mReadDataList.add(0, readData);
					} else {
						ReadData readData = mReadDataTable.get(janCode);
						if (readData != null) {
							readData.epcItemsList.add(readEpcItems);
							readData.ReadCount = readData.epcItemsList.size();
						}
					}

					SoundQueue queue = new SoundQueue();
					boolean success = mSoundQueues.offer(queue);
					if (!success) {
						LogUtil.logOutput(mContext, 0, "sound queuing failed.");
					}
				}

			}
			(new UpdateReadTagDataTask()).execute("");
		}
	};

	/** trigger event handler */
	protected TriggerEventHandler getmTriggerEventHandler = new TriggerEventHandler() {

		@Override
		public void onEvent(int triggerSwState) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "TriggerEventHandler onEvent triggerSwState=" + triggerSwState);

			if (triggerSwState == 1) {

				isTriggerOn = true;
				isTriggerToggle = !isTriggerToggle;

				updateRadioWaveAnim();
			} else {

				isTriggerOn = false;
			}
		}

	}	;
	/** handle onErrorEvent. */
	protected final ErrorEventHandler mErrorEventRead = new ErrorEventHandler() {

		@Override
		public void onEvent(int error, int extendedError) {
			if (triggerModeType == 1 || triggerModeType == 2) {
				isTriggerOn = false;
				isTriggerToggle = false;
				updateRadioWaveAnim();
			}

			if (error != 0) {
				// ResultCodeExtended: 0x00000013, 0x00000015, 0x00000041 is non display
				if ((extendedError != 19) && (extendedError != 21)
						&& (extendedError != 65)) {
					LogUtil.logOutput(mContext, 1,
							"ErrorEvent resultCode=" + error + ", resultCodeExtended=" + extendedError);
				}
			}
		}
	};

	/**
	 * Called once a USB connection completes. It writes the reader settings and then asks for the
	 * trigger mode: 3 enables the manual buttons; 2 resets the toggle and starts reading; any
	 * other value is treated as mode 1 and starts reading.
	 */
	RFIDConnectedCallBack mRFIDConnectedCallback = new RFIDConnectedCallBack() {

		@Override
		public void onConnected() {
			String console = "デバイス接続完了";
			LogUtil.logOutput(mContext, Log.VERBOSE, console);

			writeConfigToDevice();

			// A one-element array lets the lambda store the mode in a variable that is effectively
			// final.
			final int[] triggerMode = new int[1];
			mLib.getTriggerSwMode((mode, resultCode, resultCodeExtended) -> {
				triggerMode[0] = mode;
				if (triggerMode[0] == 3) {
					triggerModeType = 3;
					enableStartStopBtn();
				} else if (triggerMode[0] == 2) {
					isTriggerToggle = false;
					triggerModeType = 2;
					disableStartStopBtn();
					startReadTags(true);
				} else {
					triggerModeType = 1;
					disableStartStopBtn();
					startReadTags(true);
				}


			});
		}
	};

	/** Apply read preferences */
	private void writeConfigToDevice() {
		try {

			LogUtil.logOutput(mContext, Log.VERBOSE, "読取業務RFIDリーダーに設定値を書き込み開始");
			// output power
			LogUtil.logOutput(mContext, Log.VERBOSE, "読取PWR設定値書込み");
			String defaultOutPwr = mContext.getResources().getString(R.string.dft_value_read_data_out_power);
			String outPwrStr = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_READ_DATA_OUT_POWER", defaultOutPwr);
			int outPwrValue = RFIDCommonUtil.getOutPowerValue(mContext, outPwrStr);
			LogUtil.logOutput(mContext, Log.VERBOSE, "setPower outPwr=" + outPwrStr + ", outPwrValue=" + outPwrValue);
			int result = mLib.setPower(outPwrValue, new ResultCallback() {
				@Override
				public void onCallback(int resultCode, int resultCodeExtended) {
					String console = "setPower onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended;
					LogUtil.logOutput(mContext, Log.VERBOSE, console);
				}
			});
			LogUtil.logOutput(mContext, Log.VERBOSE, "setPower result=" + result);
			if (result != 0) {
				return;
			}

			// Q value
			LogUtil.logOutput(mContext, Log.VERBOSE, "Q値設定値書込み");
			String defaultQValue = mContext.getResources().getString(R.string.dft_value_read_data_q_value);
			String qValueStr = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_READ_DATA_Q_VALUE", defaultQValue);
			int intQValue = RFIDCommonUtil.getQValue(mContext, qValueStr);
			LogUtil.logOutput(mContext, Log.VERBOSE, "setQValue qValue=" + qValueStr + ", intQValue=" + intQValue);
			result = mLib.setQValue(intQValue, new ResultCallback() {
				@Override
				public void onCallback(int resultCode, int resultCodeExtended) {
					String console = "setQValue onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended;
					LogUtil.logOutput(mContext, Log.VERBOSE, console);
				}
			});
			LogUtil.logOutput(mContext, Log.VERBOSE, "setPower result=" + result);
			if (result != 0) {
				return;
			}

			// interval
			LogUtil.logOutput(mContext, Log.VERBOSE, "インターバル設定値書込み");
			String defaultInterval = mContext.getResources().getString(R.string.dft_value_interval);
			String intervalStr = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_INTERVAL", defaultInterval);
			int interval = Integer.parseInt(intervalStr);
			LogUtil.logOutput(mContext, Log.VERBOSE, "setReadTimerInterval interval=" + interval);
			result = mLib.setReadTimerInterval(interval);
			LogUtil.logOutput(mContext, Log.VERBOSE, "setReadTimerInterval result=" + result);
			if (result != 0) {
				return;
			}

			// Frequency
			LogUtil.logOutput(mContext, Log.VERBOSE, "周波数設定値書込み");
			String defaultFrequency = mContext.getResources().getString(R.string.dft_value_frequency);
			String frequencyStr = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_FREQUENCY", defaultFrequency);
			int frequencyValue = RFIDCommonUtil.getFrequencyValue(mContext, frequencyStr);
			ArrayList<Integer> frequencyList = RFIDCommonUtil.getFrequencyList(mContext);
			LogUtil.logOutput(mContext, Log.VERBOSE, "setFrequency frequency=" + frequencyStr + ", frequencyValue=" + frequencyValue);
			result = mLib.setFrequency(frequencyValue, frequencyList, new ResultCallback() {
				@Override
				public void onCallback(int resultCode, int resultCodeExtended) {
					String console = "setFrequency onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended;
					LogUtil.logOutput(mContext, Log.VERBOSE, console);
				}
			});
			LogUtil.logOutput(mContext, Log.VERBOSE, "setFrequency result=" + result);
			if (result != 0) {
				return;
			}

			// Session ID
			LogUtil.logOutput(mContext, Log.VERBOSE, "SessionID設定値書込み");
			// Session 0 and flag 1 are fixed values here and are not read from preferences.
			LogUtil.logOutput(mContext, Log.VERBOSE, "sessionID val=" + 0);
			result = mLib.setSessionID(0, new ResultCallback() {
				@Override
				public void onCallback(int resultCode, int resultCodeExtended) {
					String console = "setSessionID onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended;
					LogUtil.logOutput(mContext, Log.VERBOSE, console);
				}
			});
			LogUtil.logOutput(mContext, Log.VERBOSE, "setSessionID result=" + result);
			if (result != 0) {
				return;
			}

			// FlagAB
			LogUtil.logOutput(mContext, Log.VERBOSE, "flag val=" + 1);
			result = mLib.setFlagAB(1, new ResultCallback() {
				@Override
				public void onCallback(int resultCode, int resultCodeExtended) {
					String console = "setFlagAB onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended;
					LogUtil.logOutput(mContext, Log.VERBOSE, console);
				}
			});
			LogUtil.logOutput(mContext, Log.VERBOSE, "setFlagAB result=" + result);
			if (result != 0) {
				return;
			}


			String strDeviceName = "";
			strDeviceName  = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_DEVICE_NAME",  "UF-3000");
			// Polarization is set only for stored device names with this prefix; the default name
			// has the prefix, so with no stored name it is set.
			if (strDeviceName.startsWith("UF-3000") ) {
				// AntennaPolarization
				LogUtil.logOutput(mContext, Log.VERBOSE, "antennaPolarization val=" + 0);
				result = mLib.setAntennaPolarization(0, new ResultCallback() {
					@Override
					public void onCallback(int resultCode, int resultCodeExtended) {
						String console = "setAntennaPolarization onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended;
						LogUtil.logOutput(mContext, Log.VERBOSE, console);
					}
				});
				LogUtil.logOutput(mContext, Log.VERBOSE, "setAntennaPolarization result=" + result);
				if (result != 0) {
					return;
				}
			}

			// Tag Read Mode(Supported device only)
			LogUtil.logOutput(mContext, Log.VERBOSE, "読取モード設定値書込み");
			String defaultReadMode = mContext.getResources().getString(R.string.dft_value_mode_read);
			String readModeStr = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_MODE_READ", defaultReadMode);
			int readModeValue = RFIDCommonUtil.getReadModeValue(mContext, readModeStr);
			LogUtil.logOutput(mContext, Log.VERBOSE, "setTagReadMode readModeStr=" + readModeStr +
					", readModeValue=" + readModeValue);

			boolean isTagReadModeSupported = false;
			// A read-mode value of 0 means none is set. Other values are split into their ones and
			// tens digits, e.g. 21 becomes setTagReadMode(1, 2), and they are applied only when
			// the reader reports availability 2.
			isTagReadModeSupported = readModeValue != 0;
			if (isTagReadModeSupported) {
				int availableTagReadMode = mLib.getIsAvailableTagReadMode();
				Log.d("","writeConfigToDevice:getIsAvailableTagReadMode available:" + availableTagReadMode);
				if(availableTagReadMode == 2){
					result = mLib.setTagReadMode(readModeValue%10, readModeValue/10,
							new ResultCallback() {
						@Override
						public void onCallback(int resultCode, int resultCodeExtended) {
							String console = "setTagReadMode onCallback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended;
							LogUtil.logOutput(mContext, Log.VERBOSE, console);
						}
					});
					LogUtil.logOutput(mContext, Log.VERBOSE, "setTagReadMode result=" + result);
					if (result != 0) {
						return;
					}
				}
			}
			// Uses the trigger mode from an earlier query; on a first connection triggerModeType
			// is still its initial 3, so monitoring starts later in startReadTags instead.
			if(triggerModeType == 1 || triggerModeType == 2){
				mLib.startMonitoringTriggerSwState(200, getmTriggerEventHandler, new ErrorEventHandler() {
					@Override
					public void onEvent(int resultCode, int resultCodeExtended) {
						LogUtil.logOutput(mContext, 0, "Trigger ErrorEventHandler onEvent resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended );
					}
				});
			}

			LogUtil.logOutput(mContext, Log.VERBOSE, "読取業務RFIDリーダーに設定値を書き込み終了");

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logOutput(mContext, 1, "読取業務RFIDリーダーに設定値を書き込みエラー");
		}
	}

	/**
	 * doInBackground does nothing; the task exists to run onPostExecute on the UI thread after
	 * each data event, re-enabling data events and then rebuilding the list.
	 */
	private class UpdateReadTagDataTask extends AsyncTask<String, String, Long> {

		@Override
		protected Long doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {

		}

		@Override
		protected void onPostExecute(Long result) {
			int ret_setDataEventEnabled = mLib.setDataEventEnabled(true);
			if (ret_setDataEventEnabled != 0) {
				Util.showCustomAlertDialog(ReadActivity.this, getString(R.string.title_error), getString(R.string.message_processfailed_setDataEventEnabled),
						null, null);
				LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_setDataEventEnabled));
			}
			super.onPostExecute(result);
			refreshListView();
		}


	}

	/**
	 * Rebuilds the adapter from mReadDataList and recomputes the total as the sum of ReadCount,
	 * e.g. two items with 3 and 2 EPCs give 5. It also enables the confirm button.
	 */
	private void refreshListView() {
		try {
			mItemListAdapter.clear();
			mTotalReadCount = 0;
			for (ReadData rd : mReadDataList) {
				mTotalReadCount += rd.ReadCount;
				mItemListAdapter.add(rd);
			}
			mItemListAdapter.notifyDataSetChanged();
			mTvTotalReadCount.setText(mTotalReadCount + "");
			mBtnConfirmIv.setEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logOutput(mContext, 0, "読取リストデータ更新処理エラー");
			LogUtil.logOutput(mContext, 0, e.getMessage());
		}
	}

	/** stop read tags */
	private void stopReadTags(boolean showError,  MyCallback callback) {

		LogUtil.logOutput(mContext, Log.VERBOSE, "リード停止処理開始");

		if(mSoundQueues.size() > 0) {
			mSoundQueues.clear();
		}

		if(!mIsStartReadTags){
			LogUtil.logOutput(mContext, Log.VERBOSE, "already stop reading.");
			if (callback != null) {

				callback.done();
			}
			return;
		}

		//読取時、トリガーを利用するため、トリガーの監視を終了する。
		if (triggerModeType == 1 || triggerModeType == 2) {
			mLib.stopMonitoringTriggerSwState(new EndCallback() {
				@Override
				public void onCallback() {
					LogUtil.logOutput(mContext, Log.VERBOSE, "stopMonitoringTriggerSwState callback");
					isTriggerOn = false;
					updateRadioWaveAnim();
				}
			});
		}

		int result = mLib.stopReadTags(new ResultCallback() {

			@Override
			public void onCallback(int resultCode, int resultCodeExtended) {
				String console = "stopReadTags callback resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended;
				LogUtil.logOutput(mContext, Log.VERBOSE, console);
				if ((resultCode != 0) && (showError)) {
					Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_stopReadTags), null, null);
				}
				mIsStartReadTags = false;
				if (callback != null) {
					callback.done();
				}
				dismissProgress();
				updateRadioWaveAnim();
				updateReadBtnState();
			}
		});
		if (result != 0) {
			LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_stopReadTags));
			if (showError) {
				Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_stopReadTags), null, null);
			}
			if (callback != null) {
				callback.done();
			}
			dismissProgress();
		}
	}

	/** start read tags */
	private boolean startReadTags(boolean showError) {

		LogUtil.logOutput(mContext, Log.VERBOSE, "RFID継続読取モード処理開始");
		if(mIsStartReadTags){
			LogUtil.logOutput(mContext, Log.VERBOSE, "already start read tag..");
		}
		// startReadTags(kill_pwd, access_pwd, time out(default=-1),
		// dataHandler, ErrorHandler)
		int resultStartReadTag = mLib.startReadTags("00000000", "00000000", -1, mDataEvent, mErrorEventRead);
		LogUtil.logOutput(mContext, Log.VERBOSE, "startReadTags result=" + resultStartReadTag);
		if((resultStartReadTag != 0) && (resultStartReadTag != 151)){
			// retry once
			resultStartReadTag = mLib.startReadTags("00000000", "00000000", -1, mDataEvent, mErrorEventRead);

			// Start read tags error.
			if (resultStartReadTag != 0) {
				// Show error dialog.
				if (showError) {
					Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_startReadTags), null, null);
				}
				LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_startReadTags));
				return false;
			}
		}
		// SetDataEventEnabled.
		int setDataEventEnabledResult = mLib.setDataEventEnabled(true);
		LogUtil.logOutput(mContext, Log.VERBOSE, "setDataEventEnabled result=" + setDataEventEnabledResult);
		if (setDataEventEnabledResult != 0) {
			Util.showCustomAlertDialog(mContext, getString(R.string.title_error), getString(R.string.message_processfailed_setDataEventEnabled), null,
					null);
			LogUtil.logOutput(mContext, 1, getString(R.string.message_processfailed_setDataEventEnabled));
			return false;
		}

		mIsStartReadTags = true;
		LogUtil.logOutput(mContext, Log.VERBOSE, "RFID読取モード読取開始成功");
		//読取開始後、トリガーの監視を開始する。
		if (triggerModeType == 1 || triggerModeType == 2) {
			mLib.startMonitoringTriggerSwState(200, getmTriggerEventHandler,new ErrorEventHandler() {
				@Override
				public void onEvent(int resultCode, int resultCodeExtended) {
					LogUtil.logOutput(mContext, 0, "Trigger ErrorEventHandler onEvent resultCode=" + resultCode + ", resultCodeExtended=" + resultCodeExtended );
					}
			});
		}
		updateRadioWaveAnim();
		updateReadBtnState();
		return true;
	}

	/** update read button state */
	private void updateReadBtnState() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtil.logOutput(mContext, Log.VERBOSE, "updateReadBtnState start");
				if (mIsStartReadTags) {
					mBtnReadStartIv.setVisibility(View.GONE);
					mBtnReadStopIv.setVisibility(View.VISIBLE);
				} else {
					mBtnReadStartIv.setVisibility(View.VISIBLE);
					mBtnReadStopIv.setVisibility(View.GONE);
				}
				LogUtil.logOutput(mContext, Log.VERBOSE, "updateReadBtnState end");
			}
		});
	}

	/** update radio wave animation */
	private void updateRadioWaveAnim() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtil.logOutput(mContext, Log.VERBOSE, "updateRadioWaveAnim start");
				if (triggerModeType == 3) {
					if (mIsStartReadTags) {

						mImgRfid.setVisibility(View.VISIBLE);
						mBtnClearIv.setEnabled(false);
						mBtnReturn.setEnabled(false);
						mBtnReturn.setAlpha(0.5f);
						mIntervalHander.postDelayed(mIntervalRunn, 500);
					} else {

						if ((mIntervalHander != null) && (mIntervalRunn != null)) {
							mIntervalHander.removeCallbacks(mIntervalRunn);
						}

						mAnimFlag = 1;
						mImgRfid.setVisibility(View.GONE);
						mBtnClearIv.setEnabled(true);
						mBtnReturn.setEnabled(true);
						mBtnReturn.setAlpha(1f);
					}
				}else if(triggerModeType == 2 ){
					if (isTriggerToggle && mIsStartReadTags) {

						mImgRfid.setVisibility(View.VISIBLE);
						mBtnClearIv.setEnabled(false);
						mBtnReturn.setEnabled(false);
						mBtnReturn.setAlpha(0.5f);
						mIntervalHander.postDelayed(mIntervalRunn, 500);
					} else {

						if ((mIntervalHander != null) && (mIntervalRunn != null)) {
							mIntervalHander.removeCallbacks(mIntervalRunn);
						}

						mAnimFlag = 1;
						mImgRfid.setVisibility(View.GONE);
						mBtnClearIv.setEnabled(true);
						mBtnReturn.setEnabled(true);
						mBtnReturn.setAlpha(1f);
					}
				} else {
					if (isTriggerOn && mIsStartReadTags) {
						mImgRfid.setVisibility(View.VISIBLE);
						mBtnClearIv.setEnabled(false);
						mBtnReturn.setEnabled(false);
						mBtnReturn.setAlpha(0.5f);
						mIntervalHander.postDelayed(mIntervalRunn, 500);
					} else {
						if ((mIntervalHander != null) && (mIntervalRunn != null)) {
							mIntervalHander.removeCallbacks(mIntervalRunn);
						}

						mAnimFlag = 1;
						mImgRfid.setVisibility(View.GONE);
						mBtnClearIv.setEnabled(true);
						mBtnReturn.setEnabled(true);
						mBtnReturn.setAlpha(1f);
					}
				}
				LogUtil.logOutput(mContext, Log.VERBOSE, "updateRadioWaveAnim end");
			}
		});
	}
	/** enable start/stop buttons */
	private void enableStartStopBtn() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtil.logOutput(mContext, Log.VERBOSE, "enableStartStopBtn start");

				mBtnReadStartIv.setEnabled(true);
				mBtnReadStopIv.setEnabled(true);

				LogUtil.logOutput(mContext, Log.VERBOSE, "enableStartStopBtn stop");
			}
		});
	}
	/**
	 * Used in onStart before the mode is known and in trigger modes, where the trigger controls
	 * reading.
	 */
	private void disableStartStopBtn() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtil.logOutput(mContext, Log.VERBOSE, "disableStartStopBtn start");

				mBtnReadStartIv.setEnabled(false);
				mBtnReadStopIv.setEnabled(false);

				LogUtil.logOutput(mContext, Log.VERBOSE, "disableStartStopBtn stop");
			}
		});
	}

	/**
	 * Polls the queue every 100 ms and plays at most one sound per poll, so at most about ten
	 * sounds a second. When no read is running it drops the whole queue instead of playing, so
	 * entries queued by getPrevReadData before reading starts make no sound.
	 */
	private class SoundThread extends Thread {
		@Override
		public void run() {
			LogUtil.logOutput(mContext, Log.VERBOSE, "SoundThread start");
			while(!isShutdownThread) {
				if(mSoundQueues.size() > 0){
					SoundQueue s = mSoundQueues.poll();
					if(s != null){
						if(!mIsStartReadTags){
							mSoundQueues.clear();
						}
						else if (!s.isError()) {
							mSoundUtil.playReadSound();
						} else {
							mSoundUtil.playReadErrorSound();
						}
					}
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "SoundThread end");
		}
	}

	/**
	 * Runs on a background thread. It waits up to three times 500 ms while both state checks
	 * differ from 1; the && means the wait ends as soon as either becomes 1. A connected, enabled
	 * reader gets its settings and trigger-mode query here; otherwise USB devices go through
	 * connectUsb with mRFIDConnectedCallback, and any other case shows an error and calls the
	 * inherited deviceConnect with a null connection string.
	 */
	private void deviceConnect() {

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String console;
					int retry = 3;
					// 接続状態になるまで最大3回待機
					while (mLib.getConnectionState() != 1 && mLib.getState() != 1 && retry > 0) {
						console = "device already opened. so retry:" + retry;
						LogUtil.logOutput(mContext, Log.VERBOSE, console);
						retry--;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {}
					}
					if (mLib.getConnectionState() == 1) {
						if (mLib.isDeviceEnabled()) {
							writeConfigToDevice();

							final int[] triggerMode = new int[1];
							mLib.getTriggerSwMode((mode, resultCode, resultCodeExtended) -> {
								triggerMode[0] = mode;
								if (triggerMode[0] == 3) {
									triggerModeType = 3;
									enableStartStopBtn();
								} else if (triggerMode[0] == 2) {

									// After a return from the detail screen in toggle mode, one
									// restart is skipped and the flag is cleared; triggerModeType
									// is not updated on that path.
									if (checkStartDetail) {
										checkStartDetail = false;
									} else {
										isTriggerToggle = false;
										triggerModeType = 2;
										disableStartStopBtn();
										checkStartDetail = false;
										startReadTags(true);
									}

								} else {
									triggerModeType = 1;
									disableStartStopBtn();
									startReadTags(true);

								}


							});
						}
					} else {
						// UF-3000USBの場合
						if (mDeviceName.startsWith("UF-3000")) {
							if (existsUsbDevice()) {

								connectUsb(mRFIDConnectedCallback);
							} else {

								mConnectedString = null;
								Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード:604\nリーダーに接続できませんでした\n確認コード: 0-0", null, null);
								deviceConnect(mConnectedString, mRFIDConnectedCallback);
							}
						} else {
							mConnectedString = null;
							Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "エラーコード:604\nリーダーに接続できませんでした\n確認コード: 0-0", null, null);
							deviceConnect(mConnectedString, mRFIDConnectedCallback);
						}
					}
				} catch (Exception e) {
					LogUtil.logOutput(mContext, 0, "deviceConnectエラー");
					LogUtil.logOutput(mContext, 0, e.getMessage());

				}
			}
		});
		th.start();
	}

	/**
	 * Deletes every file in the reading folder whose name passes the same terminal-location and
	 * location-code filter as getPrevReadData. Nothing is deleted when the location extra is
	 * absent, and requireNonNull throws when the folder cannot be listed.
	 */
	private void deleteFileSaveTemp() {
		File appFolder = new File(mApp.getSaveFileReading());
		final File[] listOfFiles = appFolder.listFiles();

		String terminalLocation;
		terminalLocation = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");

		final Intent intent1 = getIntent();

		LocationMasterItems selectedLocationItem = (LocationMasterItems) intent1.getSerializableExtra("selectedLocationItem");

		for (int i = 0; i < Objects.requireNonNull(listOfFiles).length; i++) {
			String[] strFileName = listOfFiles[i].getName().split("_");
			if (selectedLocationItem != null) {
				if(strFileName.length <= 5 && strFileName[0].equals(terminalLocation) && strFileName[1].equals(selectedLocationItem.getLocationCode() + "")) {
					File file = new File(listOfFiles[i].getPath());
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}
	}



	/**
	 * Appends the EPCs in upper case, one per line with no line break after the last, to a file in
	 * the data path, and records its path in filePathEPC for the send step. Unlike writeToFile, it
	 * returns true on success.
	 */
	private boolean writeToFileSend(String data, ArrayList<String> records) {
		File dir = new File(mApp.getDataPath());
		File file = new File(dir, data);

		try{

			FileOutputStream  f =  new FileOutputStream(file,true);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(f));

			for(int i = 0; i < records.size(); i ++){
				bw.write(records.get(i).toUpperCase());
				if(i != records.size()-1) {
					bw.newLine();
				}
			}
			filePathEPC = file.getPath();
			bw.flush();
			f.flush();
			bw.close();
			f.close();

		}catch(Exception e){
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/** returns true on error */
	private boolean writeToFile(String data, String content) {
		File dir = new File(mApp.getSaveFileReading());
		File file = new File(dir, data);

		try{
			file.createNewFile();
			FileOutputStream f =  new FileOutputStream(file,true);
			// getBytes uses the platform default charset, and opening in append mode adds to any
			// file of the same name.
			f.write(content.getBytes());
			f.flush();
			f.close();
		} catch(Exception e){
			e.printStackTrace();
			return true;
		}
		return false;
	}

	/**
	 * Adds one record per line to the caller's list; on a missing or unreadable file it logs the
	 * error and leaves the records read so far.
	 */
	private void readFromFileSend(String fileNamePath, List<String> records) {
		try {
			InputStream inputStream = new FileInputStream(fileNamePath);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String receiveString = "";

			while ((receiveString = bufferedReader.readLine()) != null) {
				records.add(receiveString);
			}

			inputStream.close();
		} catch (FileNotFoundException e) {
			Log.e("activity", "File not found: " + e);
		} catch (IOException e) {
			Log.e("activity", "Can not read file: " + e);
		}
	}

	/**
	 * Joins all lines with no separator between them, so records must be split by the separator
	 * literal; it returns an empty string when the file is missing or unreadable.
	 */
	private String readFromFile(String fileNamePath) {
		String ret = "";
		try {
			InputStream inputStream = new FileInputStream(fileNamePath);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String receiveString = "";
			StringBuilder stringBuilder = new StringBuilder();
			while ((receiveString = bufferedReader.readLine()) != null) {
				stringBuilder.append(receiveString);
			}

			inputStream.close();
			ret = stringBuilder.toString();
		} catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e);
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e);
		}
		return ret;
	}

	/**
	 * Posts the EPC list to the SOAP service in chunks of 1000, one request per chunk, and reports
	 * true only when every chunk succeeded. It is used by both auto-send paths, and the result
	 * reaches the caller's AsyncCallback on the UI thread.
	 */
	private class AsyncHttpPostTaskSendEpcList extends AsyncTask<Void, Void, Boolean> {
		private final Context mContext;
		private final AsyncCallback mCallback;
		private final String mUrl;
		private final String mApiName;
		private final List<String> mEpcList;
		private final String mSubLocationCode;

		public AsyncHttpPostTaskSendEpcList(Context context, String api, String url, String subLocationCode, List<String> epcList, AsyncCallback callback) {
			mContext = context;
			mUrl = url;
			mSubLocationCode = subLocationCode;
			mCallback = callback;
			mApiName = api;
			mEpcList = epcList;
		}

		@Override
		protected void onPreExecute() {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPreExecute start");
			if (mCallback != null) {
				mCallback.preExecute();
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPreExecute end");
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground start");
			boolean ret = false;
			String tenantCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
			String loginTerminalCode;
			loginTerminalCode = Util.getSharedPreferences(mContext,"SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
			String readDate;
			Date date = new Date();
			// Defaults to the device clock; with time sync on and a server time available, the
			// server-based string replaces it.
			readDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).format(date);
			if (Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false)
					&& formatTimeServerSendData.length() > 0) {
				readDate = formatTimeServerSendData;
			}

			String deviceCode;
			String issuanceCode;
			String issuanceTerminal;

			issuanceCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_PLACE", "0");
			issuanceTerminal = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", "0");

			// issuanceCode + "-" + issuanceTerminal；
			deviceCode = issuanceCode + "-" + issuanceTerminal;

			boolean isSuccess = true;

			// EPCを1000件ごとに分けてリクエストを送信する
			Map<Object, List<String>> paritionEpcList = IntStream.range(0, mEpcList.size()).boxed().collect(Collectors.groupingBy(e -> e / 1000, Collectors.mapping(mEpcList::get, Collectors.toList())));
			Collection<List<String>> values = paritionEpcList.values();
			// Counts down so that ret is set only when the last chunk has been handled; an empty
			// list never loops and returns false, and an exception on the last chunk leaves ret
			// false.
			int totalRequests = values.size();
			for (List<String> epcList : values) {
				totalRequests--;
				try {
					// The header and the per-EPC XML are built by string concatenation, so the
					// values are inserted without XML escaping.
					String mainParams = "<bizStepItems>" + "<UpdateDate>" + readDate + "</UpdateDate>" + "<ReadDate>" + readDate + "</ReadDate>" + "<DeviceCode>" +
							deviceCode + "</DeviceCode>" + "<BizStepIndexNum>1</BizStepIndexNum>" + "<SubLocationCode>" + mSubLocationCode + "</SubLocationCode>" +
							"<TenantCode>" + tenantCode + "</TenantCode>" + "<DeleteFlag>0</DeleteFlag>" + "<BizStepCode>1</BizStepCode>" + "<LocationCode>" + loginTerminalCode + "</LocationCode>" +
							"</bizStepItems>";

					String subParams = "<epcRecords>" + "<Result>" + "<ResultDetailMessage></ResultDetailMessage>" + "<ResultCode>true</ResultCode>" +
							"<ResultMessage></ResultMessage>" + "<DataCount>" + epcList.size() + "</DataCount>" + "</Result>" + "<EpcList>";


					StringBuilder subData = new StringBuilder();
					for (String epc : epcList) {
						subData.append("<EpcItems>" + "<EPCCode>").append(epc).append

								("</EPCCode>" + "<TenantCode>").append(tenantCode).append("</TenantCode>" + "</EpcItems>");
					}

					subParams = subParams + subData + "</EpcList>" + "</epcRecords>";
					mainParams = mainParams + subParams;

					String parameter = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
							"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
							"<soap:Body>" +
							"<" + mApiName + " xmlns=\"http://tempuri.org/\" >" + mainParams +
							"</" + mApiName + ">" +
							"</soap:Body>" +
							"</soap:Envelope>";

					OkHttpClient client = new OkHttpClient();
					RequestBody body = RequestBody.create(XML, parameter);
					Request request = new Request.Builder().url(mUrl).addHeader("Content-Type", "text/xml; charset=utf-8")
							.addHeader("Accept", "application/xml; charset=utf-8").post(body).build();

					Response response = client.newCall(request).execute();
					// A failed chunk sets isSuccess to false, but the remaining chunks are still
					// sent.
					isSuccess = isSuccess && response.isSuccessful();
					LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground end");

					// 全てのリクエストが成功した場合にのみ true を返す
					if (totalRequests == 0) {
						ret = isSuccess;
					}
				} catch (Exception e) {
					isSuccess = false;
					LogUtil.logOutput(mContext, 0, e.toString());
				}

			}


			return ret;

		}

		/**
		 * postCancel and the super call run only when a callback was given.
		 */
		@Override
		protected void onCancelled() {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onCancelled start");
			if (mCallback != null) {
				mCallback.postCancel();
				super.onCancelled();
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onCancelled end");
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute start");
			if (mCallback != null) {
				mCallback.postExecute(result);
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute end");
		}
	}

	/**
	 * Hooks used by the async tasks: preExecute and postExecute are called from onPreExecute and
	 * onPostExecute, and postCancel from onCancelled.
	 */
	public interface AsyncCallback {
		void preExecute();

		void postExecute(boolean result);

		void postCancel();
	}

	/**
	 * Fetches server time, stores it in both formatted fields and then saves. A type starting with
	 * "save_temp" writes the temp file, finishing the activity only for exactly "save_temp"; any
	 * other type, such as the empty string from sendData, writes the send file and shows the saved
	 * dialog. A null response shows an error and saves nothing, while a parse failure still saves
	 * using whatever time strings were stored before.
	 */
	private void getTimeServer(String strTypeSave) {
		String strUrl = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");

		AsyncHttpPostGetTimeServer httpPostTask = new AsyncHttpPostGetTimeServer(mContext, "GetServerCurrentTime", strUrl, null, new MasterDataActivity.AsyncCallback() {
			@Override
			public void preExecute() {
				showProgress("処理中", "しばらくお待ちください");
			}

			@Override
			public void postExecute(File response) {
				dismissProgress();
				if (response == null) {
					Util.showCustomAlertDialog(mContext, getString(R.string.title_error), "現在のシステム時刻を取得できません。", null, null);
					return;
				}

				String serverCurrentTime ="";
				try {
					InputStream in = new FileInputStream(response.getPath());
					DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					Document doc = db.parse(new InputSource(in));
					doc.getDocumentElement().normalize();

					// getValue is inherited; if several response elements match, the last one's
					// result text wins.
					NodeList nodeList = doc.getElementsByTagName("GetServerCurrentTimeResponse"); // 要素名で検索
					for (int i = 0; i < nodeList.getLength(); i++) { // 要素数分繰り返す
						Node node = nodeList.item(i); // 要素を取得
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element elementWhile = (Element) node;
							serverCurrentTime = getValue("GetServerCurrentTimeResult", elementWhile); // サーバー時刻の取得
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (serverCurrentTime.length() > 0) {

					// The server value is parsed with the first pattern and formatted twice: a
					// compact 14-digit form for file names and a 'T' form with a literal 'Z'
					// suffix for the request.
					SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
					SimpleDateFormat outputFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					SimpleDateFormat outputFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
					try {
						Date datesub = inputFormat.parse(serverCurrentTime);
						formatTimeServerSaveReadData = outputFormat.format(datesub);
						formatTimeServerSendData = outputFormat2.format(datesub);
					} catch (ParseException e) {
						e.printStackTrace();
					}


				}

				if (strTypeSave.startsWith("save_temp")) {

					new AsyncSaveDataTempTask(mContext, "AsyncSaveDataTempTask", new AsyncCallback() {
						@Override
						public void preExecute() {

							// loading
							showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
						}

						@Override
						public void postExecute(boolean result) {

							dismissProgress();
							if (!result) {
								Util.showCustomAlertDialog(ReadActivity.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011),
										null, null);

								return;
							}

							// The pause save uses "save_temp_pause" and must leave the activity
							// open, so it returns here.
							if (!strTypeSave.equals("save_temp")) {
								return;
							}
							mIsAutoSave = false;
							ReadActivity.this.setResult(1001);
							ReadActivity.this.finish();
						}

						@Override
						public void postCancel() {
							dismissProgress();
						}
					}).execute();


				} else {

					new AsyncSaveDataSendTask(mContext, "AsyncSaveDataSendTask", new AsyncCallback() {
						@Override
						public void preExecute() {
							// loading
							showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
						}

						@Override
						public void postExecute(boolean result) {

							dismissProgress();
							if (!result) {
								Util.showCustomAlertDialog(ReadActivity.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011)
										, null, null);

								return;
							}
							Util.showCustomAlertDialog(ReadActivity.this, "", "保存しました。", view -> {
								ReadActivity.this.setResult(1001);
								mIsAutoSave = false;
								finish();
							}, null);
						}

						@Override
						public void postCancel() {
							dismissProgress();
						}
					}).execute();


				}

			}

			@Override
			public void postCancel() {

			}
		});
		httpPostTask.execute();
	}

	/**
	 * Like the send branch of getTimeServer, but once the send file is written it reads it back
	 * and posts its EPCs. The success path deletes the file and, like the failure path, finishes
	 * with result 1001; a null time response stops before anything is saved.
	 */
	private void getTimeServerSendData() {
		String strUrl = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");

		AsyncHttpPostGetTimeServer httpPostTask = new AsyncHttpPostGetTimeServer(mContext, "GetServerCurrentTime", strUrl, null, new MasterDataActivity.AsyncCallback() {
			@Override
			public void preExecute() {
				showProgress("処理中", "しばらくお待ちください");
			}

			@Override
			public void postExecute(File response) {
				dismissProgress();
				if (response == null) {
					String msg = "現在のシステム時刻を取得できません。";
					Util.showCustomAlertDialog(mContext, getString(R.string.title_error), msg, null, null);
					return;
				}
				String serverCurrentTime ="";
				try {
					InputStream in = new FileInputStream(response.getPath());
					DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					Document doc = db.parse(new InputSource(in));
					doc.getDocumentElement().normalize();

					NodeList nodeList = doc.getElementsByTagName("GetServerCurrentTimeResponse"); // 要素名で検索
					for (int i = 0; i < nodeList.getLength(); i++) { // 要素数分繰り返す
						Node node = nodeList.item(i); // 要素を取得
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element elementWhile = (Element) node;
							serverCurrentTime = getValue("GetServerCurrentTimeResult", elementWhile); // サーバー時刻の取得
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (serverCurrentTime.length() > 0) {

					SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
					SimpleDateFormat outputFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					SimpleDateFormat outputFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
					try {
						Date datesub = inputFormat.parse(serverCurrentTime);
						formatTimeServerSaveReadData = outputFormat.format(datesub);
						formatTimeServerSendData = outputFormat2.format(datesub);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				new AsyncSaveDataSendTask(mContext, "AsyncSaveDataSendTask", new AsyncCallback() {
					@Override
					public void preExecute() {
						// loading
						showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
					}

					@Override
					public void postExecute(boolean result) {
						dismissProgress();
						if (!result) {
							Util.showCustomAlertDialog(ReadActivity.this, getString(R.string.title_error), getString(R.string.err_inventory_msg_011),
									null, null);

							return;
						}

						/**
						 * 送信処理
						 */
						if (filePathEPC.length() > 0) {
							String strFilePath = filePathEPC;
							final File file = new File(strFilePath);

							String[] strFileName = file.getName().split("_");
							// Checks the name as in sendData: index 3 must be "Read", and index 1
							// supplies the location code sent as SubLocationCode.
							if (strFileName[3].equals("Read")) {
								List<String> listEPCList = new ArrayList<String>();
								readFromFileSend(file.getPath(), listEPCList);
								String strUrlSendserver = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
								String strLocationCodeFile = strFileName[1];

								new AsyncHttpPostTaskSendEpcList(ReadActivity.this, "AddOrgEpcRecords", strUrlSendserver, strLocationCodeFile, listEPCList, new AsyncCallback() {
									@Override
									public void preExecute() {
										showProgress(getResources().getString(R.string.msg_sending_to_server),
												getResources().getString(R.string.msg_please_wait));
									}

									@Override
									public void postExecute(boolean result) {

										LogUtil.logOutput(mContext, Log.VERBOSE, "HttpSendDataTask Return Result:" + result);
										if (result) {
											//送信成功
											//ファイル削除
											Util.deleteFile(file.getPath());
											String msg;
											msg = getResources().getString(R.string.msg_senddata_success);
											Util.showCustomAlertDialog(mContext, "", msg, view -> {
												setResult(1001);
												mIsAutoSave = false;
												finish();
											}, null);
										} else {
											String msg = getResources().getString(R.string.msg_senddata_failure);
											Util.showCustomAlertDialog(mContext, getString(R.string.title_error), msg, view -> {
												setResult(1001);
												mIsAutoSave = false;
												finish();
											}, null);
										}

									}

									@Override
									public void postCancel() {

									}
								}).execute();


							}
						}
						//送信処理ここまで
					}

					@Override
					public void postCancel() {
						dismissProgress();
					}
				}).execute();

			}

			@Override
			public void postCancel() {

			}
		});
		httpPostTask.execute();
	}

	/**
	 * done runs once stopping has finished, failed, or was not needed because no read was running.
	 */
	public interface MyCallback {
		void done();
	}

	/**
	 * Writes all current EPCs, each followed by the separator literal, to
	 * "terminal_location_time_Read.txt" in the reading folder after deleting older temp files for
	 * the location. With no reads nothing is written and the result is true; the result is false
	 * only when writeToFile reports an error.
	 */
	public class AsyncSaveDataTempTask extends AsyncTask<Void, Void, Boolean> {
		/** The context */
		private final Context mContext;

		/** Callback */
		private final AsyncCallback mCallback;


		/**
		 * procedure name
		 */
		private final String mProcName;

		public AsyncSaveDataTempTask(Context context, String procName, AsyncCallback callback) {
			mContext = context;
			mCallback = callback;
			mProcName = procName;

		}

		@Override
		protected void onPreExecute() {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onPreExecute start");
			if (mCallback != null) {
				mCallback.preExecute();
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onPreExecute end");
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] doInBackground start");

			deleteFileSaveTemp();


			StringBuilder r = new StringBuilder();
			// Locks the same object as the synchronized mDataEvent.onEvent, so a new tag batch
			// cannot change mReadDataList while it is being iterated.
			synchronized (mDataEvent) {
				for (ReadData v :
						mReadDataList) {
					for (ReadEpcItems r1: v.getEpcItemsList())
					{
						// Both branches produce the same layout, e.g. EPCs A and B give "A",
						// separator, "B", separator; getPrevReadData splits this back apart.
						if(r.toString().equals("")){
							r = new StringBuilder(r1.getEpcCode() + "HASNOH");
						}else{
							r.append(r1.getEpcCode()).append("HASNOH");
						}
					}

				}
			}

			boolean isError = false;
			if (!r.toString().equals("")) {

				String terminalLocation;
				terminalLocation = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
				String todayDate;
				Date date = new Date();
				todayDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(date);
				boolean isSetTimeServer = Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false);
				String todayDatesub = todayDate;
				// The inner check is always true here because r is non-empty, so with time sync on
				// the server timestamp replaces the device time.
				if (isSetTimeServer) {
					if (r.length() > 0) {
						todayDatesub = formatTimeServerSaveReadData;
					}
				}

				final Intent intent = getIntent();
				LocationMasterItems selectedLocationItem = (LocationMasterItems) intent.getSerializableExtra("selectedLocationItem");
				// writeToFile returns true on error, which is why its result maps straight to
				// isError.
				if (writeToFile(terminalLocation + "_" + selectedLocationItem.getLocationCode() + "_" + todayDatesub + "_Read.txt", r.toString())) {
					LogUtil.logOutput(mContext, 0, "failed saving epc data");
					isError = true;
				}
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] doInBackground end");
			return !isError;
		}

		@Override
		protected void onCancelled() {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onCancelled start");
			if (mCallback != null) {
				mCallback.postCancel();
				super.onCancelled();
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onCancelled end");
		}

		@Override
		protected void onPostExecute(final Boolean ret) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onPostExecute start");
			if (mCallback != null) {
				mCallback.postExecute(ret);
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onPostExecute end");
		}
	}

	/**
	 * Collects every EPC into listData and writes them, one per line, to
	 * "terminal_location_time_Read_0.txt" in the data path through writeToFileSend, which also
	 * sets filePathEPC for the send step. Unlike the temp task it does not lock mDataEvent, and
	 * the builder r is used only for its length check.
	 */
	public class AsyncSaveDataSendTask extends AsyncTask<Void, Void, Boolean> {
		/** The context */
		private final Context mContext;

		/** Callback */
		private final AsyncCallback mCallback;


		/**
		 * procedure name
		 */
		private final String mProcName;

		public AsyncSaveDataSendTask(Context context, String procName, AsyncCallback callback) {
			mContext = context;
			mCallback = callback;
			mProcName = procName;

		}

		@Override
		protected void onPreExecute() {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[ save data send read ] onPreExecute start");
			if (mCallback != null) {
				mCallback.preExecute();
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[ save data send read ] onPreExecute end");
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[ save data send read ] doInBackground start");

			// Temp files are deleted first because a session saved for sending no longer needs
			// restoring.
			deleteFileSaveTemp();


			List<String> listData = new ArrayList<String>();
			StringBuilder r = new StringBuilder();
			for (ReadData v :
					mReadDataList) {
				for (ReadEpcItems r1: v.getEpcItemsList())
				{
					if(r.toString().equals("")){
						r = new StringBuilder(r1.getEpcCode() + "HASNOH");
					}else{
						r.append(r1.getEpcCode()).append("HASNOH");
					}
					listData.add(r1.getEpcCode());
				}

			}

			boolean isError = false;
			if (listData.size() > 0) {

				String locationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
				String todayDate;
				Date date = new Date();
				todayDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(date);
				boolean isSetTimeServer = Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false);
				String todayDatesub = todayDate;
				if (isSetTimeServer) {
					if (r.length() > 0) {
						todayDatesub = formatTimeServerSaveReadData;
					}
				}

				final Intent intent = getIntent();
				LocationMasterItems selectedLocationItem = (LocationMasterItems) intent.getSerializableExtra("selectedLocationItem");
				// writeToFileSend returns true on success, so its result is negated, unlike the
				// writeToFile check in the temp task.
				if (!writeToFileSend(locationCode + "_" + selectedLocationItem.getLocationCode() + "_" + todayDatesub + "_Read_0.txt", (ArrayList<String>) listData)) {
					LogUtil.logOutput(mContext, 0, "failed saving epc data");
					isError = true;
				}
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] doInBackground end");
			return !isError;
		}

		@Override
		protected void onCancelled() {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onCancelled start");
			if (mCallback != null) {
				mCallback.postCancel();
				super.onCancelled();
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onCancelled end");
		}

		@Override
		protected void onPostExecute(final Boolean ret) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onPostExecute start");
			if (mCallback != null) {
				mCallback.postExecute(ret);
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mProcName + "] onPostExecute end");
		}
	}
}
