/*
 * Declares a callback that receives a user-data string together with two result codes.
 */
package jp.co.talvito;

/**
 * ユーザーデータ読み込み完了.
 */
interface ReadUserDataListener {
    void onReadUserData(String userData, int resultCode, int resultCodeExtended);
}
