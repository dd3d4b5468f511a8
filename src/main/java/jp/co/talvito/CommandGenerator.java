package jp.co.talvito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * リーダライタへ送るコマンド本文を生成する。
 *
 * <h3>フレーム</h3>
 * 送信: STX + 本文 + SS + ETX。本文は「;」で終わる。SSはSTXから「;」までの文字コードの和 mod 256
 * (2桁HEX、UF2200Device.checksum)。FWダウンロードのコマンド(s?)はフレームなしでそのまま送る。<br>
 * 応答: STX + 応答本文 + ";" + SS + ETX (+ 0x00)。SSは受信側では大文字小文字どちらでもよい。
 * 以下の応答本文はBluetoothConnection.getEtxPosが「;」「SS」「ETX」を除いてCommandAnalyzerへ渡す形。
 * 応答本文は「見出し」のあとに「,キー:値」が続く (CommandAnalyzer.partition)。
 * 値に「,」「:」は含めない (FVの文字列、BRのバーコードデータを除く)。
 * 一つの応答は一つのフレームで、1回の書き込みで送る (TD/BRの後に別のフレームが同じ受信バッファに続くと読み誤る)。
 *
 * <h3>パラメータ (コマンド)</h3>
 * t:対象タグのEPC(HEX、前方一致。省略時は読み取り範囲の1枚。HEXは大文字小文字を問わない: TDのEPCは小文字で届く) n:メモリバンク(0予約 1EPC 2TID 3ユーザー)
 * o:ワードオフセット(HEX4桁) l:ワード数(HEX2桁) b:書き込みデータ・レジスタ値(HEX)
 * p:アクセスパスワード(HEX8桁、省略可) k:キルパスワード(HEX8桁) f:ロック対象(1 EPC, 2 ユーザー, 4 キルパスワード の和)
 * r:レジスタ名(3文字) m:読み取りモード(0 単発, 1 連続, 2 連続読み取りの終了, 5 電波出力自動調整連続)
 *
 * <h3>キー (応答)</h3>
 * e:エラーコード(HEX2桁。15 トリガスイッチOFF, 13 タグなし, 33 メモリ範囲外, 39 ロック済み・パスワード不一致。エラーの場合はb等のデータなし)
 * b:データ(HEX) r:レジスタ名 v:バージョン文字列 a,b:トリガ状態
 *
 * <h3>コマンド → 応答 (CommandType)</h3>
 * <pre>
 * BL;                       → BL,b:HH | BL,e:HH       (GetBatteryLevel, GetBatteryLevelUF3000) HH=残量%(UF3000はbit7が充電中)
 * BX;                       → BX,b:HHHH | BX,e:HH     (BatteryRead) UF3000Device.analyzeBatteryDataのビット
 * FV;                       → FV,v:TEXT | FV,e:HH     (GetFirmwareVer) 見出し"FV"の後の",v:TEXT"全体が版数文字列:
 *                             ",v:"(3) ハードウェア名(13) 機種名(20,"UF-2200"等を空白詰め) 地域(4,"JP1 ")
 *                             版数(5," #00F") 日付(10,"2020/01/01")  → 位置16機種、36地域、41版数
 * CSC;                      → CSC,b:(HEX68) | CSC,e:HH   (GetRssi) 末尾から4桁ずつRssiCh05,11,17,23..32
 * CS2;                      → CS2,b:(HEX76) | CS2,e:HH   (GetRssiCS2) 末尾から4桁ずつRssiCh05..38
 * CSS;                      → CSS,b:(HEX68) | CSS,e:HH   (GetCarrierSenseLevel) 末尾から4桁ごとの下3桁
 * TS;                       → TS,a:N[,b:N] | TS,e:HH  (StartMonitoringTriggerSwState) a:現在 b:前回以降の変化(10進 0/1)
 * CR,r:RRR;                 → CR,r:RRR,b:HHHHHHHH | CR,r:RRR,e:HH   (ReadConfiguration; 応答の見出しは"CR,r:"+RRR)
 * CR,r:FCn;                 → CR,r:FCn,b:HHHHHHHH | CR,r:FCn,e:HH   (ReadConfigurationForFrequency n=1..3; 見出しは"CR")
 *                             周波数のbは4バイト、末尾のバイトから順にチャンネル(bit7=有効, bit0-6=チャンネル番号)
 * CW,r:RRR,b:HHHHHHHH;      → CW | CW,e:HH            (WriteConfiguration, WriteConfigurationForFrequency)
 * R+,r:RRR[,r:RRR..];       → レジスタごとに R+,r:RRR,b:HHHHHHHH、最後に R+ | 途中で R+,e:HH  (MultiReadConfiguration)
 * W+,r:RRR,b:HHHHHHHH[,..]; → W+ | W+,e:HH[,e:HH..]   (MultiWriteConfiguration)
 * MR,r:RRR;                 → MR,b:HHHHHHHH | MR,e:HH (ReadMemory, ReadMemoryLong; ReadMemoryは7FFFFFFFまで)
 * MW,r:RRR,b:HHHHHHHH;      → MW | MW,e:HH            (WriteMemory, WriteMemoryLong)
 * SM;                       → SM | SM,e:HH            (SaveMemory)
 * TD,m:N;                   → TD,m:(マルチEPCレコード..) を0回以上、最後に TD | TD,e:HH[,e:HH..] (ReadTagID)
 *                             マルチEPCレコード(バイナリ): 0x80, 付加フラグ(0x80 RSSI, 0x40 アンテナ, 0x20 出力, 0x10 チャンネル,
 *                             0x08 位相, 0x04 時間), 長さL(=以降のバイト数, 127以下), CRC(2), PC(2), EPC(PCの上位5ビット×2バイト),
 *                             付加フラグの順に1バイトずつ。チェックサムは受信バイト値の和。エラーの後にTDは送らない
 * TR,t:EPC,n:N,o:OOOO,l:LL; → TR,b:HEX(ワード数×4桁) | TR,e:HH   (ReadUserDataTag n=3, ReadTIDDataTag n=2, ReadDataTagEx)
 * TW,[t:EPC,]n:N,o:OOOO,b:HEX[,p:PPPPPPPP]; → TV | TV,e:HH   (WriteTagData n=3, WriteTagID n=1,
 *                             WriteTagAccessPassword n=0 o=2, WriteTagKillPassword n=0 o=0; b=00000000はパスワード削除)
 * TL,[t:EPC,]p:PPPPPPPP,f:F; → TV | TV,e:HH            (LockTag)
 * TU,[t:EPC,]p:PPPPPPPP,f:F; → TV | TV,e:HH            (UnlockTag)
 * TK,t:EPC,k:KKKKKKKK;      → TK | TK,e:HH            (DisableTag)
 * BR;                       → バーコード読み取り時に BR,d:TYPE:LEN:DATA | BR,e:HH   (StartReadBarcode、タイムアウトなし)
 *                             TYPE:種別文字, LEN:DATAのバイト数(10進2〜4桁), DATA:バーコード
 * BS;                       → BS                      (StopReadBarcode)
 * T+,n:N,o:OOOO,l:LL[,p:PPPPPPPP]; → T+ の後、タグごとに T+,t:EPC,b:HEX[,e:HH..] (StartReadTagEx; bはo/lの範囲、n=1はCRC+PC+EPC..)
 * T-;                       → T- | T-,e:HH            (StopReadTagEx)
 * FW;                       → FW                      (FirmwareDLModeIn)
 * sb / se / sw / sc         → 1バイト 0x00=正常 (0xF6,0xFF=異常)  (StartTecBoot / EraseFirmwareProgram / WriteProgramData /
 *                             CompleteDLFirmware、SendText "7373.."も同じ) フレームなし
 * sr                        → 応答なし                (RestartFirmWare)
 * </pre>
 * CommandAnalyzerの見出し・キー: 上の各応答の見出し、データのキー"b"(FVは"v"、TSは"a"/"b"、周波数は"r"/"b")、
 * エラーのキー"e" (WriteTagKillPasswordのprocessDetailも"e")。getRegisterNameの見出しは"CR,r:"と"R+,r:"。
 * 複数読み込みのstartsWithは"r:" "b:" "e:"、複数書き込みは"e:"。BRは",d:"でデータ、",e:"でエラー(キー"e")。
 * TD/T+のバイト列の見出しは"TD"/"T+"、ReadTagの拡張データ処理の見出しは"TD"。FWダウンロードの応答は"0x"+HEX2桁。
 */
class CommandGenerator {

    static String genGetBatteryLevelCommand() {
        return "BL;";
    }

    static String genGetBatteryExtendedDataCommand() {
        return "BX;";
    }

    static String genGetFirmwareVerCommand() {
        return "FV;";
    }

    static String genGetRssiCommand() {
        return "CSC;";
    }

    static String genGetRssiCommandCS2() {
        return "CS2;";
    }

    static String genGetCarrierSenseLevelCommand() {
        return "CSS;";
    }

    static String startMonitoringTriggerSwStateCommand() {
        return "TS;";
    }

    static String genConfigurationReadCommand(String register) {
        return "CR,r:" + register + ";";
    }

    static String genConfigurationWriteCommand(String register, int value) {
        return "CW,r:" + register + ",b:" + String.format("%08X", value) + ";";
    }

    /**
     * @param index 周波数レジスタの番号(1〜3)
     */
    static String genConfigurationReadFrequencyCommand(int index) {
        return genConfigurationReadCommand("FC" + index);
    }

    /**
     * @param index    周波数レジスタの番号(1〜3)
     * @param channels 4チャンネル分。-1は未使用
     */
    static String genConfigurationWriteFrequencyCommand(int index, ArrayList<Integer> channels) {
        StringBuilder data = new StringBuilder();
        for (int i = 3; i >= 0; i--) {
            int ch = channels.get(i);
            data.append(String.format("%02X", ch < 0 ? 0 : (0x80 | ch)));
        }
        return "CW,r:FC" + index + ",b:" + data + ";";
    }

    static String genConfigurationMultiReadCommand(List<String> registers) {
        StringBuilder command = new StringBuilder("R+");
        for (String register : registers) {
            command.append(",r:").append(register);
        }
        return command.append(";").toString();
    }

    static String genConfigurationMultiWriteCommand(HashMap<String, Integer> values) {
        StringBuilder command = new StringBuilder("W+");
        for (Map.Entry<String, Integer> entry : values.entrySet()) {
            command.append(",r:").append(entry.getKey()).append(",b:").append(String.format("%08X", entry.getValue()));
        }
        return command.append(";").toString();
    }

    static String genReadMemoryCommand(String register) {
        return "MR,r:" + register + ";";
    }

    static String genWriteMemoryCommand(String register, String data) {
        return "MW,r:" + register + ",b:" + data + ";";
    }

    static String genSaveMemoryCommand() {
        return "SM;";
    }

    /**
     * @param readMode 0:単発 1:連続 2:連続読み取りの終了 5:電波出力自動調整連続
     */
    static String genReadTagCommand(int readMode) {
        return "TD,m:" + readMode + ";";
    }

    static String genReadUserDataTagCommand(String tagID, int wordOffset, int wordSize) {
        return genReadDataTagExCommand(3, tagID, wordOffset, wordSize);
    }

    static String getReadTIDDataTagCommand(String tagID, int wordOffset, int wordSize) {
        return genReadDataTagExCommand(2, tagID, wordOffset, wordSize);
    }

    static String genReadDataTagExCommand(int bank, String tagID, int wordOffset, int wordSize) {
        return "TR" + target(tagID) + ",n:" + bank + String.format(",o:%04X,l:%02X;", wordOffset, wordSize);
    }

    static String genWriteTagCommand(String tagID, int wordOffset, int wordSize, String data, String password) {
        return writeCommand(tagID, 3, wordOffset, data, password);
    }

    /**
     * @param start バンク先頭からのバイト位置 (EPCの先頭は4)
     */
    static String genWriteTagIDCommand(String tagID, int start, String newID, String password) {
        return writeCommand(tagID, 1, start / 2, newID, password);
    }

    static String genWriteTagAccessPasswordCommand(String tagID, String accessPassword, String password) {
        return writeCommand(tagID, 0, 2, isEmpty(accessPassword) ? "00000000" : accessPassword, password);
    }

    static String genWriteTagKillPasswordCommand(String tagID, String killPassword, String password) {
        return writeCommand(tagID, 0, 0, isEmpty(killPassword) ? "00000000" : killPassword, password);
    }

    static String genLockTagCommand(String tagID, String accessPassword, int lockFieldType) {
        return "TL" + target(tagID) + ",p:" + accessPassword + ",f:" + lockFieldType + ";";
    }

    static String genUnlockTagCommand(String tagID, String accessPassword, int lockFieldType) {
        return "TU" + target(tagID) + ",p:" + accessPassword + ",f:" + lockFieldType + ";";
    }

    static String genDisableTagCommand(String tagID, String killPassword) {
        return "TK" + target(tagID) + ",k:" + killPassword + ";";
    }

    static String genStartReadBarcodeCommand() {
        return "BR;";
    }

    static String genStopReadBarcodeCommand() {
        return "BS;";
    }

    /**
     * @param cmd 読み取り種別 1:EPC 4:ユーザー 6:TID 7:予約
     */
    static String genStartReadTagsExCommand(int cmd, int wordOffset, int wordSize, String password) {
        int bank = (cmd == 1) ? 1 : (cmd == 4) ? 3 : (cmd == 6) ? 2 : 0;
        return "T+,n:" + bank + String.format(",o:%04X,l:%02X", wordOffset, wordSize)
                + (isEmpty(password) ? "" : ",p:" + password) + ";";
    }

    static String genStopReadTagExCommand() {
        return "T-;";
    }

    static String genFirmwareDLModeInCommand() {
        return "FW;";
    }

    static String genStartTecBootCommand() {
        return "sb";
    }

    static String genEraseFirmwareProgramCommand() {
        return "se";
    }

    static String genWriteProgramDataCommand() {
        return "sw";
    }

    static String genCompleteDLFirmwareCommand() {
        return "sc";
    }

    static String genRestartFirmWareCommand() {
        return "sr";
    }

    private static String writeCommand(String tagID, int bank, int wordOffset, String data, String password) {
        return "TW" + target(tagID) + ",n:" + bank + String.format(",o:%04X", wordOffset) + ",b:" + data
                + (isEmpty(password) ? "" : ",p:" + password) + ";";
    }

    private static String target(String tagID) {
        return isEmpty(tagID) ? "" : ",t:" + tagID;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
