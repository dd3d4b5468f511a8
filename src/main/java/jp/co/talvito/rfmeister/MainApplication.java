/*
 * Holds process-wide state shared by the app's screens: folder paths for logs, settings, master
 * data and saved inventory data, plus the in-memory lists, hash tables and read counters used by
 * read, inventory, shipping and arrival work. The path strings are composed once in onCreate from
 * a base folder chosen by Android version. Every other field is filled and read only through its
 * getter and setter pair, so each replaceable list or table stays null until some caller stores
 * one. Getters hand back the stored reference itself, so a caller that changes a returned
 * collection changes the shared one.
 */
package jp.co.talvito.rfmeister;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.co.talvito.rfmeister.data.ArrivalDataItems;
import jp.co.talvito.rfmeister.data.InventoryData;
import jp.co.talvito.rfmeister.data.ItemMasterItems;
import jp.co.talvito.rfmeister.data.ShipmentShijiItems;

/********************************
 * Application クラス(共通領域として使用する）
 **************************************/
public class MainApplication extends Application {
    /**
     * The list and table fields below start as null and are replaced wholesale by their setters,
     * so callers must check for null before anything has been stored.
     */
    private List<ItemMasterItems> mSearchItemMasterList =  null ;//発注データ
    private List<ItemMasterItems> mSearchItemListRead =  null ;//リードデータ
    private List<InventoryData> mInventoryDataList =  null ;//在庫データ
    private List<InventoryData> mSimpleInventoryDataList =  null ;//棚卸簡易データ
    /**
     * volatile makes a value written on one thread, such as a reader callback, visible to the UI
     * thread without locking; a caller that increments it through get and set must do its own
     * locking if several threads update it.
     */
    private volatile int mTotalInventoryReadCount = 0 ;//総在庫読み込み数
    /**
     * Raw Hashtable with no type arguments, so the compiler checks neither key nor value type and
     * callers cast what they read back.
     */
    private volatile Hashtable mInventoryEpcHash=null;//在庫データ一覧のEpc
    /**
     * Hashtable methods are synchronized per call, so single get and put calls from different
     * threads keep the table consistent, but a check-then-put sequence still needs outside
     * locking.
     */
    private volatile Hashtable<String, InventoryData> mInventoryDataHash =  null ;//在庫データ一覧のEpc,Data

    /**
     * This table and the next share key and value types, so only the setter a caller uses decides
     * which of the two it fills.
     */
    private volatile Hashtable<String, InventoryData> mInventorySimpleDataHash =  null ;//簡易在庫データ一覧のEpc,Data
    private volatile Hashtable<String, InventoryData> mInventorySimpleDataReadHash =  null ;//簡易在庫データ一覧のEpc,Data

    /**
     * Both counters are plain volatile ints with no bounds, and nothing in this class resets them,
     * so a caller must set them back to 0 between sessions.
     */
    private volatile int mTotalBaseReadCount = 0 ;//総読み込み数(繰り返し動作回数を含む)
    private volatile int mReadCount = 0 ;//１回に読み込んだ数(繰り返し動作回数を含まない)

//出荷指令
    private volatile Hashtable mShippingEpcHash=null;//出荷指令データ一覧、存在判断にEpcを使用する

    private volatile Hashtable<String, ShipmentShijiItems> mShipmentDataHash =  null ;//出荷指令データ一覧
    private volatile Hashtable<String, ArrivalDataItems> mArrivalDataHash =  null ;//入荷データ一覧

    /**
     * The filter list is replaced through its setter, while the book-stock table next to it is
     * final and has no setter.
     */
    private ArrayList<InventoryData> mInventoryDataListFillter = null ;//在庫データ一覧フィルター用
    /**
     * Created once with the Application and never replaced, so every caller of
     * getInventoryDataListTheoretical works on the same table and must clear or fill it in place.
     */
    private final Hashtable<String, InventoryData> mInventoryDataListTheoretical = new Hashtable<String, InventoryData>();//帳簿在庫データ一覧

    private ArrayList<InventoryData> mSimpleInventoryDataListFillter = null ;//簡易在庫データ一覧フィルター用
    private final Hashtable<String, InventoryData> mSimpleInventoryDataListTheoretical = new Hashtable<String, InventoryData>();//帳簿在庫データ一覧を保持

//簡易棚卸のリードデータを保持
    private volatile Hashtable mSimpleInventoryEpcHash=null;//簡易棚卸データ一覧のEpc
    private volatile Hashtable<String, InventoryData> mSimpleInventoryDataHash =  null ;//在庫データ一覧のEpc,Data　リードデータ一覧を保持

    /**
     * Returns the stored list itself, not a copy; null until setInventoryDataListFillter is
     * called.
     */
    public ArrayList<InventoryData> getInventoryDataListFillter() {
        return mInventoryDataListFillter;
    }

    public void setInventoryDataListFillter(ArrayList<InventoryData> InventoryDataListFillter) {
        this.mInventoryDataListFillter = InventoryDataListFillter;
    }

    public Hashtable<String, InventoryData> getInventoryDataListTheoretical() {
        return mInventoryDataListTheoretical;
    }

    // 共有クラス変数のカプセル化
    private String dataPath;
    /**
     * All path fields are null until onCreate fills them, and each one is appBaseFolder with a
     * fixed subfolder name appended.
     */
    private String appBaseFolder; // アプリのベースフォルダーパス
    // タブレット動作ログ関連パス　-------------------------------------------------00
    private String logPath; // RFMeister/Log
    private String unsentLogPath; // RFMeister/Log/unsent
    private String sentLogPath; // RFMeister/Log/sent
    // タブレット設定ファイル -------------------------------------------------01
    private String settingPath; //RFMeister/Setting
    // 受信マスタデータ保存ファイル名　-------------------------------------------------02
    private String saveFileMaster;
    // 在庫棚卸BC^データ保存フォルダ　-------------------------------------------------03
    private String saveFileInventoryBC;
    // 在庫リード^データ保存フォルダ　-------------------------------------------------04
    private String saveFileReading;
    // 在庫リード＆棚卸データ保存フォルダ　-------------------------------------------------05
    private String saveFileInventory;
    // 在庫簡易棚卸（指定）データ保存フォルダ　-------------------------------------------------06
    private String saveFileSimpleInventory;
    // 在庫簡易棚卸（読み取）データ保存フォルダ　-------------------------------------------------06
    private String saveFileSimpleInventoryRead;

    /**
     * Within this class only onCreate calls these setters; a later call changes the path for every
     * screen that reads it afterwards.
     */
    public String getAppBaseFolder() {return appBaseFolder;} //アプリベースフォルダーの取得
    public void setAppBaseFolder(String appBaseFolder) {
        this.appBaseFolder = appBaseFolder;
    } //アプリのベースフォルダーを保存
    public String getDataPath() { return dataPath; } //Dataのパスを取得
    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    } //Dataのパスを保存
    public String getLogPath() { return logPath; } //Logパスを取得
    public void setLogPath(String logPath) { this.logPath = logPath;} //Logパスを保存
    public String getUnsentLogPath() { return unsentLogPath; } //未送信Logパスを取得
    public void setUnsentLogPath(String unsentLogPath) { this.unsentLogPath =unsentLogPath; } //未送信Logパスを保存
    public String getSentLogPath() { return sentLogPath; } //送信済Logパスを取得
    public void setSentLogPath(String sentLogPath) { this.sentLogPath = sentLogPath; } //送信済Logパスを保存
    public String getSettingPath() { return settingPath; } //Settingパスを取得
    public void setSettingPath(String settingPath) {this.settingPath = settingPath; } //Settingパスを保存
    public String getSaveFileMaster() { return saveFileMaster; } //Masterパスを取得
    public void setSaveFileMaster(String saveFileMaster) { this.saveFileMaster = saveFileMaster; } //Masterパスを保存
    public String getSaveFileInventoryBC() { return saveFileInventoryBC; } //InventoryBCパスを取得
    public void setSaveFileInventoryBC(String saveFileInventoryBC) { this.saveFileInventoryBC = saveFileInventoryBC; } //InventoryBCパスを保存
    public String getSaveFileReading() { return saveFileReading; } //Readingパスを取得
    public void setSaveFileReading(String saveFileReading) { this.saveFileReading = saveFileReading; } //Readingパスを保存
    public String getSaveFileInventory() { return saveFileInventory; } //Inventoryの取得
    public void setSaveFileInventory(String saveFileInventory) { this.saveFileInventory = saveFileInventory; } //Inventoryパスを保存
    public String getSaveFileSimpleInventory() { return saveFileSimpleInventory; } //SimpleInventoryパスを取得
    public void setSaveFileSimpleInventory(String saveFileSimpleInventory) { this.saveFileSimpleInventory = saveFileSimpleInventory; } //SimpleInventoryパスを保存
    public String getSaveFileSimpleInventoryRead() { return saveFileSimpleInventoryRead; } //SimpleInventoryReadパスを取得
    public void setSaveFileSimpleInventoryRead(String saveFileSimpleInventoryRead) { this.saveFileSimpleInventoryRead = saveFileSimpleInventoryRead; } //SimpleInventoryReadパスを保存

    public List<ItemMasterItems> getSearchItemMasterList() {
        return mSearchItemMasterList;
    }

    public void setSearchItemMasterList(List<ItemMasterItems> searchItemList) {
        this.mSearchItemMasterList = searchItemList;
    }

    public List<ItemMasterItems> getSearchItemListRead() {
        return mSearchItemListRead;
    }

    public void setSearchItemListRead(List<ItemMasterItems> searchItemListRead) {
        this.mSearchItemListRead = searchItemListRead;
    }
    /**
     * The counter accessors read and write the volatile fields directly with no clamping, so a
     * negative or overflowed value is stored as given.
     */
    public int getTotalInventoryReadCount() {
        return mTotalInventoryReadCount;
    }

    public void setTotalInventoryReadCount(int totalInventoryReadCount) {
        this.mTotalInventoryReadCount = totalInventoryReadCount;
    }

    public Hashtable getInventoryEpcHash() {
        return mInventoryEpcHash;
    }

    public void setInventoryEpcHash(Hashtable inventoryEpcHash) {
        this.mInventoryEpcHash = inventoryEpcHash;
    }

    public Hashtable getShippingEpcHash() {
        return mShippingEpcHash;
    }

    public void setShippingEpcHash(Hashtable shippingEpcHash) {
        this.mShippingEpcHash = shippingEpcHash;
    }

    public Hashtable<String, ArrivalDataItems> getArrivalDataHash() {
        return mArrivalDataHash;
    }

    public void setArrivalDataHash(Hashtable<String, ArrivalDataItems> mArrivalDataHash) {
        this.mArrivalDataHash = mArrivalDataHash;
    }

    public Hashtable<String, ShipmentShijiItems> getmShipmentDataHash() {
        return mShipmentDataHash;
    }

    public void setmShipmentDataHash(Hashtable<String, ShipmentShijiItems> mShipmentDataHash) {
        this.mShipmentDataHash = mShipmentDataHash;
    }

    public Hashtable<String, InventoryData> getInventoryDataHash() {
        return mInventoryDataHash;
    }

    public void setInventoryDataHash(Hashtable<String, InventoryData> inventoryDataHash) {
        this.mInventoryDataHash = inventoryDataHash;
    }

    public Hashtable<String, InventoryData> getInventorySimpleDataHash() {
        return mInventorySimpleDataHash;
    }

    public void setInventorySimpleDataHash(Hashtable<String, InventoryData> inventorySimpleDataHash) {
        this.mInventorySimpleDataHash = inventorySimpleDataHash;
    }

    public Hashtable<String, InventoryData> getInventorySimpleDataReadHash() {
        return mInventorySimpleDataReadHash;
    }

    public void setInventorySimpleDataReadHash(Hashtable<String, InventoryData> inventorySimpleDataReadHash) {
        this.mInventorySimpleDataReadHash = inventorySimpleDataReadHash;
    }

    public List<InventoryData> getInventoryDataList() {
        return mInventoryDataList;
    }

    public void setInventoryDataList(List<InventoryData> inventoryDataList) {
        this.mInventoryDataList = inventoryDataList;
    }

    public int getTotalBaseReadCount() {
        return mTotalBaseReadCount;
    }

    public void setTotalBaseReadCount(int totalBaseReadCount) {
        this.mTotalBaseReadCount = totalBaseReadCount;
    }

    public int getReadCount() {
        return mReadCount;
    }

    public void setReadCount(int readCount) {
        this.mReadCount = readCount;
    }

    /**
     *       アプリケーションクラス作成時の処理
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Build.VERSION_CODES.R is API level 30. From that level on, the base folder sits in the
        // app-specific external files directory from getExternalFilesDir(null); on older releases
        // it sits under the shared external storage root. Either way /TEC/RFMeister is appended,
        // giving ROOT/TEC/RFMeister.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setAppBaseFolder(getExternalFilesDir(null) + "/TEC/RFMeister");
        } else {
            setAppBaseFolder(Environment.getExternalStorageDirectory().getPath() + "/TEC/RFMeister");
        }
        // タブレット動作ログ関連パス　-------------------------------------------------00
        setLogPath(getAppBaseFolder() + "/Log"); // RFMeister/Log
        // Every path below is built from getAppBaseFolder, so the base folder must be set first.
        // The unsent and sent folders nest under Log, for example BASE/Log/unsent and
        // BASE/Log/sent. Only strings are built here; no directory is created.
        setUnsentLogPath(getAppBaseFolder() + "/Log/unsent"); // RFMeister/Log/unsent
        setSentLogPath(getAppBaseFolder() + "/Log/sent"); // RFMeister/Log/sent
        // アプリシステム運用データ関連パス　------------------------------------------------01
        setDataPath(getAppBaseFolder() + "/Data"); // RFMeister/Data/
        // タブレット設定ファイル -------------------------------------------------02
        setSettingPath(getAppBaseFolder() + "/Setting"); //RFMeister/Setting
        // 受信マスタデータ保存ファイル名　-------------------------------------------------03
        setSaveFileMaster(getAppBaseFolder() + "/Master");
        // 在庫棚卸BC^データ保存フォルダ　-------------------------------------------------04
        setSaveFileInventory(getAppBaseFolder() + "/Inventory");
        // Inventory and InventoryBC are sibling folders directly under the base, for example
        // BASE/Inventory and BASE/InventoryBC.
        setSaveFileInventoryBC(getAppBaseFolder() + "/InventoryBC");
        // 在庫リード^データ保存フォルダ　-------------------------------------------------05
        setSaveFileReading(getAppBaseFolder() + "/Reading");
        // saveFileSimpleInventory points to a folder named Stock-Reading, and
        // saveFileSimpleInventoryRead to one named Simpl-Inventory; screens get these names only
        // through the getters.
        setSaveFileSimpleInventory(getAppBaseFolder() + "/Stock-Reading");
        // 在庫簡易棚卸（読取）データ保存フォルダ　-------------------------------------------------06
        setSaveFileSimpleInventoryRead(getAppBaseFolder() + "/Simpl-Inventory");
    }

    /**
     * Same pattern as the inventory filter list: returns the stored reference, null until set.
     */
    public ArrayList<InventoryData> getSimpleInventoryDataListFillter() {
        return mSimpleInventoryDataListFillter;
    }

    public void setSimpleInventoryDataListFillter(ArrayList<InventoryData> simpleInventoryDataListFillter) {
        this.mSimpleInventoryDataListFillter = simpleInventoryDataListFillter;
    }

    /**
     * Returns the final table created with the Application, so it is never null.
     */
    public Hashtable<String, InventoryData> getSimpleInventoryDataListTheoretical() {
        return mSimpleInventoryDataListTheoretical;
    }

    public Hashtable getSimpleInventoryEpcHash() {
        return mSimpleInventoryEpcHash;
    }

    public void setSimpleInventoryEpcHash(Hashtable simpleInventoryEpcHash) {
        this.mSimpleInventoryEpcHash = simpleInventoryEpcHash;
    }

    public Hashtable<String, InventoryData> getSimpleInventoryDataHash() {
        return mSimpleInventoryDataHash;
    }

    public void setSimpleInventoryDataHash(Hashtable<String, InventoryData> simpleInventoryDataHash) {
        this.mSimpleInventoryDataHash = simpleInventoryDataHash;
    }

    public List<InventoryData> getSimpleInventoryDataList() {
        return mSimpleInventoryDataList;
    }

    public void setSimpleInventoryDataList(List<InventoryData> simpleInventoryDataList) {
        this.mSimpleInventoryDataList = simpleInventoryDataList;
    }

}
