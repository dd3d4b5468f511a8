/*
 * Lists the recorded data files waiting in the app's data folder, lets the user select rows, and
 * either deletes those files or posts each one to a SOAP web service. On start, getLocation loads
 * two location master XML files into dataLocationSub and dataLocation, then wires the buttons and
 * builds the list. getData runs on a worker thread through AsyncGetFileTask and uses those lists
 * to turn codes in file names into location names. Sending reads each file line by line and picks
 * an AsyncTask subclass from a marker in the underscore-separated file name; that task posts the
 * lines in chunks of 1000. Every task reports back through AsyncCallback, and only the callback
 * for the last file in the send list closes the progress dialog, shows the outcome and reloads the
 * list.
 */
package jp.co.talvito.rfmeister;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.talvito.rfmeister.adapter.SendDataItemListAdapter;
import jp.co.talvito.rfmeister.common.EpcConverter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.LocationMasterItems;
import jp.co.talvito.rfmeister.data.SendDataItemRecord;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The activity keeps four pieces of state: the two location master lists, the adapter that owns
 * both the rows and their selection flags, and the EPC converter used by the container shipment
 * task. The master lists must be filled before getData runs, because location codes taken from
 * file names are resolved against them. Without them the names shown are blank.
 */
public class SendDataActivity extends BaseActivity {
	/* UI変数 */
	protected ListView mListView = null;
	/**
	 * The send-all, send-selected and delete buttons are looked up and wired in initButton. That
	 * method runs only after getLocation has finished reading the master files.
	 */
	protected ImageView mBtnAllSend = null;
	protected ImageView mBtnSelectedSend = null;
	protected ImageView mBtnDelete = null;
	/* EPC変換 */
	EpcConverter epcConverter;
	/* 選択した明細 */
	SendDataItemListAdapter itemListAdapter = null;
	/**
	 * Sub-location master entries built from SubLocationMasterItems elements. getData matches the
	 * second underscore-separated field of inventory, barcode-inventory and read file names
	 * against their codes.
	 */
	final ArrayList<LocationMasterItems> dataLocationSub = new ArrayList<>();
	/**
	 * Location master entries built from LocationMasterItems elements. getData matches the fourth
	 * field of shipment file names, and the fifth field of arrival file names, against their
	 * codes.
	 */
	final ArrayList<LocationMasterItems> dataLocation = new ArrayList<>();
	/* WebAPIサービス用 */
	public static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

	/**
	 * The EpcConverter is created before initView. initView leads through getLocation to wiring
	 * the send buttons, and the container shipment task reads epcConverter when it builds its
	 * request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_data);
		/* 画面初期化 */
		epcConverter = new EpcConverter(mContext);
		// initView ends in getLocation. That method parses the master files synchronously on the
		// UI thread and only then wires the buttons and starts loading the list, so no send or
		// delete can start before the master lists exist.
		initView();
	}

	/**
	 * 画面初期化
	 */
	private void initView() {
		/* タイトルバーを表示 */
		setTitleBar(R.color.colorTitleBarBgMain, getString(R.string.title_send_data));
		// 保留在庫モード表示
		setHolding(R.color.colorTitleBarTextReserved, getString(R.string.label_holding), false);
		// 場所取得
		getLocation();
	}

	/**
	 * ボタン初期化
	 */
	private void initButton() {
		// The null check lets a layout without a back button still load; all the other buttons are
		// used without such a check.
		mBtnReturn = findViewById(R.id.btn_back);
		// 戻るボタンのクリックイベント
		if (mBtnReturn != null) {
			mBtnReturn.setOnClickListener(v -> finish());
		}

		/* 全データ送信ボタン */
		mBtnAllSend = findViewById(R.id.btn_allsend);
		// When isFastDoubleClick reports true the tap is ignored. The argument false sends every
		// listed file, whether its row is selected or not.
		mBtnAllSend.setOnClickListener(v -> {
			if (isFastDoubleClick()) {
				return;
			}
			sendDataFile(false);
		});

		/* 選択データ送信ボタン */
		mBtnSelectedSend = findViewById(R.id.btn_selectedsend);
		// The argument true limits sending to rows whose adapter selection flag is set.
		mBtnSelectedSend.setOnClickListener(v -> {
			if (isFastDoubleClick()) {
				return;
			}
			sendDataFile(true);
		});

		/* 削除ボタン */
		mBtnDelete = findViewById(R.id.btn_delete);
		mBtnDelete.setOnClickListener(v -> {
			if (isFastDoubleClick()) {
				return;
			}
			/* ログを出力する */
			LogUtil.logOutput(mContext, Log.VERBOSE, "削除ボタン");
			// Only selected rows count for deletion. With nothing selected, an error dialog is
			// shown and no file is touched. Otherwise the files are deleted and the list is
			// rebuilt from the folder, which also clears every selection.
			ArrayList<String> dataList = getObjectDataList(true);
			if (dataList.size() == 0) {
				/* 削除対象なし */
				String message = getResources().getString(R.string.msg_select_item_please);
				Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, null, null);
				return;
			}
			/* データを削除する */
			deleteDataFile();
			/* 画面リスト更新 */
			initListView();
		});
	}

	/**
	 * 場所マスタ取得
	 */
	private void getLocation() {
		// Both lists are cleared first, so a repeated call rebuilds them from the files instead of
		// appending duplicate entries.
		dataLocationSub.clear();
		dataLocation.clear();
		// 詳細場所を取得
		String filePath = mApp.getSaveFileMaster() + "/詳細場所.xml";
		// A missing sub-location file is not treated as an error. The list just stays empty, and
		// every sub-location name that getData shows becomes blank.
		File xmlFile = new File(filePath);
		//XMLファイルの存在チェック
		if (xmlFile.exists()) {
			try {
				// The DOM parser loads the whole file into memory. Each SubLocationMasterItems
				// element becomes one entry, built from the SubLocationCode and SubLocationName
				// values that getValue reads from it.
				FileInputStream fis = new FileInputStream(xmlFile.getPath());
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource(fis);
				Document doc = db.parse(is);
				//タグ内の空白を削除するためのもの
				doc.getDocumentElement().normalize();

				NodeList nodeList = doc.getElementsByTagName("SubLocationMasterItems");
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);

					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) node;
						LocationMasterItems val = new LocationMasterItems();
						// The code must parse as an int. A non-numeric code throws
						// NumberFormatException, which the catch below takes; that ends the loop
						// but keeps the entries added before it.
						val.setLocationCode(Integer.parseInt(getValue("SubLocationCode", element)));
						val.setLocationName(getValue("SubLocationName", element));
						dataLocationSub.add(val);
					}
				}
			} catch (ParserConfigurationException | IOException | SAXException | NumberFormatException e) {
				// A parse or read failure is only printed, and the method goes on to the store
				// file with whatever sub-location entries were collected.
				e.printStackTrace();
			}
		}

		// 場所を取得
		String filePathLoc = mApp.getSaveFileMaster() + "/店舗.xml";
		// The store master is read the same way, but from LocationMasterItems elements with
		// LocationCode and LocationName values.
		xmlFile = new File(filePathLoc);
		//XMLファイルの存在チェック
		if (xmlFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(xmlFile.getPath());
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource(fis);
				Document doc = db.parse(is);
				//タグ内の空白を削除するためのもの
				doc.getDocumentElement().normalize();

				NodeList nodeList = doc.getElementsByTagName("LocationMasterItems");
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);

					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) node;
						LocationMasterItems val = new LocationMasterItems();
						// Unlike the sub-location loop, this catch list does not include
						// NumberFormatException. A non-numeric LocationCode therefore propagates
						// out of getLocation instead of being printed.
						val.setLocationCode(Integer.parseInt(getValue("LocationCode", element)));
						val.setLocationName(getValue("LocationName", element));
						dataLocation.add(val);
					}
				}
			} catch (ParserConfigurationException | IOException | SAXException e) {
				e.printStackTrace();
			}
		}
		/* ボタン初期化 */
		initButton();
		/* 画面リスト更新 */
		initListView();
	}

	/**
	 * ファイル送信
	 */
	private void sendDataFile(boolean isOnly) {
		// データを取得
		final ArrayList<String> dataList = getObjectDataList(isOnly);
		// An empty selection and an empty folder are handled differently. The first only asks the
		// user to pick a row. The second reports that there is no file, and the listener given to
		// that dialog finishes the activity.
		if (dataList.size() == 0) {
			/* 送信対象がない場合 */
			if (isOnly) {
				/* 送信対象なし */
				String message = getResources().getString(R.string.msg_select_item_please);
				Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, null, null);
			}else{
				String message = getResources().getString(R.string.msg_no_file);
				Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, view -> {
					finish();
				}, null);
			}
			return;
		}
		// One task is started per file and each is queued with execute. AsyncTask runs such tasks
		// one after another on its shared serial executor, so their callbacks arrive in the order
		// of dataList. That order is name order, because getData sorted the folder listing.
		for (int i = 0; i < dataList.size(); i++) {
			final File file = new File(dataList.get(i));
			// Names are split on underscores and checked by position. A fourth field of Inventory,
			// InventoryBC or Read means the second field is the sub-location code and the third is
			// the yyyyMMddHHmmss read stamp. Shipping and ContShip are checked in the fifth field,
			// and Arrival and NoArrival in the sixth. For example, p_12_stamp_Inventory_0 splits
			// so that index 1 is 12 and index 3 is Inventory.
			String[] fileNmParts = file.getName().split("_");
			// equals is used rather than contains, so InventoryBC does not enter this branch.
			// Inventory files are sent with bizstep code 2, and Read files go to the same task
			// with code 1.
			if (fileNmParts[3].equals("Inventory")){
				/* 在庫差異確認 */
				List<String> epcList = new ArrayList<>();
				/* send data */
				readFromFile(file.getPath(), epcList);
				/* サブ場所コード */
				String subLocationCode = fileNmParts[1];
				/* 読込日時 */
				String readDate = fileNmParts[2];
				/* service url */
				String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL","");
				// this is the activity, used as the task's Context for preferences and logging.
				// The callback methods run on the UI thread, so they may show and close dialogs
				// directly.
				new AsyncHttpPostTaskSendEpcList(this, "AddOrgEpcRecords", url, subLocationCode, epcList, readDate, "2", new AsyncCallback(){
					/**
					 * 処理前
					 */
					 @Override
					 public void preExecute(){
					 	/* プログレス表示 */
						 showProgress(getResources().getString(R.string.msg_sending_to_server),
								 getResources().getString(R.string.msg_please_wait));
					 }

					 /**
					  * 処理後
					  * @param result
					  */
					 @Override
					 public void postExecute(boolean result){
						 /* ログ出力 */
						 LogUtil.logOutput(mContext, Log.VERBOSE, "HttpSendDataTask Return Result:" + result);
						 // Only the callback for the file that is last in dataList closes the
						 // progress dialog, reports the outcome and reloads the list. Earlier
						 // files only delete themselves on success. The dialog therefore reflects
						 // the last file's result alone, and an earlier file that failed stays on
						 // disk and shows up again after the reload.
						 if (file.getPath().equals(dataList.get(dataList.size() - 1))) {
							 /* プログレス画面を終了する */
							 dismissProgress();
							 // On failure the last file is kept on disk so it can be sent again,
							 // and the list is not reloaded here.
							 if (!result) {
								 /* サーバ接続エラー時確認ダイアログ表示 */
								 String message = getResources().getString(R.string.msg_senddata_failure);
								 Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, null, null);
								 return;
							 }
							 /* ファイルを削除する */
							 Util.deleteFile(file.getPath());
							 /* 結果タイトル */
							 String message = getResources().getString(R.string.msg_senddata_success);
							 // The dialog's button sets result code 1001 for the calling screen
							 // and closes this one. The list reload below runs right away, while
							 // the dialog is still shown.
							 Util.showCustomAlertDialog(mContext, "", message, "メニューへ",view -> {
								 setResult(1001);
								 finish();
							 }, "", null);
							 /* 画面リスト更新 */
							 initListView();
						 }else{
							 /* ファイルを削除する */
							 if(result) {
								 // An earlier file that was sent successfully is removed at once.
								 // A failed one is left for the next attempt, and no dialog
								 // mentions it.
								 Util.deleteFile(file.getPath());
							 }
						 }
					 }

					 /**
					  * キャンセル時
					  */
					 @Override
					 public void postCancel() {
					 }
				}).execute();
			}else if (fileNmParts[3].equals("InventoryBC")){
				/* 在庫差異確認 */
				List<String> barcodeList = new ArrayList<>();
				/* send data */
				readFromFile(file.getPath(), barcodeList);
				/* サブ場所コード */
				String subLocationCode = fileNmParts[1];
				/* 読込日時 */
				String readDate = fileNmParts[2];
				/* service url */
				String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL","");
				// Barcode inventory files go to a separate task, because their lines are item code
				// and quantity pairs rather than EPCs. The callback handling matches the Inventory
				// branch exactly.
				new AsyncHttpPostTaskSendBarcodeList(this, "AddBCInventoryDetailRecords", url, subLocationCode, barcodeList, readDate, new AsyncCallback(){
					/**
					 * 処理前
					 */
					 @Override
					 public void preExecute(){
					 	/* プログレス表示 */
						 showProgress(getResources().getString(R.string.msg_sending_to_server),
								 getResources().getString(R.string.msg_please_wait));
					 }

					 /**
					  * 処理後
					  * @param result
					  */
					 @Override
					 public void postExecute(boolean result){
						 /* ログ出力 */
						 LogUtil.logOutput(mContext, Log.VERBOSE, "HttpSendDataTask Return Result:" + result);
						 if (file.getPath().equals(dataList.get(dataList.size() - 1))) {
							 /* プログレス画面を終了する */
							 dismissProgress();
							 if (!result) {
								 /* サーバ接続エラー時確認ダイアログ表示 */
								 String message = getResources().getString(R.string.msg_senddata_failure);
								 Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, null, null);
								 return;
							 }
							 /* ファイルを削除する */
							 Util.deleteFile(file.getPath());
							 /* 結果タイトル */
							 String message = getResources().getString(R.string.msg_senddata_success);
							 Util.showCustomAlertDialog(mContext, "", message, "メニューへ",view -> {
								 setResult(1001);
								 finish();
							 }, "", null);
							 /* 画面リスト更新 */
							 initListView();
						 }else{
							 /* ファイルを削除する */
							 if(result) {
								 Util.deleteFile(file.getPath());
							 }
						 }
					 }

					 /**
					  * キャンセル時
					  */
					 @Override
					 public void postCancel() {
					 }
				}).execute();
			}else if (fileNmParts[3].equals("Read")){
				List<String> epcList = new ArrayList<>();
				/* send data */
				readFromFile(file.getPath(), epcList);
				/* サブ場所コード */
				String subLocationCode = fileNmParts[1];
				/* 読込日時 */
				String readDate = fileNmParts[2];
				/* service url */
				String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL","");
				// Read files use the same EPC task and API as Inventory files; only the bizstep
				// code differs, 1 here against 2.
				new AsyncHttpPostTaskSendEpcList(this, "AddOrgEpcRecords", url, subLocationCode, epcList, readDate, "1", new AsyncCallback(){
					/**
					 * 処理前
					 */
					 @Override
					 public void preExecute(){
					 	/* プログレス表示 */
						 showProgress(getResources().getString(R.string.msg_sending_to_server),
								 getResources().getString(R.string.msg_please_wait));
					 }

					 /**
					  * 処理後
					  * @param result
					  */
					 @Override
					 public void postExecute(boolean result){
						 /* ログ出力 */
						 LogUtil.logOutput(mContext, Log.VERBOSE, "HttpSendDataTask Return Result:" + result);
						 if (file.getPath().equals(dataList.get(dataList.size() - 1))) {
							 /* プログレス画面を終了する */
							 dismissProgress();
							 if (!result) {
								 /* サーバ接続エラー時確認ダイアログ表示 */
								 String message = getResources().getString(R.string.msg_senddata_failure);
								 Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, null, null);
								 return;
							 }
							 /* ファイルを削除する */
							 Util.deleteFile(file.getPath());
							 /* 結果タイトル */
							 String message = getResources().getString(R.string.msg_senddata_success);
							 Util.showCustomAlertDialog(mContext, "", message, "メニューへ",view -> {
								 setResult(1001);
								 finish();
							 }, "", null);
							 /* 画面リスト更新 */
							 initListView();
						 }else{
							 /* ファイルを削除する */
							 if(result) {
								 Util.deleteFile(file.getPath());
							 }
						 }
					 }

					 /**
					  * キャンセル時
					  */
					 @Override
					 public void postCancel() {
					 }
				}).execute();
			}else if (fileNmParts[4].equals("Shipping")){
				// This branch is reached only when the fourth field matched none of the three
				// earlier markers. Shipment names carry the destination location code in the
				// fourth field, and that code is sent as shipmentTargetLocationCode.
				List<String> epcList = new ArrayList<>();
				/* send data */
				readFromFile(file.getPath(), epcList);
				/* サブ場所コード */
				String subLocationCode = fileNmParts[1];
				/* 読込日時 */
				String readDate = fileNmParts[2];
				/* 場所コード */
				String locationCodeSend = fileNmParts[3];
				/* service url */
				String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL","");
				// The shipment task is an inner class. Instead of a bizstep code, it takes the
				// destination location code together with the sub-location and the read stamp.
				new AsyncHttpPostTaskSendEpcListShipping(this, "AddShipmentRecords", url, subLocationCode, epcList, locationCodeSend, readDate, new AsyncCallback(){
					/**
					 * 処理前
					 */
					 @Override
					 public void preExecute(){
					 	/* プログレス表示 */
						 showProgress(getResources().getString(R.string.msg_sending_to_server),
								 getResources().getString(R.string.msg_please_wait));
					 }

					 /**
					  * 処理後
					  * @param result
					  */
					 @Override
					 public void postExecute(boolean result){
						 /* ログ出力 */
						 LogUtil.logOutput(mContext, Log.VERBOSE, "HttpSendDataTask Return Result:" + result);
						 if (file.getPath().equals(dataList.get(dataList.size() - 1))) {
							 /* プログレス画面を終了する */
							 dismissProgress();
							 if (!result) {
								 /* サーバ接続エラー時確認ダイアログ表示 */
								 String message = getResources().getString(R.string.msg_senddata_failure);
								 Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, null, null);
								 return;
							 }
							 /* ファイルを削除する */
							 Util.deleteFile(file.getPath());
							 /* 結果タイトル */
							 String message = getResources().getString(R.string.msg_senddata_success);
							 Util.showCustomAlertDialog(mContext, "", message, "メニューへ",view -> {
								 setResult(1001);
								 finish();
							 }, "", null);
							 /* 画面リスト更新 */
							 initListView();
						 }else{
							 /* ファイルを削除する */
							 if(result) {
								 Util.deleteFile(file.getPath());
							 }
						 }
					 }

					 /**
					  * キャンセル時
					  */
					 @Override
					 public void postCancel() {
					 }
				}).execute();
			}else if (fileNmParts[4].equals("ContShip")){
				// ContShip files hold the container's hex code on their first line and item EPCs
				// after it. The container task removes that first line before sending. Because
				// this same list object is passed to the task, epcList here changes as well.
				List<String> epcList = new ArrayList<>();
				/* send data */
				readFromFile(file.getPath(), epcList);
				/* サブ場所コード */
				String subLocationCode = fileNmParts[1];
				/* 読込日時 */
				String readDate = fileNmParts[2];
				/* 場所コード */
				String locationCodeSend = fileNmParts[3];
				/* service url */
				String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL","");
				new AsyncHttpPostTaskSendEpcShipmentContainerList(this, "AddShipmentWithContainerRecords", url, subLocationCode, epcList, locationCodeSend, readDate, new AsyncCallback(){
					/**
					 * 処理前
					 */
					 @Override
					 public void preExecute(){
					 	/* プログレス表示 */
						 showProgress(getResources().getString(R.string.msg_sending_to_server),
								 getResources().getString(R.string.msg_please_wait));
					 }

					 /**
					  * 処理後
					  * @param result
					  */
					 @Override
					 public void postExecute(boolean result){
						 /* ログ出力 */
						 LogUtil.logOutput(mContext, Log.VERBOSE, "HttpSendDataTask Return Result:" + result);
						 if (file.getPath().equals(dataList.get(dataList.size() - 1))) {
							 /* プログレス画面を終了する */
							 dismissProgress();
							 if (!result) {
								 /* サーバ接続エラー時確認ダイアログ表示 */
								 String message = getResources().getString(R.string.msg_senddata_failure);
								 Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, null, null);
								 return;
							 }
							 /* ファイルを削除する */
							 Util.deleteFile(file.getPath());
							 /* 結果タイトル */
							 String message = getResources().getString(R.string.msg_senddata_success);
							 Util.showCustomAlertDialog(mContext, "", message, "メニューへ",view -> {
								 setResult(1001);
								 finish();
							 }, "", null);
							 /* 画面リスト更新 */
							 initListView();
						 }else{
							 /* ファイルを削除する */
							 if(result) {
								 Util.deleteFile(file.getPath());
							 }
						 }
					 }

					 /**
					  * キャンセル時
					  */
					 @Override
					 public void postCancel() {
					 }
				}).execute();
			}else if (fileNmParts[5].equals("Arrival")){
				// For arrivals, the fourth field is forwarded unchanged as
				// shipmentBizStepIndexNum. The arrival task is the only one that also checks the
				// server's ResultCode in its final response.
				List<String> epcList = new ArrayList<>();
				/* send data */
				readFromFile(file.getPath(), epcList);
				/* サブ場所コード */
				String subLocationCode = fileNmParts[1];
				/* 読込日時 */
				String readDate = fileNmParts[2];
				/* 出荷引当入出荷区分インデックス */
				String shipmentBizStepIndexNum = fileNmParts[3];
				/* service url */
				String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL","");
				new AsyncHttpPostTaskSendEpcListArrival(this, "AddArrivalRecordsWithAlreadyHappen", url, subLocationCode, epcList, shipmentBizStepIndexNum, readDate, new AsyncCallback(){
					/**
					 * 処理前
					 */
					 @Override
					 public void preExecute(){
					 	/* プログレス表示 */
						 showProgress(getResources().getString(R.string.msg_sending_to_server),
								 getResources().getString(R.string.msg_please_wait));
					 }

					 /**
					  * 処理後
					  * @param result
					  */
					 @Override
					 public void postExecute(boolean result){
						 /* ログ出力 */
						 LogUtil.logOutput(mContext, Log.VERBOSE, "HttpSendDataTask Return Result:" + result);
						 if (file.getPath().equals(dataList.get(dataList.size() - 1))) {
							 /* プログレス画面を終了する */
							 dismissProgress();
							 if (!result) {
								 /* サーバ接続エラー時確認ダイアログ表示 */
								 String message = getResources().getString(R.string.msg_senddata_failure);
								 Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, null, null);
								 return;
							 }
							 /* ファイルを削除する */
							 Util.deleteFile(file.getPath());
							 /* 結果タイトル */
							 String message = getResources().getString(R.string.msg_senddata_success);
							 Util.showCustomAlertDialog(mContext, "", message, "メニューへ",view -> {
								 setResult(1001);
								 finish();
							 }, "", null);
							 /* 画面リスト更新 */
							 initListView();
						 }else{
							 /* ファイルを削除する */
							 if(result) {
								 Util.deleteFile(file.getPath());
							 }
						 }
					 }

					 /**
					  * キャンセル時
					  */
					 @Override
					 public void postCancel() {
					 }
				}).execute();
			}else if (fileNmParts[5].equals("NoArrival")){
				// NoArrival files use the same fields as Arrival files but call a different API.
				// Their task judges the result by HTTP status alone.
				List<String> epcList = new ArrayList<>();
				/* send data */
				readFromFile(file.getPath(), epcList);
				/* サブ場所コード */
				String subLocationCode = fileNmParts[1];
				/* 読込日時 */
				String readDate = fileNmParts[2];
				/* 出荷引当入出荷区分インデックス */
				String shipmentBizStepIndexNum = fileNmParts[3];
				/* service url */
				String url = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL","");
				new AsyncHttpPostTaskSendEpcListArrivalNoShipping(this, "AddArrivalRecordsNoShipmentData", url, subLocationCode, epcList, shipmentBizStepIndexNum, readDate, new AsyncCallback(){
					/**
					 * 処理前
					 */
					 @Override
					 public void preExecute(){
					 	/* プログレス表示 */
						 showProgress(getResources().getString(R.string.msg_sending_to_server),
								 getResources().getString(R.string.msg_please_wait));
					 }

					 /**
					  * 処理後
					  * @param result
					  */
					 @Override
					 public void postExecute(boolean result){
						 /* ログ出力 */
						 LogUtil.logOutput(mContext, Log.VERBOSE, "HttpSendDataTask Return Result:" + result);
						 if (file.getPath().equals(dataList.get(dataList.size() - 1))) {
							 /* プログレス画面を終了する */
							 dismissProgress();
							 if (!result) {
								 /* サーバ接続エラー時確認ダイアログ表示 */
								 String message = getResources().getString(R.string.msg_senddata_failure);
								 Util.showCustomAlertDialog(mContext, getString(R.string.title_error), message, null, null);
								 return;
							 }
							 /* ファイルを削除する */
							 Util.deleteFile(file.getPath());
							 /* 結果タイトル */
							 String message = getResources().getString(R.string.msg_senddata_success);
							 Util.showCustomAlertDialog(mContext, "", message, "メニューへ",view -> {
								 setResult(1001);
								 finish();
							 }, "", null);
							 /* 画面リスト更新 */
							 initListView();
						 }else{
							 /* ファイルを削除する */
							 if(result) {
								 Util.deleteFile(file.getPath());
							 }
						 }
					 }

					 /**
					  * キャンセル時
					  */
					 @Override
					 public void postCancel() {
					 }
				}).execute();
			}
		}
		// These log lines run as soon as every task is queued, which is before any upload has
		// finished.
		LogUtil.logOutput(mContext, Log.VERBOSE, "SendDataFile HttpSendDataTask start");
		LogUtil.logOutput(mContext, Log.VERBOSE, "SendData:" + dataList);
	}

    /* WebAPI */
    static class AsyncHttpPostTaskSendEpcList extends AsyncTask<Void, Void, Boolean> {
		/**
		 * A static nested task, so the only activity reference it holds is mContext. It posts a
		 * list of EPC strings, one EpcItems element per entry, to the SOAP method named by
		 * mApiName.
		 */
		private final Context mContext;
		private final String mUrl;
		private final String mApiName;
		private final String mSubLocationCode;
		private final List<String> mEpcList;
		private final String readDate;
		/**
		 * Written verbatim into BizStepCode. sendDataFile passes 2 for inventory files and 1 for
		 * read files.
		 */
		private final String mBizStepCode;
		private final AsyncCallback mCallback;

		/**
		 * Fields are assigned by reference, so mEpcList is the same list object that the caller
		 * filled from the file.
		 */
		public AsyncHttpPostTaskSendEpcList(Context context, String apiName, String url, String subLocationCode, List<String> epcList, String readDate, String bizStepCode, AsyncCallback callback) {
			mContext = context;
			mUrl = url;
			mSubLocationCode = subLocationCode;
			mCallback = callback;
			mApiName = apiName;
			mEpcList = epcList;
			this.readDate = readDate;
			mBizStepCode = bizStepCode;
		}

		/**
		 * Runs on the UI thread before doInBackground, so the callback can put up the progress
		 * dialog there.
		 */
		@Override
		protected void onPreExecute() {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPreExecute start");
			if (mCallback != null) {
				mCallback.preExecute();
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPreExecute end");
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground start");

			// The tenant code and terminal location are read from shared preferences at send time.
			// Each falls back to an empty string when it is unset.
			String tenantCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
			String locationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
			String utcDate = null;
			// The file-name stamp is parsed in the device's default time zone and reformatted with
			// a literal Z, so no zone conversion takes place and the text carries local wall-clock
			// time. A 14-digit yyyyMMddHHmmss stamp becomes the form yyyy-MM-ddTHH:mm:ssZ. If
			// parsing fails, utcDate stays null and string concatenation writes the text null into
			// both date elements.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			Date date = null;
			try {
				date = sdf.parse(readDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
			if (date != null) {
				utcDate = sdf2.format(date);
			}

			// The two preferences are joined with a dash, each defaulting to 0, so with neither
			// set the device code is 0-0.
			String deviceCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_PLACE", "0")
					+ "-" + Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", "0");

			// 1000件ごとに分割して送信する
			final int max = 1000;
			// Element indexes are grouped by index divided by 1000, and each group becomes one
			// request. For example, 2500 EPCs give keys 0, 1 and 2, holding 1000, 1000 and 500
			// entries.
			Iterator<List<String>> iterator = IntStream.range(0, mEpcList.size()).boxed()
					.collect(Collectors.groupingBy(x -> x / max, Collectors.mapping(mEpcList::get, Collectors.toList())))
					.values().iterator();
			while (iterator.hasNext()) {
				List<String> subValues = iterator.next();
				try {
					StringBuilder epcListBuilder = new StringBuilder();
					// Each EPC is inserted as raw text, and the tenant code is repeated inside
					// every item.
					for (String epc : subValues) {
						epcListBuilder.append("<EpcItems>");
						epcListBuilder.append("<EPCCode>" + epc + "</EPCCode>");
						epcListBuilder.append("<TenantCode>" + tenantCode + "</TenantCode>");
						epcListBuilder.append("</EpcItems>");
					}

					//.netSOAP
					String content = "<bizStepItems>"
							+ "<UpdateDate>" + utcDate + "</UpdateDate>"
							+ "<ReadDate>" + utcDate + "</ReadDate>"
							+ "<DeviceCode>" + deviceCode + "</DeviceCode>"
							+ "<BizStepIndexNum>1</BizStepIndexNum>"
							+ "<SubLocationCode>" + mSubLocationCode + "</SubLocationCode>"
							+ "<TenantCode>" + tenantCode + "</TenantCode>"
							+ "<DeleteFlag>0</DeleteFlag>"
							+ "<BizStepCode>" + mBizStepCode + "</BizStepCode>"
							+ "<LocationCode>" + locationCode + "</LocationCode>"
							+ "</bizStepItems>"
							+ "<epcRecords><Result><ResultDetailMessage></ResultDetailMessage><ResultCode>true</ResultCode><ResultMessage></ResultMessage>"
							+ "<DataCount>" + subValues.size() + "</DataCount></Result>"
							+ "<EpcList>" + epcListBuilder + "</EpcList>"
							+ "</epcRecords>";

					// The content is wrapped in a SOAP 1.1 envelope whose body element is named
					// after mApiName. DataCount inside it is the size of this chunk, not of the
					// whole file.
					String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
							+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<soap:Body><" + mApiName + " xmlns=\"http://tempuri.org/\" >"
							+ content
							+ "</" + mApiName + "></soap:Body>"
							+ "</soap:Envelope>";

					// A new OkHttpClient is built for each chunk. execute blocks until the
					// response arrives, which is possible here because doInBackground runs on a
					// worker thread.
					OkHttpClient client = new OkHttpClient();
					final RequestBody body = RequestBody.create(XML, soap);
					final Request request = new Request.Builder()
							.url(mUrl)
							.addHeader("Content-Type", "text/xml; charset=utf-8")
							.addHeader("Accept", "application/xml; charset=utf-8")
							.post(body)
							.build();
					final Response response = client.newCall(request).execute();
					LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground end");

					// The loop stops at the first chunk whose status is not 2xx and returns false,
					// or after the last chunk and returns that chunk's success. A successful
					// middle chunk just moves on to the next one.
					if (iterator.hasNext() == false || !response.isSuccessful()) {
						return response.isSuccessful();
					}
				} catch (Exception e) {
					// Any exception in building or sending a chunk, network errors included, ends
					// the whole task with false.
					LogUtil.logOutput(mContext, 0, e.toString());
					return false;
				}
			}

			// Reached only when there were no groups, which happens when the list is empty. Every
			// non-empty run returns from inside the loop, so an empty file always counts as a
			// failed send.
			return false;
		}
		@Override
		protected void onCancelled() {
			// Forwarded to postCancel. Every AsyncCallback in this activity leaves that method
			// empty.
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onCancelled start");
			if (mCallback != null) {
				mCallback.postCancel();
				super.onCancelled();
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onCancelled end");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread, which is what lets the callback touch dialogs, delete files
			// and reload the list.
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute start");
			if (mCallback != null) {
				mCallback.postExecute(result);
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute end");
		}
	}
    /**
     * Follows the same flow as the EPC list task, but each line is an item code and a quantity
     * joined by an underscore, and it becomes a BCInventoryDetailItems element. BizStepCode is
     * fixed at 6 instead of being passed in.
     */
    static class AsyncHttpPostTaskSendBarcodeList extends AsyncTask<Void, Void, Boolean> {
		private final Context mContext;
		private final String mUrl;
		private final String mApiName;
		private final String mSubLocationCode;
		private final List<String> mBarcodeList;
		private final String readDate;
		private final AsyncCallback mCallback;

		public AsyncHttpPostTaskSendBarcodeList(Context context, String apiName, String url, String subLocationCode, List<String> barcodeList, String readDate, AsyncCallback callback) {
			mContext = context;
			mUrl = url;
			mSubLocationCode = subLocationCode;
			mCallback = callback;
			mApiName = apiName;
			mBarcodeList = barcodeList;
			this.readDate = readDate;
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
		protected Boolean doInBackground(Void... param) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground start");

			String tenantCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
			String locationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
			String utcDate = null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			Date date = null;
			try {
				date = sdf.parse(readDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
			if (date != null) {
				utcDate = sdf2.format(date);
			}

			String deviceCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_PLACE", "0")
					+ "-" + Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", "0");

			// 1000件ごとに分割して送信する
			final int max = 1000;
			Iterator<List<String>> iterator = IntStream.range(0, mBarcodeList.size()).boxed()
					.collect(Collectors.groupingBy(x -> x / max, Collectors.mapping(mBarcodeList::get, Collectors.toList())))
					.values().iterator();
			while (iterator.hasNext()) {
				List<String> subValues = iterator.next();
				try {
					StringBuilder epcListBuilder = new StringBuilder();
					for (String epc : subValues) {
						// 「商品コード_数量」形式
						String[] parts = epc.split("_");
						epcListBuilder.append("<BCInventoryDetailItems>");
						epcListBuilder.append("<ItemCount>" + parts[1] + "</ItemCount>");
						epcListBuilder.append("<ItemCode>" + parts[0] + "</ItemCode>");
						epcListBuilder.append("<TenantCode>" + tenantCode + "</TenantCode>");
						epcListBuilder.append("</BCInventoryDetailItems>");
					}

					//.netSOAP
					String content =  "<bizStepItems>"
							+ "<UpdateDate>" + utcDate + "</UpdateDate>"
							+ "<ReadDate>" + utcDate + "</ReadDate>"
							+ "<DeviceCode>" + deviceCode + "</DeviceCode>"
							+ "<BizStepIndexNum>1</BizStepIndexNum>"
							+ "<SubLocationCode>" + mSubLocationCode + "</SubLocationCode>"
							+ "<TenantCode>" + tenantCode + "</TenantCode>"
							+ "<DeleteFlag>0</DeleteFlag>"
							+ "<BizStepCode>6</BizStepCode>"
							+ "<LocationCode>" + locationCode + "</LocationCode>"
							+ "</bizStepItems>"
							+ "<bcInventoryDetailRecords><Result><ResultDetailMessage></ResultDetailMessage><ResultCode>true</ResultCode><ResultMessage></ResultMessage>"
							+ "<DataCount>" + subValues.size() + "</DataCount></Result>"
							+ "<BCInventoryDetailList>" + epcListBuilder + "</BCInventoryDetailList>"
							+ "</bcInventoryDetailRecords>";

					String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
							+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<soap:Body><" + mApiName + " xmlns=\"http://tempuri.org/\" >"
							+ content
							+ "</" + mApiName + "></soap:Body>"
							+ "</soap:Envelope>";


					OkHttpClient client = new OkHttpClient();
					final RequestBody body = RequestBody.create(XML, soap);
					final Request request = new Request.Builder()
							.url(mUrl)
							.addHeader("Content-Type", "text/xml; charset=utf-8")
							.addHeader("Accept", "application/xml; charset=utf-8")
							.post(body)
							.build();
					final Response response = client.newCall(request).execute();
					LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground end");

					if (iterator.hasNext() == false || !response.isSuccessful()) {
						return response.isSuccessful();
					}
				} catch (Exception e) {
					LogUtil.logOutput(mContext, 0, e.toString());
					return false;
				}
			}

			return false;
		}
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
		protected void onPostExecute(Boolean result) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute start");
			if (mCallback != null) {
				mCallback.postExecute(result);
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute end");
		}
	}
    /**
     * An inner task for shipment files. Its bizStepItems carry no BizStepIndexNum or BizStepCode.
     * The destination location and target tenant elements are added after the content and repeated
     * in every chunk's request.
     */
    private class AsyncHttpPostTaskSendEpcListShipping extends AsyncTask<Void, Void, Boolean> {
		private final Context mContext;
		private final String mUrl;
		private final String mApiName;
		private final String mSubLocationCode;
		private final List<String> mEpcList;
		private final String readDate;
		private final String mLocationCodeSend;
		private final AsyncCallback mCallback;

		public AsyncHttpPostTaskSendEpcListShipping(Context context, String apiName, String url, String subLocationCode, List<String> epcList, String locationCodeSend, String readDate, AsyncCallback callback) {
			mContext = context;
			mUrl = url;
			mSubLocationCode = subLocationCode;
			mCallback = callback;
			mApiName = apiName;
			mEpcList = epcList;
			mLocationCodeSend = locationCodeSend;
			this.readDate = readDate;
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
		protected Boolean doInBackground(Void... param) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground start");

			String tenantCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
			String locationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
			String utcDate = null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			Date date = null;
			try {
				date = sdf.parse(readDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
			if (date != null) {
				utcDate = sdf2.format(date);
			}

			String deviceCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_PLACE", "0")
					+ "-" + Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", "0");

			// 1000件ごとに分割して送信する
			final int max = 1000;
			Iterator<List<String>> iterator = IntStream.range(0, mEpcList.size()).boxed()
					.collect(Collectors.groupingBy(x -> x / max, Collectors.mapping(mEpcList::get, Collectors.toList())))
					.values().iterator();
			while (iterator.hasNext()) {
				List<String> subValues = iterator.next();
				try {
					StringBuilder epcListBuilder = new StringBuilder();
					for (String epc : subValues) {
						epcListBuilder.append("<EpcItems>");
						epcListBuilder.append("<EPCCode>" + epc + "</EPCCode>");
						epcListBuilder.append("<TenantCode>" + tenantCode + "</TenantCode>");
						epcListBuilder.append("</EpcItems>");
					}

					//.netSOAP
					String content =  "<bizStepItems>"
							+ "<UpdateDate>" + utcDate + "</UpdateDate>"
							+ "<ReadDate>" + utcDate + "</ReadDate>"
							+ "<DeviceCode>" + deviceCode + "</DeviceCode>"
							+ "<SubLocationCode>" + mSubLocationCode + "</SubLocationCode>"
							+ "<TenantCode>" + tenantCode + "</TenantCode>"
							+ "<DeleteFlag>0</DeleteFlag>"
							+ "<LocationCode>" + locationCode + "</LocationCode>"
							+ "</bizStepItems>"
							+ "<epcRecords><Result><ResultDetailMessage></ResultDetailMessage><ResultCode>true</ResultCode><ResultMessage></ResultMessage>"
							+ "<DataCount>" + subValues.size() + "</DataCount></Result>"
							+ "<EpcList>" + epcListBuilder + "</EpcList>"
							+ "</epcRecords>";

					// shipmentTargetTenantCode is filled with the terminal's own tenant code from
					// preferences, the same value written into TenantCode.
					String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
							+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<soap:Body><" + mApiName + " xmlns=\"http://tempuri.org/\" >"
							+ content
							+ "<shipmentTargetLocationCode>" + mLocationCodeSend + "</shipmentTargetLocationCode>"
							+ "<shipmentTargetTenantCode>" + tenantCode + "</shipmentTargetTenantCode>"
							+ "</" + mApiName + "></soap:Body>"
							+ "</soap:Envelope>";

					OkHttpClient client = new OkHttpClient();
					final RequestBody body = RequestBody.create(XML, soap);
					final Request request = new Request.Builder()
							.url(mUrl)
							.addHeader("Content-Type", "text/xml; charset=utf-8")
							.addHeader("Accept", "application/xml; charset=utf-8")
							.post(body)
							.build();
					final Response response = client.newCall(request).execute();
					LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground end");

					if (iterator.hasNext() == false || !response.isSuccessful()) {
						return response.isSuccessful();
					}
				} catch (Exception e) {
					LogUtil.logOutput(mContext, 0, e.toString());
					return false;
				}
			}

			return false;
		}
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
		protected void onPostExecute(Boolean result) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute start");
			if (mCallback != null) {
				mCallback.postExecute(result);
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute end");
		}
	}
    /**
     * Like the shipment task, plus the container code. The first list entry is taken as the
     * container's hex code and sent in every chunk, both as hex and as the URN from the activity's
     * epcConverter. Reading that converter is why this class is not static.
     */
    private class AsyncHttpPostTaskSendEpcShipmentContainerList extends AsyncTask<Void, Void, Boolean> {
		private final Context mContext;
		private final String mUrl;
		private final String mApiName;
		private final String mSubLocationCode;
		private final List<String> mEpcList;
		private final String readDate;
		private final String mLocationCodeSend;
		private final AsyncCallback mCallback;

		public AsyncHttpPostTaskSendEpcShipmentContainerList(Context context, String apiName, String url, String subLocationCode, List<String> epcList, String locationCodeSend, String readDate, AsyncCallback callback) {
			mContext = context;
			mUrl = url;
			mSubLocationCode = subLocationCode;
			mCallback = callback;
			mApiName = apiName;
			mEpcList = epcList;
			mLocationCodeSend = locationCodeSend;
			this.readDate = readDate;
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
		protected Boolean doInBackground(Void... param) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground start");

			String tenantCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
			String locationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
			String utcDate = null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			Date date = null;
			try {
				date = sdf.parse(readDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
			if (date != null) {
				utcDate = sdf2.format(date);
			}

			//コンテナ部分抜き出し
			String hexSSCC = mEpcList.get(0);
			//mEpcListからコンテナを除外
			mEpcList.remove(0);

			// By this point the container entry has been removed from the shared list. The chunks
			// below therefore hold item EPCs only, and each DataCount leaves the container out.
			String deviceCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_PLACE", "0")
					+ "-" + Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", "0");

			// 1000件ごとに分割して送信する
			final int max = 1000;
			Iterator<List<String>> iterator = IntStream.range(0, mEpcList.size()).boxed()
					.collect(Collectors.groupingBy(x -> x / max, Collectors.mapping(mEpcList::get, Collectors.toList())))
					.values().iterator();
			while (iterator.hasNext()) {
				List<String> subValues = iterator.next();
				try {
					StringBuilder epcListBuilder = new StringBuilder();
					for (String epc : subValues) {
						epcListBuilder.append("<EpcItems>");
						epcListBuilder.append("<EPCCode>" + epc + "</EPCCode>");
						epcListBuilder.append("<TenantCode>" + tenantCode + "</TenantCode>");
						epcListBuilder.append("</EpcItems>");
					}

					//.netSOAP
					String content =  "<bizStepItems>"
							+ "<UpdateDate>" + utcDate + "</UpdateDate>"
							+ "<ReadDate>" + utcDate + "</ReadDate>"
							+ "<DeviceCode>" + deviceCode + "</DeviceCode>"
							+ "<SubLocationCode>" + mSubLocationCode + "</SubLocationCode>"
							+ "<TenantCode>" + tenantCode + "</TenantCode>"
							+ "<DeleteFlag>0</DeleteFlag>"
							+ "<LocationCode>" + locationCode + "</LocationCode>"
							+ "</bizStepItems>"
							+ "<epcRecords><Result><ResultDetailMessage></ResultDetailMessage><ResultCode>true</ResultCode><ResultMessage></ResultMessage>"
							+ "<DataCount>" + subValues.size() + "</DataCount></Result>"
							+ "<EpcList>" + epcListBuilder + "</EpcList>"
							+ "</epcRecords>";

					// toUrn is called again for each chunk with the same hex value, so every
					// request carries an identical container pair.
					String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
							+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<soap:Body><" + mApiName + " xmlns=\"http://tempuri.org/\" >"
							+ content
							+ "<shipmentTargetLocationCode>" + mLocationCodeSend + "</shipmentTargetLocationCode>"
							+ "<hexstrSSCC>" + hexSSCC + "</hexstrSSCC>"
							+ "<urnSSCC>" + epcConverter.toUrn(hexSSCC) + "</urnSSCC>"
							+ "<shipmentTargetTenantCode>" + tenantCode + "</shipmentTargetTenantCode>"
							+ "</" + mApiName + "></soap:Body>"
							+ "</soap:Envelope>";

					OkHttpClient client = new OkHttpClient();
					final RequestBody body = RequestBody.create(XML, soap);
					final Request request = new Request.Builder()
							.url(mUrl)
							.addHeader("Content-Type", "text/xml; charset=utf-8")
							.addHeader("Accept", "application/xml; charset=utf-8")
							.post(body)
							.build();
					final Response response = client.newCall(request).execute();
					LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground end");

					if (iterator.hasNext() == false || !response.isSuccessful()) {
						return response.isSuccessful();
					}
				} catch (Exception e) {
					LogUtil.logOutput(mContext, 0, e.toString());
					return false;
				}
			}

			return false;
		}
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
		protected void onPostExecute(Boolean result) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute start");
			if (mCallback != null) {
				mCallback.postExecute(result);
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute end");
		}
	}
    /**
     * An arrival task for files that have a prior shipment. Besides the common bizStepItems and
     * EPC list it sends shipmentBizStepIndexNum from the file name, and on the final chunk it
     * reads the SOAP response to decide the result.
     */
    private class AsyncHttpPostTaskSendEpcListArrival extends AsyncTask<Void, Void, Boolean> {
		private final Context mContext;
		private final String mUrl;
		private final String mApiName;
		private final String mSubLocationCode;
		private final List<String> mEpcList;
		private final String readDate;
		private final String mShipmentBizStepIndexNum;
		private final AsyncCallback mCallback;

		public AsyncHttpPostTaskSendEpcListArrival(Context context, String apiName, String url, String subLocationCode, List<String> epcList, String shipmentBizStepIndexNum, String readDate, AsyncCallback callback) {
			mContext = context;
			mUrl = url;
			mSubLocationCode = subLocationCode;
			mCallback = callback;
			mApiName = apiName;
			mEpcList = epcList;
			mShipmentBizStepIndexNum = shipmentBizStepIndexNum;
			this.readDate = readDate;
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
		protected Boolean doInBackground(Void... param) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground start");

			String tenantCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
			String locationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
			String utcDate = null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			Date date = null;
			try {
				date = sdf.parse(readDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
			if (date != null) {
				utcDate = sdf2.format(date);
			}

			String deviceCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_PLACE", "0")
					+ "-" + Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", "0");

			// 1000件ごとに分割して送信する
			final int max = 1000;
			Iterator<List<String>> iterator = IntStream.range(0, mEpcList.size()).boxed()
					.collect(Collectors.groupingBy(x -> x / max, Collectors.mapping(mEpcList::get, Collectors.toList())))
					.values().iterator();
			while (iterator.hasNext()) {
				List<String> subValues = iterator.next();
				try {
					StringBuilder epcListBuilder = new StringBuilder();
					for (String epc : subValues) {
						epcListBuilder.append("<EpcItems>");
						epcListBuilder.append("<EPCCode>" + epc + "</EPCCode>");
						epcListBuilder.append("<TenantCode>" + tenantCode + "</TenantCode>");
						epcListBuilder.append("</EpcItems>");
					}

					//.netSOAP
					String content =  "<bizStepItems>"
							+ "<UpdateDate>" + utcDate + "</UpdateDate>"
							+ "<ReadDate>" + utcDate + "</ReadDate>"
							+ "<DeviceCode>" + deviceCode + "</DeviceCode>"
							+ "<SubLocationCode>" + mSubLocationCode + "</SubLocationCode>"
							+ "<TenantCode>" + tenantCode + "</TenantCode>"
							+ "<DeleteFlag>0</DeleteFlag>"
							+ "<LocationCode>" + locationCode + "</LocationCode>"
							+ "</bizStepItems>"
							+ "<epcRecords><Result><ResultDetailMessage></ResultDetailMessage><ResultCode>true</ResultCode><ResultMessage></ResultMessage>"
							+ "<DataCount>" + subValues.size() + "</DataCount></Result>"
							+ "<EpcList>" + epcListBuilder + "</EpcList>"
							+ "</epcRecords>";

					String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
							+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<soap:Body><" + mApiName + " xmlns=\"http://tempuri.org/\" >"
							+ content
							+ "<shipmentBizStepIndexNum>" + mShipmentBizStepIndexNum + "</shipmentBizStepIndexNum>"
							+ "</" + mApiName + "></soap:Body>"
							+ "</soap:Envelope>";

					OkHttpClient client = new OkHttpClient();
					final RequestBody body = RequestBody.create(XML, soap);
					final Request request = new Request.Builder()
							.url(mUrl)
							.addHeader("Content-Type", "text/xml; charset=utf-8")
							.addHeader("Accept", "application/xml; charset=utf-8")
							.post(body)
							.build();
					final Response response = client.newCall(request).execute();
					LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground end");

					// Middle chunks are judged only by HTTP status. The final chunk, or the first
					// chunk with a non-2xx status, decides what the task returns.
					if (iterator.hasNext() == false || !response.isSuccessful()) {
						//OK以外はfalse
						if(response.isSuccessful()){
							//XMLパース
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							factory.setNamespaceAware(true);
							XmlPullParser xpp = factory.newPullParser();
							// body().string() reads the whole response into memory before parsing
							// starts.
							StringReader reader = new StringReader(response.body().string());
							xpp.setInput(reader);

							int eventType = xpp.getEventType();
							boolean resultCode = false;
							while (eventType != XmlPullParser.END_DOCUMENT) {
								if (eventType == XmlPullParser.START_DOCUMENT) {
									System.out.println("Start document");
								} else if (eventType == XmlPullParser.START_TAG) {
									// With namespace processing on, getName returns the local
									// name, so a prefixed ResultCode element still matches.
									if(xpp.getName().equals("ResultCode")){
										resultCode = Boolean.parseBoolean(xpp.nextText());
									}
								}
								eventType = xpp.next();
							}
							return resultCode;
						}else {
							// A non-2xx status gives false without reading the body.
							return false;
						}
					}
				} catch (Exception e) {
					LogUtil.logOutput(mContext, 0, e.toString());
					return false;
				}
			}

			return false;
		}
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
		protected void onPostExecute(Boolean result) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute start");
			if (mCallback != null) {
				mCallback.postExecute(result);
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute end");
		}
	}
    /**
     * Builds the same request as the arrival task, but calls the API for arrivals with no shipment
     * data. Its final result is the HTTP status only; no ResultCode is checked.
     */
    private class AsyncHttpPostTaskSendEpcListArrivalNoShipping extends AsyncTask<Void, Void, Boolean> {
		private final Context mContext;
		private final String mUrl;
		private final String mApiName;
		private final String mSubLocationCode;
		private final List<String> mEpcList;
		private final String readDate;
		private final String mShipmentBizStepIndexNum;
		private final AsyncCallback mCallback;

		public AsyncHttpPostTaskSendEpcListArrivalNoShipping(Context context, String apiName, String url, String subLocationCode, List<String> epcList, String shipmentBizStepIndexNum, String readDate, AsyncCallback callback) {
			mContext = context;
			mUrl = url;
			mSubLocationCode = subLocationCode;
			mCallback = callback;
			mApiName = apiName;
			mEpcList = epcList;
			mShipmentBizStepIndexNum = shipmentBizStepIndexNum;
			this.readDate = readDate;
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
		protected Boolean doInBackground(Void... param) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground start");

			String tenantCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
			String locationCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
			String utcDate = null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			Date date = null;
			try {
				date = sdf.parse(readDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
			if (date != null) {
				utcDate = sdf2.format(date);
			}

			String deviceCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_PLACE", "0")
					+ "-" + Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_ISSUANCE_TERMINAL", "0");

			// 1000件ごとに分割して送信する
			final int max = 1000;
			Iterator<List<String>> iterator = IntStream.range(0, mEpcList.size()).boxed()
					.collect(Collectors.groupingBy(x -> x / max, Collectors.mapping(mEpcList::get, Collectors.toList())))
					.values().iterator();
			while (iterator.hasNext()) {
				List<String> subValues = iterator.next();
				try {
					StringBuilder epcListBuilder = new StringBuilder();
					for (String epc : subValues) {
						epcListBuilder.append("<EpcItems>");
						epcListBuilder.append("<EPCCode>" + epc + "</EPCCode>");
						epcListBuilder.append("<TenantCode>" + tenantCode + "</TenantCode>");
						epcListBuilder.append("</EpcItems>");
					}

					//.netSOAP
					String content =  "<bizStepItems>"
							+ "<UpdateDate>" + utcDate + "</UpdateDate>"
							+ "<ReadDate>" + utcDate + "</ReadDate>"
							+ "<DeviceCode>" + deviceCode + "</DeviceCode>"
							+ "<SubLocationCode>" + mSubLocationCode + "</SubLocationCode>"
							+ "<TenantCode>" + tenantCode + "</TenantCode>"
							+ "<DeleteFlag>0</DeleteFlag>"
							+ "<LocationCode>" + locationCode + "</LocationCode>"
							+ "</bizStepItems>"
							+ "<epcRecords><Result><ResultDetailMessage></ResultDetailMessage><ResultCode>true</ResultCode><ResultMessage></ResultMessage>"
							+ "<DataCount>" + subValues.size() + "</DataCount></Result>"
							+ "<EpcList>" + epcListBuilder + "</EpcList>"
							+ "</epcRecords>";

					String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
							+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<soap:Body><" + mApiName + " xmlns=\"http://tempuri.org/\" >"
							+ content
							+ "<shipmentBizStepIndexNum>" + mShipmentBizStepIndexNum + "</shipmentBizStepIndexNum>"
							+ "</" + mApiName + "></soap:Body>"
							+ "</soap:Envelope>";

					OkHttpClient client = new OkHttpClient();
					final RequestBody body = RequestBody.create(XML, soap);
					final Request request = new Request.Builder()
							.url(mUrl)
							.addHeader("Content-Type", "text/xml; charset=utf-8")
							.addHeader("Accept", "application/xml; charset=utf-8")
							.post(body)
							.build();
					final Response response = client.newCall(request).execute();
					LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] doInBackground end");

					if (iterator.hasNext() == false || !response.isSuccessful()) {
						return response.isSuccessful();
					}
				} catch (Exception e) {
					LogUtil.logOutput(mContext, 0, e.toString());
					return false;
				}
			}

			return false;
		}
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
		protected void onPostExecute(Boolean result) {
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute start");
			if (mCallback != null) {
				mCallback.postExecute(result);
			}
			LogUtil.logOutput(mContext, Log.VERBOSE, "[" + mApiName + "] onPostExecute end");
		}
	}
    /**
     * Links the upload tasks back to the activity. Each method is called from the task's
     * onPreExecute, onPostExecute or onCancelled, all of which run on the UI thread, so
     * implementations may update views directly.
     */
    public interface AsyncCallback {
		// 処理前
		void preExecute();

		// 処理後
		void postExecute(boolean result);

		// キャンセル
		void postCancel();
	}

    /**
	 * ファイル削除
	 */
	private void deleteDataFile() {
		// result records that at least one deletion failed, and deleteFlg that at least one
		// succeeded. The failure message appears only when something failed and nothing was
		// deleted. So with three selected files of which one fails, the user still sees the
		// completion message.
		boolean result = false;
		boolean deleteFlg = false;
		/* ListViewのアイテム数分　処理を繰り返す */
		for (int i = 0; i < itemListAdapter.getCount(); i++) {
			// Selection is read from the adapter's own flags rather than from the ListView's
			// checked state.
			if (itemListAdapter.getSelection(i)) {
				/* 選択しているもの　のみ処理を実行する */
				for (int j = 0; j < ((SendDataItemRecord) itemListAdapter.getItem(i)).getFilePath().size(); j++) {
					/* ファイルを削除する*/
					if(!Util.deleteFile(((SendDataItemRecord) itemListAdapter.getItem(i)).getFilePath().get(j))) {
						/* 削除失敗あり */
						result = true;
					} else {
						/* ログを出力する */
						LogUtil.logOutput(mContext, Log.VERBOSE, "DeleteDataFile: "+ ((SendDataItemRecord) itemListAdapter.getItem(i)).getFilePath().get(j));

						deleteFlg = true;
					}
				}
			}
		}

		/* 結果タイトル */
		String message = "削除完了";
		if(result && !deleteFlg) {
			message = "削除失敗";
		}
		Util.showCustomAlertDialog(mContext, "", message, null, null);
	}

	/**
	 * ファイルを1行ずつ読み込み、リストに追加する
	 *
	 * @param path ファイルパス
	 * @param epcList 読み込んだ行の追加先
	 * @return 読み込んだ行数
	 */
	private int readFromFile(String path, List<String> epcList){
		// Returns the number of lines appended, blank lines included, and epcList receives them in
		// file order. Text is decoded with the platform default charset. If the file is missing or
		// a read fails, the error is logged and the count read so far is returned, so callers get
		// a short or empty list rather than an exception.
		int nums = 0;

		try{
			InputStream inputStream = new FileInputStream(path);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

			String receiveString;
			while ( (receiveString = bufferedReader.readLine()) != null ) {
				epcList.add(receiveString);
				nums = nums + 1;
			}

			inputStream.close();
		}catch (FileNotFoundException e) {
			Log.e("activity", "File not found: " + e);
		} catch (IOException e) {
			Log.e("activity", "Can not read file: " + e);
		}

		return nums;
	}

	/**
	 * ファイルデータを取得する
	 *
	 */
	private List<SendDataItemRecord> getData() {
		/* ログを出力する */
		LogUtil.logOutput(mContext, Log.VERBOSE, "getData start");
		// Runs on the AsyncGetFileTask worker thread and reads the master lists that getLocation
		// filled, so those lists must be complete before this task starts.
		List<SendDataItemRecord> itemRecord = new ArrayList<>();
		try {
			/* ファイルフォルダのパスを取得する */
			File file = new File(mApp.getDataPath());
			/* ファイルの存在確認 */
			if (!file.exists()) {
				/* ログを出力する */
				LogUtil.logOutput(mContext, Log.VERBOSE, "directory " + mApp.getDataPath() + " does not exist");
				// A missing data folder gives an empty list, and the screen then shows no rows.
				return itemRecord;
			}

			/* ファイル一覧取得 */
			File[] files = file.listFiles();

			/* ファイル一覧が存在しない場合 */
			if (files == null || files.length == 0) {
				/* ログを出力する */
				LogUtil.logOutput(mContext, Log.VERBOSE, "file list is null or size 0.");
				return itemRecord;
			}

			// Sorting by name fixes the row order, and with it the order in which files are queued
			// for sending and which file the callbacks treat as last.
			Arrays.sort(files, Comparator.comparing(File::getName));

			Hashtable<String, ArrayList<String>> fileItemList = new Hashtable<>();

			// Only names containing one of the markers followed by _0 are listed. Any other file
			// stays in the folder without appearing here, so neither the send buttons nor delete
			// ever reach it.
			for (File value : files) {
				/* ディレクトリは除く */
				if (value.isDirectory()) {
					continue;
				}

				// Inventory_0 does not match InventoryBC_0 names, because the B after Inventory
				// breaks the substring. That keeps the two branches apart whatever their order.
				if (value.getName().contains("Inventory_0")){
					/* 在庫差異確認 */
					final String[] arr = value.getName().split("_");
					@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
					// A stamp that cannot be parsed throws ParseException. The outer catch takes
					// it, which ends the scan and returns only the rows built before this file.
					Date date = sdf.parse(arr[2]);
					String strDate = null;
					if (date != null) {
						strDate = sdf2.format(date);
					}
					//読込日時
					//状態
					String nm = "棚卸";
					// Each row holds a one-element path list. getObjectDataList and deleteDataFile
					// still loop over the list, so a row could carry several files.
					String[] fPath = {value.getPath()};
					ArrayList<String> strList = new ArrayList<>(Arrays.asList(fPath));
					ArrayList<String> epcList = new ArrayList<>();
					int nums = readFromFile(value.getPath(), epcList);
					//場所
					String workLoc = "";
					// The second field is matched against dataLocationSub with no break, so if
					// codes repeat the last matching name wins. With no match the location stays
					// blank. A non-numeric field makes Integer.parseInt throw, which ends the scan
					// as described above.
					for(int f = 0; f <= dataLocationSub.size()-1; f++){
						if(dataLocationSub.get(f).getLocationCode() == Integer.parseInt(arr[1])){
							workLoc = dataLocationSub.get(f).getLocationName();
						}
					}
					itemRecord.add(new SendDataItemRecord(nm, nums, strList, strDate, workLoc));
				}else if (value.getName().contains("InventoryBC_0")){
					/* 在庫差異確認 */
					final String[] arr = value.getName().split("_");
					@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
					Date date = sdf.parse(arr[2]);
					String strDate = null;
					if (date != null) {
						strDate = sdf2.format(date);
					}
					//読込日時
					//状態
					String nm = "B 棚卸";
					String[] fPath = {value.getPath()};
					ArrayList<String> strList = new ArrayList<>(Arrays.asList(fPath));
					ArrayList<String> epcList = new ArrayList<>();
					readFromFile(value.getPath(), epcList);
					// For barcode files the row count is the sum of the quantities, not the number
					// of lines. For example, lines A_3 and B_2 show a count of 5.
					int countBarcode = 0;
					for (int t = 0; t <= epcList.size()-1; t++) {
						String[] parts = epcList.get(t).split("_");
						countBarcode = countBarcode + Integer.parseInt(parts[1]);
					}
					//場所
					String workLoc = "";
					for(int f = 0; f <= dataLocationSub.size()-1; f++){
						if(dataLocationSub.get(f).getLocationCode() == Integer.parseInt(arr[1])){
							workLoc = dataLocationSub.get(f).getLocationName();
						}
					}
					itemRecord.add(new SendDataItemRecord(nm, countBarcode, strList, strDate, workLoc));
				}else if (value.getName().contains("Read_0")){
				/* 点検 */
					final String[] arr = value.getName().split("_");
					// Read files are counted by lines and named from the sub-location list, the
					// same as inventory files.
					@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
					Date date = sdf.parse(arr[2]);
					String strDate = null;
					if (date != null) {
						strDate = sdf2.format(date);
					}
					//読込日時
					//状態
					String nm = "読込";
					String[] fPath = {value.getPath()};
					ArrayList<String> strList = new ArrayList<>(Arrays.asList(fPath));
					ArrayList<String> epcList = new ArrayList<>();
					int nums = readFromFile(value.getPath(), epcList);
					//場所
					String workLoc = "";
					for(int f = 0; f <= dataLocationSub.size()-1; f++){
						if(dataLocationSub.get(f).getLocationCode() == Integer.parseInt(arr[1])){
							workLoc = dataLocationSub.get(f).getLocationName();
						}
					}
					itemRecord.add(new SendDataItemRecord(nm, nums, strList, strDate, workLoc));
				}else if (value.getName().contains("Shipping_0") || value.getName().contains("ContShip_0")){
				/* 移動 */
					final String[] arr = value.getName().split("_");
					// Shipping and ContShip share one label. Both look up the fourth field in the
					// store list and stop at the first match.
					@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
					Date date = sdf.parse(arr[2]);
					String strDate = null;
					if (date != null) {
						strDate = sdf2.format(date);
					}
					//読込日時
					//状態
					String nm = "出荷";
					String[] fPath = {value.getPath()};
					ArrayList<String> strList = new ArrayList<>(Arrays.asList(fPath));
					ArrayList<String> epcList = new ArrayList<>();
					int nums = readFromFile(value.getPath(), epcList);
					//場所
					String workLoc = "";
					for(int f = 0; f <= dataLocation.size()-1; f++){
						if(dataLocation.get(f).getLocationCode() == Integer.parseInt(arr[3])){
							workLoc = dataLocation.get(f).getLocationName();
							break;
						}
					}
					// 先頭行はコンテナのため件数から除く
					if(value.getName().contains("ContShip_0")){
						// ContShip files start with the container line, so a file of 11 lines
						// shows 10 items. This agrees with the container task, which removes that
						// line before sending.
						nums = nums - 1;
					}
					itemRecord.add(new SendDataItemRecord(nm, nums, strList, strDate, workLoc));
				}else if (value.getName().contains("_Arrival_0")){
				/* 移動 */
					final String[] arr = value.getName().split("_");
					// The leading underscore in the marker keeps NoArrival names out of this
					// branch, since those contain NoArrival_0 rather than _Arrival_0. The location
					// code is taken from the fifth field.
					@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
					Date date = sdf.parse(arr[2]);
					String strDate = null;
					if (date != null) {
						strDate = sdf2.format(date);
					}
					//読込日時
					//状態
					String nm = "入荷";
					String[] fPath = {value.getPath()};
					ArrayList<String> strList = new ArrayList<>(Arrays.asList(fPath));
					ArrayList<String> epcList = new ArrayList<>();
					int nums = readFromFile(value.getPath(), epcList);
					//場所
					String workLoc = "";
					for(int f = 0; f <= dataLocation.size()-1; f++){
						if(dataLocation.get(f).getLocationCode() == Integer.parseInt(arr[4])){
							workLoc = dataLocation.get(f).getLocationName();
							break;
						}
					}
					itemRecord.add(new SendDataItemRecord(nm, nums, strList, strDate, workLoc));
				}else if (value.getName().contains("NoArrival_0")){
				/* 移動 */
					final String[] arr = value.getName().split("_");
					@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
					Date date = sdf.parse(arr[2]);
					String strDate = null;
					if (date != null) {
						strDate = sdf2.format(date);
					}
					//読込日時
					//状態
					String nm = "入荷";
					String[] fPath = {value.getPath()};
					ArrayList<String> strList = new ArrayList<>(Arrays.asList(fPath));
					ArrayList<String> epcList = new ArrayList<>();
					int nums = readFromFile(value.getPath(), epcList);
					//場所
					String workLoc = "";
					// NoArrival rows always carry an empty location name; no master lookup is done
					// for them.
					itemRecord.add(new SendDataItemRecord(nm, nums, strList, strDate, workLoc));
				}
			}
		} catch (Exception e) {
			// Any exception stops the loop, but the rows collected so far are still returned. So
			// one bad file name hides every file that sorts after it.
			LogUtil.logOutput(mContext, 0, e.toString());
		}
		LogUtil.logOutput(mContext, Log.VERBOSE, "getData end");

		/* ファイルリストを返す */
		return itemRecord;
	}

	/**
	 * 画面リスト初期化
	 */
	private void initListView() {
		/* ListViewの項目をタップで選択可能にする */
		mListView = (ListView)findViewById(R.id.list_records);
		// A fresh adapter is created on every call. Reloading after a send or a delete therefore
		// also clears every selection.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		/* アダプタの生成 */
		itemListAdapter = new SendDataItemListAdapter(this, R.layout.list_senddata_row);
		/* ListViewにアダプタを設定 */
		mListView.setAdapter(itemListAdapter);
		/* データを取得する */
		new AsyncGetFileTask(new AsyncGetFileCallback() {
			/**
			 * 処理前
			 */
			@Override
			public void preExecute() {
				/* プログレス表示 */
				showProgress(getString(R.string.msg_processing),
						getString(R.string.msg_please_wait));
			}

			/**
			 * 処理後
			 *
			 * @param result List<SendDataItemRecord>
			 */
			@Override
			public void postExecute(List<SendDataItemRecord> result) {
				/* プログレス画面を終了させる */
				dismissProgress();
				// A null result is only logged, and the list stays empty.
				if (null == result) {
					LogUtil.logOutput(mContext, Log.VERBOSE, "AsyncGetFileTask failed");
					return;
				}
				/* アダプタに追加 */
				for (SendDataItemRecord itemRecord : result) {
					// Rows are added in the order getData returned them, which is name order.
					itemListAdapter.add(itemRecord);
				}
			}

			/**
			 * キャンセル
			 */
			@Override
			public void postCancel() {
				/* プログレス画面を終了させる */
				dismissProgress();
			}
		}).execute();
		/* リストビューの項目をクリックした際の動作 */
		mListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
			// A tap flips the adapter's selection flag for that row and redraws the list. This
			// flag, not the ListView's checked items, drives both send-selected and delete.
			SendDataItemListAdapter adapter = (SendDataItemListAdapter)parent.getAdapter();
			/* 選択状態の変更 */
			boolean check = !adapter.getSelection(position);
			((SendDataItemListAdapter)parent.getAdapter()).setSelection(position, check);
			/* リストを更新 */
			adapter.notifyDataSetChanged();
		});
	}

	/**
	 * FilePath一覧取得 ファイルデータを取得する
	 */
	private ArrayList<String> getObjectDataList(boolean isCheck) {
		// With isCheck false, the paths of every row are returned; with true, only those of rows
		// whose selection flag is set. Paths come out in row order and then in path-list order, so
		// the last element is the one the send callbacks compare against.
		ArrayList<String> dataList = new ArrayList<>();

		/* リストビューのデータからファイルパスを集める */
		for (int i = 0; i < itemListAdapter.getCount(); i++) {
			for (int j = 0; j < ((SendDataItemRecord) itemListAdapter.getItem(i)).getFilePath().size(); j++) {
				if (!isCheck) {
					dataList.add(((SendDataItemRecord) itemListAdapter.getItem(i)).getFilePath().get(j));
				} else  if (itemListAdapter.getSelection(i)) {
					dataList.add(((SendDataItemRecord)itemListAdapter.getItem(i)).getFilePath().get(j));
				}
			}
		}
		return dataList;
	}

	/**
	 * AsyncTaskでファイル読込処理を行うためのクラス
	 */
	public class AsyncGetFileTask extends
			AsyncTask<Void, Void, List<SendDataItemRecord>> {

		private final AsyncGetFileCallback mCallback;

		public AsyncGetFileTask(AsyncGetFileCallback callback) {
			mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			if (mCallback != null) {
				mCallback.preExecute();
			}
		}

		@Override
		protected List<SendDataItemRecord> doInBackground(Void... param) {
			// getData runs here, off the UI thread. Its list is handed to the callback from
			// onPostExecute on the UI thread, where the rows are added to the adapter.
			return getData();
		}

		@Override
		protected void onPostExecute(List<SendDataItemRecord> result) {
			if (mCallback != null) {
				mCallback.postExecute(result);
			}
		}

		@Override
		protected void onCancelled() {
			if (mCallback != null) {
				mCallback.postCancel();
				super.onCancelled();
			}
		}
	}

	/**
	 * AsyncGetFileのコールバックインターフェース
	 */
	public interface AsyncGetFileCallback {
		// 処理前
		void preExecute();

		// 処理後
		void postExecute(List<SendDataItemRecord> result);

		// キャンセル
		void postCancel();
	}

}
