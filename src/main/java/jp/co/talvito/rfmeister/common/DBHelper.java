/*
 * Opens a writable SQLite database through DBOpenHelper at construction and forwards transaction
 * calls to it; cleanup closes the helper.
 */
package jp.co.talvito.rfmeister.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

// DBOpenHelperで開いたDBへの接続を保持するクラス
public class DBHelper {
    private final DBOpenHelper mOpenHelper;
    public SQLiteDatabase db;

    public DBHelper(Context context) {
        mOpenHelper = new DBOpenHelper(context);
        // Opened once here; callers share the public db field.
        db = mOpenHelper.getWritableDatabase();
    }

    /*接続を閉じる*/
    public void cleanup() {
        mOpenHelper.close();
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }
}
