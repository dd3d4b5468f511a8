package jp.co.talvito;

/**
 * リソース書き込み完了.
 */
interface WriteMemoryListener {

    /**
     * リソース書き込み完了.
     *
     *@param status 結果ステータス
     *@param moduleID モジュールID
     */
    void onWriteMemory(int status, int moduleID);
}
