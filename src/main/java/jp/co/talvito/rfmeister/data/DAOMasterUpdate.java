/*
 * Keeps an update date for each master table name, and also answers item-code lookups against the
 * item master table. Each method opens its own DBHelper and releases it with cleanup; the readers
 * turn a missing row, a stored value or the text "NULL" in any case, and query errors into
 * fallback values instead of throwing. Writes bind values as text through String.valueOf, so a
 * null argument is stored as "null", which the readers treat as absent.
 */
package jp.co.talvito.rfmeister.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import jp.co.talvito.rfmeister.common.DBHelper;

/**
 * マスタ更新日付管理テーブル データ操作クラス
 */
public class DAOMasterUpdate {
    /**
     * Table mapping a TableName to its UpdateDate.
     */
    public final static String MASTER_UPDATE_DATE_TBL_NAME = "TB_MASTER_UPDATE_DATE";
    public final static String TAG = "DAOMasterUpdate";


    /**
     * マスタ最新更新日取得
     *
     * @param context
     * @param masterName
     * @return String
     */
    public static String getMasterLatestUpdate(Context context, String masterName) {
        DBHelper dbh = null;
        Cursor c = null;
        String updateDate = null;

        try {
            dbh = new DBHelper(context);

            /** TB_MASTER_UPDATE_DATEから指定されたテーブルの最新更新日を取得 */
            String sql = "select " +
                    " UpdateDate " +
                    " from " + MASTER_UPDATE_DATE_TBL_NAME +
                    " where TableName = ?";
            // Only the first matching row is read; further rows with the same name are ignored.
            c = dbh.db.rawQuery(sql, new String[]{String.valueOf(masterName)});

            /** 存在チェック */
            if (c.moveToFirst()) {
                updateDate = c.getString(c.getColumnIndexOrThrow("UpdateDate"));

                c.moveToNext();
            }
            // The result is null for no row, a SQL NULL, the text "NULL" in any case (which insert
            // writes for a null date), or an exception, which is only logged.
            if( updateDate != null ) {
                //「NULL」の場合、nullにする
                if (updateDate.equalsIgnoreCase("NULL")) {
                    updateDate = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error occured!! cause : " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            if (dbh != null) {
                dbh.cleanup();
            }
        }
        return updateDate;

    }

    /**
     * データ挿入
     *
     * @param context
     * @param masterName
     * @param updateDate
     * @return void
     */
    public static void insert(Context context, String masterName, String updateDate) {

        /** INSERT文を作成する */
        String sql = "INSERT INTO " + MASTER_UPDATE_DATE_TBL_NAME +
                " (  TableName, UpdateDate ) " +
                " Select ?,?";

        DBHelper dbh = new DBHelper(context);
        // Both values pass through String.valueOf, so insert(context, name, null) stores "null",
        // which getMasterLatestUpdate reads back as null. Nothing here removes an earlier row for
        // the same name; deleteSelect does that.
        dbh.db.execSQL(sql, new Object[]{String.valueOf(masterName), String.valueOf(updateDate)});
        dbh.cleanup();
    }


    /**
     * データ削除
     *
     * @param context
     * @param masterName
     */
    public static void deleteSelect(Context context, String masterName) {

        /**DELETE文を作成する*/
        String deleteSql =
                "DELETE FROM " + MASTER_UPDATE_DATE_TBL_NAME +
                        " WHERE  TableName = ?";

        DBHelper dbh = new DBHelper(context);
        // Removes every row whose TableName equals the given name.
        dbh.db.execSQL(deleteSql, new Object[]{String.valueOf(masterName)});
        dbh.cleanup();
    }

    /**
     * データ削除
     *
     * @param context
     * @param whereClause
     * @param whereArgs
     * @return int
     */
    public static int delete(Context context, String whereClause, String[] whereArgs) {

        DBHelper dbh = new DBHelper(context);
        // Returns the number of rows removed; a null whereClause removes every row.
        int rowId = dbh.db.delete(MASTER_UPDATE_DATE_TBL_NAME, whereClause, whereArgs);
        dbh.cleanup();

        return rowId;
    }

    /**
     * アイテムマスタ管理コードを取得
     *
     * @param context
     * @param itemCode
     * @return String
     */
    public static String getManageCode(Context context, String itemCode) {
        DBHelper dbh = null;
        Cursor c = null;
        // Starts from the fallback so an exception before assignment still returns it; itemCode
        // "123" gives "JAN: 123" when there is no row, the stored ManageCode is NULL or the text
        // "NULL", or the query fails.
        String manageCode = "JAN: " + itemCode;
        try {
            dbh = new DBHelper(context);

            /** TB_ITEM_MASTERから指定されたアイテムコードの管理コードを取得 */
            String sql = "select " +
                    " ManageCode " +
                    " from " + "TB_ITEM_MASTER" +
                    " where ItemCode = ?";
            c = dbh.db.rawQuery(sql, new String[]{String.valueOf(itemCode)});

            /** 存在チェック */
            if (c.moveToFirst()) {
                manageCode = c.getString(c.getColumnIndexOrThrow("ManageCode"));

                c.moveToNext();
            }

            // A SQL NULL ManageCode reads as null and gets the same fallback before the text check
            // below dereferences it.
            if( manageCode == null ) {
                manageCode = "JAN: " + itemCode;
            }

            //「NULL」の場合、JANコード表記にする
            if (manageCode.equalsIgnoreCase("NULL")) {
                manageCode = "JAN: " + itemCode;
            }

        } catch (Exception e) {
            manageCode = "JAN: " + itemCode;
            Log.e(TAG, "error occured!! cause : " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            if (dbh != null) {
                dbh.cleanup();
            }
        }
        return manageCode;
    }

    /**
     * アイテム名称を取得
     *
     * @param context
     * @param itemCode
     * @return String
     */
    public static String getItemName(Context context, String itemCode) {
        DBHelper dbh = null;
        Cursor c = null;
        // itemName keeps "" only when an exception occurs; with no matching row tempItemName stays
        // null and the else branch returns null, so callers must handle both.
        String itemName = "";
        String tempItemName = null;
        try {
            dbh = new DBHelper(context);

            /** TB_ITEM_MASTERから指定されたアイテムコードのアイテム名称を取得 */
            String sql = "select " +
                    " ItemName " +
                    " from TB_ITEM_MASTER" +
                    " where ItemCode = ?";
            c = dbh.db.rawQuery(sql, new String[]{String.valueOf(itemCode)});

            /** 存在チェック */
            if (c.moveToFirst()) {
                tempItemName = c.getString(c.getColumnIndexOrThrow("ItemName"));

                c.moveToNext();
            }

            //「NULL」の場合、アイテム名は空にする
            if (tempItemName != null && tempItemName.equalsIgnoreCase("NULL" )) {
                itemName = "";
            } else {
                itemName = tempItemName;
            }

        } catch (Exception e) {
            Log.e(TAG, "error occured!! cause : " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            if (dbh != null) {
                dbh.cleanup();
            }
        }
        return itemName;
    }

    /**
     * アイテムマスタ表から特定項目種別、項目コードに一致するデータが存在チェック
     *
     * @param context
     * @param targetItemCode
     * @param targetCategoryCode
     * @param CategoryCodeNo
     * @return 一致するデータが無い場合 true
     */
    public static boolean notMatchCategoryCodeFromItemMasterWhere(
            Context context,
            String targetItemCode,
            String targetCategoryCode,
            int CategoryCodeNo) {

        String CategoryCode;
        // Integer.MIN_VALUE is reported as a match (false) without touching the database.
        if (CategoryCodeNo == Integer.MIN_VALUE) {
            return false;
        }
        // The number is concatenated into the column name, not bound; 3 gives Category3. A number
        // that names no column makes SQLite reject the query, and the catch then returns true.
        CategoryCode = "Category" + CategoryCodeNo;

        DBHelper dbh = null;
        Cursor c = null;

        try {
            dbh = new DBHelper(context);

            /** TB_ITEM_MASTERから指定されたアイテムコード・項目コードのデータを取得 */
            String sql = "select " +
                    " * " +
                    " from TB_ITEM_MASTER" +
                    " where ItemCode = ?" +
                    " AND " + CategoryCode + " = ?";
            // targetCategoryCode is bound as text against the chosen category column.
            c = dbh.db.rawQuery(sql, new String[]{String.valueOf(targetItemCode), String.valueOf(targetCategoryCode)});

            String manageCode = null;
            /** 存在チェック */
            if (c.moveToFirst()) {
                manageCode = c.getString(c.getColumnIndexOrThrow("ManageCode"));
                c.moveToNext();
            }
            // false only when a matching row has a non-null ManageCode; a matching row whose
            // ManageCode is NULL still falls through to true.
            if( manageCode != null ) {
                return false;
            }
        } catch (Exception e) {
            // Any error counts as no match; the finally block still closes the cursor and helper
            // before either return value leaves the method.
            return true;
        } finally {
            if (c != null) {
                c.close();
            }
            if (dbh != null) {
                dbh.cleanup();
            }
        }
        return true;
    }


}
