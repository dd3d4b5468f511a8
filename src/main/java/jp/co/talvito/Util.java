/*
 * Static helpers for the SDK: hex conversion between byte arrays and strings, simple string
 * checks, prefix matching inside byte buffers, two-way lookup in a fixed table of setting IDs and
 * their pp1/pcwd70 pairs, parsing a UTF-8 "key,value" config file into a caller's map, and mapping
 * channel indices to channel numbers. The table lookups share nothing but
 * getMisreadingPreventionSettingsTable, which both scan row by row. readConfigFile and
 * resultCodeSetter share state through RfidProperty: every code that readConfigFile returns is
 * first stored there, together with an extended code of 0.
 */
package jp.co.talvito;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ユーティリティークラス.
 *
 */
class Util {

    /**
     * Returns two lowercase hex digits per byte in array order, and an empty string for null; for
     * example {0x0A, (byte)0xFF} gives "0aff".
     */
    public static String asHex(byte[] data) {

        String result;

        int value;

        if (data == null) {
            return "";
        } else {
            StringBuffer sb = new StringBuffer(data.length * 2);
            for (byte e : data) {
                // Masking turns a negative byte such as -1 into 255, so toHexString yields "ff"
                // and not "ffffffff".
                value = e & 0xff;
                // toHexString drops leading zeros, so values below 16 are padded by hand; for
                // example 10 becomes "0a", not "a".
                if (value < 0x10) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(value));
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Reads str two characters at a time as hex. length is str.length()/2, so an odd trailing
     * character is ignored: "0aF" gives {0x0A}. Null gives an empty array, and a non-hex pair
     * makes parseInt throw NumberFormatException, so callers can check with isHexString first.
     */
    public static byte[] asByteArray(String str) {

        String s;

        byte[] result;

        if (str == null) {

            result = new byte[0];

        } else {

            int length = str.length() / 2;

            result = new byte[length];

            for (int i = 0; i < length; i++) {

                s = str.substring(i * 2, (i + 1) * 2);

                // Two hex digits parse to 0–255, and the cast maps 128–255 to negative bytes; for
                // example "ff" gives -1.
                result[i] = (byte) Integer.parseInt(s, 16);

            }
        }
        return result;
    }

    /**
     * True only for a non-empty run of hex digits in either case; null and "" give false. The
     * length is not checked for evenness.
     */
    public static boolean isHexString(String str) {
        boolean result;
        if ((str == null) || (str.matches("^[0-9A-Fa-f]+$") == false)) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * True only for a non-empty run of ASCII digits 0–9; null, "", a sign, a space or a decimal
     * point all give false.
     */
    public static boolean isDigitString(String str) {
        boolean result;
        if ((str == null) || (str.matches("^[0-9]+$") == false)) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Compares prefix byte by byte against buffer starting at offset and stops at the first
     * difference. An empty prefix gives true whenever offset is at most buffer.length.
     */
    public static boolean startsWith(byte[] buffer, int offset, byte[] prefix) {

        boolean result;

        if ((buffer == null) || (prefix == null)) {
            result = false;
        } else if (prefix.length > (buffer.length - offset)) {
            result = false;
        } else {
            result = true;

            for(int iLoop = 0; iLoop < prefix.length; iLoop++) {

                if(buffer[offset+iLoop] != prefix[iLoop]) {
                    result = false;
                    break;
                }

            }

        }
        return result;
    }

    /**
     * Stores both codes in RfidProperty and returns resultCode unchanged, so a caller can record
     * and return its code in one statement, as readConfigFile does on every exit.
     */
    public static int resultCodeSetter(int resultCode, int resultCodeExtended) {

        int result = resultCode;

        // メンバー変数設定
        RfidProperty.setResultCode(resultCode);
        RfidProperty.setResultCodeExtended(resultCodeExtended);

        return result;
    }

    /**
     * Both groups are greedy, so group 1 runs up to the last comma: "a,b,c" gives key "a,b" and
     * value "c". Each side needs at least one character, so "a,", ",b" and lines without a comma
     * do not match.
     */
    public static final String PATTERN_COMMA_SEPARATED = "\\A(.+)\\,(.+)\\z";

    /**
     * OPTIONS.dat設定値
     */
    public static final String KEY_PP1 = "PP1";
    /**
     * Map keys under which getMisreadingPreventionSettingsTableValue returns the pp1 and pcwd70
     * values of a row.
     */
    public static final String KEY_PCWD70 = "PCWD70";

    /**
     * OPTIONS.Datに記述するインデックス（並び順）
     */
    public static final int INDEX_ID = 0;
    /**
     * Column 1 of each table row holds pp1 and column 2 holds pcwd70, which is how both lookup
     * methods read rows.
     */
    public static final int INDEX_PP1 = 1;
    public static final int INDEX_PCWD70 = 2;


    /**
     * The array initializer builds a new array on every call, so a caller that changes the
     * returned rows does not affect later lookups. Rows are listed by id from 0 to 142, and the
     * lookups take the first matching row.
     */
    public static int[][] getMisreadingPreventionSettingsTable() {
        // 誤読防止性能設定値テーブル
        int[][] misreadingPreventionSettingsTable = {
            // id, pp1, pcewd70
            { 0,  0x00000000,   0 },
            { 1,  0x00020400,   1 },
            { 2,  0x00020400,   2 },
            { 3,  0x00020400,   3 },
            { 4,  0x00020400,   5 },
            { 5,  0x00020400,   6 },
            { 6,  0x00020400,   7 },
            { 7,  0x00020400,   8 },
            { 8,  0x00020400,   9 },
            { 9,  0x00020400,  10 },
            {10,  0x00020400,  11 },
            {11,  0x00020400,  13 },
            {12,  0x00020400,  14 },
            {13,  0x00010200,   1 },
            {14,  0x00010200,   5 },
            {15,  0x00010200,   6 },
            {16,  0x00010200,   7 },
            {17,  0x00010200,   8 },
            {18,  0x00010200,   9 },
            {19,  0x00010200,  13 },
            {20,  0x00010200,  14 },
            {21,  0x00010300,   1 },
            {22,  0x00010300,   2 },
            {23,  0x00010300,   3 },
            {24,  0x00010300,   5 },
            {25,  0x00010300,   6 },
            {26,  0x00010300,   7 },
            {27,  0x00010300,   8 },
            {28,  0x00010300,   9 },
            {29,  0x00010300,  10 },
            {30,  0x00010300,  11 },
            {31,  0x00010300,  13 },
            {32,  0x00010300,  14 },
            {33,  0x00020200,   5 },
            {34,  0x00020200,   6 },
            {35,  0x00020200,   7 },
            {36,  0x00020200,  13 },
            {37,  0x00020200,  14 },
            {38,  0x00020300,   5 },
            {39,  0x00020300,   6 },
            {40,  0x00020300,   7 },
            {41,  0x00020300,  13 },
            {42,  0x00020300,  14 },
            {43,  0x00030200,   5 },
            {44,  0x00030200,   6 },
            {45,  0x00030200,  13 },
            {46,  0x00030200,  14 },
            {47,  0x00020000,   1 },
            {48,  0x00020000,   2 },
            {49,  0x00020000,   3 },
            {50,  0x00020000,   4 },
            {51,  0x00020000,   5 },
            {52,  0x00020000,   6 },
            {53,  0x00020000,   7 },
            {54,  0x00020000,   8 },
            {55,  0x00020000,   9 },
            {56,  0x00020000,  10 },
            {57,  0x00020000,  11 },
            {58,  0x00020000,  12 },
            {59,  0x00020000,  13 },
            {60,  0x00020000,  14 },
            {61,  0x00030300,   5 },
            {62,  0x00030300,   6 },
            {63,  0x00030300,  13 },
            {64,  0x00030300,  14 },
            {65,  0x00020400,  15 },
            {66,  0x00020400,  16 },
            {67,  0x00020400,  17 },
            {68,  0x00020400,  18 },
            {69,  0x00020400,  19 },
            {70,  0x00020400,  21 },
            {71,  0x00020400,  22 },
            {72,  0x00020400,  23 },
            {73,  0x00020400,  24 },
            {74,  0x00020400,  25 },
            {75,  0x00020400,  26 },
            {76,  0x00020400,  27 },
            {77,  0x00020400,  29 },
            {78,  0x00020400,  30 },
            {79,  0x00020400,  31 },
            {80,  0x00010200,  15 },
            {81,  0x00010200,  16 },
            {82,  0x00010200,  17 },
            {83,  0x00010200,  21 },
            {84,  0x00010200,  22 },
            {85,  0x00010200,  23 },
            {86,  0x00010200,  24 },
            {87,  0x00010200,  25 },
            {88,  0x00010200,  26 },
            {89,  0x00010200,  29 },
            {90,  0x00010200,  30 },
            {91,  0x00010200,  31 },
            {92,  0x00010300,  15 },
            {93,  0x00010300,  16 },
            {94,  0x00010300,  17 },
            {95,  0x00010300,  18 },
            {96,  0x00010300,  19 },
            {97,  0x00010300,  21 },
            {98,  0x00010300,  22 },
            {99,  0x00010300,  23 },
            {100, 0x00010300,  24 },
            {101, 0x00010300,  25 },
            {102, 0x00010300,  26 },
            {103, 0x00010300,  27 },
            {104, 0x00010300,  29 },
            {105, 0x00010300,  30 },
            {106, 0x00010300,  31 },
            {107, 0x00020200,  15 },
            {108, 0x00020200,  21 },
            {109, 0x00020200,  22 },
            {110, 0x00020200,  23 },
            {111, 0x00020200,  29 },
            {112, 0x00020200,  30 },
            {113, 0x00020200,  31 },
            {114, 0x00020300,  21 },
            {115, 0x00020300,  22 },
            {116, 0x00020300,  29 },
            {117, 0x00020300,  30 },
            {118, 0x00030200,  21 },
            {119, 0x00030200,  22 },
            {120, 0x00030200,  29 },
            {121, 0x00030200,  30 },
            {122, 0x00020000,  15 },
            {123, 0x00020000,  16 },
            {124, 0x00020000,  17 },
            {125, 0x00020000,  18 },
            {126, 0x00020000,  19 },
            {127, 0x00020000,  20 },
            {128, 0x00020000,  21 },
            {129, 0x00020000,  22 },
            {130, 0x00020000,  23 },
            {131, 0x00020000,  24 },
            {132, 0x00020000,  25 },
            {133, 0x00020000,  26 },
            {134, 0x00020000,  27 },
            {135, 0x00020000,  28 },
            {136, 0x00020000,  29 },
            {137, 0x00020000,  30 },
            {138, 0x00020000,  31 },
            {139, 0x00030300,  21 },
            {140, 0x00030300,  22 },
            {141, 0x00030300,  29 },
            {142, 0x00030300,  30 }
        };

        return misreadingPreventionSettingsTable;
    }

    /**
     * 誤読防止性能設定値テーブル取得.
     *
     *@param id 誤読防止性能設定値ID.
     *@return pp1,pcewd70 のHashMap.
     */
    public static HashMap<String, Integer> getMisreadingPreventionSettingsTableValue(int id) {

        Log.debug("getMisreadingPreventionSettingsTableValue enter");

        // dic stays null when no row carries the id, so callers get null, not an empty map, for
        // any id outside 0–142.
        HashMap<String, Integer> dic = null;
        int[][] misreadingPreventionSettingsTable = getMisreadingPreventionSettingsTable();

        for (int i = 0; i < misreadingPreventionSettingsTable.length; i++) {
            if (misreadingPreventionSettingsTable[i][0] == id) {
                dic = new HashMap<String, Integer>();
                dic.put(KEY_PP1, misreadingPreventionSettingsTable[i][1]);
                dic.put(KEY_PCWD70, misreadingPreventionSettingsTable[i][2]);
                break;
            }
        }

        Log.debug("getMisreadingPreventionSettingsTableValue leave dic:" + dic);

        return dic;

    }

    /**
     * pp1,pcwd70から誤読防止性能設定値IDを取得.
     *
     *@param pp1 テーブルから検索する pp1
     *@param pcwd70 テーブルから検索する pcwd70
     *@return 見つかった誤読防止性能設定値ID（見つからない場合は -1）
     */
    public static int getIdFromMisreadingPreventionSettingsTable(int pp1, int pcwd70) {

        // -1 is returned when no row matches. Every id in the table is zero or more, so -1 cannot
        // be mistaken for a real id.
        int id = -1;
        int[][] misreadingPreventionSettingsTable = getMisreadingPreventionSettingsTable();

        for (int i = 0; i < misreadingPreventionSettingsTable.length; i++) {
            // Both columns must match. The scan stops at the first hit, so if two rows shared a
            // pair, the lower id would be returned.
            if ((misreadingPreventionSettingsTable[i][1] == pp1) && (misreadingPreventionSettingsTable[i][2] == pcwd70)) {
                id = misreadingPreventionSettingsTable[i][0];
                break;
            }
        }

        return id;
    }

    /**
     * SDKの環境設定情報の読込.
     *
     *@param filepath テキストファイルパス.
     *@param options SDK環境設定情報.
     *@return 実行結果.
     */
    public static int readConfigFile(String filepath, HashMap<String, String> options) {

        // Reads filepath as UTF-8 line by line and puts each "key,value" line into options,
        // overwriting any earlier value for the same key; lines without a usable comma are
        // skipped. It returns 0 on success, 153 for a null path or map, and 501 for a missing file
        // or a read failure.
        int ret = 501;

        Log.info("readConfigFile() enter");

        if (filepath == null) {
            // ファイルパスなし
            ret = 153;
            Log.error("filepath is null");
            Log.info("readConfigFile() leave");
            return resultCodeSetter(ret, 0);
        }

        if (options == null) {
            // 引数が不正
            ret = 153;
            Log.error("options is null");
            Log.info("readConfigFile() leave");
            return resultCodeSetter(ret, 0);
        }

        // ファイルの存在確認
        File file = new File(filepath);
        // exists() is also true for a directory; FileInputStream then throws
        // FileNotFoundException, which the catch below turns into 501.
        if (file.exists() == false) {
            // ファイルが存在しない
            ret = 501;
            Log.error("File is not exist："+filepath);
            Log.info("readConfigFile() leave");
            return resultCodeSetter(ret, 0);
        }

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);

            String buffer;

            // 行の途中でカンマ区切りを発見しても残りも処理する、最後のカンマ以降を採用

            Log.info("filePath = "+filepath);
            Log.info("-----------------------"+filepath);

            // The loop ends when ready() reports no more input, not when readLine returns null, so
            // the null check below is only a guard.
            while (br.ready()) {
                buffer = br.readLine();
                Log.info(buffer);
                if (buffer != null) {
                    // カンマ区切り

                    Matcher match = Pattern.compile(Util.PATTERN_COMMA_SEPARATED).matcher(buffer);

                    // 一致するものを順番に調べる
                    while (match.find()) {
                        // 一致部分から指定したグループを取り出す
                        int grpCnt = match.groupCount();
                        // The pattern has exactly two groups, so groupCount is 2 and this holds
                        // whenever find succeeds.
                        if (grpCnt > 1) {
                            options.put(match.group(1), match.group(2));
                        }
                        // With the \A and \z anchors the pattern can match at most once per line,
                        // so the loop body runs zero or one times.
                        break;  // 可変的に変化するが1回しかこない
                    }
                }
            }

            Log.info("-----------------------"+filepath);

            // ret becomes 0 only after every line was read without an IOException; any earlier
            // failure leaves 501 from a catch.
            ret = 0;

        } catch (FileNotFoundException e) {
            // ファイルが見つからない
            e.printStackTrace();
            Log.error(e.getMessage());
            ret = 501;
        } catch (UnsupportedEncodingException e) {
            // 対応していない文字コードを指定している
            e.printStackTrace();
            Log.error(e.getMessage());
            ret = 501;
        } catch (IOException e) {
            // 読み込み失敗やクローズ失敗
            e.printStackTrace();
            Log.error(e.getMessage());
            ret = 501;
        } finally {
            // Closing the BufferedReader also closes the reader and stream it wraps. The separate
            // null checks cover a failure partway through building the chain: if the
            // InputStreamReader constructor throws, only fis is non-null and gets closed.
            try {
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                // A failure while closing is only printed and does not change ret.
                e.printStackTrace();
            }
        }
        Log.info("getSdkOptions() leave ret:"+ret);
        return resultCodeSetter(ret, 0);
    }

    /**
     * byte配列からstring変換.
     *
     *@param buf byte配列
     *@param size byteサイズ
     *@return 16進文字列で返す.
     */
    public static String dump(byte[] buf, int size){

        // Returns up to size bytes from the start of buf as two lowercase hex digits each, and an
        // empty string for null buf or size of zero or less. A size larger than buf.length dumps
        // the whole array; for example {1, -2, 3} with size 2 gives "01fe".
        if (buf != null && size > 0) {
            StringBuilder sb = new StringBuilder();
            if (buf == null) {
                return "";
            }
            int count = 0;
            for(byte d : buf) {
                // The mask keeps negative bytes to two digits, so -2 prints as "fe".
                sb.append(String.format("%02x", (int)d & 0xff));
                count++;
                if (count >= size) {
                    break;
                }
            }
            return sb.toString();
        } else {
            return "";
        }

    }

    /**
     * StackTraceから文字列を取得する.
     *
     *@param e Exception
     *@return 文字列で返す.
     */
    public static String getStackTraceToString(Exception e) {
        // Prints the trace into an in-memory writer and returns the text. The flush pushes any
        // text still buffered in the PrintWriter into the StringWriter before it is read. A null e
        // throws NullPointerException.
        StringWriter data = new StringWriter();
        PrintWriter pw = new PrintWriter(data);
        e.printStackTrace(pw);
        pw.flush();
        return data.toString();
    }

    /**
     * チャンネル番号変更.
     *
     *@param channel チャンネル番号 1-19.
     *@return チャンネル番号 5,11,17,23,24-38（範囲外は 0）.
     */
    public static int changeChannelNumber(int channel){

        // Maps 1–4 to 5, 11, 17 and 23, and 5–19 to 24–38, which is channel + 19; for example 7
        // gives 26. Any other input, including 0 and negative values, gives 0.
        switch (channel) {
            case 1:  channel = 5;  break;
            case 2:  channel = 11; break;
            case 3:  channel = 17; break;
            case 4:  channel = 23; break;
            case 5:  channel = 24; break;
            case 6:  channel = 25; break;
            case 7:  channel = 26; break;
            case 8:  channel = 27; break;
            case 9:  channel = 28; break;
            case 10: channel = 29; break;
            case 11: channel = 30; break;
            case 12: channel = 31; break;
            case 13: channel = 32; break;
            case 14: channel = 33; break;
            case 15: channel = 34; break;
            case 16: channel = 35; break;
            case 17: channel = 36; break;
            case 18: channel = 37; break;
            case 19: channel = 38; break;
            default: channel = 0;
        }
        return channel;
    }

}
