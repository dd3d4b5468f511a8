package jp.co.talvito.rfmeister.common;

// 共通定義
public class CommonDefines {
    // マスタ名一覧(マスタデータ受信画面の表示順)
    public static final String[] MASTER_NAME_LIST = {"店舗", "カテゴリ", "エリア", "理論在庫", "詳細場所", "システムデータ", "商品"};

    // 出荷EPCリスト取得WebService名
    public static final String WEBSERVICE_GET_ARRIVAL_EPCLIST = "GetShipmentEPCRecords";
}
