package jp.co.talvito;

import java.util.concurrent.ConcurrentLinkedQueue;
import jp.co.talvito.callback.ResultCallback;

class UF2200Device extends AbstractDevice {

    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();

    @Override
    public int disableTag(String tagID, int timeout, String killPassword,
            ResultCallback callback) {

        // tagID
        if (tagID == null || tagID.length() <= 0) {
            Log.error("パラメータ tagIDが無い");
            return Util.resultCodeSetter(153, 0);
        }
        if (!Util.isHexString(tagID)) {
            Log.error("パラメータ tagIDがHEX文字列でない");
            return Util.resultCodeSetter(153, 0);
        }
        // timeout
        if (timeout != -1 &&
                (timeout < 6000 || timeout > 600000)) {
            Log.error("タイムアウトのパラメータ異常 =" + timeout);
            return Util.resultCodeSetter(153, 1);
        }
        // killPassword
        if (killPassword == null || killPassword.length() <= 0) {
            Log.error("パラメータ killpasswordが無い");
            return Util.resultCodeSetter(153, 2);
        }
        if (killPassword.length() != 8) {
            Log.error("パスワードkillPasswordの長さは8バイト固定です。" + killPassword.length());
            return Util.resultCodeSetter(153, 2);
        }
        if (!Util.isHexString(killPassword)) {
            Log.error("パラメータ killPasswordがHEX文字列でない");
            return Util.resultCodeSetter(153, 2);
        }
        if (killPassword.replace("0", "").length() == 0) {
            Log.error("パラメータ killPasswordにALL0は許されません killPassword="
                    + killPassword);
            return Util.resultCodeSetter(153, 2);
        }
        String disableTagCommand = CommandGenerator.genDisableTagCommand(tagID,
                killPassword);

        // キューに追加
        CommandBean commandBean = new CommandBean(disableTagCommand,
                CommandBean.CommandType.CommandTypeDisableTag, callback,
                CommandBean.CallBackType.CallBackTypeResultCallbackHandler,
                timeout);

        if (!inputQueue.offer(commandBean)) {
            Log.error("キューへの追加に失敗");
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0, 0);
    }

    @Override
    public int lockTag(String tagID, int timeout, String accessPassword,
            int lockFieldType, ResultCallback callback) {

        // tagID
        if (tagID != null && tagID.length() > 0) {
            if (!Util.isHexString(tagID)) {
                Log.error("パラメータ tagIDが不正 tagID=" + tagID);
                return Util.resultCodeSetter(153, 0);
            }
        }
        // timeout
        if (timeout != -1 &&
                (timeout < 6000 || timeout > 600000)) {
            Log.error("タイムアウトのパラメータ異常 =" + timeout);
            return Util.resultCodeSetter(153, 1);
        }
        // accessPassword
        if (accessPassword == null || accessPassword.length() <= 0) {
            Log.error("パラメータ accessPasswordが無い");
            return Util.resultCodeSetter(153, 2);
        }
        if (accessPassword.length() != 8) {
            Log.error("パスワードaccessPasswordの長さは8バイト固定です。"
                    + accessPassword.length());
            return Util.resultCodeSetter(153, 2);
        }
        if (!Util.isHexString(accessPassword)) {
            Log.error("パラメータ accessPasswordが不正 accessPassword="
                    + accessPassword);
            return Util.resultCodeSetter(153, 2);
        }
        if (accessPassword.replace("0", "").length() == 0) {
            Log.error("パラメータ accessPasswordにALL0は許されません accessPassword="
                    + accessPassword);
            return Util.resultCodeSetter(153, 2);
        }
        // lockFieldType
        if ((lockFieldType & 7) == 0) {
            Log.error("パラメータ lockFieldTypeが異常。一つも該当無し lockFieldType="
                    + lockFieldType);
            return Util.resultCodeSetter(153, 3);
        }

        String lockTagCommand = CommandGenerator.genLockTagCommand(tagID,
                accessPassword, lockFieldType);

        // キューに追加
        CommandBean commandBean = new CommandBean(lockTagCommand,
                CommandBean.CommandType.CommandTypeLockTag, callback,
                CommandBean.CallBackType.CallBackTypeResultCallbackHandler,
                timeout);

        if (!inputQueue.offer(commandBean)) {
            Log.error("キューへの追加に失敗");
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0, 0);

    }

    @Override
    public int unlockTag(String tagID, int timeout, String accessPassword,
            int lockFieldType, ResultCallback callback) {

        // tagID
        if (tagID != null && tagID.length() > 0) {
            if (!Util.isHexString(tagID)) {
                Log.error("パラメータ tagIDが不正 tagID=" + tagID);
                return Util.resultCodeSetter(153, 0);
            }
        }
        // timeout
        if (timeout != -1 &&
                (timeout < 6000 || timeout > 600000)) {
            Log.error("タイムアウトのパラメータ異常 =" + timeout);
            return Util.resultCodeSetter(153, 1);
        }
        // accessPassword
        if (accessPassword == null || accessPassword.length() <= 0) {
            Log.error("パラメータ accessPasswordが無い");
            return Util.resultCodeSetter(153, 2);
        }
        if (accessPassword.length() != 8) {
            Log.error("パスワードaccessPasswordの長さは8バイト固定です。"
                    + accessPassword.length());
            return Util.resultCodeSetter(153, 2);
        }
        if (!Util.isHexString(accessPassword)) {
            Log.error("パラメータ accessPasswordが不正 accessPassword="
                    + accessPassword);
            return Util.resultCodeSetter(153, 2);
        }
        if (accessPassword.replace("0", "").length() == 0) {
            Log.error("パラメータ accessPasswordにALL0は許されません accessPassword="
                    + accessPassword);
            return Util.resultCodeSetter(153, 2);
        }
        // lockFieldType
        if ((lockFieldType & 7) == 0) {
            Log.error("パラメータ lockFieldTypeが異常。一つも該当無し lockFieldType="
                    + lockFieldType);
            return Util.resultCodeSetter(153, 3);
        }
        String unlockTagCommand = CommandGenerator.genUnlockTagCommand(tagID,
                accessPassword, lockFieldType);

        // キューに追加
        CommandBean commandBean = new CommandBean(unlockTagCommand,
                CommandBean.CommandType.CommandTypeUnlockTag, callback,
                CommandBean.CallBackType.CallBackTypeResultCallbackHandler,
                timeout);

        if (!inputQueue.offer(commandBean)) {
            return Util.resultCodeSetter(106, 0);
        }

        return Util.resultCodeSetter(0, 0);

    }

}
