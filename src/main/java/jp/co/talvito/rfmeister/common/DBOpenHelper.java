/*
 * Opens the RFMeister.db SQLite file under the application's base folder and defines its
 * five-table schema: master update dates, item master, per-item sequential numbers, category
 * master and read data. Every CREATE uses IF NOT EXISTS, so onUpgrade can rerun onCreate on an
 * older file. A static helper inserts a batch of rows into any table in one transaction, through a
 * separate DBHelper object.
 */
package jp.co.talvito.rfmeister.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import jp.co.talvito.rfmeister.MainApplication;

// SQLite database connector class
public class DBOpenHelper extends SQLiteOpenHelper {
    public static final String TAG = "DBOpenHelper";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade for files stored with a lower
     * version.
     */
    public static final int DB_VERSION = 4;
    public final Context m_context;

    /*datbase open*/
    public DBOpenHelper(Context context) {
        // The name is a full path built from MainApplication's base folder, so the file lives
        // there and not in the app's default database directory.
        super(context, (((MainApplication) context.getApplicationContext()).getAppBaseFolder() + "/RFMeister.db"), null, DB_VERSION);
        m_context = context;
    }

    /*create sql*/
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate version : " + db.getVersion());
        // 同期更新日管理テーブル
        db.execSQL("CREATE TABLE IF NOT EXISTS TB_MASTER_UPDATE_DATE (" +
                "TableName TEXT primary key " +
                ", UpdateDate TEXT" +")");

        // 商品マスタテーブル
        db.execSQL("CREATE TABLE IF NOT EXISTS TB_ITEM_MASTER (" +
                "ItemCode TEXT primary key" +
                ", BaseCode INTEGER" +
                ", ManageCode TEXT" +
                ", ItemName TEXT" +
                ", Category1 INTEGER" +
                ",Category2 INTEGER" +
                ", Category3 INTEGER" +
                ", Category4 INTEGER" +
                ", Category5 INTEGER" +
                ", CreateDate TEXT" +
                ", UpdateDate TEXT" +
                ", DeleteFlag TEXT"+")");

        // RFIDタグ連番タイトルテーブル
        db.execSQL("CREATE TABLE IF NOT EXISTS SequentialManagement (" +
                "ItemCode TEXT primary key " +
                ", SequentialNumber INTEGER" +")");

        // カテゴリマスタテーブル
        db.execSQL("CREATE TABLE IF NOT EXISTS TB_CATEGORY_MASTER (" +
                "BaseCode INTEGER, CategoryLevel INTEGER, CategoryCode INTEGER, CategoryName TEXT" +
                ", CreateDate TEXT, UpdateDate TEXT, DeleteFlag TEXT)");

        // 読取データテーブル
        db.execSQL("CREATE TABLE IF NOT EXISTS TB_READ_DATA (" +
                "BASE_CODE INTEGER, EPC_CODE TEXT, ITEM_CODE TEXT, MANAGE_CODE TEXT, READ_DATE INTEGER)");

    }

    /*version update*/
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //sqlite database version
        Log.d(TAG, "onUpgrade version : " + db.getVersion());
        // Rerunning onCreate only adds tables that are missing; a table that already exists keeps
        // its old columns, because its CREATE is skipped.
        if (oldVersion < DB_VERSION) {
            try {
                onCreate(db);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Runs an asset SQL file read as UTF-8, one statement per line, skipping lines that are empty
     * after trimming, so a statement cannot span lines. Read errors are printed, and statements
     * already run stay applied. The finally block closes each stream separately so that one
     * failing close does not stop the others.
     */
    private void execFileSQL(SQLiteDatabase db, String fileName) {
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            is = m_context.getAssets().open(fileName); // read SQL file.
            isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            br = new BufferedReader(isr);
            String sql;
            while ((sql = br.readLine()) != null) {
                sql = sql.trim();
                if (sql.length() > 0) {
                    db.execSQL(sql); // execute SQL
                }
            }
        } catch (IOException ee) {
            ee.printStackTrace();
        } finally { // close resources.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ee) {
                ee.printStackTrace();
            }
            try {
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException ee) {
                ee.printStackTrace();
            }
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ee) {
                ee.printStackTrace();
            }
        }
    }

    //insert transaction
    public static boolean insertTransactionExcute(Context context, String tableName, ArrayList<ContentValues> insertData) {
        DBHelper dbHelper = null;
        boolean isTransactionSuccess = false;
        try {
            dbHelper = new DBHelper(context);
            dbHelper.db.beginTransaction();
            // An empty list commits nothing and still reports true.
            for (ContentValues cv : insertData) {
                long result = dbHelper.db.insert(tableName, null, cv);
                // insert returns -1 for a row that fails; returning here skips
                // setTransactionSuccessful, so cleanup runs in the finally block with the
                // transaction not marked successful, and false is returned.
                if (result == -1) {
                    return isTransactionSuccess;
                }
            }
            dbHelper.db.setTransactionSuccessful();
            isTransactionSuccess = true;
        } catch (SQLException ee) {
            ee.printStackTrace();
        }finally{
            if (dbHelper != null) {
                dbHelper.cleanup();
            }
        }
        return isTransactionSuccess;
    }

}
