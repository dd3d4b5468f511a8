package jp.co.talvito.rfmeister.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import jp.co.talvito.rfmeister.R;

/**
 * Static helpers for preferences, dialogs, files, dates and compression.
 */
public class Util
{
    /**
     * Save preferences.
     * @param context Context
     * @param section Section name.
     * @param key Key.
     * @param value Value to save.
     */
    public static void setSharedPreferences(final Context context, String section, String key, String value)
    {
        // Each section name is a separate private preference file.
        SharedPreferences pre = context.getSharedPreferences(section, Context.MODE_PRIVATE); // Private.
        // apply() writes to disk asynchronously. The new value is visible to reads in this process
        // at once.
        pre.edit().putString(key, value).apply(); // Save.
    }

    /**
     * Get preferences.
     * @param context Context
     * @param section Section name.
     * @param key Key.
     * @param defValue Default Value.
     * @return Value. If not exist return the default value.
     */
    public static String getSharedPreferences(final Context context, String section, String key, String defValue)
    {
        SharedPreferences pre = context.getSharedPreferences(section, Context.MODE_PRIVATE);
        return pre.getString(key, defValue);
    }

    /**
     * Save preferences.
     * @param context Context
     * @param section Section name.
     * @param key Key.
     * @param value Value to save.
     */
    public static void setBooLeanSharedPreferences(final Context context, String section, String key, Boolean value)
    {
        SharedPreferences pre = context.getSharedPreferences(section, Context.MODE_PRIVATE);
        pre.edit().putBoolean(key, value).apply();
    }

    /**
     * Get preferences.
     * @param context Context
     * @param section Section name.
     * @param key Key.
     * @param defValue Default Value.
     * @return Value. If not exist return the default value.
     */
    public static Boolean getBooleanSharedPreferences(final Context context, String section, String key, boolean defValue)
    {
        SharedPreferences pre = context.getSharedPreferences(section, Context.MODE_PRIVATE);
        // getBoolean throws ClassCastException if the key already holds a value that is not a
        // boolean.
        return pre.getBoolean(key, defValue);
    }

    /**
     * Show user alert dialog.
     * The default button labels are used.
     * @param context Activity Context.
     * @param title Title.
     * @param message Message.
     * @param listenerOk Listner of OK button.
     * @param listenerCancel Listner of CANCEL button.
     */
    public static void showCustomAlertDialog(
            final Context context,
            final String title,
            final String message,
            final View.OnClickListener listenerOk,
            final View.OnClickListener listenerCancel)
    {
        // Null labels keep the button texts defined in the layout.
        showCustomAlertDialog(context, title, message, null, listenerOk, null, listenerCancel);
    }

    /**
     * Show user alert dialog.
     * Difference with showCustomAlertDialog(...) method is button label.
     * @param context Activity Context.
     * @param title Title.
     * @param message Message.
     * @param textOK Button label.
     * @param listenerOk Listner of OK button.
     * @param textCancel Button label.
     * @param listenerCancel Listner of CANCEL button.
     */
    public static void showCustomAlertDialog(
            final Context context,
            final String title,
            final String message,
            final String textOK,
            final View.OnClickListener listenerOk,
            final String textCancel,
            final View.OnClickListener listenerCancel)
    {
        (new Handler(Looper.getMainLooper())).post( () -> {
            // Runs inside a Runnable posted to the main looper, so callers may be on any thread.
            // The method returns before the dialog exists, and errors here are only printed. The
            // key listener below consumes Back and Search, so those keys cannot close the dialog.
            try {
                // Create dialog.
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                // Cannot dismiss by touching outside of the window.
                dialog.setCanceledOnTouchOutside(false);
                // Set window background.
                dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                // Show dialog.
                dialog.show();

                // OnKeyListener of dialog.
                dialog.setOnKeyListener( (dialogInterface,keyCode,keyEvent) -> {
                    // No effect on the Back key and Search key.
                    return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
                });

                // Set window content.
                Window window = dialog.getWindow();
                // Set after show(): showing builds the alert's own layout, which would replace
                // content set before it.
                window.setContentView(R.layout.pop_diaglog);

                // Setting the title.
                TextView txtTitle = window.findViewById(R.id.txt_title);
                txtTitle.setText(title);

                // Message
                TextView txtMessage = window.findViewById(R.id.txt_msg);
                txtMessage.setText(message);

                // OK button.
                Button btnOk = window.findViewById(R.id.btn_ok);
                // set text.
                if(textOK != null) {
                    btnOk.setText(textOK);
                }
                // set listener.
                btnOk.setOnClickListener( view -> {
                    // dissmiss the dialog.
                    dialog.dismiss();

                    // The dialog is already dismissed when the callback runs. A null listener just
                    // closes it.
                    if(listenerOk != null) {
                        // callback.
                        listenerOk.onClick(view);
                    }
                });

                // Cancel button.
                Button btnCancel = window.findViewById(R.id.btn_cancel);
                // set text.
                if(textCancel != null) {
                    btnCancel.setText(textCancel);
                }

                // set listener
                if(listenerCancel != null) {
                    btnCancel.setOnClickListener( view -> {
                        // dissmiss the dialog.
                        dialog.dismiss();
                        // callback.
                        listenerCancel.onClick(view);
                    });
                } else {
                    // Without a cancel listener the button is hidden, leaving a single OK button.
                    btnCancel.setVisibility(View.GONE);
                }

            }catch(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * User input textbox popup.
     * @param context Activity Context
     * @param title  Title.
     * @param listener Listener. Input text is view.getTag().
     */
    public static void showCustomInputDialog(final Context context, final String title,final View.OnClickListener listener) {
        (new Handler(Looper.getMainLooper())).post(() -> {
            // Posted to the main looper like showCustomAlertDialog, but exceptions here are not
            // caught and the Back key is not blocked.
            AlertDialog dialog = new  AlertDialog.Builder(context).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            dialog.show();

            Window window = dialog.getWindow();
            window.setContentView(R.layout.input_diaglog);

            TextView txtTitle = window.findViewById(R.id.txt_title);
            txtTitle.setText(title);

            final EditText editMessage = window.findViewById(R.id.edt_input);

            // OnFocusChangeListener
            editMessage.setOnFocusChangeListener((v, hasFocus) -> {

                if (hasFocus) {
                    // AlertDialog sets FLAG_ALT_FOCUSABLE_IM when it is created without an
                    // editable view. Clearing it lets the soft keyboard appear for the input set
                    // after show().
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editMessage, InputMethodManager.SHOW_IMPLICIT);
                }

            });
            // Requesting focus fires the listener above, so the keyboard opens as soon as the
            // dialog shows.
            editMessage.requestFocus();

            // OK button.
            Button btnOk = window.findViewById(R.id.btn_ok);

            // The input text reaches the listener as a String tag on the OK button view. listener
            // is called without a null check, so it must not be null.
            btnOk.setOnClickListener(view -> {

                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // dissmiss the dialog.
                dialog.dismiss();

                // set the input text.
                view.setTag(editMessage.getText().toString());
                // callback.
                listener.onClick(view);
            });

            // Cancel button
            Button btnCancel = window.findViewById(R.id.btn_cancel);
            // Cancel only hides the keyboard and closes the dialog; listener is not called.
            btnCancel.setOnClickListener((View view) -> {

                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // dissmiss the dialog.
                dialog.dismiss();

            });
        });

    }

    /**
     * Write to device files.
     * @param path Save destination.
     * @param text Text.
     * @param characterCode Character code.
     * @return True:Success.
     */
    public static boolean writeFile(String path, String text, String characterCode)
    {
        // Appends to the file (creating it if absent). characterCode is a charset name, and an
        // unknown one returns false.
        File file = new File(path);
        FileOutputStream os = null;
        OutputStreamWriter writer;
        BufferedWriter buffer_writer;
        try {
            os = new FileOutputStream(file, true);
            writer = new OutputStreamWriter(os, characterCode);
            buffer_writer = new BufferedWriter(writer);
            buffer_writer.write(text);
            buffer_writer.flush();
            buffer_writer.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Create Directory(Recursive). If directory exists, nothing happens.
     * @param path Directory path.
     * @return True:Success.
     */
    public static boolean createFolder(String path)
    {
        // A null or empty path returns false without touching the file system.
        if(path == null || path.length() == 0){
            return false;
        }

        File root = new File(path);
        // If directory not exists.
        if(!root.exists()) {
            // Create directory.
            return root.mkdirs();
        }
        return true;
    }

    /**
     * Get the date now information. return yyyymmdd
     * @return Date now.
     */
    public static int getNowYYYYMMDD()
    {
        int ret = 0;
        Calendar cal = Calendar.getInstance();
        // Builds a number of the form YYYYMMDD. Calendar.MONTH is 0-based, hence the +1: index 0
        // becomes 01.
        ret = cal.get(Calendar.YEAR)*10000;
        ret += (cal.get(Calendar.MONTH)+1)*100;
        ret += cal.get(Calendar.DATE);
        return ret;
    }

    /**
     * Delete file.
     * @param path File path.
     * @return True:Success.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }

    /**
     * Convert from JSON date form to Timestamp form.
     * @param jsonDate JSON date form.
     * @return Timestamp.
     */
    public static Timestamp convertJsonDate2Timestamp(String jsonDate) {

        // Returns null for null input and for strings without "/Date(".
        if(jsonDate == null) {
            return null;
        }

        Timestamp timestamp = null;
        if(jsonDate.contains("/Date(")) {
            timestamp = new Timestamp(0);
            // Strips the 6-character "/Date(" prefix and the 2-character ")/" suffix, so
            // "/Date(1000)/" gives 1000 ms after the epoch. Any other text in between, such as an
            // offset, makes parseLong throw NumberFormatException.
            long milliseconds = Long.parseLong(jsonDate.substring(6, jsonDate.length()-2));
            timestamp.setTime(milliseconds);
        }

        return timestamp;
    }

    /**
     * Convert from JSON date form to date string.
     * @param jsonDate JSON date form.
     * @return date string. yyyymmddHHMMssSSS
     */
    public static String convertJsonDate2DateString(String jsonDate) {

        // Formats in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());

        Timestamp t = convertJsonDate2Timestamp(jsonDate);

        // Input that does not parse as a /Date( value is returned unchanged, including null.
        String ret = jsonDate;
        if(t != null) {
            ret = formatter.format(t);
        }

        return ret;
    }

    /**
     * Get time string.
     * @param sdf SimpleDateFormat
     * @param time Point of time.
     * @return Time string.
     */
    public static String getTimeString(SimpleDateFormat sdf, Timestamp time) {
        return sdf.format(time);
    }

    /**
     * Get time string for now.
     * @param sdf SimpleDateFormat
     * @return Time string.
     */
    public static String getTimeString(SimpleDateFormat sdf) {
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Gzip compression.
     * @param inFilePath Before compression.
     * @param outFilePath After compression.
     * @return True:Success.
     */
    public static boolean gzFile(String inFilePath, String outFilePath) {

        final int BUFF_SIZE = 1024;
        byte[] buf = new byte[BUFF_SIZE];
        int len;
        GZIPOutputStream out = null;
        InputStream in = null;

        // Copies in 1024-byte chunks. Closing the GZIPOutputStream writes the gzip trailer;
        // without it the output is not a complete gzip file.
        try{
            // Before GZIP compression.
            in = new FileInputStream(inFilePath);

            // Gzip
            out = new GZIPOutputStream(new FileOutputStream(outFilePath));
            // Circulate write.
            while((len=in.read(buf))!= -1){
                out.write(buf,0,len);
            }
            // Close InputStream.
            in.close();
            // Close Gzip OutputStream.
            out.close();

        }catch(IOException e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Checks the key against the digits-only pattern.
     * ex isNotNumber("123456890")
     * @param key Read key.
     * @return False:Key consists only of digits. True:otherwise (including null).
     */
    public static boolean isNotNumber(String key) {
        if(key == null) {
            return true;
        }

        // matches() must cover the whole string and accepts only ASCII digits, so "" and "12a"
        // both return true.
        return !key.matches("^[0-9]+$");
    }
}
