/*
 * Row of the data-sending list holding the business, read count, file paths, creation date and
 * subject, each set once in the constructor.
 */
package jp.co.talvito.rfmeister.data;

import java.util.ArrayList;

// データ送信画面の一覧行
public class SendDataItemRecord {

    private final String business;
    private final int readCount;
    /**
     * Holds the caller's list itself, and getFilePath returns that same list, so changes made
     * through either are shared.
     */
    private final ArrayList<String> filePath;
    private final String createDate;
    private final String subject;

    public SendDataItemRecord(String business, int readCount, ArrayList<String> filePath, String createDate, String subject) {
        this.business = business;
        this.readCount = readCount;
        this.filePath = filePath;
        this.createDate = createDate;
        this.subject = subject;
    }

    public String getBusiness() {
        return business;
    }

    public int getReadCount() {
        return readCount;
    }

    public ArrayList<String> getFilePath() {
        return filePath;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getSubject() {
        return subject;
    }
}
