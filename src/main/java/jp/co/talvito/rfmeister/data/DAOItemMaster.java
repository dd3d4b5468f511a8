/*
 * Reads, inserts and deletes rows of the item master table, opening a fresh DBHelper for each call
 * and cleaning it up before returning. Single lookups and inserts read or write one row, while the
 * list variants build one SQL statement with bind placeholders per row. insertDataBig runs one
 * prepared row insert per item inside a single transaction, and insertMasterDataXML is a wrapper
 * that delegates to it and lets its exceptions reach the caller. No state is shared between calls
 * apart from the table name constant.
 */
package jp.co.talvito.rfmeister.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import jp.co.talvito.rfmeister.common.DBHelper;
import jp.co.talvito.rfmeister.common.LogUtil;

/**
 * アイテムマスタデータベースアクセスクラス
 */
public class DAOItemMaster {
    /**
     * Every statement in the class is built against this name, so changing it redirects all reads,
     * inserts and deletes together.
     */
    public final static String ITEM_MASTER_TBL_NAME = "TB_ITEM_MASTER";
    public final static String TAG = "DAOItemMaster";

    /**
     * アイテムマスタ情報を取得
     *
     * @param context
     * @param base_code
     * @param key
     * @return ItemMasterItems
     */
    public static ItemMasterItems getItemMaster(Context context, long base_code, String key) {
        // Matches on ItemCode alone and returns null both when no row matches and when any
        // exception is raised, so callers cannot tell the two cases apart.
        DBHelper dbh = null;
        Cursor c = null;
        ItemMasterItems im = null;

        try {
            dbh = new DBHelper(context);

            /** TB_ITEM_MASTERから指定されたアイテムコードのデータを取得 */
            String sql = "select " +
                    " ItemCode," +
                    " ManageCode," +
                    " ItemName," +
                    " Category1," +
                    " Category2," +
                    " Category3," +
                    " Category4," +
                    " Category5" +
                    " from " + ITEM_MASTER_TBL_NAME +
                    " where ItemCode = ?";
            // A null key becomes the text "null" through String.valueOf, so it searches for that
            // literal code instead of failing.
            c = dbh.db.rawQuery(sql, new String[]{String.valueOf(key)});

            /** 存在チェック */
            if (c.moveToFirst()) {
                // Only the first matching row is read; any later rows with the same ItemCode are
                // ignored.
                im = new ItemMasterItems();
                im.ItemCode = c.getString(c.getColumnIndexOrThrow("ItemCode"));
                im.ManageCode = c.getString(c.getColumnIndexOrThrow("ManageCode"));
                im.ItemName = c.getString(c.getColumnIndexOrThrow("ItemName"));
                im.Category1 = c.getInt(c.getColumnIndexOrThrow("Category1"));
                im.Category2 = c.getInt(c.getColumnIndexOrThrow("Category2"));
                im.Category3 = c.getInt(c.getColumnIndexOrThrow("Category3"));
                im.Category4 = c.getInt(c.getColumnIndexOrThrow("Category4"));
                im.Category5 = c.getInt(c.getColumnIndexOrThrow("Category5"));

                c.moveToNext();
            }

        } catch (Exception e) {
            im = null;
        } finally {
            // The cursor is closed before the helper is cleaned up, and both steps also run after
            // an exception.
            if (c != null) {
                c.close();
            }
            if (dbh != null) {
                dbh.cleanup();
            }
        }
        return im;
    }

    /**
     * データ挿入
     *
     * @param context
     * @param pItems
     * @return long
     */
    public static long insert(Context context, ItemMasterItems pItems) {
        long rowId = 0;

        // Insert用のバリューバッグ作成
        ContentValues values = new ContentValues();
        // Unlike the list inserts, which write only the eight item and category columns, this path
        // also stores BaseCode, the dates and DeleteFlag.
        values.put("BaseCode", pItems.BaseCode);
        values.put("ItemCode", pItems.ItemCode);
        values.put("ManageCode", pItems.ManageCode);
        values.put("ItemName", pItems.ItemName);
        values.put("Category1", pItems.Category1);
        values.put("Category2", pItems.Category2);
        values.put("Category3", pItems.Category3);
        values.put("Category4", pItems.Category4);
        values.put("Category5", pItems.Category5);
        values.put("CreateDate", pItems.CreateDate);
        values.put("UpdateDate", pItems.UpdateDate);
        values.put("DeleteFlag", pItems.DeleteFlag);

        DBHelper dbh = new DBHelper(context);
        rowId =  dbh.db.insert(ITEM_MASTER_TBL_NAME, null, values);
        dbh.cleanup();

        return rowId;
    }


    /**
     * データ挿入（複数）
     *
     * @param context
     * @param arrayItems
     * @return void
     */
    public static void insert(Context context, ArrayList<ItemMasterItems> arrayItems) {
        // バインド変数上限(999)を1行あたりの列数(8)で割った行数ずつ分割して挿入
        final int MAX_ROW = 999 / 8;
        // Integer division gives 124 rows (992 bind values) per statement; for 300 items the loop
        // recurses with chunks of 124, 124 and 52, and each chunk is at or under the limit, so it
        // takes the single-statement path below.
        if (arrayItems.size() > MAX_ROW) {
            for (int i = 0; i < arrayItems.size(); i += MAX_ROW) {
                insert(context, new ArrayList<ItemMasterItems>(
                        arrayItems.subList(i, Math.min(i + MAX_ROW, arrayItems.size()))));
            }
            return;
        }
        /**INSERT SQL文を作成する*/
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO " + ITEM_MASTER_TBL_NAME);
        insertSql.append(" ( ");
        insertSql.append(" ItemCode,");
        insertSql.append(" ManageCode,");
        insertSql.append(" ItemName,");
        insertSql.append(" Category1,");
        insertSql.append(" Category2,");
        insertSql.append(" Category3,");
        insertSql.append(" Category4,");
        insertSql.append(" Category5");
        insertSql.append(" ) ");
        // The first row is written without a separator; every later row is joined by UNION, so the
        // statement is INSERT ... SELECT row1 UNION SELECT row2 and so on.
        boolean isFirst = true;
        ArrayList<Object> bindArgs = new ArrayList<Object>();

        for (ItemMasterItems items : arrayItems) {
            if (isFirst) {
                isFirst = false;
            } else {
                // UNION drops duplicate result rows, so two items with identical values in all
                // eight columns are inserted only once.
                insertSql.append(" UNION ");
            }
            // Each row adds exactly eight placeholders, and the eight bindArgs added below must
            // stay in the same order as the column list.
            insertSql.append(" Select ?,?,?,?,?,?,?,?");
            bindArgs.add(String.valueOf(items.ItemCode));
            bindArgs.add(String.valueOf(items.ManageCode));
            bindArgs.add(String.valueOf(items.ItemName));
            bindArgs.add(items.Category1);
            bindArgs.add(items.Category2);
            bindArgs.add(items.Category3);
            bindArgs.add(items.Category4);
            bindArgs.add(items.Category5);
        }

        // Each chunk runs as its own statement with its own DBHelper, and no transaction spanning
        // the chunks is opened in this method.
        DBHelper dbh = new DBHelper(context);
        dbh.db.execSQL(insertSql.toString(), bindArgs.toArray());
        dbh.cleanup();
    }

    /**
     * データ挿入（複数）トランザクション
     *
     * @param context
     * @param arrayItems
     * @return void
     */
    public static void insertDataBig(Context context, ArrayList<ItemMasterItems> arrayItems) {
        LogUtil.logOutput(context,2,"insertDataBig start");
        DBHelper dbh = new DBHelper(context);
        // The nested loops visit every item once in list order; for 1200 items i takes 0, 500 and
        // 1000, and the inner loop stops at the list size, so the chunking does not change which
        // rows are executed.
        final int MAX_ROW = 500;
        String sql = null;
        boolean result = true;
        try {
            dbh.beginTransaction();
            /**INSERT SQL文を作成する*/
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO " + ITEM_MASTER_TBL_NAME);
            insertSql.append("(");
            insertSql.append(" ItemCode,");
            insertSql.append(" ManageCode,");
            insertSql.append(" ItemName,");
            insertSql.append(" Category1,");
            insertSql.append(" Category2,");
            insertSql.append(" Category3,");
            insertSql.append(" Category4,");
            insertSql.append(" Category5");
            insertSql.append(")");
            // The statement holds one row and eight placeholders, so each execSQL call binds eight
            // values and is far below any bind limit.
            insertSql.append(" SELECT ?,?,?,?,?,?,?,?");
            sql = insertSql.toString();
            for (int i = 0; i < arrayItems.size(); i += MAX_ROW) {
                for (int j = i; j < arrayItems.size() && j < i + MAX_ROW; j++) {
                    ItemMasterItems items = arrayItems.get(j);
                    dbh.db.execSQL(sql, new Object[]{
                            String.valueOf(items.ItemCode),
                            String.valueOf(items.ManageCode),
                            String.valueOf(items.ItemName),
                            items.Category1,
                            items.Category2,
                            items.Category3,
                            items.Category4,
                            items.Category5});
                }
            }
            // The success mark is set only after every row has executed, so an exception in any
            // row skips it before endTransaction runs.
            dbh.setTransactionSuccessful();
        } catch (Exception e) {
            result = false;
            LogUtil.logOutput(context, 0,"insert error:" + e.getMessage());
            LogUtil.logOutput(context, 0,"insert error sql:" + sql);
            // Rethrowing means the closing log line below is never reached on failure, so that
            // line is only printed with result=true.
            throw e;
        } finally {
            dbh.endTransaction();
            dbh.cleanup();
        }

        LogUtil.logOutput(context,2,"insertDataBig end result="+result);
    }

    /**
     * データ削除（複数）
     *
     * @param context
     * @param arrayItems
     * @return void
     */
    public static void delete(Context context, ArrayList<ItemMasterItems> arrayItems) {
        /**DELETE文(複数)を作成する*/
        StringBuilder deleteSql = new StringBuilder();
        deleteSql.append("DELETE FROM " + ITEM_MASTER_TBL_NAME);
        deleteSql.append(" WHERE ");
        // BaseCode is bound once from the first item only, and every ItemCode in the list is
        // deleted under that one base code.
        deleteSql.append(" BaseCode = ");

        boolean isFirst = true;
        ArrayList<Object> bindArgs = new ArrayList<Object>();
        for (ItemMasterItems items : arrayItems) {
            if (isFirst) {
                // The first item opens the IN list; later items only append ",?", so the bind
                // order is BaseCode followed by each ItemCode.
                deleteSql.append("?");
                bindArgs.add(items.BaseCode);
                deleteSql.append(" AND ItemCode IN( ");
                deleteSql.append("?");
                isFirst = false;
            } else {
                deleteSql.append(",?");
            }
            bindArgs.add(String.valueOf(items.ItemCode));
        }

        // The list must hold at least one item; otherwise neither the BaseCode placeholder nor the
        // IN list is written before this closing parenthesis.
        deleteSql.append(" )");

        DBHelper dbh = new DBHelper(context);
        dbh.db.execSQL(deleteSql.toString(), bindArgs.toArray());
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
        // The where clause and its arguments are passed through unchanged, and the returned value
        // is whatever the database delete call reports.
        int rowId = dbh.db.delete(ITEM_MASTER_TBL_NAME, whereClause, whereArgs);
        dbh.cleanup();

        return rowId;
    }

    /**
     * マスタデータ挿入
     *
     * @param context
     * @param arrayItems
     */
    public static void insertMasterDataXML(Context context, ArrayList<ItemMasterItems> arrayItems) {
        Result result = new Result();
        try {

            // トランザクションで一括挿入
            DAOItemMaster.insertDataBig(context, arrayItems);

            result.ResultCode = true;

        } catch(Exception e) {
            e.printStackTrace();
            result.ResultMessage = "処理エラー";
            result.ResultDetailMessage = e.getStackTrace().toString();
            // The exception still reaches the caller after its stack trace is printed.
            throw e;
        }
    }

}
