package jp.co.talvito;

/**
 * RfidPropertyの初期値
 */
class DefaultProperty {
    /** RFIDタグ・バーコードスキャナータイプ(未判定) */
    static int isAvailableScanner = TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt();
    /** RFIDタグ読み取りモードタイプ(未判定) */
    static int isAvailableTagReadMode = TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt();
    /** タグ情報の切り捨て桁数の利用可否(未判定) */
    static int isAvailableTruncate = TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt();
    /** 通信方式(なし) */
    static int communicationMode = TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_NONE.getInt();
}
