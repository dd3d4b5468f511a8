/*
 * Uploads one local file to an FTP server with Apache Commons Net. It connects, checks the reply,
 * logs in, chooses passive or active mode, sets timeouts and binary type, stores the file and
 * checks the reply again. It then logs out and disconnects. Any failed step throws into the catch,
 * which makes putData return false; the finally block then logs out and disconnects if that is
 * still needed.
 */
package jp.co.talvito.rfmeister.common;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUtil extends ContextWrapper {

    public FtpUtil(Context base) {
        super(base);
    }

    public boolean putData(String host, int port, String account,String password, boolean isPassive, String localPath, String remotePath) {
        boolean bResult = true;
        // True only between a successful login and the explicit logout, so the finally block logs
        // out only when the normal path did not get that far.
        boolean isLoginSuccess = false;
        FTPClient client = null;
        try {
            client = new FTPClient();

            client.setConnectTimeout(5000);
            client.connect(host, port);
            int reply = client.getReplyCode();
            if(!FTPReply.isPositiveCompletion(reply)) {
                throw new Exception("Connect Status:" + reply);
            }
            if(!client.login(account, password)) {
                throw new Exception("Invalid user/password");
            }
            isLoginSuccess = true;
            if(isPassive) {
                client.enterLocalPassiveMode();
            } else {
                client.enterLocalActiveMode();
            }
            // Timeouts are in milliseconds: 15 000 ms for data transfer and socket reads, after
            // the 5 000 ms connect timeout.
            client.setDataTimeout(15 * 1000);
            client.setSoTimeout(15 * 1000);
            if(isPassive) {
                client.enterLocalPassiveMode();
            }
            // Binary mode sends the file's bytes unchanged, with no line-ending conversion.
            client.setFileType(FTP.BINARY_FILE_TYPE);
            FileInputStream in = new FileInputStream(localPath);
            client.storeFile(remotePath, in);
            // Success is judged by the reply code after storeFile, not by its boolean result.
            reply = client.getReplyCode();
            if(!FTPReply.isPositiveCompletion(reply)) {
                throw new Exception("Send Status:" + reply);
            }
            in.close();
            client.logout();
            isLoginSuccess = false;
            client.disconnect();
        } catch (Exception e) {
            bResult = false;
            e.printStackTrace();

        } finally {
            if (isLoginSuccess) {
                try {
                    client.logout();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }
            if (client.isConnected()) {
                try {
                    client.disconnect();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }
        }
        return bResult;
    }
}
