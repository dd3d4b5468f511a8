package jp.co.talvito;

/**
 * リソース書き込み完了 (拡張).
 */
interface WriteMemoryLongListener {

    /**
     * リソース書き込み完了.
     *
     *@param status 結果ステータス
     *@param moduleID モジュールID
     */
    void onWriteMemory(int status, int moduleID);

}
