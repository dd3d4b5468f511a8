package jp.co.talvito.rfmeister;

/**
 * Activityへの通知用インターフェース
 *
 */
public interface NotifyForActivityInterface {

    /*コネクションイベントのログを履歴表へ追加*/
    void disconnectDevice(String name, String address, String type);
    /*自動で復帰オンラインになる場合 ログを履歴表へ追加*/
    void connectOnline();
}
