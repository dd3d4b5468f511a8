/*
 * Runs the filter screen that comes before an inventory count: the user picks a sub-location and a
 * category, and the screen then loads the logical stock to count and opens InventoryActivity.
 * Startup first asks the server for its time, and only that request's callback builds the views,
 * so the spinners and date fields exist before any button works. Pressing OK runs a chain of
 * checks: unsent data files first, then old temporary save files, then whether the local logical
 * stock file is current, with an optional download of a new one. Next the hidden-item list is
 * fetched, and the stock file is filtered into the application's filtered list, on a background
 * task when a stock file exists. The chosen filter values go to the next screen as intent extras,
 * and the fields subLocationCode and filePath carry state between these asynchronous steps.
 */
package jp.co.talvito.rfmeister;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.talvito.rfmeister.adapter.InventoryCategoryLevelListAdapter;
import jp.co.talvito.rfmeister.adapter.InventoryCategoryListAdapter;
import jp.co.talvito.rfmeister.adapter.InventoryLocationListAdapter;
import jp.co.talvito.rfmeister.common.AsyncHttpPostGetTimeServer;
import jp.co.talvito.rfmeister.common.AsyncHttpPostTaskXML;
import jp.co.talvito.rfmeister.common.DBHelper;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.CategoryLevelItems;
import jp.co.talvito.rfmeister.data.CategoryMasterItems;
import jp.co.talvito.rfmeister.data.DAOCategoryMaster;
import jp.co.talvito.rfmeister.data.DAOMasterUpdate;
import jp.co.talvito.rfmeister.data.InventoryData;
import jp.co.talvito.rfmeister.data.LocationMasterItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InventoryFilterActivity extends BaseActivity {

    // Views
    protected Spinner mSpinLocationCode = null;                                     // 場所
    /**
     * Holds CategoryLevelItems; an entry whose level is Integer.MIN_VALUE stands for all levels
     * and keeps the category name spinner disabled.
     */
    protected Spinner mSpinCategoryLevel = null;                                    // カテゴリNo.
    /**
     * Holds CategoryMasterItems; a selected category code of Integer.MIN_VALUE means no concrete
     * category, and every intent built below switches on that value.
     */
    protected Spinner mSpinCategoryName = null;                                     // カテゴリ名
    /**
     * One entry per row of the category XML, repeated category numbers included; the level
     * spinner's listener picks from it the names for the chosen level. Only fromStyleInit fills
     * it.
     */
    private final ArrayList<CategoryLevelItems> allDataCategory =new ArrayList<> ();
    protected ImageView mBtnOK = null;    // OKボタン


    /**
     * Server date as yyyyMMdd, compared with the date part of temporary save file names; stays
     * empty until the server time has been parsed.
     */
    private String timeCheckSuspendFile = "";
    /**
     * Server date as yyyy-MM-dd, compared with the stock file's last-modified day; a non-empty
     * value is also the test that the server time was obtained, in both date checks.
     */
    private String timeShowInventoryScreen = "";

    /**
     * Selected sub-location code as text. It starts empty, becomes "-1" (all locations) when the
     * location XML loads, then follows the spinner. It is matched against file name parts and sent
     * as a request parameter, and "-1" makes stock reading merge rows per item.
     */
    private String subLocationCode = "";

    /**
     * Path of the logical stock file the read task parses. showInventoryScreen clears it;
     * getLogicalStockData then points it at the local stock XML when it is still empty, while
     * getNewLogicalStockData sets it to the downloaded file first.
     */
    private String filePath = "";

    // リターンキー押下処理
    @Override
    public void onBackPressed() {
        LogUtil.logOutput(mContext, 2, "onBackPressed");
        finish();
        LogUtil.logOutput(mContext, 2, "画面終了");
        super.onBackPressed();
    }

    // イベント処理
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.logOutput(mContext, 2, "onCreate処理開始");
        super.onCreate(savedInstanceState);

        // 画面部品配置設定
        setContentView(R.layout.activity_inventory_filter);

        // The three working folders are made with mkdir, which creates only the last path segment,
        // so each parent must already exist; when creation fails, the only sign is the missing log
        // line.
        File fileInventory = new File(mApp.getSaveFileInventory());
        if (!fileInventory.exists()) {
            if (fileInventory.mkdir()) {
                LogUtil.logOutput(this, 2, "Folder Inventory create");
            }
        }
        File fileBarcode = new File(mApp.getSaveFileInventoryBC());
        if (!fileBarcode.exists()) {
            if (fileBarcode.mkdir()) {
                LogUtil.logOutput(this, 2, "Folder InventoryBC create");
            }
        }
        File fileData = new File(mApp.getDataPath());
        if (!fileData.exists()) {
            if (fileData.mkdir()) {
                LogUtil.logOutput(this, 2, "Folder data create");
            }
        }
        // Views are not built here: initView runs from the server-time callback, so the spinners
        // stay null until that request reports back.
        getTimeServer();
        LogUtil.logOutput(mContext, 2, "バーコード処理初期化");
    }

    @Override
    protected void onStart() {
        LogUtil.logOutput(mContext, 2, "onCreate処理終了");
        super.onStart();
        LogUtil.logOutput(mContext, 2, "onStart処理終了");
    }

    @Override
    protected void onStop() {
        LogUtil.logOutput(mContext, 2, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 画面部品初期化
     */
    private void initView() {
        LogUtil.logOutput(mContext, 2, "画面初期処理開始");
        // タイトルバー設定

        setTitleBar(R.color.colorTitleBarBgInventory, getString(R.string.title_inventory));

        // ボタン処理初期化
        initButton();

        // スピナーにアダプタ関連付け処理

        //場所
        InventoryLocationListAdapter adapterLocation = new InventoryLocationListAdapter(mContext);
        // Placeholder entry so the location spinner is never empty; fromStyleInit swaps in a full
        // adapter when the location XML exists.
        final LocationMasterItems entityLocation = new LocationMasterItems();
        adapterLocation.add(entityLocation); // データなしを追加
        mSpinLocationCode= (Spinner) findViewById(R.id.spin_floor);
        mSpinLocationCode.setAdapter(adapterLocation);
        // A non-focusable spinner makes the listener in initSpinner ignore its first selection
        // event, so the automatic initial selection does not overwrite subLocationCode.
        mSpinLocationCode.setFocusable(false);

        // カテゴリNo.
        InventoryCategoryLevelListAdapter adapterCategoryNum = new InventoryCategoryLevelListAdapter(mContext);
        mSpinCategoryLevel = (Spinner) findViewById(R.id.spin_category_num);
        mSpinCategoryLevel.setAdapter(adapterCategoryNum);
        final CategoryLevelItems entityCategoryLevel = new CategoryLevelItems();
        // Integer.MIN_VALUE is the sentinel for all levels; the level listener and the intent code
        // test for exactly this value.
        entityCategoryLevel.setCategoryLevel(Integer.MIN_VALUE); // 全リストマスタ
        entityCategoryLevel.setCategoryLevelName(getString(R.string.category_level_all));
        adapterCategoryNum.add(entityCategoryLevel); // データなしを追加

        // Levels from the database for the current base code. Each becomes an entry whose display
        // name is the level as text, e.g. level 2 shows as "2". fromStyleInit replaces this
        // adapter when the category XML is found.
        final List<CategoryMasterItems> arrCategoryLevelAll = DAOCategoryMaster.getCategoryLevelList(mContext, getBaseCode());

        for (final CategoryMasterItems entityWork : arrCategoryLevelAll) {
            final CategoryLevelItems entityAdd = new CategoryLevelItems();
            entityAdd.setCategoryLevel(entityWork.getCategoryLevel());
            entityAdd.setCategoryLevelName(""+entityAdd.getCategoryLevel());
            adapterCategoryNum.add(entityAdd);
        }

        // カテゴリ名
        mSpinCategoryName = (Spinner) findViewById(R.id.spin_category_name);
        // The name spinner starts disabled and half transparent and holds only the MIN_VALUE
        // sentinel until a concrete level is picked.
        mSpinCategoryName.setEnabled(false);
        mSpinCategoryName.setAlpha(0.5f);

        final InventoryCategoryListAdapter adapterCategoryName = new InventoryCategoryListAdapter( mContext );
        // アダプタ関連付け
        mSpinCategoryName.setAdapter(adapterCategoryName);
        final CategoryMasterItems entityCategoryName = new CategoryMasterItems();
        entityCategoryName.setCategoryCode(Integer.MIN_VALUE); // 全リストマスタ
        entityCategoryName.setCategoryName(getString(R.string.category_name_disable));
        adapterCategoryName.add(entityCategoryName); // データなしを追加
        // スピナーのリスナー設定
        initSpinner();
        fromStyleInit();

        LogUtil.logOutput(mContext, 2, "画面初期処理終了");
    }

    /**
     * Replaces the location and category level adapters with entries read from the master XML
     * files when those files exist. A missing file keeps the adapter built in initView.
     */
    private void fromStyleInit() {
        boolean isFound;
        //場所
        File fi = new File(mApp.getSaveFileMaster() + "/" + "詳細場所.xml");
        if (fi.exists()) {
            try {
                String xmlText;
                FileInputStream fis = new FileInputStream(fi.getPath());
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dc = db.parse(new InputSource(fis));
                dc.getDocumentElement().normalize();
                NodeList nl = dc.getElementsByTagName("SubLocationMasterItems");
                InventoryLocationListAdapter adapterLocation = new InventoryLocationListAdapter(mContext);
                final LocationMasterItems entityLocationDefault = new LocationMasterItems();
                // -1 is the all-locations code. It is the first entry, and subLocationCode is
                // preset to match it because this spinner's first selection event is skipped.
                entityLocationDefault.setLocationCode(-1); // 全リストマスタ
                entityLocationDefault.setLocationName(getString(R.string.inventory_filter_all));
                adapterLocation.add(entityLocationDefault); // データなしを追加
                subLocationCode = "-1";
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element e = (Element) n;
                        final LocationMasterItems entityLocation;
                        entityLocation = new LocationMasterItems();

                        xmlText = getValue("SubLocationCode", e);
                        // A non-numeric SubLocationCode throws NumberFormatException. The catch
                        // then skips setAdapter, so the whole file is ignored and the placeholder
                        // adapter stays, while subLocationCode keeps the -1 set above.
                        entityLocation.setLocationCode(Integer.parseInt(xmlText));
                        xmlText = getValue("SubLocationName", e);
                        entityLocation.setLocationName(xmlText);
                        adapterLocation.add(entityLocation);
                    }
                }
                adapterLocation.setDropDownViewResource(R.layout.spinner_location_dropdown_item);
                mSpinLocationCode.setAdapter(adapterLocation);
            } catch (ParserConfigurationException | IOException | SAXException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        //カテゴリNo.
        fi = new File(mApp.getSaveFileMaster() + "/" + "カテゴリ.xml");
        if (fi.exists()) {
            // Cleared only when the file exists, so the list is rebuilt from scratch on each load.
            allDataCategory.clear();
            try {
                FileInputStream fis = new FileInputStream(fi.getPath());
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dc = db.parse(new InputSource(fis));
                dc.getDocumentElement().normalize();
                NodeList nl = dc.getElementsByTagName("CategoryMasterItems");
                InventoryCategoryLevelListAdapter adapterCategoryLevel = new InventoryCategoryLevelListAdapter(mContext);

                final CategoryLevelItems entityLocationDefault = new CategoryLevelItems();
                entityLocationDefault.setCategoryLevel(Integer.MIN_VALUE); // 全リストマスタ
                entityLocationDefault.setCategoryLevelName(getString(R.string.category_level_all));
                adapterCategoryLevel.add(entityLocationDefault); // データなしを追加
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element e = (Element) n;
                        // Every row goes into allDataCategory, repeated category numbers included,
                        // because the name spinner lists all names that share a level.
                        CategoryLevelItems obj = new CategoryLevelItems(Integer.parseInt(getValue("CategoryNumber", e)),
                                getValue("CategoryName", e),
                                Integer.parseInt(getValue("CategoryCode", e)));
                        allDataCategory.add(obj);
                        isFound = true;
                        // isFound stays true only while no adapter entry has this level yet, so
                        // each level appears once: rows numbered 1, 1, 2 give the entries all, 1,
                        // 2.
                        for (CategoryLevelItems entityWork : adapterCategoryLevel.getList()) {
                            if (entityWork.getCategoryLevel() == Integer.parseInt(getValue("CategoryNumber", e))) {
                                isFound = false;
                                break;
                            }
                        }
                        if (isFound) {
                            CategoryLevelItems entityAdd=  new CategoryLevelItems();
                            entityAdd.setCategoryLevel(Integer.parseInt(getValue("CategoryNumber", e)));
                            entityAdd.setCategoryLevelName(getValue("CategoryNumber", e));
                            adapterCategoryLevel.add(entityAdd);
                        }
                    }

                }
                // Any exception, such as a non-numeric number or code, lands in the catch. The
                // level adapter from initView then stays, while allDataCategory keeps the rows
                // added before the failure.
                mSpinCategoryLevel.setAdapter(adapterCategoryLevel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ボタン初期化
     */
    private void initButton() {
        // リターンボタン
        mBtnReturn = (ImageButton) findViewById(R.id.btn_back);
        // The back button is looked up by id and gets a listener only when the layout has it.
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                // Taps for which isFastDoubleClick returns true are dropped, so a quick double tap
                // does not run the handler twice.
                if (isFastDoubleClick()) {
                    return;
                }
                LogUtil.logOutput(mContext, 2, "戻るボタンクリック");

                finish();
            });
        }

        mBtnOK = findViewById(R.id.btn_ok);
        mBtnOK.setOnClickListener(v -> {
            if (isFastDoubleClick()) {
                return;
            }
            LogUtil.logOutput(mContext, 2, "OKボタンクリック");

            // Before counting starts, the data folder is searched for unsent inventory files of
            // this terminal and sub-location.
            File fileInventorySend = new File(mApp.getDataPath());
            File[] listFiles = fileInventorySend.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                boolean isFileNotSend = false;
                // Terminal location from preferences; it must equal the first part of a file name
                // for that file to count.
                String terminalLocation = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
                for (int i = 0; i < listFiles.length; i++) {
                    String fileName = listFiles[i].getName();
                    String[] arrText = fileName.split("_");
                    // Names are split on underscores. A match needs at least five parts, with part
                    // one the terminal location, part two the sub-location code and part four
                    // containing "Inventory": A_3_x_Inventory_y splits into A, 3, x, Inventory, y.
                    if (arrText.length >= 5) {
                        if ((arrText[0].equals(terminalLocation)) && arrText[1].equals(subLocationCode + "") && arrText[3].contains("Inventory")) {
                            isFileNotSend = true;
                            break;
                        }
                    }
                }
                if (isFileNotSend) {
                    // Yes goes on to the temporary file check. No opens SendDataActivity instead,
                    // and the counting flow is not started.
                    Util.showCustomAlertDialog(mContext, getString(R.string.msg_interruption), "選択した場所の未送信データがあります。\nよろしいですか？", "はい", view -> checkSuspendFile(),
                            "いいえ", view -> {
                                final Intent intent = new Intent(mContext, SendDataActivity.class);
                                startActivity(intent);
                                LogUtil.logOutput(mContext, 2, "データ送信画面へ遷移");
                            });
                } else {
                    checkSuspendFile();
                }
            } else {
                // An empty folder, or a listFiles result of null, skips the unsent-data question.
                checkSuspendFile();
            }
        });
    }

    // スピナー初期化
    private void initSpinner() {
        mSpinCategoryName.setEnabled(false);
        // 場所スピナーリスナー
        mSpinLocationCode.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            // 項目選択時イベント
            @SuppressWarnings("rawtypes")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This is the first event after initView made the spinner non-focusable: it is
                // consumed and the spinner made focusable, so later events reflect real user
                // choices.
                if (!mSpinLocationCode.isFocusable()) {
                    mSpinLocationCode.setFocusable(true);
                    return;
                }
                final LocationMasterItems entityLocation = (LocationMasterItems) parent.getSelectedItem();
                // Stored as text so it can be compared with file name parts and sent as a request
                // parameter.
                subLocationCode = entityLocation.getLocationCode()+"";
            }
            @Override
            public void onNothingSelected(AdapterView arg0) {
                // 未選択時
            }
        });

        // カテゴリNo.スピナーリスナー
        mSpinCategoryLevel.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            // 項目選択時イベント
            @SuppressWarnings("rawtypes")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!mSpinCategoryLevel.isFocusable()) {
                    mSpinCategoryLevel.isFocusable();
                }

                // Same first-event skip as the location spinner; it applies only while the spinner
                // is non-focusable at that moment.
                if (!mSpinCategoryLevel.isFocusable()) {
                    mSpinCategoryLevel.setFocusable(true);
                    return;
                }
                final CategoryLevelItems entityCategoryNum = (CategoryLevelItems) parent.getSelectedItem();
                // 項目詳細
                InventoryCategoryListAdapter adapterCategoryName = new InventoryCategoryListAdapter(mContext);

                 // カテゴリーが設定されていない場合
                if (entityCategoryNum.getCategoryLevel() == Integer.MIN_VALUE) {
                    // カテゴリー名 カテゴリーなし
                    final CategoryMasterItems entityCategoryName = new CategoryMasterItems();
                    // Puts the name spinner back to the single sentinel entry, so
                    // getCategoryCode() later returns MIN_VALUE and the intent carries the level
                    // instead of a category.
                    entityCategoryName.setCategoryCode(Integer.MIN_VALUE);
                    entityCategoryName.setCategoryName(getString(R.string.category_name_disable));
                    adapterCategoryName.add(entityCategoryName);
                    mSpinCategoryName.setAlpha(0.5f);
                    mSpinCategoryName.setAdapter(adapterCategoryName);
                    mSpinCategoryName.setEnabled(false);
                } else {
                    // A concrete level enables the name spinner. Its entries come first from the
                    // allDataCategory rows of this level, then from the database.
                    mSpinCategoryName.setEnabled(true);
                    mSpinCategoryName.setAlpha(1f);
                    CategoryLevelItems entityCategoryLevel= (CategoryLevelItems) mSpinCategoryLevel.getSelectedItem();
                    // Each matching XML row becomes a CategoryMasterItems entry built from that
                    // row's level, name and base code.
                    for (int i=0;i<=allDataCategory.size()-1;i++){
                        if (allDataCategory.get(i).getCategoryLevel()==entityCategoryLevel.getCategoryLevel()){
                            CategoryMasterItems entityCategoryMaster=new CategoryMasterItems();
                            entityCategoryMaster.setCategoryLevel(allDataCategory.get(i).getCategoryLevel());
                            entityCategoryMaster.setCategoryName(allDataCategory.get(i).getCategoryLevelName());
                            entityCategoryMaster.setCategoryCode(allDataCategory.get(i).getBaseCode());
                            adapterCategoryName.add(entityCategoryMaster);
                        }
                    }
                    // The adapter is attached before the database rows are appended, so those rows
                    // go into the same adapter after the XML ones.
                    mSpinCategoryName.setAdapter(adapterCategoryName);
                    // カテゴリマスタからデータ取得
                    List<CategoryMasterItems> arrCategoryName = DAOCategoryMaster.getCategoryMaster(mContext, getBaseCode(), entityCategoryNum.getCategoryLevel());

                    for (CategoryMasterItems entityCategory : arrCategoryName) {
                        adapterCategoryName.add(entityCategory);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // 未選択時
            }
        });
    }

    /**
     * サーバー日時取得
     */
    private void getTimeServer() {
        // Service URL from shared preferences; an empty value is passed to the request unchanged.
        String urlString = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
        AsyncHttpPostGetTimeServer async = new AsyncHttpPostGetTimeServer(mContext, "GetServerCurrentTime", urlString, null, new MasterDataActivity.AsyncCallback() {
            // 事前処理
            @Override
            public void preExecute() {
                // プログレスダイアログ表示
                showProgress("処理中", "しばらくおまちください");
            }

            // 情報取得後
            @Override
            public void postExecute(File file) {
                // Progress closes before parsing. A null file, a parse error or an empty result
                // leaves both date fields empty, and the date checks then use the device clock.
                dismissProgress();
                String stringTime = "";
                if (file != null) {
                    try {
                        FileInputStream fis = new FileInputStream(file.getPath());
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document dc = db.parse(new InputSource(fis));
                        dc.getDocumentElement().normalize();
                        NodeList nl = dc.getElementsByTagName("GetServerCurrentTimeResponse");
                        for (int i = 0; i < nl.getLength(); i++) {
                            Node n = nl.item(i);
                            if (n.getNodeType() == Node.ELEMENT_NODE) {
                                Element e = (Element) n;
                                // If the response has several such elements, the last one wins.
                                stringTime = getValue("GetServerCurrentTimeResult", e);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (stringTime.length() > 0) {
                        // A server value shaped like yyyy-MM-ddTHH:mm:ss yields its date part
                        // twice: once without separators for file-name checks and once with dashes
                        // for the stock file check.
                        SimpleDateFormat stfOne = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat stfTwo = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        SimpleDateFormat stfThree = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        try {
                            Date dateServerTime = stfOne.parse(stringTime);
                            timeCheckSuspendFile = stfThree.format(dateServerTime);
                            timeShowInventoryScreen = stfTwo.format(dateServerTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // initView runs whether or not the time was obtained, but only from this callback,
                // so the views are built after the request reports back.
                initView();
            }

            @Override
            public void postCancel() {

            }
        });
        async.execute();
    }

    /**
     * データ一時保存ファルの存在チェック
     */
    private void checkSuspendFile() {
        /********************** 必要なデータを抽出 *********************/
        File fileInventoryTemp = new File(mApp.getSaveFileInventory());
        // Temporary save files in the inventory folder are matched by their underscore-separated
        // name parts.
        File[] listFiles = fileInventoryTemp.listFiles();
        boolean isSuspendFileFound = false;
        String message = "";
        String terminalLocation = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        for (int i = 0; i < listFiles.length; i++) {
            String fileName = listFiles[i].getName();
            String[] arrText = fileName.split("_");
            // Fewer than five parts marks a temporary save file, which keeps these apart from the
            // unsent data files checked on OK.
            if (arrText.length < 5) {
                // A file belongs here when part one equals the terminal location and part two the
                // sub-location code. Such names need a third part of at least eight characters,
                // read as yyyyMMdd.
                if ((arrText[0].equals(terminalLocation)) && arrText[1].equals(subLocationCode + "")) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    String now;
                    boolean timeSync = Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false);
                    // The server date is used only when time sync is on in preferences and the
                    // server time was obtained; timeShowInventoryScreen is tested because both
                    // date fields are set together.
                    if (timeSync && timeShowInventoryScreen.length() > 0 ) {
                        now = timeCheckSuspendFile;
                    } else {
                        now = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                    }
                    // Only files saved on another day count as old; a file from today raises no
                    // dialog.
                    if (!now.equals(arrText[2].substring(0, 8))) {
                        isSuspendFileFound = true;
                        // The date in the message comes from the yyyyMMdd part, split at offsets 4
                        // and 6 into year, month and day; with several old files, the last one
                        // listed sets the message.
                        @SuppressLint("DefaultLocale") String saveDay = String.format("%4s年", arrText[2].substring(0, 4));
                        saveDay += String.format("%2s月", arrText[2].substring(4, 6));
                        saveDay += String.format("%2s日", arrText[2].substring(6, 8));
                        message = "古い一時保存データが存在します。" + "\n" + "データを使用しますか？" + "\n" + "保存日付：" + saveDay;
                    }
                }
            }
        }
        if (isSuspendFileFound) {
            // ボタン選択
            String finalMessage = message;
            // Use keeps the files. Discard deletes every matching temporary file, not only the old
            // ones, and then goes on. Both choices lead to showInventoryScreen.
            Util.showCustomAlertDialog(mContext, getString(R.string.msg_interruption), finalMessage, "使用する", view -> showInventoryScreen(),
                    "破棄する", view -> {
                        deleteFileSaveTemp();
                        showInventoryScreen();
                    });
        } else {
            showInventoryScreen();
        }
    }
    /**
     *  データ一時保存ファルの削除
     */

    private void deleteFileSaveTemp() {
        // Uses the same name match as checkSuspendFile but without the date test, so every
        // temporary file of this terminal and sub-location is removed.
        File f = new File(mApp.getSaveFileInventory());
        File[] listFiles =  f.listFiles();
        String terminalLocation = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        for (int i = 0; i < listFiles.length; i++) {
            String fileName = listFiles[i].getName();
            String[] arrText = fileName.split("_");
            if (arrText.length < 5) {
                if ((arrText[0].equals(terminalLocation)) && arrText[1].equals(subLocationCode + "")) {
                        File fIn = new File(listFiles[i].getPath());
                        // A failed delete is silent; the log line is written only on success.
                        if (fIn.delete()) {
                            LogUtil.logOutput(mContext, 2, "webserviceGetInventoryHideItemRecords");
                        }
                }
            }
        }
    }

    /**
     * Decides whether the local logical stock file can be used or a new one must be downloaded,
     * then hands over to getLogicalStockData or getNewLogicalStockData.
     */
    private void showInventoryScreen() {
        // Clearing filePath makes getLogicalStockData read the local stock XML, unless
        // getNewLogicalStockData sets a downloaded path first.
        filePath = "";
        showProgress("処理中", "しばらくおまちください");
        File fi = new File(mApp.getSaveFileMaster() + "/" + "理論在庫.xml");
        if (fi.exists()) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Freshness is judged by calendar day: the file's last-modified date and today, both
            // as yyyy-MM-dd, must be equal, and the time of day is ignored.
            String lastModifiedTheoretical = simpleDateFormat.format(new Date(fi.lastModified()));
            String currentTime;
            boolean timeSync = Util.getBooleanSharedPreferences(mContext, "SECTION_RFID", "KEY_TIME_SYNC", false);
            if (timeSync && timeShowInventoryScreen.length() > 0 ) {
                currentTime = timeShowInventoryScreen;
            } else {
                currentTime =  simpleDateFormat.format(new Date(System.currentTimeMillis()));
            }
            if (lastModifiedTheoretical.equals(currentTime)) {
                getLogicalStockData();
            } else {
                // Progress closes while the dialog waits. The first button reopens it and keeps
                // the old file; the second downloads a new one.
                dismissProgress();
                Util.showCustomAlertDialog(mContext, getString(R.string.title_warn), "理論在庫が最新ではありませんが、\nよろしいですか？", view -> {
                    showProgress("処理中", "しばらくおまちください");
                    // 理論在庫データを取得
                    getLogicalStockData();
                }, view -> getNewLogicalStockData()
                );
            }
        } else {
            // Without a local stock file, the only way forward is a download.
            getNewLogicalStockData();
        }
    }

    /**
     * 理論在庫データを場所毎となし処理
     */
    private void getLogicalStockData() {
        // api call
        String terminalLocation;
        // Terminal location, tenant code and sub-location code together form the request for
        // hidden items.
        terminalLocation = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");

        LogUtil.logOutput(mContext, 2, "webserviceGetInventoryHideItemRecords");
        AsyncHttpPostTaskXML async;
        HashMap<String, String> hashMapParam = new HashMap<>();
        hashMapParam.put("locationCode", terminalLocation);
        hashMapParam.put("tenantCode", Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", ""));
        hashMapParam.put("subLocationCode", subLocationCode);

        String urlString = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
        async = new AsyncHttpPostTaskXML(mContext, "GetInventoryHideItemRecords", urlString, hashMapParam, new AsyncHttpPostTaskXML.AsyncCallback() {
            // 事前処理
            @Override
            public void preExecute() {

            }

            // 情報取得後
            @Override
            public void postExecute(File file) {
                // プログレスダイアログ非表示
                dismissProgress();

                // 非表示アイテム設定
                ArrayList<String> arrHiddenItem = new ArrayList<>();
                // The list is passed on to InventoryActivity; the map gives the read task
                // constant-time lookups of the same item codes.
                HashMap<String, String> hashMapCheckDataHiddenItem = new HashMap<>();
                Element found = null;
                if (file != null) {
                    try {
                        String filePath = file.getPath();
                        FileInputStream fis = new FileInputStream(filePath);

                        // Initialization Of DocumentBuilderFactory And DocumentBuilder
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();

                        // Passing InputSource Instance As A Parameter To Parse Method Of DocumentBuilder Instance
                        Document dc = db.parse(new InputSource(fis));
                        dc.getDocumentElement().normalize();
                        // Only the first Result element is checked. If the response has none,
                        // item(0) returns null, the next call throws into the catch, and the
                        // hidden lists stay empty.
                        Node n = dc.getElementsByTagName("Result").item(0);

                        // レスポンスを読み込む
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            found = (Element) n;
                        }

                        if (found != null) {
                            // Hidden items are read only when ResultCode is the text "true"; any
                            // other value leaves both lists empty, so no item is hidden.
                            if (getValue("ResultCode", found).equals("true")) {
                                NodeList nl = dc.getElementsByTagName("InventoryHideItemItems");

                                for (int i = 0; i < nl.getLength(); i++) {
                                    Node nEpc = nl.item(i);
                                    if (nEpc.getNodeType() == Node.ELEMENT_NODE) {
                                        Element e = (Element) nEpc;
                                        String str = getValue("ItemCode", e);

                                        arrHiddenItem.add(str);
                                        hashMapCheckDataHiddenItem.put(str, str);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // This local filePath is the stock XML's path;
                    // InventoryFilterActivity.this.filePath is the field, and it decides the
                    // branch below.
                    String filePath = mApp.getSaveFileMaster() + "/" + "理論在庫.xml";
                    File fi = new File(filePath);
                    // First case: the local file exists and no download path was set, so the field
                    // is pointed at the local file and the read task parses it. Otherwise the
                    // field is used as it stands.
                    if (fi.exists() && InventoryFilterActivity.this.filePath.isEmpty()) {
                        try {
                            InventoryFilterActivity.this.filePath = fi.getPath();
                            InventoryFilterActivity.AsyncCallback callBack = new InventoryFilterActivity.AsyncCallback() {
                                // 事前処理
                                @Override
                                public void preExecute() {
                                    showProgress("処理中", "しばらくおまちください");
                                }

                                @Override
                                public void postExecute(Boolean result) {
                                    dismissProgress();
                                    // doInBackground returns true in every case, so this branch
                                    // runs whenever the task finishes; the spinner selections are
                                    // read again at this point.
                                    if (result) {
                                        final LocationMasterItems entityLocation =
                                                (LocationMasterItems) mSpinLocationCode.getSelectedItem();
                                        final CategoryMasterItems entityCategory = (CategoryMasterItems)
                                                mSpinCategoryName.getSelectedItem();
                                        final CategoryLevelItems entityCategorySaveLevel = (CategoryLevelItems)
                                                mSpinCategoryLevel.getSelectedItem();

                                        Intent intent = new Intent(InventoryFilterActivity.this, InventoryActivity.class);

                                        // A concrete category sends its name, its level and its
                                        // code. With the MIN_VALUE sentinel, the level name goes
                                        // out as CategoryLevel and the level itself as
                                        // CategoryCode, which is Integer.MIN_VALUE for all levels.
                                        if (entityCategory.getCategoryCode() != Integer.MIN_VALUE) {
                                            intent.putExtra("CategoryLevel",entityCategory.getCategoryName());
                                            intent.putExtra("CategoryNumCode", entityCategorySaveLevel.getCategoryLevel());
                                            intent.putExtra("CategoryCode", entityCategory.getCategoryCode());

                                        }else {
                                            intent.putExtra("CategoryLevel", entityCategorySaveLevel.getCategoryLevelName());
                                            intent.putExtra("CategoryCode", entityCategorySaveLevel.getCategoryLevel());

                                        }
                                        intent.putExtra("CategoryLocation", entityLocation.getLocationName());
                                        intent.putExtra("CategoryCodeLocation", entityLocation.getLocationCode());
                                        // The hidden list goes along as well, although the read
                                        // task has already left those items out of the filtered
                                        // list.
                                        intent.putStringArrayListExtra("arrHiddenItem", arrHiddenItem);
                                        intent.putExtra("SubLocationCode", subLocationCode);

                                        // Request code 1001; onActivityResult closes this screen
                                        // when the returned result code is 1001.
                                        startActivityForResult(intent, 1001);
                                        LogUtil.logOutput(mContext, 2, "Received intent data locationCode=" + entityLocation.getLocationCode());

                                        LogUtil.logOutput(mContext, 2, "棚卸データ選択画面へ遷移");
                                    }
                                }

                                @Override
                                public void postCancel() {
                                }
                            };
                            AsyncReadInventoryDataTask asyncReadInventoryDataTask = new AsyncReadInventoryDataTask(mContext, "Read Data File Inventory", hashMapCheckDataHiddenItem, callBack);
                            asyncReadInventoryDataTask.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Second case: the field holds a downloaded path from
                        // getNewLogicalStockData, or no local stock file exists.
                        String filePathInventory = InventoryFilterActivity.this.filePath;
                        // When the path names an existing file, the same read task runs on it;
                        // otherwise InventoryActivity opens without any stock rows.
                        if (new File(filePathInventory).exists()) {
                            InventoryFilterActivity.AsyncCallback callBack = new InventoryFilterActivity.AsyncCallback() {
                                @Override
                                public void preExecute() {
                                    showProgress("処理中", "しばらくおまちください");
                                }

                                @Override
                                public void postExecute(Boolean result) {
                                    dismissProgress();
                                    if (result) {
                                        final LocationMasterItems entityLocation =
                                                (LocationMasterItems) mSpinLocationCode.getSelectedItem();
                                        final CategoryMasterItems entityCategory = (CategoryMasterItems)
                                                mSpinCategoryName.getSelectedItem();
                                        final CategoryLevelItems entityCategorySaveLevel = (CategoryLevelItems)
                                                mSpinCategoryLevel.getSelectedItem();

                                        Intent intent = new Intent(InventoryFilterActivity.this, InventoryActivity.class);

                                        if (entityCategory.getCategoryCode() != Integer.MIN_VALUE) {
                                            intent.putExtra("CategoryLevel",entityCategory.getCategoryName());
                                            intent.putExtra("CategoryNumCode", entityCategorySaveLevel.getCategoryLevel());
                                            intent.putExtra("CategoryCode", entityCategory.getCategoryCode());
                                        }else {
                                            intent.putExtra("CategoryLevel", entityCategorySaveLevel.getCategoryLevelName());
                                            intent.putExtra("CategoryCode", entityCategorySaveLevel.getCategoryLevel());
                                        }
                                        intent.putExtra("CategoryLocation", entityLocation.getLocationName());
                                        intent.putExtra("CategoryCodeLocation", entityLocation.getLocationCode());
                                        intent.putStringArrayListExtra("arrHiddenItem", arrHiddenItem);
                                        intent.putExtra("SubLocationCode", subLocationCode);

                                        startActivityForResult(intent, 1001);
                                        LogUtil.logOutput(mContext, 2, "Received intent data locationCode=" + entityLocation.getLocationCode());
                                        LogUtil.logOutput(mContext, 2, "棚卸データ選択画面へ遷移");

                                    }
                                }

                                @Override
                                public void postCancel() {

                                }
                            };
                            AsyncReadInventoryDataTask asyncReadInventoryDataTask = new AsyncReadInventoryDataTask(mContext, "Read Data File Inventory", hashMapCheckDataHiddenItem, callBack);
                            asyncReadInventoryDataTask.execute();
                        } else {
                            // No stock file to read: the filtered list is set to empty before
                            // InventoryActivity opens.
                            final LocationMasterItems entityLocation =
                                    (LocationMasterItems) mSpinLocationCode.getSelectedItem();
                            final CategoryMasterItems entityCategory = (CategoryMasterItems)
                                    mSpinCategoryName.getSelectedItem();
                            final CategoryLevelItems entityCategorySaveLevel = (CategoryLevelItems)
                                    mSpinCategoryLevel.getSelectedItem();

                            Intent intent = new Intent(InventoryFilterActivity.this,
                                    InventoryActivity.class);

                            if (entityCategory.getCategoryCode() != Integer.MIN_VALUE) {
                                intent.putExtra("CategoryLevel",entityCategory.getCategoryName());
                                intent.putExtra("CategoryNumCode", entityCategorySaveLevel.getCategoryLevel());
                                intent.putExtra("CategoryCode", entityCategory.getCategoryCode());

                            }else {
                                intent.putExtra("CategoryLevel", entityCategorySaveLevel.getCategoryLevelName());
                                intent.putExtra("CategoryCode", entityCategorySaveLevel.getCategoryLevel());

                            }

                            intent.putExtra("CategoryLocation", entityLocation.getLocationName());
                            intent.putExtra("CategoryCodeLocation", entityLocation.getLocationCode());
                            intent.putStringArrayListExtra("arrHiddenItem", arrHiddenItem);
                            intent.putExtra("SubLocationCode", subLocationCode);
                            mApp.setInventoryDataListFillter(new ArrayList<>());
                            startActivityForResult(intent, 1001);
                            LogUtil.logOutput(mContext, 2, "Received intent data locationCode=" + entityLocation.getLocationCode());
                            LogUtil.logOutput(mContext, 2, "棚卸データ選択画面へ遷移");
                        }
                    }
                } else {
                    // 受信失敗
                    LogUtil.logOutput(mContext, 2, "非表示アイテムの受信に失敗しました。");
                    // Runs when the hidden-item request returned no file. After the user confirms,
                    // the local stock XML is filtered right here in the click handler with the
                    // same rules as the read task; arrHiddenItem is empty on this path, so no item
                    // is hidden.
                    Util.showCustomAlertDialog(mContext, "",
                            "非表示アイテムの受信に失敗しました。", view -> {
                                File fi = new File(mApp.getSaveFileMaster() + "/" + "理論在庫.xml");
                                if (fi.exists()) {
                                    try {
                                        FileInputStream fis = new FileInputStream(fi.getPath());
                                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                        DocumentBuilder db = dbf.newDocumentBuilder();
                                        Document dc = db.parse(new InputSource(fis));
                                        dc.getDocumentElement().normalize();
                                        NodeList nl = dc.getElementsByTagName("LogicalStockItems");
                                        final LocationMasterItems entityLocation =
                                                (LocationMasterItems) mSpinLocationCode.getSelectedItem();

                                        ArrayList<InventoryData> arrListData = new ArrayList<>();
                                        CategoryMasterItems entityCategory = (CategoryMasterItems)
                                                mSpinCategoryName.getSelectedItem();
                                        final CategoryLevelItems entityCategorySaveLevel = (CategoryLevelItems)
                                                mSpinCategoryLevel.getSelectedItem();

                                        for (int i = 0; i < nl.getLength(); i++) {
                                            Node n = nl.item(i);
                                            if (n.getNodeType() == Node.ELEMENT_NODE) {
                                                Element e = (Element) n;
                                                boolean allowInsertItem = true;
                                                for (String itemStr : arrHiddenItem) {
                                                    if (itemStr.equals(getValue("ItemCode", e))) {
                                                        allowInsertItem = false;
                                                        break;
                                                    }
                                                }
                                                // The level is passed only with a concrete category;
                                                // with the sentinel it stays Integer.MIN_VALUE.
                                                int categoryLevel = Integer.MIN_VALUE;
                                                if (entityCategory.getCategoryCode() != Integer.MIN_VALUE) {
                                                    categoryLevel = entityCategorySaveLevel.getCategoryLevel();
                                                }
                                                // Rows for which
                                                // notMatchCategoryCodeFromItemMasterWhere returns
                                                // false are kept, and all others are skipped.
                                                if (!DAOMasterUpdate.notMatchCategoryCodeFromItemMasterWhere(InventoryFilterActivity.this, getValue("ItemCode", e), entityCategory.getCategoryCode() + "", categoryLevel)) {
                                                    if (!allowInsertItem) continue;

                                                    // With all locations ("-1"), rows of one item are
                                                    // merged by summing LogicalStockCount: an item
                                                    // listed with 3 at one sub-location and 5 at another
                                                    // ends as one entry with 8. A linear search finds
                                                    // the earlier entry.
                                                    if (subLocationCode.equals("-1")) {
                                                        boolean isNotContains = true;
                                                        int j;
                                                        for (j = 0; j <= arrListData.size() - 1; j++) {
                                                            if (arrListData.get(j).getItemCode().equals(getValue("ItemCode", e))) {
                                                                isNotContains = false;
                                                                break;
                                                            }
                                                        }
                                                        if (!isNotContains) {
                                                            int qty = arrListData.get(j).getLogicalStockCount() + Integer.parseInt(getValue("LogicalStockCount", e));
                                                            arrListData.get(j).setLogicalStockCount(qty);
                                                            mApp.getInventoryDataListTheoretical().put(
                                                                    arrListData.get(j).getItemCode(),
                                                                    arrListData.get(j));
                                                        } else {
                                                            // create an instance of data class

                                                            final InventoryData dataItem = new InventoryData();
                                                            getManageCode(mContext, getValue("ItemCode", e), dataItem);
                                                            dataItem.itemCode = getValue("ItemCode", e);

                                                            dataItem.epcItemsList = new ArrayList<>();
                                                            dataItem.readCount = 0;
                                                            dataItem.logicalStockCount = Integer.parseInt(getValue("LogicalStockCount", e));
                                                            arrListData.add(dataItem);
                                                            mApp.getInventoryDataListTheoretical().put(dataItem.itemCode, dataItem);

                                                        }

                                                    } else {
                                                        // With one sub-location, only rows whose
                                                        // SubLocationCode equals the selection are kept,
                                                        // each as its own entry.
                                                        if (getValue("SubLocationCode", e).equals(subLocationCode)) {
                                                            // create an instance of data class
                                                            final InventoryData dataItem = new InventoryData();
                                                            getManageCode(mContext, getValue("ItemCode", e), dataItem);
                                                            dataItem.itemCode = getValue("ItemCode", e);
                                                            dataItem.epcItemsList = new ArrayList<>();
                                                            dataItem.readCount = 0;
                                                            dataItem.logicalStockCount = Integer.parseInt(getValue("LogicalStockCount", e));
                                                            arrListData.add(dataItem);
                                                            // The map key is the item code, so with two rows of
                                                            // one item the map keeps the later entry while the
                                                            // list keeps both.
                                                            mApp.getInventoryDataListTheoretical().put(dataItem.itemCode, dataItem);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        Intent intent = new Intent(InventoryFilterActivity.this,
                                                InventoryActivity.class);
                                        intent.putExtra("CategoryLocation", entityLocation.getLocationName());
                                        intent.putExtra("CategoryCodeLocation", entityLocation.getLocationCode());
                                        if (entityCategory.getCategoryCode() != Integer.MIN_VALUE) {
                                            intent.putExtra("CategoryLevel",entityCategory.getCategoryName());
                                            intent.putExtra("CategoryNumCode", entityCategorySaveLevel.getCategoryLevel());
                                            intent.putExtra("CategoryCode", entityCategory.getCategoryCode());

                                        }else {
                                            intent.putExtra("CategoryLevel", entityCategorySaveLevel.getCategoryLevelName());
                                            intent.putExtra("CategoryCode", entityCategorySaveLevel.getCategoryLevel());

                                        }
                                        intent.putStringArrayListExtra("arrHiddenItem", arrHiddenItem);
                                        // On this path the sub-location extra is set under both
                                        // spellings of its key.
                                        intent.putExtra("subLocationCode", subLocationCode);
                                        intent.putExtra("SubLocationCode", subLocationCode);
                                        // Here the filtered list is set directly instead of by the
                                        // read task.
                                        mApp.setInventoryDataListFillter(arrListData);
                                        startActivityForResult(intent, 1001);
                                        LogUtil.logOutput(mContext, 2, "Received intent data locationCode=" + entityLocation.getLocationCode());
                                        LogUtil.logOutput(mContext, 2, "棚卸データ選択画面へ遷移");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }, null
                    );
                }
            }

            @Override
            public void postCancel() {
            }
        });
        async.execute();
    }

    /**
     * Downloads the per-location logical stock, then continues with getLogicalStockData on the
     * downloaded file.
     */
    private void getNewLogicalStockData() {
        String terminalLocation = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");

        // Without a terminal location or a tenant code in preferences, nothing is requested: the
        // caller's progress dialog closes and a message tells the user what to set.
        if (terminalLocation.equals("")) {
            dismissProgress();
            final String message = getString(R.string.msg_select_location_please);
            LogUtil.logOutput(mContext, 2, message);
            // メッセージ表示
            Util.showCustomAlertDialog(mContext, "", message, view -> {
                    }, null
            );
            return;
        }
        String tenantCode = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", "");
        if (tenantCode.equals("")) {
            dismissProgress();
            final String message = getString(R.string.msg_select_tenant_code_please);
            LogUtil.logOutput(mContext, 2, message);
            // メッセージ表示
            Util.showCustomAlertDialog(mContext, "", message, view -> {
                    }, null
            );
            return;
        }
        String urlString = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_SERVICE_URL", "");
        AsyncHttpPostTaskXML async;
        HashMap<String, String> hashMapParam = new HashMap<>();
        hashMapParam.put("locationCode", terminalLocation);
        hashMapParam.put("tenantCode", Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TENANT_CODE", ""));
        hashMapParam.put("subLocationCode", subLocationCode);

        async = new AsyncHttpPostTaskXML(mContext, "GetApartPlaceLogicalStockRecords", urlString, hashMapParam, new AsyncHttpPostTaskXML.AsyncCallback() {
            // 事前処理
            @Override
            public void preExecute() {
                showProgress(getString(R.string.msg_processing), getString(R.string.msg_please_wait));
            }

            // 情報取得後
            @Override
            public void postExecute(File file) {
                // Storing the downloaded path in the field before calling getLogicalStockData
                // makes that method read this file rather than the local stock XML. Progress stays
                // open until its callback closes it.
                if (file != null) {
                    String filePath = file.getPath();
                    InventoryFilterActivity.this.filePath = filePath;
                    getLogicalStockData();
                } else {
                    // プログレスダイアログ非表示
                    dismissProgress();
                    // A null file means the download failed; the user gets an error and stays on
                    // this screen.
                    final String message = getString(R.string.msg_logicstockerror);
                    LogUtil.logOutput(mContext, 2, message);

                    // エラーメッセージ表示
                    Util.showCustomAlertDialog(mContext, "", message, view -> {
                    }, null);

                }
            }

            @Override
            public void postCancel() {

            }
        });
        async.execute();
    }
    /**
     * Callback contract of AsyncReadInventoryDataTask: preExecute runs before the background work,
     * postExecute gets its result, and postCancel runs when the task is cancelled.
     */
    public interface AsyncCallback {
        void preExecute();
        void postExecute(Boolean result);
        void postCancel();
    }
    /**
     * An inner class, so doInBackground reads the outer fields filePath and subLocationCode, the
     * spinners and mApp directly; only the hidden-item map comes in through the constructor. It
     * writes its rows into the application's filtered list instead of returning them.
     */
    public class AsyncReadInventoryDataTask extends AsyncTask<Void, Void, Boolean> {

        private final Context mContext;
        private final String mProcName;            // 処理名（ログ用）
        private final AsyncCallback mCallback;
        /**
         * Item codes to leave out; only the keys are looked up, and the values repeat them.
         */
        final HashMap<String, String> hashMapCheckDataHiddenItem;

        public AsyncReadInventoryDataTask(Context context, String procName, HashMap<String, String> hashMapCheckDataHiddenItem, AsyncCallback callback) {
            mContext = context;
            mCallback = callback;
            mProcName = procName;
            this.hashMapCheckDataHiddenItem = hashMapCheckDataHiddenItem;
        }

        @Override
        protected void onPreExecute() {
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onPreExecute start");
            if (mCallback != null) {
                mCallback.preExecute();
            }
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onPreExecute end");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] doInBackground start");
            // Rows collected here are stored into the application's filtered list after the loop,
            // even if parsing stops early.
            final ArrayList<InventoryData> arrListData = new ArrayList<>();
            try {
                File file = new File(filePath);
                FileInputStream fis = new FileInputStream(file.getPath());
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dc = db.parse(new InputSource(fis));
                dc.getDocumentElement().normalize();
                NodeList nl = dc.getElementsByTagName("LogicalStockItems");
                // Item codes already added, kept in a HashMap so that, with all locations, a
                // repeat row can be told apart from an item's first row.
                HashMap<String,String> arrDataList = new HashMap<>();
                final CategoryMasterItems entityCategory = (CategoryMasterItems)
                        mSpinCategoryName.getSelectedItem();
                final CategoryLevelItems entityCategorySaveLevel = (CategoryLevelItems)
                        mSpinCategoryLevel.getSelectedItem();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {

                        Element e = (Element) n;
                        boolean allowInsertItem = true;
                        String matchItem = getValue("ItemCode", e);
                        // A hidden item is only flagged here; it is skipped once it passes the
                        // category filter, so either way it is not added.
                        if (hashMapCheckDataHiddenItem.containsKey(matchItem)) {
                            allowInsertItem = false;
                        }

                        int categoryLevel = Integer.MIN_VALUE;
                        if (entityCategory.getCategoryCode() != Integer.MIN_VALUE) {
                            categoryLevel = entityCategorySaveLevel.getCategoryLevel();
                        }
                        // Same category filter as the dialog path: items for which
                        // notMatchCategoryCodeFromItemMasterWhere returns false are kept.
                        if (!DAOMasterUpdate.notMatchCategoryCodeFromItemMasterWhere(InventoryFilterActivity.this, getValue("ItemCode", e), entityCategory.getCategoryCode() + "", categoryLevel)) {
                            if (!allowInsertItem) continue;

                            if (subLocationCode.equals("-1")) {
                                boolean isContains = false;
                                String dataCheckItemCode = getValue("ItemCode", e);
                                if(!arrDataList.containsKey(dataCheckItemCode)){
                                    arrDataList.put(dataCheckItemCode,dataCheckItemCode);
                                }else {
                                    isContains = true;
                                }
                                // A repeat adds its LogicalStockCount to the earlier entry, found
                                // by a linear search: rows of 3 and 5 for one item leave one entry
                                // of 8. QTY is computed for each scanned entry but stored only for
                                // the match.
                                if (isContains) {
                                    int j;
                                    for (j=0;j <=arrListData.size()-1;j++) {
                                        int QTY = arrListData.get(j).getLogicalStockCount() + Integer.parseInt(getValue("LogicalStockCount", e));
                                        if (arrListData.get(j).getItemCode().equals(getValue("ItemCode", e))){
                                            arrListData.get(j).setLogicalStockCount(QTY);
                                            mApp.getInventoryDataListTheoretical().put(
                                                    arrListData.get(j).getItemCode(),
                                                    arrListData.get(j));
                                            break;

                                        }

                                    }

                                } else {
                                    // create an instance of data class

                                    final InventoryData dataItem = new InventoryData();
                                    getManageCode(mContext, getValue("ItemCode", e),dataItem);
                                    dataItem.itemCode = getValue("ItemCode", e);
                                    dataItem.epcItemsList = new ArrayList<>();
                                    dataItem.readCount = 0;
                                    dataItem.logicalStockCount = Integer.parseInt(getValue("LogicalStockCount", e));
                                    arrListData.add(dataItem);
                                    mApp.getInventoryDataListTheoretical().put(dataItem.itemCode, dataItem);

                                }

                            } else {
                                // With one sub-location, only its rows are kept; on this path the
                                // manageCode and itemName set by getManageCode are then replaced
                                // by values from DAOMasterUpdate.
                                if (getValue("SubLocationCode", e).equals(subLocationCode)) {
                                    // create an instance of data class
                                    final InventoryData dataItem = new InventoryData();
                                    getManageCode(mContext, getValue("ItemCode", e),dataItem);

                                    dataItem.itemCode = getValue("ItemCode", e);
                                    dataItem.manageCode = DAOMasterUpdate.getManageCode(InventoryFilterActivity.this, getValue("ItemCode", e));
                                    dataItem.epcItemsList = new ArrayList<>();
                                    dataItem.readCount = 0;
                                    dataItem.logicalStockCount = Integer.parseInt(getValue("LogicalStockCount", e));
                                    dataItem.itemName = DAOMasterUpdate.getItemName(InventoryFilterActivity.this, getValue("ItemCode", e));
                                    arrListData.add(dataItem);
                                    mApp.getInventoryDataListTheoretical().put(dataItem.itemCode, dataItem);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the catch too, so a parse failure still stores the rows read so far,
            // possibly none, and true is returned in every case.
            mApp.setInventoryDataListFillter(arrListData);
            return true;
        }

        @Override
        protected void onCancelled() {
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onCancelled start");
            // postCancel and the base onCancelled both run only when a callback was given.
            if (mCallback != null) {
                mCallback.postCancel();
                super.onCancelled();
            }
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onCancelled end");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onPostExecute start");
            if (mCallback != null) {
                // AsyncTask calls this on the main thread, so the callback can touch views and
                // start activities.
                mCallback.postExecute(result);
            }
            LogUtil.logOutput(mContext, 2, "[" + mProcName + "] onPostExecute end");
        }
    }
    /**
     * Fills manageCode and itemName of dataItem from TB_ITEM_MASTER by item code. The fallback
     * manage code is "JAN: " plus the item code, so item 4901234567890 gives "JAN: 4901234567890".
     * The fallback applies when no row matches, when the column is null, or when it holds the text
     * NULL in any case; an item name of NULL becomes empty. Any exception sets both fallbacks, and
     * the cursor and helper are closed in finally.
     */
    private void getManageCode(Context mContext,String itemCode,InventoryData dataItem) {
        String manageCode = "JAN: " + itemCode;
        String itemName = "";
        DBHelper hlp = null;
        Cursor c = null;
        String qry;
        try {
            hlp = new DBHelper(mContext);
            qry = "select  ManageCode, ItemName from TB_ITEM_MASTER where ItemCode = ?";
            // The item code is bound as a query parameter, and only the first row is read.
            c = hlp.db.rawQuery(qry, new String[]{itemCode});
            if (c.moveToFirst()) {
                manageCode = c.getString(c.getColumnIndexOrThrow("ManageCode"));
                itemName = c.getString(c.getColumnIndexOrThrow("ItemName"));
                c.moveToNext();
                if (manageCode == null){
                    manageCode = "JAN: " + itemCode;
                }
            }
            if (manageCode.equalsIgnoreCase("NULL")){
                manageCode = "JAN: " + itemCode;
            }
            if(itemName.equalsIgnoreCase("NULL")){
                itemName ="";
            }
            dataItem.setItemName(itemName);
            dataItem.setManageCode(manageCode);
        } catch (Exception e) {
            manageCode = "JAN: " + itemCode;
            itemName ="";
            dataItem.setItemName(itemName);
            dataItem.setManageCode(manageCode);
        }finally {
            if (c != null) {
                c.close();
            }
            if (hlp != null) {
                hlp.cleanup();
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, whatever the request code: InventoryActivity finishing
        // with 1001 closes this screen too.
        if (resultCode == 1001) {
            finish();
        }
    }
}
