/*
 * Connection callback whose onConnected does nothing unless a subclass overrides it.
 */
package jp.co.talvito.rfmeister.common;

public class RFIDConnectedCallBack {

    public  RFIDConnectedCallBack () {}

    public void onConnected() {}
}
