/*
 * Wraps a Context so that database names are treated as file paths. getDatabasePath resolves the
 * name as given and creates an empty file if needed. Both openOrCreateDatabase overloads open that
 * file and ignore the mode, cursor factory and error handler.
 */
package jp.co.talvito.rfmeister.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class DataBaseContext extends ContextWrapper  {
    public DataBaseContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        String state = Environment.getExternalStorageState();
        // Returns null whenever external storage is not mounted, even if the name points somewhere
        // else.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Log.e("DataBaseContext：", "SDカードが存在しない");
            return null;
        }

        boolean result = false;
        File db = new File(name);
        if (db.exists() == false) {
            try {
                result = db.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            result = true;
        }
        // Null also results when createNewFile throws or returns false.
        if (result) {
            return db;
        } else {
            return null;
        }
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return  SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }
}
