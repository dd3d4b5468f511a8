package jp.co.talvito;

/**
 * コマンドと応答で共通の定数 (応答の書式はCommandGeneratorを参照)
 */
class Def {
    /** TD応答のマルチEPCデータの開始 ",m:" ("TD"の直後) */
    static final byte[] MULTIEPC_RESPHEAD = {0x2C, 0x6D, 0x3A};

    /** TDエラー応答の開始 "TD,e:" */
    static final byte[] TD_ERROR_RESPHEAD = {0x54, 0x44, 0x2C, 0x65, 0x3A};

    /** エラーコード ",e:" (後に2桁のHEXが続く) */
    static final byte[] CMD_ERR = {0x2C, 0x65, 0x3A};

    /** BR応答のバーコードデータの開始 ",d:" ("BR"の直後) */
    static final byte[] BARCODE_RESPHEAD = {0x2C, 0x64, 0x3A};

    /** T+応答のEPCの開始 ",t:" ("T+"の直後) */
    static final byte[] EPC_RESPHEAD = {0x2C, 0x74, 0x3A};

    /** T+応答のブロックデータの開始 ",b:" (EPCの直後) */
    static final byte[] BLOCKDATA_RESPHEAD = {0x2C, 0x62, 0x3A};

    /** 一つの応答に複数のエラーコードがある場合に通知するエラーの優先順 (正規表現) */
    static final String[] ERRPRIORITY_PATTERN = {
            "3[0-9A-F]",    // タグアクセスのエラー
            "4[0-9A-F]",
            "2[0-9A-F]",
            "1[0-9A-F]"     // リーダライタの状態 (15:トリガスイッチOFF)
    };

    /** FW更新の前に退避し、更新後に復元するコンフィグレーションレジスタ */
    static final String[] FW_SETTINGS_BACKUP_REGISTER_LIST = {"GCW", "PCW", "PWR", "PP1", "FRC"};
}
