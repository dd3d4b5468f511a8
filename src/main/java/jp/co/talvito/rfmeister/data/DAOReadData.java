/*
 * Reads and writes two SQLite tables through a DBHelper that each method opens for itself and
 * releases with cleanup in a finally block. TB_READ_DATA takes batches of ReadEpcItems and is
 * cleared by base code. SequentialManagement keeps one number per item code:
 * insertSequentialNumberData creates the table if needed and inserts or overwrites a row, and
 * getSequentialNumber reads the number back. Exceptions are caught, logged through LogUtil and
 * turned into return values instead of being thrown.
 */
package jp.co.talvito.rfmeister.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.talvito.rfmeister.common.DBHelper;
import jp.co.talvito.rfmeister.common.LogUtil;

/**
 * 読取データテーブル、テーブル操作クラス
 */
public class DAOReadData
{
	public static final String TAG = "DAOReadData";

	public static final String READ_DATA_TBL_NAME = "TB_READ_DATA";

	
	/**
	 * 商品コードに対応する連番を取得する.
	 * 
	 * @return 連番(取得できない場合は0)
	 */
	public static int getSequentialNumber(Context context, String ItemCode)
	{ 
		// Stays 0 both when no row matches and when the query throws, so a caller gets the same
		// result in both cases.
		int ret = 0;
		LogUtil.logOutput(context, 2, "getSequentialNumber start");

		DBHelper oHelper = null;
		Cursor c = null;

		ArrayList<HashMap<String, String>> arrayMap = new ArrayList<HashMap<String, String>>();

		try
		{
			oHelper = new DBHelper(context);

			// rawQueryに渡すSQL文字列の生成
			StringBuffer ofSql = new StringBuffer();
			ofSql.append("select ").append(" SequentialNumber ");

			ofSql.append(" FROM SequentialManagement");

			// 商品コードで絞り込み
			ofSql.append(" where ItemCode = ?");
					

			// String.valueOf passes a non-null code through unchanged and turns a null code into
			// the text "null", which is then matched literally.
			c = oHelper.db.rawQuery(ofSql.toString(), new String[] { String.valueOf(ItemCode) });
			boolean islast = c.moveToFirst();
			// ItemCode is the primary key of SequentialManagement as insertSequentialNumberData
			// creates it, so at most one row should match; if several did, the last one read would
			// win.
			while (islast) 
			{

				ret = c.getInt(c.getColumnIndexOrThrow("SequentialNumber"));
				
				
				islast = c.moveToNext();
			}
			
		}
		catch (Exception e)
		{
			ret = 0;
			LogUtil.logOutput(context, 0, "select error:" + e.getMessage());
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}

			if (oHelper != null)
			{
				oHelper.cleanup();
				oHelper = null;
			}
		}

		LogUtil.logOutput(context, 2, "getSequentialNumber end" + " data count=" + arrayMap.size());

		return ret;
	}
	
	

	/**
	 * 一括読取データを登録する.
	 * 
	 * @param list
	 *            登録対象データのListオブジェクト(ReadEpcItemsオブジェクトのリスト)
	 * @return true 正常終了,false :異常終了
	 */
	public static boolean insertReadData(Context context, List<ReadEpcItems> list)
	{
		LogUtil.logOutput(context, 2, "insertReadData start");

		boolean errFlag = false;
		DBHelper oHelper = new DBHelper(context);

		String sSQL = null;
		// Every row is written inside one transaction, and an exception from any insert skips
		// setTransactionSuccessful before endTransaction runs in finally. An empty list inserts
		// nothing and returns true, while a null list or a null element throws inside the try and
		// returns false.
		try
		{
			// トランザクション開始
			oHelper.beginTransaction();

			// INSERT文の生成
			StringBuffer ofSql = new StringBuffer();
			ofSql.append("INSERT INTO " + READ_DATA_TBL_NAME);

			ofSql.append("(");
			ofSql.append("BASE_CODE,");
			ofSql.append("EPC_CODE,");
			ofSql.append("ITEM_CODE,");
			ofSql.append("MANAGE_CODE,");
			ofSql.append("READ_DATE");

			ofSql.append(")");
			// The placeholder order must match the Object array built in the loop: base code, EPC
			// code, item code, manage code, then read date.
			ofSql.append(" VALUES (?, ?, ?, ?, ?)");

			sSQL = ofSql.toString();

			// 1件毎にINSERT文を実行する
			for (int i = 0; i < list.size(); i++)
			{
				ReadEpcItems oee = list.get(i);

				oHelper.db.execSQL(sSQL, new Object[] { oee.BaseCode, oee.EpcCode, oee.ItemCode, oee.ManageCode, oee.ReadDate });
			}

			// コミット
			oHelper.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			LogUtil.logOutput(context, 0, "insert error:" + e.getMessage());
			LogUtil.logOutput(context, 0, "insert error sql:" + sSQL);
			errFlag = true;
		}
		finally
		{
			oHelper.endTransaction();
			oHelper.cleanup();
			oHelper = null;
		}

		LogUtil.logOutput(context, 2, "insertReadData end" + " result=" + !errFlag);

		return !errFlag;
	}
	
	/**
	 * 商品コードの連番を登録する(既に存在する場合は上書き).
	 * 
	 * @param ItemCode
	 *            商品コード
	 * @param SequentialNumber
	 *            連番
	 * @return INSERTの結果(行ID、失敗時は-1)
	 */
	public static long insertSequentialNumberData(Context context, String ItemCode, int SequentialNumber)
	{
		LogUtil.logOutput(context, 2, "insertSequentialNumberData start");

		
		// ContentValuesのインスタンス生成
		ContentValues values = new ContentValues();
				
		// 登録データを設定
		values.put("ItemCode", ItemCode);
		// 登録データを設定
		values.put("SequentialNumber", SequentialNumber);
		
		// Becomes the new row id, becomes -1 when the item code already exists, or stays 0 if the
		// insert throws.
		long errFlag = 0;
		DBHelper oHelper = new DBHelper(context);

	

	
		// Runs before each insert so the table exists on first use; IF NOT EXISTS turns later
		// calls into no-ops.
		oHelper.db.execSQL( 
		        "CREATE TABLE IF NOT EXISTS SequentialManagement ("+
		        "ItemCode TEXT primary key , "+
		        "SequentialNumber INTEGER)");
		
		try
		{
			

			// INSERTの実行
			errFlag = oHelper.db.insertWithOnConflict("SequentialManagement", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			
			//エラーだった場合は2个目なので上書き
			if(errFlag == -1 )
			{
				oHelper.db.update("SequentialManagement", values, "ItemCode=?",new String[] { ItemCode });
			
			}
		}
		catch (Exception e)
		{
			LogUtil.logOutput(context, 0, "insert error:" + e.getMessage());
		}
		finally
		{
			oHelper.cleanup();
			oHelper = null;
		}

		LogUtil.logOutput(context, 2, "insertSequentialNumberData end" + " result=" + errFlag);

		return errFlag;
	}
	

	/**
	 * 指定拠点コードのデータを削除する.
	 * 
	 * @param BaseCode
	 *            削除対象データの拠点コード
	 * @return true 正常終了,false :異常終了
	 */
	public static boolean delete(Context context, long BaseCode)
	{
		LogUtil.logOutput(context, 2, "delete start");

		boolean errFlag = false;
		StringBuffer ofSql = new StringBuffer();

		ofSql.append("DELETE FROM " + READ_DATA_TBL_NAME);

		// BaseCode is a long, so only digits and a sign enter the SQL text; for example, 12 gives
		// DELETE FROM TB_READ_DATA WHERE BASE_CODE=12. A delete that matches no rows still returns
		// true.
		ofSql.append(" WHERE " + "BASE_CODE=" + BaseCode);

		DBHelper oHelper = new DBHelper(context);

		String sSQL = null;
		try
		{
			sSQL = ofSql.toString();
			oHelper.db.execSQL(sSQL);
		}
		catch (Exception e)
		{
			LogUtil.logOutput(context, 0, "delete error:" + e.getMessage());
			LogUtil.logOutput(context, 0, "delete sql:" + sSQL);
			errFlag = true;
		}
		finally
		{
			oHelper.cleanup();
			oHelper = null;
		}

		LogUtil.logOutput(context, 2, "delete end" + " errFlag=" + errFlag);

		return !errFlag;
	}

}
