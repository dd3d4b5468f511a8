/*
 * Turns a reader device's reply to one sent command into an AplResultBean. analyze() picks a
 * parser from the CommandBean's command type. Most parsers check the reply's header, split its
 * comma-separated key:value parameters and set a result code plus any decoded data. Text replies
 * arrive as respStr and mostly go through partition(); TD and T+ tag-read replies arrive as raw
 * bytes and are walked byte by byte, with copyTagDataToBuffer decoding multi-EPC records and
 * sieveTag applying the optional EPC filter. Across the parsers, 154 with a sub-code is set when a
 * reply cannot be accepted, 301 carries an error code taken from the reply, and 0,0 marks success.
 * Which constructor was used decides which inputs exist, so a parser only works when the matching
 * constructor supplied its data.
 */
package jp.co.talvito;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.co.talvito.model.TagEX;
import jp.co.talvito.model.TagPack;

/**
 * One instance holds the inputs for one reply. copyTagDataToBuffer consumes mTagList on its first
 * pass, so the instance is not built to be reused for a second tag reply.
 */
class CommandAnalyzer
{
    /**
     * The command that was sent. It supplies the command type used for dispatch, the command text,
     * the EPC filter, the individual index and the shared read-value map.
     */
    private CommandBean commandBean;
    /**
     * Raw bytes of a TD or T+ reply. Only the last three constructors set it; otherwise it stays
     * null and both byte parsers return 154.
     */
    private byte[] packetByteOfTD = null;
    /**
     * Text reply for the string-based parsers. The byte constructors leave it as "", so a text
     * parser run on such an instance fails its header check.
     */
    private String respStr = "";
    /**
     * Raw bytes of the same reply as respStr. Only the three-argument constructor sets it, and
     * analyzeStartReadBarcode reads the barcode hex from it.
     */
    private byte[] packetByte = null;

    /**
     * Chooses which slice analyzeTPlusCommandResponse cuts from the block data, from 0 to 4. Any
     * other value stores only the tag ID.
     */
    private int mReadKind = 0;
    /**
     * mOffset, mLength and mOffsetOfCmd are set only by the block-read constructor and are 0
     * otherwise. They are doubled to give character positions in the T+ block data.
     */
    private int mOffset = 0;
    private int mLength = 0;
    private int mOffsetOfCmd = 0;

    //EPC Read拡張用変数
    public int mPhaseReport;     //フェーズ等(D5-D2)の報告有無
    /**
     * These report flags and mDuplicationCheck are set only by the EPC Read extension constructor
     * and default to 0. A single field is recorded only when its flag equals 1, but a TagEX list
     * is attached whenever any report flag is non-zero.
     */
    public int mRssiReport;      //RSSI値(D7)の報告有無
    public int mAntennaReport;   //アンテナ番号(D6)の報告有無
    /**
     * 0 merges repeated reads of one tag into its first TagEX entry, taking the highest RSSI and
     * ORing antenna bits. Any other value appends a new TagEX for each read.
     */
    public int mDuplicationCheck;//重複チェック

    /**
     * Tags from earlier reads, keyed by hex tag ID, so TagEX history can carry over.
     * copyTagDataToBuffer copies it on first use and then sets this field to null.
     */
    public HashMap<String, TagPack> mTagList;     //読取りタグリスト

    /**
     * For replies parsed only from text; both byte fields stay null.
     */
    public CommandAnalyzer(CommandBean commandBean, String respStr) {
        this.commandBean = commandBean;
        this.respStr = respStr;
    }

    /**
     * Needed for barcode replies, where the parser reads exact bytes from packetByte alongside the
     * decoded string.
     */
    public CommandAnalyzer(CommandBean commandBean, String respStr, byte[] packetByte) {
        this.commandBean = commandBean;
        this.respStr = respStr;
        this.packetByte = packetByte;
    }
    /**
     * For TD replies; respStr stays "" and the read-block and EPC-extension fields keep their
     * defaults.
     */
    public CommandAnalyzer(CommandBean commandBean, byte[] packetByteOfTD) {
        this.commandBean = commandBean;
        this.packetByteOfTD = packetByteOfTD;
    }

    //block read 用
    public CommandAnalyzer(CommandBean commandBean, byte[] packetByteOfTD, int readKind, int offset, int length, int offset_of_cmd) {
        // Block-read form for T+ replies. readKind picks the slice, and offset_of_cmd is
        // subtracted from offset for the TID, user and reserved kinds, since blockData begins
        // where the sent command's read began.
        this.commandBean = commandBean;
        this.packetByteOfTD = packetByteOfTD;

        this.mReadKind = readKind;
        this.mOffset = offset;
        this.mLength = length;
        this.mOffsetOfCmd = offset_of_cmd;
    }

    //EPC Read の拡張コマンド用コンストラクタ
    public CommandAnalyzer(CommandBean commandBean, byte[] packetByteOfTD, HashMap<String, TagPack> mTagList, int mPhase, int mRssi, int mAntenna, int mDupl)
    {
        // Extended EPC Read form. The flags decide which D7 to D2 fields end up in each tag's
        // TagEX list.
        this.commandBean = commandBean;
        this.packetByteOfTD = packetByteOfTD;
        this.mPhaseReport = mPhase;
        this.mRssiReport = mRssi;
        this.mAntennaReport = mAntenna;
        this.mDuplicationCheck = mDupl;
        // Copies the caller's map, so clearing the field later leaves the caller's map untouched.
        // A null map throws NullPointerException here.
        this.mTagList = new HashMap<>(mTagList);
    }

    /**
     * Dispatches on the command type. Types without a case fall through to default and return
     * null, and analyzeConfigurationMultiRead can also return null, so callers must handle a null
     * result.
     */
    public AplResultBean analyze()
    {
        CommandBean.CommandType type = commandBean.getCommandType();
        switch (type) {
            case CommandTypeGetRssi:
              return analyzeGetRssi();
            case CommandTypeGetCarrierSenseLevel:
              return analyzeGetCarrierSenseLevel();
            case CommandTypeGetBatteryLevel:
              return analyzeGetBatteryLevel();
            // Both tag-read types carry a binary TD reply and share one byte parser.
            case CommandTypeReadTagID:
            case CommandTypeReadTagContinius:
              return analyzeReadTag();
            // These five commands answer with a TV reply that carries nothing but an optional e:
            // error, so one parser serves them all.
            case CommandTypeWriteTagID:
            case CommandTypeWriteTagData:
            case CommandTypeLockTag:
            case CommandTypeUnlockTag:
            case CommandTypeWriteTagAccessPassword:
            return analyzeTVCommandResponse();
            // Passing "e" as the key makes the presence of an e parameter the failure test.
            case CommandTypeWriteTagKillPassword:
              return analyzeWriteTagPasswordCommandResponse("e");
            case CommandTypeReadUserDataTag:
              return analyzeReadUserDataTag();
            case CommandTypeDisableTag:
              return analyzeDisableTag();
                case CommandTypeReadConfiguration:
              return analyzeConfigurationRead();
            case CommandTypeWriteConfiguration:
              return analyzeConfigurationWrite();
            case CommandTypeStartMonitoringTriggerSwState:
              return analyzeStartMonitoringTriggerSwState();
            case CommandTypeReadConfigurationForFrequency:
              return analyzeConfigurationReadFrequency();
            case CommandTypeWriteConfigurationForFrequency:
              return analyzeConfigurationWriteFrequency();
            case CommandTypeMultiReadConfiguration:
              return analyzeConfigurationMultiRead();
            case CommandTypeMultiWriteConfiguration:
              return analyzeConfigurationMultiWrite();
            case CommandTypeGetFirmwareVer:
              return analyzeGetFirmwareVer();
            case CommandTypeSaveMemory:
              return analyzeSaveMemory();
            case CommandTypeWriteMemory:
              return analyzeWriteMemory();

            // Extended data reads return the same TR format as a user-data read.
            case CommandTypeReadDataTagEx:
                return analyzeReadUserDataTag();
            case CommandTypeStartReadBarcode:
              return analyzeStartReadBarcode();
            case CommandTypeStopReadBarcode:
              return analyzeStopReadBarcode();
            case CommandTypeReadMemory:
              return analyzeReadMemory();
            case CommandTypeBatteryRead:
              return analyzeBatteryRead();
            case CommandTypeReadTIDDataTag:
              return analyzeReadTIDDataTag();

            case CommandTypeReadMemoryLong:
                return analyzeReadMemoryLong();
            case CommandTypeWriteMemoryLong:
                return analyzeWriteMemoryLong();
            case CommandTypeFirmwareDLModeIn:
                return analyzeFirmwareDLModeIn();
            // Each of these firmware-download steps replies with a bare hex status and no header,
            // so they share analyzeFWDownloadCommon.
            case CommandTypeStartTecBoot:
            case CommandTypeEraseFirmwareProgram:
            case CommandTypeSendText:
            case CommandTypeWriteProgramData:
            case CommandTypeCompleteDLFirmware:
                return analyzeFWDownloadCommon();
            case CommandTypeGetRssiCS2:
                return analyzeGetRssiCS2();
            case CommandTypeGetBatteryLevelUF3000:
                return analyzeGetBatteryLevelUF3000();
            case CommandTypeStartReadTagEx:
                return analyzeTPlusCommandResponse();
            case CommandTypeStopReadTagEx:
                return analyzeTMinusCommandResponse();
            default:
              return null;
        }
    }

    /**
     * Reports failure when the parsed reply contains the key processDetail; with no such key the
     * write counts as done. If that key is present, e is decoded as a hex error code.
     */
    private AplResultBean analyzeWriteTagPasswordCommandResponse(String processDetail)
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "TV";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するコマンドのレスポンスではありません。 data=" + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        // replace strips each occurrence of the header, including any inside parameter values,
        // unlike the replaceFirst used by analyzeGetFirmwareVer.
        String data = respStr.replace(respHeader, "");
        // A null map means a parameter had more than one colon, or was a lone colon; see
        // partition.
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        if (parameter.containsKey(processDetail)) {
            String errCode = parameter.get("e");
            if (errCode != null) {
                // The hex check stops Long.parseLong from throwing on a malformed code. The (int)
                // cast keeps only the low 32 bits of the parsed value.
                if (Util.isHexString(errCode)) {
                    Log.error("レスポンスにエラー有り " + respStr);
                    long errorDecode = Long.parseLong(errCode, 16);
                    result.setResultCode(301, (int) errorDecode);
                } else {
                    Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                    result.setResultCode(154, 3);
                }
            } else {
                Log.error("killパスワード書き込み失敗");
                result.setResultCode(301, 0);
            }
        } else {
            // 書き込みが正常に行われた
            result.setResultCode(0, 0);
        }
        return result;
    }

    /**
     * Reads the b parameter as a hex battery value. An e parameter takes precedence and ends
     * parsing before b is looked at.
     */
    private AplResultBean analyzeGetBatteryLevel()
    {
        AplResultBean result = new AplResultBean(commandBean);
        // The length test also guards against null, which would otherwise throw in startsWith.
        if (respStr == null || respStr.length() < 2) {
            Log.error("レスポンスヘッダの判断サイズまで到達していない。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String respHeader = "BL";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 1);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);

        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 2);
            }
            return result;
        }

        String power = parameter.get("b");
        if (power == null) {
            Log.error("期待したレスポンスが入っていない。 " + respStr);
            result.setResultCode(154, 3);
            return result;
        }
        // For example "BL,b:5A" leaves "b"→"5A" and stores 0x5A = 90. b is not hex-checked, so a
        // non-hex value throws NumberFormatException.
        result.setIntData((int) Long.parseLong(power, 16));

        result.setResultCode(0, 0);
        return result;
    }

    /**
     * Decodes trigger-switch state. a, the current state, is required; b, the change, is optional.
     */
    private AplResultBean analyzeStartMonitoringTriggerSwState()
    {
        AplResultBean result = new AplResultBean(commandBean);
        if (respStr == null || respStr.length() < 2) {
            Log.error("レスポンスヘッダの判断サイズまで到達していない。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String respHeader = "TS";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 1);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);

        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 2);
            }
            return result;
        }

        String triggerSwStateNow = parameter.get("a");
        if (triggerSwStateNow == null) {
            Log.error("期待したレスポンスが入っていない。 " + respStr);
            result.setResultCode(154, 3);
            return result;
        }
        // a is parsed as decimal, not hex, and only bit 0 is kept: "a:3" gives 3 & 1 = 1.
        result.setTriggerSwStateNow(Integer.parseInt(triggerSwStateNow) & 0x01);

        String triggerSwStateChange = parameter.get("b");
        // Without b the change state is simply left unset; the result still succeeds.
        if (triggerSwStateChange != null) {
            result.setTriggerSwStateChange(Integer.parseInt(triggerSwStateChange) & 0x01);
        }

        result.setResultCode(0, 0);
        return result;
    }

    /**
     * Decodes the CSS channel levels from b. An e error is checked only after b has been decoded.
     */
    private AplResultBean analyzeGetCarrierSenseLevel()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "CSS";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String behavioral = parameter.get("b");
        // The length test is always true, so only a missing b reaches the 154,1 branch.
        if (behavioral != null && behavioral.length() >= 0) {
            Log.debug("CSS = " + behavioral);

            HashMap<String, Integer> cssMap = analyzeCssPacket(behavioral);
            if (cssMap == null) {
                Log.error("データ内部構造が異常");
                result.setResultCode(154, 2);
                return result;
            }
            // The map is set before e is examined, so an error result still carries the decoded
            // levels.
            result.setMapData(cssMap);

            String errCode = parameter.get("e");
            if (errCode != null) {
                if (Util.isHexString(errCode)) {
                    Log.error("レスポンスにエラー有り " + respStr);
                    long errorDecode = Long.parseLong(errCode, 16);
                    result.setResultCode(301, (int) errorDecode);
                } else {
                    Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                    result.setResultCode(154, 3);
                }
            } else {
                result.setResultCode(0, 0);
            }
        } else {
            Log.error("CSSデータが無い " + respStr);
            result.setResultCode(154, 1);
        }
        return result;
    }

    /**
     * Needs exactly 68 hex characters. The reply is read from the end in 4-character groups, the
     * last group giving RssiCh05 and moving leftward; the first 16 characters are never read.
     */
    private HashMap<String, Integer> analyzeCssPacket(String cssData)
    {
        String[] name = new String[] {"RssiCh05", "RssiCh11", "RssiCh17", "RssiCh23", "RssiCh24", "RssiCh25", "RssiCh26", "RssiCh27", "RssiCh28", "RssiCh29", "RssiCh30", "RssiCh31", "RssiCh32"};
        int rssiCount = name.length;
        if (cssData.length() != 68) {
            Log.error("サイズ不適合");
            return null;
        }

        if (!Util.isHexString(cssData)) {
            Log.error("HEXアスキー以外が含まれている");
            return null;
        }

        HashMap<String, Integer> dic = new HashMap<>();
        for (int i = 0; i < rssiCount; i++) {
            // Only the low 3 characters of each group are taken. For i = 0 that is substring(65,
            // 68): if the string ends in "0123", RssiCh05 = 0x123 = 291. For i = 1 it is
            // substring(61, 64).
            int min = cssData.length() - 3 - (i * 4);
            int max = cssData.length() - 3 - (i * 4) + 3;
            String rssiStr = cssData.substring(min, max);
            int rssi = (int) Long.parseLong(rssiStr, 16);
            dic.put(name[i], rssi);
        }
        return dic;
    }


    /**
     * Only the e parameter matters; a reply without one counts as a successful write.
     */
    private AplResultBean analyzeWriteMemory()
    {
        AplResultBean result = new AplResultBean(commandBean);
        if (respStr == null || respStr.length() < 1) {
            Log.error("レスポンスヘッダの判断サイズまで到達していない。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String respHeader = "MW";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 1);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 2);
            }
        } else {
            result.setResultCode(0, 0);
        }
        return result;
    }

    /**
     * Same checks as analyzeWriteMemory under the SM header; a non-hex e gives sub-code 3 here
     * rather than 2.
     */
    private AplResultBean analyzeSaveMemory()
    {
        AplResultBean result = new AplResultBean(commandBean);
        if (respStr == null || respStr.length() < 1) {
            Log.error("レスポンスヘッダの判断サイズまで到達していない。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String respHeader = "SM";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 1);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 3);
            }
        } else {
            result.setResultCode(0, 0);
        }

        return result;
    }

    /**
     * Passes back the whole reply after the header as text, so the version string reaches the
     * caller even when e reports an error or the format check fails.
     */
    private AplResultBean analyzeGetFirmwareVer()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "FV";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        // replaceFirst removes only the leading FV, so the version text itself is left intact.
        String body = respStr.replaceFirst(respHeader, "");
        result.setStringData(body);

        HashMap<String, String> parameter = partition(body);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + body);
            result.setResultCode(154, 2);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 3);
            }
        } else {
            result.setResultCode(0, 0);
        }

        return result;
    }

    /**
     * Like analyzeGetCarrierSenseLevel, but with the CSC header and analyzeCscPacket, which keeps
     * all four characters of each group.
     */
    private AplResultBean analyzeGetRssi()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "CSC";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String behavioral = parameter.get("b");
        if (behavioral != null && behavioral.length() >= 0) {
            Log.debug("CSC = " + behavioral);
            HashMap<String, Integer> cscMap = analyzeCscPacket(behavioral);
            if (cscMap == null) {
                Log.error("CSCデータの内部構造が異常 " + respStr);
                result.setResultCode(154, 2);
                return result;
            }
            result.setMapData(cscMap);

            String errCode = parameter.get("e");
            if (errCode != null) {
                if (Util.isHexString(errCode)) {
                    Log.error("レスポンスにエラー有り " + respStr);
                    long errorDecode = Long.parseLong(errCode, 16);
                    result.setResultCode(301, (int) errorDecode);
                } else {
                    Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                    result.setResultCode(154, 3);
                }
            } else {
                result.setResultCode(0, 0);
            }
        } else {
            Log.error("CSCデータが無い " + respStr);
            result.setResultCode(154, 1);
        }

        return result;
    }

    /**
     * Same flow as analyzeGetRssi for the CS2 header. It decodes 19 channels through
     * analyzeCs2Packet.
     */
    private AplResultBean analyzeGetRssiCS2()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "CS2";
        if (!respStr.startsWith(respHeader)) {
            Log.error("Not the expected response: " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        // This parser uses the map without a null test, unlike its siblings.
        HashMap<String, String> parameter = partition(data);

        String behavioral = parameter.get("b");
        if (behavioral != null && behavioral.length() >= 0) {
            Log.debug("CS2 = " + behavioral);
            HashMap<String, Integer> cs2Map = analyzeCs2Packet(behavioral);
            if (cs2Map == null) {
                result.setResultCode(154, 2);
                Log.error("CS2 data of the EV response is abnormal" + respStr);
                return result;
            }
            result.setMapData(cs2Map);

            String errCode = parameter.get("e");
            if (errCode != null) {
                if (Util.isHexString(errCode)) {
                    Log.error("Error in the response " + respStr);
                    long errorDecode = Long.parseLong(errCode, 16);
                    result.setResultCode(301, (int) errorDecode);
                } else {
                    Log.error("Error code conversion failure in response " + respStr);
                    result.setResultCode(154, 3);
                }
            } else {
                result.setResultCode(0, 0);
            }
        } else {
            result.setResultCode(154, 1);
            Log.error("No CS2 data" + respStr);
        }

        return result;
    }

    /**
     * Needs exactly 68 hex characters. It reads the 13 four-character groups from the end, the
     * last group being RssiCh05, and leaves the first 16 characters unused.
     */
    private HashMap<String, Integer> analyzeCscPacket(String cscData)
    {
        String[] name = new String[] {"RssiCh05", "RssiCh11", "RssiCh17", "RssiCh23", "RssiCh24", "RssiCh25", "RssiCh26", "RssiCh27", "RssiCh28", "RssiCh29", "RssiCh30", "RssiCh31", "RssiCh32"};
        int rssiCount = name.length;
        if (cscData.length() != 68) {
            Log.error("サイズ不適合");
            return null;
        }

        if (!Util.isHexString(cscData)) {
            Log.error("HEXアスキー以外が含まれている");
            return null;
        }

        HashMap<String, Integer> dic = new HashMap<>();
        for (int i = 0; i < rssiCount; i++) {
            // For i = 0 it takes substring(64, 68): a trailing "00A5" gives RssiCh05 = 165. For i
            // = 12 it takes substring(16, 20) for RssiCh32.
            int min = cscData.length() - 4 - (i * 4);
            int max = cscData.length() - 4 - (i * 4) + 4;
            String sd = cscData.substring(min, max);
            int rssi = (int) Long.parseLong(sd, 16);
            dic.put(name[i], rssi);
        }
        return dic;
    }

    /**
     * Needs exactly 76 hex characters: 19 channels × 4 characters, so every character is used, the
     * last group being RssiCh05.
     */
    private HashMap<String, Integer> analyzeCs2Packet(String cs2Data)
    {
        HashMap<String, Integer> dic = new HashMap<>();
        String[] chName = new String[] {"RssiCh05", "RssiCh11", "RssiCh17", "RssiCh23", "RssiCh24", "RssiCh25", "RssiCh26", "RssiCh27", "RssiCh28", "RssiCh29", "RssiCh30", "RssiCh31", "RssiCh32", "RssiCh33", "RssiCh34", "RssiCh35", "RssiCh36", "RssiCh37", "RssiCh38"};
        int rssiCount = chName.length;
        if (cs2Data.length() != 76) {
            Log.error("Size mismatch Error");
            return null;
        }
        if (!Util.isHexString(cs2Data)) {
            Log.error("Includes non-HEX ASCII Error");
            return null;
        }
        for (int i = 0; i < rssiCount; i++) {
            // For i = 18, min = 76 − 4 − 72 = 0, so RssiCh38 comes from the first four characters.
            int min = cs2Data.length() - 4 - (i * 4);
            int max = cs2Data.length() - 4 - (i * 4) + 4;
            String sd = cs2Data.substring(min, max);
            int rssi = (int) Long.parseLong(sd, 16);
            dic.put(chName[i], rssi);
        }
        return dic;
    }

    /**
     * Copies the command's individual index into the result before any checks, so even an error
     * result can be matched to the request that caused it.
     */
    private AplResultBean analyzeConfigurationWriteFrequency()
    {
        AplResultBean result = new AplResultBean(commandBean);
        result.setIndividualIndex(commandBean.getIndividualIndex());
        if (respStr == null || respStr.length() < 1) {
            Log.error("レスポンスヘッダの判断サイズまで到達していない。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String respHeader = "CW";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 1);
            return result;
        }

        String data = respStr.replace(respHeader, "");

        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 3);
            }
        } else {
            result.setResultCode(0, 0);
        }

        return result;
    }

    /**
     * Checks that the reply's r parameter names the register sent in the command, then decodes up
     * to four enabled channel numbers from b.
     */
    private AplResultBean analyzeConfigurationReadFrequency()
    {
        AplResultBean result = new AplResultBean(commandBean);
        result.setIndividualIndex(commandBean.getIndividualIndex());
        String respHeader = "CR";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するコマンドのレスポンスではありません。 data=" + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + "");
            result.setResultCode(154, 2);
            return result;
        }

        String register = parameter.get("r");
        // getRegisterName reads the sent command, so a reply for another register, or a command
        // not starting with CR,r: or R+,r: (name ""), is rejected with 154,1.
        if (register != null && register.equals(getRegisterName())) {
            String errCode = parameter.get("e");
            if (errCode != null) {
                if (Util.isHexString(errCode)) {
                    Log.error("レスポンスにエラー有り " + respStr);
                    long errorDecode = Long.parseLong(errCode, 16);
                    result.setResultCode(301, (int) errorDecode);
                } else {
                    Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                    result.setResultCode(154, 3);
                }
            } else {
                String dataHex = parameter.get("b");
                // An empty b is treated like a missing one.
                if (dataHex != null && dataHex.length() > 0) {
                    if (!Util.isHexString(dataHex)) {
                        Log.error("データ部がHEX文字列じゃない data=" + dataHex);
                        result.setResultCode(154, 5);
                        return result;
                    }

                    ArrayList<Integer> channelArray = new ArrayList<>();

                    // Reads the last four bytes of b, last byte first, which needs at least 8 hex
                    // characters; shorter data throws StringIndexOutOfBoundsException. For example
                    // "00008A85" gives 0x85 → 5, then 0x8A → 10, and the two 00 bytes are skipped,
                    // so the list is [5, 10].
                    for (int i = 0; i < 4; i++) {
                        int min = dataHex.length() - 2 - (i * 2);
                        int max = dataHex.length() - 2 - (i * 2) + 2;
                        String channelStr = dataHex.substring(min, max);
                        int dt = (int) Long.parseLong(channelStr, 16);
                        // Bit 7 marks a channel as in use, and the low 7 bits hold the channel
                        // number.
                        boolean isValid = ((dt & 0x80) != 0);
                        if (isValid) {
                            dt &= 0x7f;
                            channelArray.add(dt);
                        }
                    }
                    result.setFrequencyChannelList(channelArray);
                    result.setResultCode(0, 0);
                } else {
                    Log.error("データ部が無い data=" + respStr);
                    result.setResultCode(154, 4);
                }
                return result;
            }
        } else {
            Log.error("期待するレジスタのレスポンスではありません。 data=" + respStr + " 期待のレジスタ=" + getRegisterName());
            result.setResultCode(154, 1);
            return result;
        }

        return result;
    }


    /**
     * Returns the three characters that follow "CR,r:" or "R+,r:" in the sent command, e.g.
     * "CR,r:XYZ,..." gives "XYZ". Any other prefix gives "". A matching command shorter than 8
     * characters throws StringIndexOutOfBoundsException.
     */
    private String getRegisterName()
    {
        String cmd = commandBean.getCommand();
        String tmp;
        if (cmd.startsWith("CR,r:")) {
            tmp = cmd.substring(5, 8);
        } else if (cmd.startsWith("R+,r:")) {
            tmp = cmd.substring(5, 8);
        } else {
            tmp = "";
        }
        return tmp;
    }

    /**
     * Same checks as analyzeConfigurationWriteFrequency. Only the e parameter decides the outcome.
     */
    private AplResultBean analyzeConfigurationWrite()
    {
        AplResultBean result = new AplResultBean(commandBean);
        result.setIndividualIndex(commandBean.getIndividualIndex());
        if (respStr == null || respStr.length() < 1) {
            Log.error("レスポンスヘッダの判断サイズまで到達していない。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String respHeader = "CW";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 1);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 3);
            }
        } else {
            result.setResultCode(0, 0);
        }

        return result;
    }

    /**
     * The expected header includes the register from the sent command, so a reply for another
     * register fails with 154,1.
     */
    private AplResultBean analyzeConfigurationRead()
    {
        AplResultBean result = new AplResultBean(commandBean);
        if (respStr == null || respStr.length() < 2) {
            Log.error("ヘッダサイズ不足。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String respHeader = "CR,r:" + getRegisterName();
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するコマンドのレスポンスではありません。 data=" + respStr);
            result.setResultCode(154, 1);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + respHeader);
            result.setResultCode(154, 2);
            return result;
        }
        String scannerStr = parameter.get("b");
        if (scannerStr != null && scannerStr.length() > 0) {
            // b is decoded before e is checked. A reply that has e but no b therefore ends as
            // 154,5, and a non-hex b throws NumberFormatException.
            int value = (int) Long.parseLong(scannerStr, 16);
            result.setIntData(value);
        } else {
            Log.error("データ部が無い data=" + respStr);
            result.setResultCode(154, 5);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 3);
            }
        } else {
            result.setResultCode(0, 0);
        }

        return result;
    }

    /**
     * Writes to several registers can each report an error, so every e: value is collected and
     * getHighestPriorityError picks the one to report.
     */
    private AplResultBean analyzeConfigurationMultiWrite()
    {
        AplResultBean result = new AplResultBean(commandBean);
        result.setIndividualIndex(commandBean.getIndividualIndex());
        if (respStr == null || respStr.length() < 2) {
            Log.error("response check failed data=" + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String respHeader = "W+";
        if (!respStr.startsWith(respHeader)) {
            Log.error("response head failed data=" + respStr);
            result.setResultCode(154, 1);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        // "W+,e:01,e:02" leaves ",e:01,e:02", which splits into "", "e:01" and "e:02", giving the
        // list ["01", "02"]. A bare "e:" fails the length test and is ignored.
        String[] parameter = data.split(",");
        ArrayList<String> errorStatus = new ArrayList<>();
        for(String status:parameter){
            if(status.startsWith("e:")&&status.length()>2){
                String[] errorStr = status.split(":");
                errorStatus.add(errorStr[1]);
            }
        }

        String errCode = getHighestPriorityError(errorStatus);
        if (errCode != null) {
            Log.error("error response data = " + respStr);
            if (Util.isHexString(errCode)) {
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                result.setResultCode(154, 3);
            }
        } else {
            result.setResultCode(0, 0);
        }
        return result;
    }

    /**
     * Parses an R+ reply that lists r: register names, each followed by its b: hex value. The
     * values go into the CommandBean's read-value map, which persists across calls and so
     * accumulates over several replies.
     */
    private AplResultBean analyzeConfigurationMultiRead()
    {
        AplResultBean result = new AplResultBean(commandBean);
        boolean read = false;
        // The map is created and stored on the bean only once; later replies add to the same map.
        HashMap<String, Integer> readData = commandBean.getReadValue();
        if (readData == null) {
            readData = new HashMap<>();
            commandBean.setReadValue(readData);
        }
        if (respStr == null || respStr.length() < 2) {
            Log.error("response check failed data=" + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String respHeader = "R+";
        if (!respStr.startsWith(respHeader)) {
            Log.error("response head failed data=" + respStr);
            result.setResultCode(154, 1);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        String[] parameter = data.split(",");
        ArrayList<String> errorStatus = new ArrayList<>();
        String tmp = null;

        // Parameters are handled in order: each r: sets the register name that the following b:
        // values are stored under. A b: before any r: is stored under the key null.
        for(String status:parameter){
            if(status.startsWith("r:")&&status.length()>2){
                String[] tmpStr = status.split(":");
                tmp = tmpStr[1];
            }
            else if(status.startsWith("b:")&&status.length()>2){
                String[] tmpStr = status.split(":");
                int intData = (int) Long.parseLong(tmpStr[1], 16);
                readData.put(tmp, intData);
                read = true;
            }
            else if(status.startsWith("e:")&&status.length()>2){
                String[] errorStr = status.split(":");
                errorStatus.add(errorStr[1]);
            }
            else{
                Log.debug("response unknown data ="+status);
            }
        }
        String errCode = getHighestPriorityError(errorStatus);
        if (errCode != null) {
            Log.error("error response data =" + respStr);
            if (Util.isHexString(errCode)) {
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                result.setResultCode(154, 3);
            }
        } else {
            // When this reply stored at least one b: value the method returns null rather than a
            // result. A success result with the accumulated map is returned only for a reply that
            // carried no b: values.
            if (read) {
                result = null;
            } else {
                result.setMapData(readData);
                result.setResultCode(0, 0);
            }
        }
        return result;
    }

    /**
     * Shared by the five tag write, lock and unlock commands. Any e value makes the write a
     * failure.
     */
    private AplResultBean analyzeTVCommandResponse()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "TV";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するコマンドのレスポンスではありません。 data=" + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 3);
            }
        } else {
            result.setResultCode(0, 0);
        }

        return result;
    }

    /**
     * Returns the b parameter unchanged as the data string. An e error returns before b is looked
     * at.
     */
    private AplResultBean analyzeReadUserDataTag()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "TR";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するコマンドのレスポンスではありません。 data=" + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 2);
            }
            return result;
        }

        String userData = parameter.get("b");
        if (userData == null) {
            Log.error("ユーザーデータbパラメータが無い " + respStr);
            // A missing b gives 154,1 but still falls through to the final return with nothing
            // stored.
            result.setResultCode(154, 1);
        } else {
            result.setResultCode(0, 0);
            result.setStringData(userData);
        }

        return result;
    }

    /**
     * Same format as analyzeReadUserDataTag, but a missing b gives sub-code 3.
     */
    private AplResultBean analyzeReadTIDDataTag()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "TR";
        if (!respStr.startsWith(respHeader)) {
            Log.error("This is not the expected command response. data=" + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("Response format incorrect. " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("There is an error in the response. " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("Error code conversion failure in response. " + respStr);
                result.setResultCode(154, 2);
            }
            return result;
        }

        String userData = parameter.get("b");
        if (userData == null) {
            Log.error("TID bank b parameter does not exist. " + respStr);
            result.setResultCode(154, 3);
            return result;
        }
        result.setResultCode(0, 0);
        result.setStringData(userData);

        return result;
    }

    /**
     * Parses a binary TD reply: "TD", an optional multi-EPC block, then zero or more error blocks
     * and a closing ';'. Tags go into a fresh map, and the error blocks decide the result code.
     */
    private AplResultBean analyzeReadTag()
    {
        AplResultBean result = new AplResultBean(commandBean);
        CommandBean.CommandType commandType = commandBean.getCommandType();
        if (commandType != CommandBean.CommandType.CommandTypeReadTagContinius && commandType != CommandBean.CommandType.CommandTypeReadTagID) {
            Log.error("CommandTypeがTDのじゃない CommandType = " + commandType);
            result.setResultCode(154, 0);
            return result;
        }

        if (packetByteOfTD == null) {
            Log.error("packetByteOfTDが無い ");
            result.setResultCode(154, 1);
            return result;
        }

        Log.debug("TDレスポンス解析");

        // The two bytes are "TD", as the log text says.
        if (!Util.startsWith(packetByteOfTD, 0, new byte[] {0x54, 0x44})) {
            Log.error("レスポンスがTDで始まっていない " + Util.asHex(packetByteOfTD));
            result.setResultCode(154, 2);
            return result;
        }

        // Despite its name, startEPCResp is true when there is no multi-EPC header at offset 2.
        boolean startEPCResp = !Util.startsWith(packetByteOfTD, 2, Def.MULTIEPC_RESPHEAD);
        int dataStartIndex = 2;

        int dataLen;
        if (!startEPCResp) {
            HashMap<String, TagPack> tagList = new HashMap<>();
            byte[] epcData = packetByteOfTD;
            // Skips the two "TD" bytes and the three header bytes, so the record parser starts on
            // the first record.
            epcData = Arrays.copyOfRange(epcData, 5, epcData.length);
            // dataLen is the total byte count of the records, so the index after this step lands
            // on what follows them. For example, two 10-byte records give 2 + 3 + 20 = 25.
            dataLen = copyTagDataToBuffer(epcData, tagList, commandBean.getFilterID(), commandBean.getFilterMask());
            // マルチEPCヘッダ(3byte)とマルチEPCデータの長さ分進める
            dataStartIndex += 3 + dataLen;
            result.setTagList(tagList);
        }
        ArrayList<String> errCodes = new ArrayList<>();
        // Each error block is 5 bytes, with a two-character hex code at offset 3. The loop stops
        // at the first position that does not start with Def.CMD_ERR.
        while (Util.startsWith(packetByteOfTD, dataStartIndex, Def.CMD_ERR)) {
            String errCode = new String(packetByteOfTD, dataStartIndex + 3, 2, Charset.forName("UTF-8"));
            errCodes.add(errCode);
            Log.error("error response is received from RW. Code=" + errCode);
            dataStartIndex += 5;
        }

        String errCode = getHighestPriorityError(errCodes);
        if (errCode != null) {
            // The code is parsed without a hex check, so a non-hex code throws
            // NumberFormatException.
            long errorDecode = Long.parseLong(errCode, 16);
            result.setResultCode(301, (int) errorDecode);
        } else {
            result.setResultCode(0, 0);
        }

        // A missing ';' is only logged; the result code is already set and stays as it is.
        if (!Util.startsWith(packetByteOfTD, dataStartIndex, new byte[] {59})) {
            Log.debug("最終文字であるはずの部分が「;」ではありませんでした");
        }

        if (startEPCResp) {
            Log.debug("マルチEPCデータが無いので、ファイナルとみなす");
        }
        return result;
    }
    
    /**
     * @brief マルチEPCReadで取得したデータをHashMapに変換する
     *
     * @param packet RFリーダーから受けたデバイスレスポンス（マルチEPCデータ部分）
     * @param bufList マルチEPCRead用HashMap
     * @param filterEPC Filter用TagEPC
     * @param filterMask Filter用Mask
     * @return 処理したデータ長(byte)
     */
    private int copyTagDataToBuffer(byte[] packet, HashMap<String, TagPack> bufList, byte[] filterEPC, byte[] filterMask)
    {
        Log.debug(Util.asHex(packet));
        // The loop below consumes recievedPacket by re-slicing it, while packet itself stays
        // untouched.
        byte[] packetSave = Arrays.copyOfRange(packet, 0, packet.length);
        byte[] recievedPacket = packetSave;

        int processedLength = 0;
        HashMap<String, TagPack> mTagListAll = null;
        // Takes the previous tag list for this pass and clears the field, so a second call on this
        // instance finds no prior tags.
        if (mTagList != null)
        {
            mTagListAll = new HashMap<>(mTagList);
            mTagList = null;
        }

        // Each record starts with a byte whose top bit is set. The first byte with that bit clear,
        // or running out of bytes, ends the run of records.
        while (recievedPacket.length != 0 && (recievedPacket[0] & 0x80) != 0) {
            if (recievedPacket.length < 3) {
                Log.error("マルチEPCレコードのヘッダが不足しています");
                break;
            }
            // Byte 1 holds the option flags and byte 2 the record's length excluding its first
            // three bytes.
            int dataLen = recievedPacket[2] & 0xff;
            Log.debug("マルチEPC内の一つのレコードサイズ=" + dataLen);
            // For example dataLen 18 gives a 21-byte record. At least 7 bytes are needed for the
            // header, CRC and PC, and a record longer than the remaining bytes stops the loop.
            // These breaks sit outside the try, so they leave without advancing.
            int recordLength = dataLen + 1 + 2;
            if (recordLength < 7 || recordLength > recievedPacket.length) {
                Log.error("マルチEPCレコードのサイズが不正です size=" + dataLen);
                break;
            }

            try {
                // Byte 5 is the PC's first byte, and the EPC length in bytes is derived from it.
                int readTagEPCLen = getEPCBytesFromPC(recievedPacket[5]);
                Log.debug("EPC長=" + readTagEPCLen);

                int lengthBeforePC = 2 + 1 + 2;	//プリアンブル + データサイズ部分 + CRC部分の長さ
                // Flag bits 7 to 2 each add one trailing byte. For example 0xC0 sets D7 and D6,
                // giving 2.
                int optionalCount = Integer.bitCount(recievedPacket[1] & 0xfc);
                // With PC byte 0x30 the EPC is 12 bytes, so the record needs at least 5 + 2 + 12 +
                // 2 = 21 bytes. The continue runs the finally block, so a bad record is skipped,
                // not re-read.
                if (lengthBeforePC + 2 + readTagEPCLen + optionalCount > recordLength) {
                    Log.error("マルチEPCレコード内のEPC長が不正です len=" + readTagEPCLen);
                    continue;
                }
                // The EPC starts right after the CRC and PC, at byte 7, and is the part compared
                // against the filter.
                byte[] epcData = Arrays.copyOfRange(recievedPacket, lengthBeforePC + 2, lengthBeforePC + 2 + readTagEPCLen);
                if ((filterMask != null) && (filterEPC != null)) {
                    Log.debug("これよりフィルタリングを実施します");
                    // A filtered-out tag still counts toward the processed length, because the
                    // finally block runs on continue.
                    if (!sieveTag(epcData, filterEPC, filterMask)) {
                        String id = new String(epcData, Charset.forName("UTF-8"));
                        Log.debug("フィルタ対象外のタグ " + id);
                        continue;
                    }
                }

                TagPack tagData = new TagPack();

                // CRC is bytes 3 to 4 and PC is bytes 5 to 6; each is stored as hex text, as the
                // tag ID is.
                byte[] tagCRC = Arrays.copyOfRange(recievedPacket, 3, 5);
                byte[] tagPC = Arrays.copyOfRange(recievedPacket, 5, 7);

                byte[] tagID = Arrays.copyOfRange(recievedPacket, 7, lengthBeforePC + 2 + readTagEPCLen);
                tagData.setTagCRC(Util.asHex(tagCRC));
                tagData.setTagPC(Util.asHex(tagPC));
                tagData.setTagID(Util.asHex(tagID));
                int dataIndex = lengthBeforePC + 2 + readTagEPCLen;

                // Defaults for the case where the command text does not start with TD: a fresh
                // TagEX and an empty list, so no history is carried.
                TagEX tagEXdata = new TagEX();
                ArrayList<TagEX> tagEXList = new ArrayList<>();

                // ====tagExDataの処理 ====
                if (commandBean.getCommand() != null && commandBean.getCommand().startsWith("TD")) {
                    TagPack tmpData = null;
                    String tag = tagData.getTagID();

                    //bufListにタグが登録されているか否かを確認
                    if (tag.isEmpty() == false && bufList.get(tag) != null)
                    {
                        //bufListから取れた場合（登録あり）
                        tmpData = bufList.get(tag);
                    }
                    else
                    {
                        // The earlier tag list is consulted only when the command begins with the
                        // text CommandGenerator.genReadTagCommand gives for 1 or 5, and only if
                        // the tag is not already in this packet's list.
                        if ((commandBean.getCommand().startsWith(CommandGenerator.genReadTagCommand(1)) || commandBean.getCommand().startsWith(CommandGenerator.genReadTagCommand(5)))&&
                                tag.isEmpty() == false && mTagListAll != null && mTagListAll.get(tag) != null)
                        {
                            //mTagListから取れた場合（登録あり）
                            tmpData = mTagListAll.get(tag);
                        }
                    }

                    //TagExDataを取り出す
                    if (tmpData != null && tmpData.getTagEXData() != null)
                    {
                        tagEXList = tmpData.getTagEXData();
                    }

                    //重複チェックする場合は、1件目を読み出す
                    if ( mDuplicationCheck == 0 )
                    {
                        // Merging reuses entry 0 of the tag's existing list. With no history, the
                        // fresh TagEX from above is kept.
                        if ( tagEXList.size() != 0 )
                        {
                            tagEXdata = tagEXList.get(0);
                        }

                    }
                    else
                    {
                        //重複ありの場合は、新規TagDetailDataを追加する
                        tagEXdata = new TagEX();
                    }
                    //tagExData保存先確定
                }
                // =========================

                // D7: RSSI
                if ((recievedPacket[1] & 0x80) != 0) {
                    // The first trailing byte follows the EPC. Its unsigned value is always stored
                    // on the TagPack, and the TagEX copy depends on mRssiReport.
                    int rssi = recievedPacket[dataIndex] & 0xff;
                    Log.debug("D7領域は存在するようです Data=" + rssi);

                    //TagDetailDetaに追加
                    tagData.setTagRSSI(rssi);

                    if ( mRssiReport == 1 )
                    {
                        if( mDuplicationCheck == 0 )
                        {
                            //重複チェックONのとき最大値を設定する
                            if (tagEXdata.getTagRSSI() < rssi )
                            {
                                // Keeps the largest value seen: a stored 40 and a new 55 give 55,
                                // while a new 30 leaves 40.
                                tagEXdata.setTagRSSI(rssi);
                            }
                        }
                        else
                        {
                            //重複チェックOFFのときは全部追加する
                            tagEXdata.setTagRSSI(rssi);
                        }
                    }

                    // The next field exists only if its flag is set, so the index moves on only
                    // after a field is consumed.
                    dataIndex++;
                }

                // D6の領域
                if ((recievedPacket[1] & 0x40) != 0) {
                    int antenna = recievedPacket[dataIndex] & 0xff;
                    Log.debug("D6領域は存在するようです Data=" + antenna);

                    //TagDetailDetaに追加
                    if ( mAntennaReport == 1 )
                    {
                        // With merging, antenna values are ORed, so reads through antennas 0x01
                        // and 0x02 give 0x03. Without merging, the value is stored as read.
                        if ( mDuplicationCheck == 0 )
                        {
                            //重複チェックONのときOR演算
                            tagEXdata.setTagAntenna(tagEXdata.getTagAntenna()| antenna);
                        }
                        else
                        {
                            //重複チェックOFFのとき上書き
                            tagEXdata.setTagAntenna(antenna);
                        }
                    }
                    dataIndex++;
                }

                // D5の領域
                if ((recievedPacket[1] & 0x20) != 0) {
                    Log.debug("D5領域は存在するようです Data=" + (recievedPacket[dataIndex] & 0xff));

                    //TagDetailDetaに追加
                    if ( mPhaseReport == 1 )
                    {
                        // The unsigned byte is halved by a right shift: 0x64 (100) is stored as
                        // 50.
                        tagEXdata.setTagPower((recievedPacket[dataIndex] & 0xff) >> 1);
                    }
                    dataIndex++;
                }

                // D4の領域
                if ((recievedPacket[1] & 0x10) != 0) {
                    Log.debug("D4領域は存在するようです Data=" + recievedPacket[dataIndex]);

                    //TagDetailDetaに追加
                    if ( mPhaseReport == 1 )
                    {
                        // The raw signed byte is passed on to Util.changeChannelNumber for
                        // conversion.
                        tagEXdata.setTagFrequency(Util.changeChannelNumber(recievedPacket[dataIndex]));
                    }
                    dataIndex++;
                }

                // D3の領域
                if ((recievedPacket[1] & 0x08) != 0) {
                    int phase = recievedPacket[dataIndex] & 0xff;
                    Log.debug("D3領域は存在するようです Data=" + phase);

                    //TagDetailDetaに追加
                    if ( mPhaseReport == 1 )
                    {
                        tagEXdata.setTagPhase(phase);
                    }
                    dataIndex++;
                }

                // D2の領域
                if ((recievedPacket[1] & 0x04) != 0) {
                    // D2 is the last optional field, so the index is not advanced afterward.
                    int readTime = recievedPacket[dataIndex] & 0xff;
                    Log.debug("D2領域は存在するようです Data=" + readTime);

                    //TagDetailDetaに追加
                    if ( mPhaseReport == 1 )
                    {
                        tagEXdata.setTagReadTime(readTime);
                    }
                }

                // D1の領域 なし

                //TagDetailをセット
                if ( mPhaseReport != 0 || mAntennaReport != 0 || mRssiReport != 0 )
                {
                    //重複チェックONの場合
                    if ( mDuplicationCheck == 0 )
                    {
                        //１件目を更新、いなければ追加
                        if(tagEXList.size()>0){
                            // Replacing entry 0 writes back the merged data. With no history the
                            // entry is added, so the list holds one entry per tag.
                            tagEXList.set(0, tagEXdata);
                        }
                        else{
                            tagEXList.add(tagEXdata);
                        }
                    }
                    else
                    {
                        //重複ありの場合は、新規idivdualDetailを追加する
                        tagEXList.add(tagEXdata);
                    }
                    tagData.setTagEXData(tagEXList);
                }
                
                Log.debug("TagID = " + tagData.getTagID());
                // Keyed by hex tag ID, so a later record for the same tag replaces its TagPack.
                // Its TagEX history carries over through the lookup above.
                bufList.put(tagData.getTagID(), tagData);

            } finally {
                // 次のレコードへ進める
                recievedPacket = Arrays.copyOfRange(recievedPacket, dataLen + 1 + 2, recievedPacket.length);
                processedLength += dataLen + 1 + 2;
            }
        }

        // Sum of every record's length, including skipped ones, which the caller uses to find the
        // error blocks.
        return processedLength;
    }

    /**
     * @brief フィルタにマッチする読み取り済みタグ（TagEPC）であることの判定
     *
     * @param tagEPC 読み取り済みタグのTagEPC
     * @param filterEPC フィルタ対象のTagEPC
     * @param filterMask 適用マスク
     * @return TRUE:マッチする
     */
    private boolean sieveTag(byte[] tagEPC, byte[] filterEPC, byte[] filterMask) {
        // Works on copies, so none of the caller's arrays change. Bytes past the mask's length are
        // compared unmasked.
        final byte[] filterMask2 = Arrays.copyOf(filterMask, filterMask.length);

        final byte[] tagEPC2 = Arrays.copyOf(tagEPC, tagEPC.length);
        // For example tag {0x12, 0x34, 0x56}, filter {0x12, 0xFF} and mask {0xFF, 0x00} give a
        // masked tag of {0x12, 0x00, 0x56} and a masked filter of {0x12, 0x00}.
        for (int i = 0; i < tagEPC.length && i < filterMask.length; i++) {
            //TagEPCをフィルタマスク適用
            tagEPC2[i] = (byte) (tagEPC2[i] & filterMask2[i]);
        }

        final byte[] filterEPC2 = Arrays.copyOf(filterEPC, filterEPC.length);
        for (int i = 0; i < filterEPC.length && i < filterMask.length; i++) {
            //フィルタEPCをフィルタマスク適用
            filterEPC2[i] = (byte) (filterEPC2[i] & filterMask2[i]);
        }

        //双方のデータが一致するかどうかチェック。全てのバイト数で一致するなら成功
        for (int i = 0; i < tagEPC2.length && i < filterEPC2.length; i++) {
            // Only the shorter array's length is compared, so the example above matches, and an
            // empty filter matches every tag.
            if (tagEPC2[i] != filterEPC2[i]) {
                //一致しないByteがあるのでフィルタマッチしない
                return false;
            }
        }
        return true;
    }


    /**
     * Same checks as analyzeTVCommandResponse for the TK header, except that a header mismatch
     * gives sub-code 1.
     */
    private AplResultBean analyzeDisableTag()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "TK";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 1);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 2);
            }
        } else {
            result.setResultCode(0, 0);
        }

        return result;
    }

    /**
     * Splits "k:v,k:v" into a map. For example ",b:1A,e:03" gives {"b":"1A","e":"03"}, a part
     * without a colon maps to "", and a part with two colons, or a lone colon (which splits to
     * nothing), makes the whole result null. Replies that are empty, or whose first character
     * after the comma is ';', give an empty map.
     */
    private HashMap<String, String> partition(String str)
    {
        HashMap<String, String> map = new HashMap<>();
        // Header stripping leaves a leading comma in front of the first parameter, which would
        // otherwise become an empty key.
        if (str.startsWith(",")) {
            str = str.substring(1);
        }

        if (str.startsWith(";")) {
            return map;
        }

        if (str.length() <= 0) {
            return map;
        }
        String[] parameter = str.split(",");

        for (String param : parameter) {
            String[] partials = param.split(":");
            if (partials.length == 0) {
                return null;
            } else if (partials.length == 1) {
                map.put(partials[0], "");
            } else if (partials.length == 2) {
                map.put(partials[0], partials[1]);
            } else {
                return null;
            }
        }

        return map;
    }

    /**
     * Decodes ",d:<type>:<length>:<bytes>" with an optional ",e:<code>" after it. The barcode
     * bytes can contain any character, so they are cut by the length field rather than by
     * splitting.
     */
    private AplResultBean analyzeStartReadBarcode()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "BR";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String data = respStr.replaceFirst(respHeader, "");
        HashMap<String, String> map = new HashMap<>();
        String code;
        // A reply with neither ",d:" nor ",e:" leaves the map empty and ends as success.
        if (data.startsWith(",d:")) {
            String temp = data.replaceFirst(",d:", "");
            char[] array = temp.toCharArray();
            int tmpIndex = 0;
            int offset = 0;
            int length = 0;

            // The type ends at the first ':'. For "X:5:ABCDE" that gives "X", and tmpIndex and
            // offset become 2.
            for (int i = offset; i < array.length; i++) {
                if (array[i] == ':') {
                    break;
                }
                length++;
            }
            code = temp.substring(offset, offset + length);
            tmpIndex += length + 1;
            map.put("Type", code);
            offset += length + 1;
            length = 0;

            for (int i = offset; i < array.length; i++) {
                if (array[i] == ':') {
                    break;
                }
                length++;
            }
            code = temp.substring(offset, offset + length);
            offset += length + 1;
            map.put("Length", code);
            tmpIndex += length + 1;
            // Continuing the example, the length field "5" sets offset and tmpIndex to 4. That is
            // the byte where the barcode begins, provided the type and length characters are
            // single-byte.
            int lenDetail = Integer.parseInt(code);

            try {
                byte[] byteArray = temp.getBytes("UTF-8");
                // If the reply is shorter than stated, the barcode and any trailing e are both
                // dropped.
                if (byteArray.length >= tmpIndex + lenDetail) {
                    String codeVal = new String(byteArray, tmpIndex, lenDetail, "UTF-8");
                    map.put("Barcode", codeVal);
                    Log.info("Barcode= " + codeVal);

                    int addOffset = 5;    // response header size以降で、Barcode情報の開始位置まで
                    // Offset 5 skips "BR,d:" in the raw packet: 4 + 5 = 9, the first byte after
                    // "BR,d:X:5:". Taking the raw packet keeps the hex exact to the bytes
                    // received, and it needs packetByte from the three-argument constructor.
                    String codeVal2 = Util.asHex(Arrays.copyOfRange(packetByte, tmpIndex + addOffset, tmpIndex + addOffset + lenDetail));
                    map.put("BarcodeHex", codeVal2);
                    Log.info("BarcodeHex= " + codeVal2);

                    offset += lenDetail;
                    // The text after the barcode, e.g. ",e:03", is examined next.
                    temp = new String(byteArray, offset, byteArray.length - offset, "UTF-8");
                }
                else {
                    temp = "";
                }

                if (temp.startsWith(",e:")) {
                    temp = temp.replace(",e:", "");
                    map.put("e", temp);
                }
            } catch (NumberFormatException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (data.startsWith(",e:")) {
            data = data.replace(",e:", "");
            map.put("e", data);
        }

        result.setBarcodeData(map);
        String errCode = map.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 3);
            }
        } else {
            result.setResultCode(0, 0);
        }

        return result;
    }

    /**
     * Any reply starting with BS counts as success, and the whole reply, header included, is
     * returned as the string data.
     */
    private AplResultBean analyzeStopReadBarcode()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "BS";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }
        result.setStringData(respStr);
        result.setResultCode(0, 0);
        return result;
    }

    /**
     * b is required and parsed as hex into an int, so values above 7FFFFFFF throw
     * NumberFormatException. The value is stored before e is checked, so an error result can still
     * carry it.
     */
    private AplResultBean analyzeReadMemory()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "MR";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String memory = parameter.get("b");
        if (memory != null && memory.length() >= 0) {
            Log.debug("MR = " + memory);
            result.setMemoryData(Integer.parseInt(memory, 16));
        } else {
            Log.error("データが無い。 " + respStr);
            result.setResultCode(154, 1);
            return result;
        }
        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 3);
            }
            return result;
        }
        result.setResultCode(0, 0);
        return result;
    }

    /**
     * Same flow as the other battery parsers under the BX header, but the numeric parses sit in
     * try blocks, so bad numbers give 154,3 or 154,5 instead of throwing.
     */
    private AplResultBean analyzeBatteryRead()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "BX";
        if (respStr == null || respStr.length() < 2) {
            Log.error("The judgment size of the response header has not been reached " + respStr);
            result.setResultCode(154, 1);
            return result;
        }

        if (!respStr.startsWith(respHeader)) {
            Log.error("Not the expected response " + respStr);
            result.setResultCode(154, 2);
            return result;
        }

        String outData = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(outData);
        if (parameter == null) {
            Log.error("Invalid response format " + outData);
            result.setResultCode(154, 4);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("There is an error in the response " + respStr);
                try {
                    long errorDecode = Long.parseLong(errCode, 16);
                    result.setResultCode(301, (int) errorDecode);
                } catch (Exception ex) {
                    result.setResultCode(154, 3);
                }
            } else {
                Log.error("Error code conversion failure in response " + respStr);
                result.setResultCode(154, 3);
            }
            return result;
        }

        String data = parameter.get("b");
        if (data == null) {
            Log.error("The expected response is not included " + respStr);
            result.setResultCode(154, 4);
            return result;
        }
        try {
            result.setIntData((int) Long.parseLong(data, 16));
            result.setResultCode(0, 0);
        } catch (Exception ex) {
            Log.error("Error code conversion failure in response " + respStr);
            result.setResultCode(154, 5);
        }

        return result;
    }

    /**
     * Like analyzeReadMemory but parsed as a long, which takes up to 7FFFFFFFFFFFFFFF instead of
     * stopping at 7FFFFFFF.
     */
    private AplResultBean analyzeReadMemoryLong()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "MR";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String memory = parameter.get("b");
        if (memory != null && memory.length() >= 0) {
            Log.debug("MR = " + memory);
            result.setMemoryDataLong(Math.abs(Long.parseLong(memory, 16)));
        } else {
            Log.error("データが無い。 " + respStr);
            result.setResultCode(154, 1);
            return result;
        }
        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 3);
            }
            return result;
        }
        result.setResultCode(0, 0);
        return result;
    }

    /**
     * Same checks as analyzeWriteMemory for the long-memory write command.
     */
    private AplResultBean analyzeWriteMemoryLong()
    {
        AplResultBean result = new AplResultBean(commandBean);
        if (respStr == null || respStr.length() < 1) {
            Log.error("レスポンスヘッダの判断サイズまで到達していない。 " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String respHeader = "MW";
        if (!respStr.startsWith(respHeader)) {
            Log.error("期待するレスポンスではない。 " + respStr);
            result.setResultCode(154, 1);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("レスポンスフォーマット不正 " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("レスポンスにエラー有り " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("レスポンス内のエラーコード変換失敗 " + respStr);
                result.setResultCode(154, 2);
            }
        } else {
            result.setResultCode(0, 0);
        }
        return result;
    }

    /**
     * Any reply that starts with FW counts as entering download mode; its parameters are not read.
     */
    private AplResultBean analyzeFirmwareDLModeIn()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "FW";
        if (respStr == null || respStr.length() < 1) {
            Log.error("respStr is wrong" + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        if (!respStr.startsWith(respHeader)) {
            Log.error("error response is received" + respStr);
            result.setResultCode(154, 1);
            return result;
        }
        result.setResultCode(0, 0);
        return result;
    }

    /**
     * The reply is a bare hex status with no header.
     */
    private AplResultBean analyzeFWDownloadCommon()
    {
        AplResultBean result = new AplResultBean(commandBean);
        if (respStr == null) {
            Log.error("respStr is wrong" + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        Log.debug("FWDownloadCommon() received data:" + respStr);
        // "00" gives 0 and success, while "15" gives 0x15 = 21 and 301,21. An empty or non-hex
        // reply makes Integer.decode throw NumberFormatException.
        int value = Integer.decode("0x" + respStr);
        // 0xF6 and 0xFF both map to 154,0 rather than being passed through as 301 codes.
        switch (value) {
            case 0xF6:
                result.setResultCode(154, 0);
                break;
            case 0xFF:
                result.setResultCode(154, 0);
                break;
            case 0:
                result.setResultCode(0, 0);
                break;
            default:
                result.setResultCode(301, value);
                break;
        }

        return result;
    }

    /**
     * Like analyzeGetBatteryLevel, but only the low 7 bits of b are kept.
     */
    private AplResultBean analyzeGetBatteryLevelUF3000()
    {
        AplResultBean result = new AplResultBean(commandBean);
        String respHeader = "BL";
        if (respStr == null || respStr.length() < 2) {
            Log.error("The judgment size of the response header has not been reached " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        if (!respStr.startsWith(respHeader)) {
            Log.error("Not the expected response " + respStr);
            result.setResultCode(154, 1);
            return result;
        }

        String outData = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(outData);
        if (parameter == null) {
            Log.error("Invalid response format " + outData);
            result.setResultCode(154, 2);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("There is an error in the response " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("Error code conversion failure in response " + respStr);
                result.setResultCode(154, 2);
            }
            return result;
        }

        String data = parameter.get("b");
        if (data == null) {
            Log.error("The expected response is not included " + respStr);
            result.setResultCode(154, 3);
            return result;
        }
        // "b:E4" gives 0xE4 & 0x7F = 0x64 = 100; the top bit is dropped.
        result.setIntData((int) Long.parseLong(data, 16) & 0x7F);
        result.setResultCode(0, 0);
        return result;
    }

    /**
     * Returns null for a null or empty list. Otherwise it returns the first code, in list order,
     * that fully matches the earliest pattern in Def.ERRPRIORITY_PATTERN, or the list's first code
     * if no pattern matches any code.
     */
    private String getHighestPriorityError(ArrayList<String> errorList)
    {
        if (errorList == null || errorList.isEmpty()) {
            return null;
        }

        // Fallback used when no pattern matches. For example ["05", "01"], where the first pattern
        // matches only "01", returns "01" even though it comes second.
        String errCode = errorList.get(0);
        boolean found = false;

        // 優先度の高いパターンから順に一致するエラーコードを探す
        for (String pattern : Def.ERRPRIORITY_PATTERN) {
            // String.matches needs the whole code to match the pattern, not just a part of it.
            for (String code : errorList) {
                Log.debug("check:" + code + " pattern:" + pattern);
                if (code.matches(pattern)) {
                    errCode = code;
                    Log.debug("match:" + pattern);
                    found = true;
                    break;
                }
            }

            if (found) {
                break;
            }
        }

        Log.error("highest priority errCode=" + errCode);
        return errCode;
    }


    //====== Start of T+ CommandAnalyzer
    private AplResultBean analyzeTPlusCommandResponse()
    {
        AplResultBean result = new AplResultBean(commandBean);

        // Parses a binary T+ reply: "T+", an optional EPC section, an optional block-data section,
        // then error blocks. Each section runs until a comma, a ';' or the end of the bytes.
        if (packetByteOfTD == null) {
            Log.error("packetByteOfTD is null.");
            result.setResultCode(154, 0);
            return result;
        }

        if (!Util.startsWith(packetByteOfTD, 0, new byte[]{0x54, 0x2B}))
        {
            Log.error("Response does not start with T+. " + Util.asHex(packetByteOfTD));
            result.setResultCode(154, 1);
            return result;
        }
        // The EPC here is kept as the reply's own bytes and later used as text for the tag ID.
        boolean startEPCResp = Util.startsWith(packetByteOfTD, 2, Def.EPC_RESPHEAD);
        int dataStartIndex = 2;
        int epcDataLen = 0;
        byte[] tagEPC = null;

        if (startEPCResp)
        {
            dataStartIndex += 3;    // EPCヘッダの長さ分次へ
            // 受信データ（packetByteOfTD）からEPCデータ開始位置を調べる
            int tempIdx = dataStartIndex;   // 以下の開始位置は、受信したコマンドフォーマットより。
            int sidx = tempIdx;
            // Counts bytes up to the first 0x2C (comma) or 0x3B (';'). An EPC section with no
            // bytes leaves tagEPC null and the index just after its header.
            while (sidx < packetByteOfTD.length) {  // EPCデータ長を調べる
                if ((packetByteOfTD[sidx] == 0x2C) || (packetByteOfTD[sidx] == 0x3B)) {
                    break;
                }
                epcDataLen++;
                sidx++;
            }
            if (epcDataLen > 0) {
                int eStartIndex = dataStartIndex;
                int eEndIndex = eStartIndex + epcDataLen;
                tagEPC = Arrays.copyOfRange(packetByteOfTD, eStartIndex, eEndIndex);
                Log.debug("TagEPC=" + new String(tagEPC) + " len=" + epcDataLen);
                dataStartIndex = sidx;	// EPCデータ終端まで進める
            }
        }

        // Block data is looked for right where the EPC section ended.
        boolean startBlockRead = Util.startsWith(packetByteOfTD, dataStartIndex, Def.BLOCKDATA_RESPHEAD);
        int blockDataLen = 0;
        byte[] blockData = null;

        if (startBlockRead)
        {
            dataStartIndex += 3;	// ブロックデータヘッダの長さ分次へ
            // 受信データ（packetByteOfTD）からブロックデータ開始位置を調べる
            int tempIdx = dataStartIndex;   // 以下の開始位置は、受信したコマンドフォーマットより。
            int sidx = tempIdx;
            while (sidx < packetByteOfTD.length) {  //データ長を調べる
                if ((packetByteOfTD[sidx] == 0x2C) || (packetByteOfTD[sidx] == 0x3B)) {
                    break;
                }
                blockDataLen++;
                sidx++;
            }
            if (blockDataLen > 0) {
                int eStartIndex = dataStartIndex;
                int eEndIndex = eStartIndex + blockDataLen;
                blockData = Arrays.copyOfRange(packetByteOfTD, eStartIndex, eEndIndex);
                Log.debug("BlockData=" + Util.asHex(blockData) + " len=" + blockDataLen);
                dataStartIndex = sidx;	// ブロックデータ終端まで進める
            }
        }

        // An EPC without block data is rejected, because the slices below need blockData.
        if ((tagEPC != null) && (blockData == null)) {
            Log.error("b parameter does not exist.");
            result.setResultCode(154, 2);
            return result;
        }

        // The filter runs only with an EPC and both filter arrays present. A filtered tag leaves
        // the result with no tag list, but its error blocks are still parsed.
        if ((tagEPC != null)
                && (commandBean.getFilterID() != null) && (commandBean.getFilterMask() != null)) {
            Log.debug("Perform filtering.");
            if (!sieveTag(tagEPC, commandBean.getFilterID(), commandBean.getFilterMask())) {
                String tagID = new String(tagEPC, Charset.forName("UTF-8"));
                tagEPC = null;
                Log.debug("This tag has been filtered out. TagEPC=" + tagID);
            }
        }

        if (tagEPC != null)
        {
            TagPack tagData = new TagPack();
            tagData.setTagID(new String(tagEPC));

            // Kinds 0 and 1 take the CRC from blockData characters 0 to 3 and the PC from 4 to 7.
            if (0 == mReadKind) {
                tagData.setTagCRC(new String(Arrays.copyOfRange(blockData, 0, 4)));
                tagData.setTagPC(new String(Arrays.copyOfRange(blockData, 4, 8)));
            } else if (1 == mReadKind) {
                tagData.setTagCRC(new String(Arrays.copyOfRange(blockData, 0, 4)));
                tagData.setTagPC(new String(Arrays.copyOfRange(blockData, 4, 8)));
                // The extra EPC slice is kept only when it reaches past 4 + the EPC text length.
                // For example, a 24-character EPC with mOffset 2 and mLength 16 gives 36 > 28, so
                // characters 4 to 36 are stored.
                if (2 * (mOffset + mLength) > 4 + tagEPC.length) {
                    tagData.setTagEpcEx(new String(Arrays.copyOfRange(blockData, 2 * mOffset, 2 * (mOffset + mLength))));
                }
            } else if (2 == mReadKind) {
                // Positions are relative to the offset used in the command. For example mOffset 4,
                // mOffsetOfCmd 2 and mLength 3 take characters 4 to 10.
                tagData.setTagTIDData(new String(Arrays.copyOfRange(blockData, 2 * (mOffset - mOffsetOfCmd), 2 * (mOffset - mOffsetOfCmd + mLength))));
            } else if (3 == mReadKind) {
                tagData.setTagUserData(new String(Arrays.copyOfRange(blockData, 2 * (mOffset - mOffsetOfCmd), 2 * (mOffset - mOffsetOfCmd + mLength))));
            } else if (4 == mReadKind) {
                tagData.setTagReservedData(new String(Arrays.copyOfRange(blockData, 2 * (mOffset - mOffsetOfCmd), 2 * (mOffset - mOffsetOfCmd + mLength))));
            }
            Log.debug("TagID = " + tagData.getTagID());

            Log.debug("TagCRC = " + tagData.getTagCRC());
            Log.debug("TagEpcEx = " + tagData.getTagEpcEx());
            Log.debug("TagTIDData = " + tagData.getTagTIDData());
            Log.debug("TagUserData = " + tagData.getTagUserData());
            Log.debug("TagTagReservedData = " + tagData.getTagReservedData());
            HashMap<String, TagPack> tagList = new HashMap<>();
            tagList.put(tagData.getTagID(), tagData);
            result.setTagList(tagList);
        }

        ArrayList<String> errCodes = new ArrayList<>();
        // Same 5-byte error-block layout as the TD parser.
        while (Util.startsWith(packetByteOfTD, dataStartIndex, Def.CMD_ERR))
        {
            String errCode = new String(packetByteOfTD, dataStartIndex + 3, 2, Charset.forName("UTF-8"));
            errCodes.add(errCode);
            Log.error("error response is received from RW. Code=" + errCode);
            dataStartIndex += 5;
        }

        String errCode = getHighestPriorityError(errCodes);
        if (errCode != null) {
            long errorDecode = Long.parseLong(errCode, 16);
            result.setResultCode(301, (int) errorDecode);
        } else {
            result.setResultCode(0, 0);
        }

        return result;
    }

    /**
     * Stop reply for the T+ read. Only the e parameter decides the outcome.
     */
    private AplResultBean analyzeTMinusCommandResponse()
    {
        AplResultBean result = new AplResultBean(commandBean);
        if (respStr == null || respStr.length() < 2) {
            Log.error("It has not reached the judgment size of the response header. " + respStr);
            result.setResultCode(154, 0);
            return result;
        }

        String respHeader = "T-";
        if (!respStr.startsWith(respHeader)) {
            Log.error("Not the expected response. " + respStr);
            result.setResultCode(154, 1);
            return result;
        }

        String data = respStr.replace(respHeader, "");
        HashMap<String, String> parameter = partition(data);
        if (parameter == null) {
            Log.error("Invalid response format. " + data);
            result.setResultCode(154, 2);
            return result;
        }

        String errCode = parameter.get("e");
        if (errCode != null) {
            if (Util.isHexString(errCode)) {
                Log.error("Error in response. " + respStr);
                long errorDecode = Long.parseLong(errCode, 16);
                result.setResultCode(301, (int) errorDecode);
            } else {
                Log.error("Error code conversion failure in response. " + respStr);
                result.setResultCode(154, 3);
            }
        } else {
            result.setResultCode(0, 0);
        }
        return result;
    }

    /**
     * PCの上位バイトから、EPC（タグID）の長さを算出する
     * @param epcDataTop PCの上位バイト
     * @return EPC（タグID）の長さ（byte)
     */
    private static int getEPCBytesFromPC(byte epcDataTop) {
        // The byte is widened with its sign, shifted right by 2 and masked with 0x3e, which yields
        // the top five bits of the byte times two. For example 0x30 gives 12, and 0x80 gives −32 &
        // 0x3e = 32, so a negative byte still gives a value from 0 to 62.
        return epcDataTop >> 2 & 0x3e;
    }

}
