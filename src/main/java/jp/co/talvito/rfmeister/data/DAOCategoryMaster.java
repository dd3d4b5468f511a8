/*
 * Reads and writes the category master table through DBHelper, using static methods only. Each
 * method opens its own DBHelper, works through helper.db and calls cleanup at the end, so no
 * connection or state is shared between calls. The write methods build SQL text by concatenating
 * item values. The list queries keep only rows whose DeleteFlag, upper-cased, is FALSE, and one
 * lookup reads a Category column of the item master table.
 */
package jp.co.talvito.rfmeister.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.talvito.rfmeister.common.DBHelper;

public class DAOCategoryMaster {
    public static final String TAG = "DAOCategoryMaster";

    /**
     * Holds the same table name that getCategoryCodeFromItemMasterWhere writes as a literal.
     */
    public static final String MASTER_UPDATE_DATE_TBL_NAME = "TB_ITEM_MASTER";
    public static final String CATEGORY_MASTER_TBL_NAME = "TB_CATEGORY_MASTER";

    /** ダブルクォートで囲む値の中のダブルクォートをエスケープします. */
    private static String escapeQuote(String value) {
        // String.valueOf turns null into the text null. Doubling lets a value sit inside double
        // quotes: He said "hi" becomes He said ""hi"", which SQLite reads back as the original.
        return String.valueOf(value).replace("\"", "\"\"");
    }

    /**カテゴリレベルマスターにデータを追加します.
     * @param categoryList カテゴリレベルマスター情報リスト。
     */
    public static void insert(Context context, ArrayList<CategoryMasterItems> categoryList) {

        // firstLoop delays execution by one item. Each pass after the first runs the statement
        // built for the previous item, then restarts the buffer from insertHead, so every item
        // gets its own INSERT ... SELECT.
        boolean firstLoop = true;

        StringBuilder sqlBuf = new StringBuilder();
        sqlBuf.append("INSERT INTO ").append(CATEGORY_MASTER_TBL_NAME);
        sqlBuf.append(" ( ");
        sqlBuf.append(" BaseCode,");
        sqlBuf.append(" CategoryLevel,");
        sqlBuf.append(" CategoryCode,");
        sqlBuf.append(" CategoryName,");
        sqlBuf.append(" CreateDate,");
        sqlBuf.append(" UpdateDate,");
        sqlBuf.append(" DeleteFlag ");
        sqlBuf.append(" ) ");
        String insertHead = sqlBuf.toString();

        DBHelper helper = new DBHelper(context);
        // All the INSERTs share one transaction. If any of them throws, endTransaction runs
        // without setTransactionSuccessful, so none of the rows is kept.
        helper.db.beginTransaction();
        try {
            for(CategoryMasterItems categoryLevelValue :categoryList){
                if(firstLoop){
                    firstLoop = false;
                }else{
                    helper.db.execSQL(sqlBuf.toString(), new String[]{});
                    sqlBuf.setLength(0);
                    sqlBuf.append(insertHead);
                }
                sqlBuf.append(" Select ");
                // BaseCode goes in unquoted and every other value goes in double quotes. For
                // example, BaseCode 1, level 2, code 30 and name Tools give Select
                // 1,"2","30","Tools",... .
                sqlBuf.append(categoryLevelValue.BaseCode);
                sqlBuf.append(",\"").append(categoryLevelValue.CategoryLevel)    .append("\"");
                sqlBuf.append(",\"").append(categoryLevelValue.CategoryCode)     .append("\"");
                sqlBuf.append(",\"").append(escapeQuote(categoryLevelValue.CategoryName))     .append("\"");
                sqlBuf.append(",\"").append(escapeQuote(categoryLevelValue.CreateDate))   .append("\"");
                sqlBuf.append(",\"").append(escapeQuote(categoryLevelValue.UpdateDate))   .append("\"");
                sqlBuf.append(",\"").append(escapeQuote(categoryLevelValue.DeleteFlag))   .append("\"");
            }
            // Runs the statement for the last item. With an empty list the buffer holds only the
            // column-list head, which is not a complete statement, so execSQL fails here.
            helper.db.execSQL(sqlBuf.toString(), new String[]{});
            helper.db.setTransactionSuccessful();
        } finally {
            helper.db.endTransaction();
        }

        helper.cleanup();
    }

    /**カテゴリレベルマスターのデータを削除する.
     * @param categoryList カテゴリレベルマスター情報リスト。
     */
    public static void delete(Context context, ArrayList<CategoryMasterItems> categoryList){

        boolean firstLoop = true;

        // Builds a single DELETE without a transaction. Only the first item's BaseCode enters it;
        // later items add just their level and code pairs.
        StringBuilder sqlBuf = new StringBuilder();
        sqlBuf.append("DELETE FROM ").append(CATEGORY_MASTER_TBL_NAME);

        sqlBuf.append(" WHERE ");
        sqlBuf.append(" BaseCode = ");
        for(CategoryMasterItems categoryLeveValue :categoryList){
            // The pairs are ORed inside one AND group. Two items with base 1 and pairs (2,30) and
            // (2,31) give WHERE BaseCode = 1 AND ( (CategoryLevel = 2 AND CategoryCode = "30" ) OR
            // (CategoryLevel = 2 AND CategoryCode = "31" ) ).
            if(firstLoop){
                sqlBuf.append(categoryLeveValue.BaseCode);
                sqlBuf.append(" AND ("); // AND (
                sqlBuf.append(" (CategoryLevel = ").append(categoryLeveValue.CategoryLevel);
                sqlBuf.append(" AND ");
                sqlBuf.append(" CategoryCode = ").append("\"").append(categoryLeveValue.CategoryCode).append("\" ) ");
                firstLoop = false;
            }else{
                sqlBuf.append(" OR (CategoryLevel = ").append(categoryLeveValue.CategoryLevel);
                sqlBuf.append(" AND ");
                sqlBuf.append(" CategoryCode = ").append("\"").append(categoryLeveValue.CategoryCode).append("\" ) ");
            }
        }
        // Closes the group opened for the first item. An empty list leaves BaseCode without a
        // value and an unmatched parenthesis, so execSQL throws.
        sqlBuf.append(" )"); //  ) Where narrowing

        DBHelper helper = new DBHelper(context);
        helper.db.execSQL(sqlBuf.toString(), new String[]{});

        helper.cleanup();

    }

    /** Delete category level master.
     *
     * @param whereClause
     * @param values
     */
    public static int delete( Context context, String whereClause, String [] values ) {
        DBHelper helper = new DBHelper(context);

        // Passes the clause and its ? values straight to helper.db.delete and returns the row
        // count that call reports.
        int delCount = helper.db.delete(CATEGORY_MASTER_TBL_NAME, whereClause, values);

        helper.cleanup();

        return delCount;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //  getCategoryLevelList
    ///////////////////////////////////////////////////////////////////////////////

    /**指定のベースコードのカテゴリレベル情報を取得します。
     * @return カテゴリレベル情報リスト
     */
    public static List<CategoryMasterItems> getCategoryLevelList(Context context, long baseCode){

        // Errors are logged, not thrown, so the caller gets whatever rows were read before the
        // failure, possibly none.
        List<CategoryMasterItems> categoryLevelList = new ArrayList<>();
        DBHelper helper = null;
        Cursor cursor = null;

        try{
            helper = new DBHelper(context);

            StringBuilder sqlBuf = new StringBuilder();
            // distinct gives one row per level of the base, sorted by level. UPPER makes the
            // DeleteFlag test match false in any letter case.
            sqlBuf.append("select distinct BaseCode, CategoryLevel ");
            sqlBuf.append(" from ").append(DAOCategoryMaster.CATEGORY_MASTER_TBL_NAME);
            sqlBuf.append(" where BaseCode = ").append(baseCode);
            sqlBuf.append(" and  UPPER(DeleteFlag) = 'FALSE' ");
            sqlBuf.append(" order by CategoryLevel ");

            cursor = helper.db.rawQuery(sqlBuf.toString(), null);
            // moveToFirst is false on an empty result, so the loop adds nothing then. Despite its
            // name, isEof is true while a row is available.
            for(boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()){
                // Only BaseCode and CategoryLevel are set; the other fields keep their defaults.
                CategoryMasterItems categoryItem =  new CategoryMasterItems ();
                categoryItem.setBaseCode(cursor.getLong(cursor.getColumnIndexOrThrow("BaseCode")));
                categoryItem.setCategoryLevel(cursor.getInt(cursor.getColumnIndexOrThrow("CategoryLevel")));
                categoryLevelList.add(categoryItem);
            }
        }catch (Exception error){
            Log.e(TAG, "error occurred!! cause : " + error.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(helper != null){
                helper.cleanup();
            }
        }

        return categoryLevelList;
    }

    /** 指定のベースコード・カテゴリレベルのカテゴリ一覧を取得します。 */
    public static List<CategoryMasterItems> getCategoryMaster(Context context,
                                                        long baseCode, int categoryLevel){

        // Rows come back sorted by CategoryCode. Like getCategoryLevelList, this logs any error
        // and returns the rows read so far.
        List<CategoryMasterItems> result = new ArrayList<>();
        DBHelper helper = null;
        Cursor cursor = null;

        try{
            helper = new DBHelper(context);

            StringBuilder sqlBuf = new StringBuilder("select ");
            sqlBuf.append(" CategoryLevel, CategoryCode, CategoryName ");
            sqlBuf.append(" from ").append(DAOCategoryMaster.CATEGORY_MASTER_TBL_NAME);
            sqlBuf.append(" where BaseCode = ").append(baseCode);
            sqlBuf.append(" and   categoryLevel = ").append(categoryLevel);
            sqlBuf.append(" and   UPPER(DeleteFlag) = 'FALSE' ");
            sqlBuf.append(" order by CategoryCode ");

            cursor = helper.db.rawQuery(sqlBuf.toString(), null);

            for(boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()){
                // Only level, code and name are filled, so BaseCode stays 0 and the dates stay
                // empty in the results.
                CategoryMasterItems dataItem = new CategoryMasterItems();
                dataItem.CategoryLevel = cursor.getInt(cursor.getColumnIndexOrThrow("CategoryLevel"));
                dataItem.CategoryCode = cursor.getInt(cursor.getColumnIndexOrThrow("CategoryCode"));
                dataItem.CategoryName = cursor.getString(cursor.getColumnIndexOrThrow("CategoryName"));
                result.add(dataItem);
            }
        }catch (Exception error){
            Log.e(TAG, "error occurred!! cause : " + error.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(helper != null){
                helper.cleanup();
            }
        }
        return result;
    }

    /** 商品マスターから指定商品の "Category" + startDepth 列の値を取得します。
     *
     * @param itemcode
     * @param startDepth
     * @return カテゴリコード。取得できない場合は ""
     */
    public static String getCategoryCodeFromItemMasterWhere(Context context, String itemcode, int startDepth) {
        DBHelper helper = null;
        Cursor cursor = null;

        String result = null;

        // startDepth picks the column: 2 gives Category2.
        String columnName = "Category" + startDepth;

        try{
            helper = new DBHelper(context);

            StringBuilder sql = new StringBuilder() ;
            sql.append("select ");
            sql.append(" * ");
            sql.append(" from ").append("TB_ITEM_MASTER");
            sql.append(" where ItemCode = ?");

            // The item code is bound as a parameter, and only the first matching row is read.
            cursor = helper.db.rawQuery(sql.toString(), new String[]{itemcode});
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if no such column exists, and that exception is
                // caught below like any other.
                result =  cursor.getString(cursor.getColumnIndexOrThrow(columnName));
            }
        }catch (Exception error){
            result = null;
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(helper != null){
                helper.cleanup();
            }
        }

        // No row, a missing column, a null value or any exception all end as an empty string, so
        // the result is never null.
        if (result != null) {
            return result;
        } else {
            return "";
        }
    }
}
