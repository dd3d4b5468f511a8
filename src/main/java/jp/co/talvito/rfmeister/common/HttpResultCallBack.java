/*
 * Reports a request's success, failure, and progress as a current count against a maximum.
 */
package jp.co.talvito.rfmeister.common;

public interface HttpResultCallBack {
    void onSuccess();
    void onProgress(long progress,long max);
    void onFailure();
}
