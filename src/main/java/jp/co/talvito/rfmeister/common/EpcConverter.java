/*
 * Converts between retail item codes (JAN/EAN-13, UPC-A, UPC-E, JAN-8) and 96-bit EPC values held
 * as hex strings. The constructor loads partition tables from Android resources, then JSON files
 * from the application's setting path: the GCP prefix list replaces the JAN prefix tables,
 * setting.json supplies a default company-prefix length, and the SSCC partition data drives toEPC
 * and toUrn. epc2JanCode and encodeStdEpc work on '0'/'1' strings, built with hex2Bin/binStr and
 * read back with calcBinStr/hexStr, indexing the resource arrays by partition. Most failures are
 * logged and reported as "", null, -1 or false.
 */
package jp.co.talvito.rfmeister.common;

import android.content.Context;

import com.google.gson.Gson;

import java.io.FileReader;
import java.util.List;

import jp.co.talvito.rfmeister.MainApplication;
import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.data.GcpPrefixFormatTable;
import jp.co.talvito.rfmeister.data.Setting;
import jp.co.talvito.rfmeister.data.sscc.Dict__3;
import jp.co.talvito.rfmeister.data.sscc.Dict__4;
import jp.co.talvito.rfmeister.data.sscc.ReadDataSSCC;

/**
 * EPC変換
 */
public class EpcConverter {
    /**
     * Used for resource lookup, logging, alert dialogs and reaching MainApplication for the
     * setting path.
     */
    private final Context mContext;

    /**
     * These four arrays are indexed by partition number, e.g. mCompanyPrefixBits[partition] in
     * epc2JanCode and encodeStdEpc.
     */
    private final int[] mCompanyPrefixBits;  // 企業Prefixビット数
    private final int[] mCompanyPrefixDigits;// 企業Prefix桁数
    private final int[] mItemPrefixBits;     // 商品Prefixビット数
    private final int[] mItemPrefixDigits;   // 商品Prefix桁数

    /**
     * Parallel to mJan_CompanyPrefixDigitsValue: entry i is a leading-digit string and value i the
     * company-prefix digit count for codes starting with it. Both are not final because
     * loadGcpPrefixFormatListJson replaces them.
     */
    private String[] mJan_CompanyPrefixDigitsKey; // JANコード先頭部分
    private int[] mJan_CompanyPrefixDigitsValue; // 企業Prefix桁数
    /**
     * Parallel arrays mapping a company-prefix digit count (key) to its partition number (value)
     * at the same index.
     */
    private final int[] mCompanyPrefixDigits_PartitionKey;   // 企業Prefix桁数
    private final int[] mCompanyPrefixDigits_PartitionValue; // パーティション

    /**
     * SGTIN-96 header byte 0x30 written as 8 binary characters, compared against the start of a
     * bit string.
     */
    public static final String SGTIN_96_HEADER = "00110000";
    /**
     * Widths in bits of the header, filter and partition fields at the front of the EPC.
     */
    public static final int BIT_HEAD = 8, BIT_FILT = 3, BIT_PART = 3;

    /**
     * SSCC-96 header byte value.
     */
    public static final int EPC_HEADE_SSCC96 = 0x31;

    /**
     * Null when setting.json could not be read; encodeStdEpc checks for null before using it.
     */
    private final Setting mSetting;
    /**
     * Null when ssccpartitioninfo.json could not be read; toEPC and toUrn check for it first.
     */
    private final ReadDataSSCC plistDictionary;

    /**
     * コンストラクタ
     */
    public EpcConverter(Context context) {
        // Resource arrays must be loaded before the JSON step, because loadGcpPrefixFormatListJson
        // overwrites the JAN prefix arrays and leaves the resource values when it fails.
        mContext = context;

        //resourceから必要な値を取得しておく
        mCompanyPrefixBits = mContext.getResources().getIntArray(R.array.CompanyPrefixBits);// 企業Prefixビット数
        mCompanyPrefixDigits = mContext.getResources().getIntArray(R.array.CompanyPrefixDigits);// 企業Prefix桁数
        mItemPrefixBits = mContext.getResources().getIntArray(R.array.ItemPrefixBits);// 商品Prefixビット数
        mItemPrefixDigits = mContext.getResources().getIntArray(R.array.ItemPrefixDigits);// 商品Prefix桁数

        mJan_CompanyPrefixDigitsKey = mContext.getResources().getStringArray(R.array.Jan_CompanyPrefixDigits_Key);// JANコード先頭部分
        mJan_CompanyPrefixDigitsValue = mContext.getResources().getIntArray(R.array.Jan_CompanyPrefixDigits_Value); // 企業Prefix桁数
        mCompanyPrefixDigits_PartitionKey = mContext.getResources().getIntArray(R.array.CompanyPrefixDigits_Partition_Key);// 企業Prefix桁数
        mCompanyPrefixDigits_PartitionValue = mContext.getResources().getIntArray(R.array.CompanyPrefixDigits_Partition_Value);// パーティション

        // Failure is only logged; the JAN prefix tables from resources stay in use.
        if (!loadGcpPrefixFormatListJson()) {
            LogUtil.logOutput(context, 2, "loadGcpPrefixFormatListJson failed");
        }

        // A null result only disables the default company-prefix length in encodeStdEpc.
        mSetting = loadSettingJson();
        if (mSetting == null) {
            LogUtil.logOutput(context, 2, "loadSettingJson failed");
        }

        // A null dictionary makes toEPC and toUrn return "".
        plistDictionary = loadDataSSCCJson();
        if (plistDictionary == null) {
            LogUtil.logOutput(context, 2, "loadSSCCJson failed");
        }
    }


    /*
     * 変換
     */

    /**
     * binary --> GS1 packed HEX
     *
     * @param fromHeaderNumerical ヘッダ値
     * @param fromFilterNumerical フィルタ値
     * @param fromCompanyPrefix 企業コード
     * @param fromSerialNumber 商品コード部に設定する値
     * @return 変換結果(16進)とヘッダ・企業コード部のビット数をカンマ区切りにした文字列
     */
    public String toEPC(
            int fromHeaderNumerical,
            int fromFilterNumerical,
            String fromCompanyPrefix,
            long fromSerialNumber) {
        // 変換結果バッファ
        StringBuilder transValue = new StringBuilder();

        // Without the SSCC dictionary there is no partition table, so the method stops with ""
        // instead of the "hex,bits" pair.
        if (plistDictionary == null) {
            String errStr = "存在し無いヘッダコードです. fromHeaderNumerical=" + fromHeaderNumerical;
            Util.showCustomAlertDialog(mContext, "", errStr, null, null);
            LogUtil.logOutput(mContext, 1, errStr);
            return "";
        }

        //ヘッダ部
        transValue.append(String.format("%02X", fromHeaderNumerical));

        // A non-numeric prefix returns " , " so callers splitting on the comma still get two
        // parts.
        if (Util.isNotNumber(fromCompanyPrefix)) {
            String errStr = "企業コード部分に数値以外の文字列が入っています. fromCompanyPrefix= " + fromCompanyPrefix;
            Util.showCustomAlertDialog(mContext, "", errStr, null, null);
            LogUtil.logOutput(mContext, 1, errStr);
            return " , ";
        }

        //企業コードの桁数に対応するパーティションを検索(見つからない場合は最後の定義をパーティション0として使う)
        int partition = 0;
        // If no entry's digit count (string index 1 of the first sub-dictionary) matches the
        // prefix length, the loop ends with dict3 on the last entry and partition still 0.
        Dict__3 dict3 = null;
        for (int i = 0; i <= plistDictionary.getPlist().getDict().getDict().getDict().getDict().size() - 1; i++) {
            dict3 = plistDictionary.getPlist().getDict().getDict().getDict().getDict().get(i);
            if (Integer.parseInt(dict3.getDict().get(0).getString().get(1)) == fromCompanyPrefix.length()) {
                partition = i;
                break;
            }
        }
        // dict3 can only stay null when the partition list is empty.
        if (dict3 == null) {
            String errStr = "企業コードの桁数に対応するパーティションが見つかりませんでした. fromCompanyPrefix= " + fromCompanyPrefix;
            Util.showCustomAlertDialog(mContext, "", errStr, null, null);
            LogUtil.logOutput(mContext, 1, errStr);
            return " , ";
        }

        //企業コードと商品コードのbit数取得
        int companyPrefixBit = Integer.parseInt(dict3.getDict().get(0).getString().get(0));
        int itemPrefixBit = Integer.parseInt(dict3.getDict().get(1).getString().get(0));

        //フィルタ・パーティション・企業コード・商品コードの合計ビット数
        int totalBit = companyPrefixBit + 6 + itemPrefixBit;
        // Parsed after the numeric check at 107, so only a value too large for a long can fail
        // here.
        long companyKey = Long.parseLong(fromCompanyPrefix);
        //フィルタ・パーティション・企業コードのビット数
        int companyEndBit = 6 + companyPrefixBit;
        //ヘッダ・フィルタ・パーティション・企業コードのビット数
        int headerToCompanyBit = 14 + companyPrefixBit;

        //フィルタ
        long filt = (fromFilterNumerical & 7L) << (totalBit - BIT_FILT);
        //パーティション
        long part = (partition & 7L) << (totalBit - BIT_FILT - BIT_PART);
        //GCP
        companyKey = (companyKey & ((1L << companyPrefixBit) - 1L)) << (totalBit - companyEndBit);
        //商品コード
        long itemReference = (fromSerialNumber & ((1L << itemPrefixBit) - 1L)) << (totalBit - (companyEndBit + itemPrefixBit));

        // Filter through item part as 16 lowercase hex digits, following the uppercase header.
        transValue.append(String.format("%016x", filt + 0L + part + companyKey + itemReference));

        //残りのビット分、下位に"0"をつける
        int restBit = 96 - (itemPrefixBit + headerToCompanyBit);
        if (restBit > 0) {
            int count = restBit / 4;
            for (int i = 0; i < count; i++) {
                transValue.append("0");
            }
        }

        // The bit count through the company prefix is returned after a comma, e.g. "31…,38".
        return transValue.toString() + "," + headerToCompanyBit;
    }

    /**
     * GS1 packed HEX --> EPC URN
     *
     * @param fromGS1PackedHEX EPC(16進)
     * @return EPC URN への変換結果
     */
    public String toUrn(String fromGS1PackedHEX) {

        // Throws if the input is shorter than 2 characters or not hex.
        int header = Integer.parseInt(fromGS1PackedHEX.substring(0, 2), 16);

        //cCount
        if (plistDictionary == null) {
            LogUtil.logOutput(mContext, 1, "loadSSCCJson failed");
            return "";
        }
        // String index 1 of the inner dictionary holds the expected EPC length in bits; e.g. 24
        // hex digits give 96 bits.
        int cCount = Integer.parseInt(plistDictionary.getPlist().getDict().getDict().getString().get(1));
        if (fromGS1PackedHEX.length() * 4 != cCount) {
            String errStr = "指定されたEPCの長さが合致しない。" +
                    "規定は" + cCount +
                    "ビットに対し、実際引数に指定されたEPCのビット数は" +
                    fromGS1PackedHEX.length() * 4 + "ビット。";
            Util.showCustomAlertDialog(mContext, "", errStr, null, null);
            LogUtil.logOutput(mContext, 1, errStr);
            return "";
        }

        // Hex digits 2-17 are the 64 bits after the header byte, the same layout toEPC writes.
        long epcHexLong = Long.parseLong(fromGS1PackedHEX.substring(2, 18), 16);

        // Filter is the top 3 bits of that 64-bit word and partition the next 3, matching the
        // shifts in toEPC.
        long Filter = 7 & (epcHexLong >> 61);
        long Partition = 7 & (epcHexLong >> 58);


        int i;
        Dict__3 dict3 = null;
        // The dictionary key is compared with the header in decimal, e.g. header 0x31 must match
        // the key "49"; any other header gives "".
        if (plistDictionary.getPlist().getDict().getKey().equals(header + "")) {
            // Keys are partition numbers parallel to the entry list. When none equals Partition,
            // dict3 ends on the last entry, and it is null only for an empty list.
            for (i = 0; i <= plistDictionary.getPlist().getDict().getDict().getDict().getKey().size() - 1; i++) {
                dict3 = plistDictionary.getPlist().getDict().getDict().getDict().getDict().get(i);
                if (Integer.parseInt(plistDictionary.getPlist().getDict().getDict().getDict().getKey().get(i)) == Partition) {
                    break;
                }
            }
            if (dict3 == null) {
                String errStr = "定義されていないパーティションでした. partition= " + Partition;
                Util.showCustomAlertDialog(mContext, "", errStr, null, null);
                LogUtil.logOutput(mContext, 1, errStr);
                return "";
            }

            //企業コードと商品コードのbit数取得
            int companyPrefixBit = Integer.parseInt(dict3.getDict().get(0).getString().get(0));
            int itemPrefixBit = Integer.parseInt(dict3.getDict().get(1).getString().get(0));

            // Shifting right by 64 minus (6 + company bits) brings the company field to the low
            // end, e.g. 24 company bits give offset 34; the mask at 222 then drops filter and
            // partition.
            int offset = 64 - (companyPrefixBit + 6);
            long gcp = epcHexLong >> offset;


            gcp &= (1L << companyPrefixBit) - 1L;
            StringBuilder sb = new StringBuilder(gcp + "");

            int companyPrefixDigit = Integer.parseInt(dict3.getDict().get(0).getString().get(1));
            // Left-pads with zeros to the configured digit count, e.g. 12345 with 7 digits becomes
            // "0012345".
            for (i = ((gcp + "").length()); i <= companyPrefixDigit - 1; i++) {
                sb.insert(0, "0");
            }

            // Same extraction for the item field; with company 24 and item 34 bits the offset is
            // 0.
            offset = 64 - (companyPrefixBit + 6 + itemPrefixBit);
            long itemRef = epcHexLong >> offset;
            itemRef &= (1L << itemPrefixBit) - 1L;
            StringBuilder sbItemRef = new StringBuilder(itemRef + "");
            int itemPrefixDigit = Integer.parseInt(dict3.getDict().get(1).getString().get(1));
            for (i = ((itemRef + "").length()); i <= itemPrefixDigit - 1; i++) {
                sbItemRef.insert(0, "0");
            }

            // String index 2 of the inner dictionary is the URN prefix, followed by filter,
            // company and item joined with dots.
            return plistDictionary.getPlist().getDict().getDict().getString().get(2) + Filter + "." + sb + "." + sbItemRef;
        }
        return "";

    }

    /**
     * JANコード→パーティション
     *
     * @param janCode JANコード
     * @return パーティション
     */
    public int getPartitionFromJanCode(String janCode) {
        // Twelve digits is used when no configured prefix matches.
        int companyDigits = 12; // 企業Prefix桁数
        // The loop does not break, so the last matching key wins; encodeStdEpc stops at the first
        // match instead.
        for (int i = 0; i < mJan_CompanyPrefixDigitsKey.length; i++) {
            if (janCode.startsWith(mJan_CompanyPrefixDigitsKey[i] + "")) {
                companyDigits = mJan_CompanyPrefixDigitsValue[i];
            }
        }

        return getPartitionFromComPreDigits(companyDigits);
    }

    /**
     * 企業プレフィックス桁数→パーティション
     *
     * @param digits 企業プレフィックス桁数
     * @return パーティション
     */
    public int getPartitionFromComPreDigits(int digits) {
        // Starts at -1 because it is incremented before each comparison, keeping it equal to the
        // position of d in the key array.
        int index = -1; // 位置

        for (int d : mCompanyPrefixDigits_PartitionKey) {
            ++index;
            if (digits == d) {
                return mCompanyPrefixDigits_PartitionValue[index];
            }
        }
        // 0 is returned for any digit count not in the table.
        return 0;
    }

    /**
     * バイナリサイズ、プレフィクス桁数取得
     *
     * @param partition  パーティション
     * @param comDigits  企業コード桁数
     * @param itemDigits 商品コード桁数
     * @return バイナリサイズ、プレフィクス桁数取得 (true は正常、false は異常)
     */
    public boolean GetPrefixDigits(int partition, int comDigits, int itemDigits) {
        // Succeeds exactly when partition is a valid index into both digit arrays; a negative or
        // too-large partition throws and gives false.
        try {
            int companyDigits = mCompanyPrefixDigits[partition]; // 企業Prefix桁数

            int itemDigits0 = mItemPrefixDigits[partition]; // 商品Prefix桁数
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /*
     * 内部共通
     */

    /**
     * バイナリ文字列取得
     *
     * @param fromHexStr ヘックス文字列
     * @return バイナリ文字列
     */
    public String hex2Bin(String fromHexStr) {
        // Null input gives null; otherwise each hex character becomes 4 binary characters, e.g.
        // "3A" becomes "00111010".
        if (fromHexStr == null) return null;

        StringBuilder binStr = new StringBuilder();

        for (int i = 0; i < fromHexStr.length(); i++) {
            binStr.append(binStr(fromHexStr.substring(i, i + 1)));
        }

        return binStr.toString();
    }

    /**
     * バイナリ文字列取得
     *
     * @param hex 抽出ヘックス文字
     * @return バイナリ文字列
     */
    public String binStr(String hex) {
        // Accepts upper- and lowercase hex digits; any other string gives null.
        switch (hex) {
            case "0":
                return "0000";
            case "1":
                return "0001";
            case "2":
                return "0010";
            case "3":
                return "0011";
            case "4":
                return "0100";
            case "5":
                return "0101";
            case "6":
                return "0110";
            case "7":
                return "0111";
            case "8":
                return "1000";
            case "9":
                return "1001";
            case "A":
            case "a":
                return "1010";
            case "B":
            case "b":
                return "1011";
            case "C":
            case "c":
                return "1100";
            case "D":
            case "d":
                return "1101";
            case "E":
            case "e":
                return "1110";
            case "F":
            case "f":
                return "1111";
        }
        return null;
    }

    /**
     * バイナリ文字列→Long値
     *
     * @param binStr バイナリ文字列
     * @return Long値
     */
    public long calcBinStr(String binStr) {
        // Null gives -1; any character other than '1' counts as 0.
        if (binStr == null) return -1;

        long decimal = 0;
        for (int i = 0; i < binStr.length(); i++) {
            // Walks from the rightmost character, adding 2^i for each '1', e.g. "101" gives 4 + 1
            // = 5.
            if (binStr.substring(binStr.length() - 1 - i, binStr.length() - i).equals("1")) {
                decimal += Math.pow(2, i);
            }
        }

        return decimal;
    }

    /**
     * parse PartitionId
     *
     * @param binStr バイナリ文字列
     * @return パーティション(取得できない場合は -1)
     */
    public long getPartitionId(String binStr) {

        // Bits 11-13 follow the 8 header and 3 filter bits; -1 stays when the string is null or
        // shorter than 14, since substring then throws.
        long tempPartId = -1;

        try {

            tempPartId = calcBinStr(binStr.substring(11, 14));

        } catch (Exception e) {

        }

        return tempPartId;
    }

    /**
     * check EPC is the 96
     *
     * @param binStr バイナリ文字列
     * @return SGTIN-96 の場合 true
     */
    public boolean isSGTIN96(String binStr) {

        // Only an exact 96-character bit string can match, so shorter or longer EPCs are rejected.
        if (binStr == null || binStr.length() != 96) return false;

        return binStr.substring(0, 8).equals(SGTIN_96_HEADER);
    }

    /**
     * チェックデジット計算 (Modulus 10)
     *
     * @param janCode チェックデジットを除いたコード
     * @return チェックデジット
     */
    public String calcCD(String janCode) {

        int cd = 0;
        // pos is incremented before each digit, so the rightmost digit lands in odd (weight 3),
        // the next in even (weight 1), alternating leftward.
        int pos = 1;

        int even = 0;
        int odd = 0;

        for (int i = janCode.length(); i != 0; i--) {

            pos++;

            int digit = Integer.parseInt(janCode.substring(i - 1, i));

            if (pos % 2 == 1) {
                even += digit;
            } else {
                odd += digit;
            }
        }

        // Negated weighted sum mod 10, moved into 0-9. E.g. "12": odd = 2, even = 1, (-6 - 1) % 10
        // = -7, +10 gives check digit 3.
        cd = ((odd * (-3)) - even) % 10;

        if (cd < 0) {
            cd += 10;
        }

        return cd + "";
    }

    /**
     * EPC --> JANコード
     *
     * @param epc EPC
     * @return JANコード(13桁)
     */
    public String epc2JanCode(String epc) {

        try {

            // Requires at least 24 hex digits, and isSGTIN96 then requires the bit string to be
            // exactly 96 bits.
            if (epc == null || epc.length() < (24))
                return null;

            String binStr = hex2Bin(epc);

            if (!isSGTIN96(binStr))
                return null;

            int partionId = (int) getPartitionId(binStr);

            // テーブルデータがないときにエラー終了
            if (partionId < 0)
                return null;

            // A partition beyond the resource arrays throws here and is caught below, giving null.
            int cicPrefixBits = mCompanyPrefixBits[partionId];
            int cicPrefixDigits = mCompanyPrefixDigits[partionId];
            int itemPrefixBits = mItemPrefixBits[partionId];
            int itemPrefixDigits = mItemPrefixDigits[partionId];

            // The company prefix starts at bit 14, after 8 header, 3 filter and 3 partition bits,
            // with the item field right after it.
            String prefixStr = binStr.substring(14, 14 + cicPrefixBits);

            String itemRefStr = binStr.substring(14 + cicPrefixBits, 14 + cicPrefixBits + itemPrefixBits);

            long cic = calcBinStr(prefixStr);
            long item = calcBinStr(itemRefStr);

            String formatStr1 = "%0" + cicPrefixDigits + "d";
            String formatStr2 = "%0" + itemPrefixDigits + "d";

            String cicFormated = String.format(formatStr1, cic);
            String itemFormated = String.format(formatStr2, item);

            //prefixの桁数を超える場合はエラー
            if (cicFormated.length() != cicPrefixDigits || itemFormated.length() != itemPrefixDigits)
                return null;


            // Rebuilds the GTIN-14 body: the item field's first digit is the indicator, placed
            // before the company prefix. E.g. 7 company digits "4901234" and item "056789" give
            // "0" + "4901234" + "56789", and a check digit is appended.
            String jan = String.format("%s%s%s", itemFormated.charAt(0), cicFormated, itemFormated.substring(1));
            jan += calcCD(jan);

            // Only indicator 0 can be shown as a 13-digit JAN, so it is dropped by substring(1).
            if (jan.charAt(0) != '0')
                return null;

            return jan.substring(1);

        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;

    }

    /**
     * EPCコードからシリアルナンバーを算出
     *
     * @param epc EPC
     * @return Serial Number
     */
    public long getEPCSerialNo(String epc) {

        // -1 marks input too short to hold a 96-bit EPC.
        if (epc == null || epc.length() < (24))
            return -1;

        String binStr = hex2Bin(epc);
        // Bits from 58 on: the 14 header/filter/partition bits plus 44, leaving 38 serial bits in
        // a 96-bit EPC, the width encodeStdEpc writes.
        return calcBinStr(binStr.substring(58));

    }

    /**
     * encodeStdEpc
     *
     * @param itemCode 商品コード
     * @param serial シリアル番号
     * @return EPC(16進)
     */
    public String encodeStdEpc(String itemCode, long serial) {

        String myItemcode = itemCode;
        String mySerial = "";
        int comPrefixDigits = 0;
        int myPartition = 0;

        // 12- and 8-digit codes are taken to include their check digit and are left-padded to 13
        // digits; 6- and 7-digit UPC-E codes are expanded and get a new check digit.
        if (itemCode.length() == 12) {
            /** UPC-A **/
            LogUtil.logOutput(mContext, 2, "itemCode=" + itemCode + " is UPC-A");

            myItemcode = "0" + itemCode;
        } else if (itemCode.length() == 8) {
            /*JAN8は先頭を0でパディングして13桁**/
            LogUtil.logOutput(mContext, 2, "itemCode=" + itemCode + " is JAN8");

            myItemcode = "00000" + itemCode;
        } else if ((itemCode.length() == 6) || (itemCode.length() == 7)) {
            /*UPC-E*/
            LogUtil.logOutput(mContext, 2, "itemCode=" + itemCode + " is UPC-E");


            // A 6-digit UPC-E gets number system '0' in front, so both forms have 7 characters
            // with the last digit at index 6.
            if (itemCode.length() != 7) {
                myItemcode = "0" + itemCode;
            }
            // UPC-Eコードを先頭を0でパディングされたUPC-Aコードに復元
            if ((myItemcode.charAt(0) == '0') && ((myItemcode.charAt(6) == '0') || (myItemcode.charAt(6) == '1') || (myItemcode.charAt(6) == '2'))) {
                LogUtil.logOutput(mContext, 3, "case 1bit=0, 7bit=0-2");
                myItemcode = myItemcode.substring(0, 0 + 3)  // 1～3桁
                        + myItemcode.charAt(6)             // 7桁
                        + "0000"                          // 0パディング
                        + myItemcode.substring(3, 3 + 3);  // 4～6桁
            } else if ((myItemcode.charAt(0) == '0') && (myItemcode.charAt(6) == '3')) {
                LogUtil.logOutput(mContext, 3, "case 1bit=0, 7bit=3");
                myItemcode = myItemcode.substring(0, 0 + 4)  // 1～4桁
                        + "00000"                         // 0パディング
                        + myItemcode.substring(4, 4 + 2);  // 5～6桁
            } else if ((myItemcode.charAt(0) == '0') && (myItemcode.charAt(6) == '4')) {
                LogUtil.logOutput(mContext, 3, "case 1bit=0, 7bit=4");
                myItemcode = myItemcode.substring(0, 0 + 5)  // 1～5桁
                        + "00000"                         // 0パディング
                        + myItemcode.charAt(5);            // 6桁
            } else if (((myItemcode.charAt(0) == '0') && (myItemcode.charAt(6) == '5')) ||
                    ((myItemcode.charAt(0) == '0') && (myItemcode.charAt(6) == '6')) ||
                    ((myItemcode.charAt(0) == '0') && (myItemcode.charAt(6) == '7')) ||
                    ((myItemcode.charAt(0) == '0') && (myItemcode.charAt(6) == '8')) ||
                    ((myItemcode.charAt(0) == '0') && (myItemcode.charAt(6) == '9'))) {
                myItemcode = myItemcode.substring(0, 0 + 6)  // 1～6桁
                        + "0000"                          // 0パディング
                        + myItemcode.charAt(6);            // 7桁
            } else {
                // Codes with number system other than '0' or a non-digit in position 7 end with
                // "".
                LogUtil.logOutput(mContext, 0, "invalid UPC-E =" + itemCode);

                return "";
            }

            // 先頭を0でパディングしたコードにチェックデジットを付けて13桁にする
            myItemcode = "0" + myItemcode;                  // 先頭を0でパディングされたUPC-Aコード
            // Positions are counted from 1 on the left: even positions are weighted 3, odd 1.
            int oddSum = 0;                           // 奇数桁目の和
            int evenSum = 0;                          // 偶数桁目の和
            for (int i = 0; i < myItemcode.length(); i++) {
                if ((i + 1) % 2 == 0) {
                    evenSum += Integer.parseInt(myItemcode.substring(i, i + 1));
                } else {
                    oddSum += Integer.parseInt(myItemcode.substring(i, i + 1));
                }
            }
            // E.g. "001220000345": odd sum 7, even sum 10, 30 + 7 = 37, remainder 7, check digit
            // 3, giving "0012200003453".
            int checkDigit = (evenSum * 3 + oddSum) % 10;      // チェックデジット(10の剰余)
            Integer checkDigitInteger = 0;
            if (checkDigit != 0) {
                checkDigitInteger = 10 - checkDigit;   // チェックデジット(10の補法)
            }
            myItemcode += checkDigitInteger.toString();

        }

        //JANコードの先頭桁から企業Prefix桁数を決定
        for (int i = 0; i < mJan_CompanyPrefixDigitsKey.length; i++) {

            // First matching prefix wins here.
            if (myItemcode.startsWith(mJan_CompanyPrefixDigitsKey[i])) {
                comPrefixDigits = mJan_CompanyPrefixDigitsValue[i];
                break;
            }
        }

        //GCP登録に存在しない場合PREFIXのデフォルト値を適用
        if (comPrefixDigits == 0 && mSetting != null && mSetting.getGcpLength0() != null) {
            //デフォルト値を適用
            comPrefixDigits = mSetting.getGcpLength0().getCompanyPrefixDigits();

        }

        //パーティションを算出
        for (int i = 0; i < mCompanyPrefixDigits_PartitionKey.length; i++) {
            // No break, so the last matching key wins; with no match myPartition stays 0.
            if (comPrefixDigits == mCompanyPrefixDigits_PartitionKey[i]) {
                myPartition = mCompanyPrefixDigits_PartitionValue[i];
            }
        }

        LogUtil.logOutput(mContext, 2, "partition=" + myPartition + ", CompanyPrefix=" + comPrefixDigits);


        // Filter value fixed at 1, in 3 bits.
        String filter = "001";//フィルタ値

        //EPCの2進数形式を組み立てる
        //EPCヘッダ(固定値)
        String bit = "00110000";
        bit += filter;
        //パーティション
        String tempPartition = Long.toBinaryString((long) myPartition);
        // Left-pads the partition to BIT_PART bits, e.g. 5 becomes "101" and 2 becomes "010".
        String partition = String.format("%" + BIT_PART + "s", tempPartition).replace(' ', '0');
        bit += partition;

        //GCP
        String longGCP = Long.toBinaryString(Long.parseLong(myItemcode.substring(0, comPrefixDigits)));
        String gcp = String.format("%" + mCompanyPrefixBits[myPartition] + "s", longGCP).replace(' ', '0');
        bit += gcp;
        LogUtil.logOutput(mContext, 2, "companyPrefixBit=" + mCompanyPrefixBits[myPartition]);

        //商品アイテム参照番号
        String longItemRef = "";
        long itemRefValue = 0;
        try {
            // Takes one digit fewer than the item field's digit count, starting after the company
            // prefix. This leaves out the check digit, and the indicator is an implied leading 0.
            // E.g. 7 company digits and 6 item digits read indexes 7-11.
            itemRefValue = Long.parseLong(myItemcode.substring(comPrefixDigits, comPrefixDigits + mItemPrefixDigits[myPartition] - 1));
        } catch (Exception e) {
            itemRefValue = 0;
            LogUtil.logOutput(mContext, 2, "itemRefValue is 0.");
        }

        longItemRef = Long.toBinaryString(itemRefValue);
        String itemRef = String.format("%" + mItemPrefixBits[myPartition] + "s", longItemRef).replace(' ', '0');
        bit += itemRef;
        LogUtil.logOutput(mContext, 2, "itemPrefixBit=" + mItemPrefixBits[myPartition]);

        //シリアル、38桁に満たない場合は0パディング
        String longSerial = Long.toBinaryString(serial);
        // The serial is left-padded to 38 bits.
        mySerial = String.format("%38s", longSerial).replace(' ', '0');

        bit += mySerial;
        LogUtil.logOutput(mContext, 2, "epcBinStr=" + bit);

        StringBuilder transValue = new StringBuilder();

        // Reads 4 bits at a time, so the bit length must be a multiple of 4. When company and item
        // bits total 44 the string is 96 bits, giving 24 uppercase hex digits.
        for (int i = 0; i < bit.length(); i += 4) {
            transValue.append(hexStr(bit.substring(i, i + 4)));
        }

        LogUtil.logOutput(mContext, 2, "encoded EPC = " + transValue);

        return transValue.toString();

    }

    /**
     * 4ビットのビット列を16進文字に変換
     *
     * @param str バイナリ文字列
     * @return ヘックス文字列
     */
    public String hexStr(String str) {
        // Returns one uppercase hex digit; anything other than exactly four '0'/'1' characters
        // gives null.
        switch (str) {
            case "0000":
                return "0";
            case "0001":
                return "1";
            case "0010":
                return "2";
            case "0011":
                return "3";
            case "0100":
                return "4";
            case "0101":
                return "5";
            case "0110":
                return "6";
            case "0111":
                return "7";
            case "1000":
                return "8";
            case "1001":
                return "9";
            case "1010":
                return "A";
            case "1011":
                return "B";
            case "1100":
                return "C";
            case "1101":
                return "D";
            case "1110":
                return "E";
            case "1111":
                return "F";
        }
        return null;
    }

    /**
     * loadGcpPrefixFormatListJson
     *
     * @return 読み込みに成功した場合 true
     */
    private boolean loadGcpPrefixFormatListJson() {

        LogUtil.logOutput(mContext, 2, "loadGcpPrefixFormatListJson start");

        boolean error = false;

        // All three JSON files are read from the directory given by
        // MainApplication.getSettingPath().
        String path = ((MainApplication) mContext.getApplicationContext()).getSettingPath() + "/gcpprefixformatlist.json";
        GcpPrefixFormatTable table = null;
        // Try-with-resources closes the reader whether or not parsing succeeds.
        try (FileReader reader1 = new FileReader(path)) {
            Gson gson = new Gson();

            //Json => gcpPrefixFormatList
            table = gson.fromJson(reader1, GcpPrefixFormatTable.class);

            error = false;

        } catch (Exception e) {
            LogUtil.logOutput(mContext, 2, "failed to read json");
            LogUtil.logOutput(mContext, 2, e.toString());

            error = true;
        }

        if (error) {
            return false;
        }
        // A null table or missing format also returns false, leaving the resource-defined JAN
        // arrays untouched.
        if (table != null) {
            if (table.getFormat() != null) {

                List<GcpPrefixFormatTable.GcpEntry> entry = table.getFormat().getEntry();
                // Both arrays are replaced with new ones sized to the entry list, keeping key i
                // and value i from the same entry.
                mJan_CompanyPrefixDigitsKey = new String[entry.size()]; // JANコード先頭部分
                mJan_CompanyPrefixDigitsValue = new int[entry.size()]; // 企業Prefix桁数

                for (int i = 0; i < entry.size(); i++) {
                    mJan_CompanyPrefixDigitsKey[i] = entry.get(i).getPrefix(); // JANコード先頭部分
                    mJan_CompanyPrefixDigitsValue[i] = entry.get(i).getGcpLength(); // 企業Prefix桁数
                }

                LogUtil.logOutput(mContext, 2, "loadGcpPrefixFormatListJson end");
                return true;
            }
        }
        return false;
    }

    /**
     * loadSettingJson
     *
     * @return 設定(読み込めない場合は null)
     */
    private Setting loadSettingJson() {

        LogUtil.logOutput(mContext, 2, "loadSettingJson start");

        // Stays null when the file cannot be opened or parsed, which the constructor logs.
        Setting setting = null;

        String path = ((MainApplication) mContext.getApplicationContext()).getSettingPath() + "/setting.json";
        try (FileReader reader1 = new FileReader(path)) {
            Gson gson = new Gson();

            //Json => Setting
            setting = gson.fromJson(reader1, Setting.class);


        } catch (Exception e) {
            LogUtil.logOutput(mContext, 2, "failed to read json");
            LogUtil.logOutput(mContext, 2, e.toString());

        }
        LogUtil.logOutput(mContext, 2, "loadSettingJson end");
        return setting;
    }

    /**
     * loadDataSSCCJson
     *
     * @return SSCCパーティション情報(読み込めない場合は null)
     */
    private ReadDataSSCC loadDataSSCCJson() {

        LogUtil.logOutput(mContext, 2, "loadSettingJson start");

        // Stays null on any read or parse failure, which disables toEPC and toUrn.
        ReadDataSSCC ssccJsondata = null;

        String path = ((MainApplication) mContext.getApplicationContext()).getSettingPath() + "/ssccpartitioninfo.json";
        try (FileReader reader1 = new FileReader(path)) {
            Gson gson = new Gson();

            //Json => ReadDataSSCC
            ssccJsondata = gson.fromJson(reader1, ReadDataSSCC.class);


        } catch (Exception e) {
            LogUtil.logOutput(mContext, 2, "failed to read json");
            LogUtil.logOutput(mContext, 2, e.toString());

        }
        LogUtil.logOutput(mContext, 2, "loadSettingJson end");
        return ssccJsondata;
    }




    /**
     * Expands a 7-character UPC-E (number system plus six digits) into 12 digits: a leading "0"
     * plus the 11-digit UPC-A body, e.g. "0123452" becomes "001220000345"; "0" is returned when
     * the code does not start with '0'. convertTo13Digits only passes codes starting with '0'.
     */
    public String convert7DigitsTo12Digits (String code7digits) {
        if ((code7digits.charAt(0) == '0') && ((code7digits.charAt(6) == '0') || (code7digits.charAt(6) == '1') || (code7digits.charAt(6) == '2') )) {
            return "0" + code7digits.substring(0, 0 + 3)  // 1～3桁
                    + code7digits.charAt(6)             // 7桁
                    + "0000"                          // 0パディング
                    + code7digits.substring(3, 3 + 3);  // 4～6桁
        } else if ((code7digits.charAt(0) == '0') && (code7digits.charAt(6) == '3')) {
            return "0" + code7digits.substring(0, 0 + 4)  // 1～4桁
                    + "00000"                         // 0パディング
                    + code7digits.substring(4, 4 + 2);  // 5～6桁
        } else if ((code7digits.charAt(0) == '0') && (code7digits.charAt(6) == '4')) {
            return "0" + code7digits.substring(0, 0 + 5)  // 1～5桁
                    + "00000"                         // 0パディング
                    + code7digits.charAt(5);            // 6桁
        } else if (((code7digits.charAt(0) == '0') && (code7digits.charAt(6) == '5')) ||
                ((code7digits.charAt(0) == '0') && (code7digits.charAt(6) == '6')) ||
                ((code7digits.charAt(0) == '0') && (code7digits.charAt(6) == '7')) ||
                ((code7digits.charAt(0) == '0') && (code7digits.charAt(6) == '8')) ||
                ((code7digits.charAt(0) == '0') && (code7digits.charAt(6) == '9'))) {
            return "0" + code7digits.substring(0, 0 + 6)  // 1～6桁
                    + "0000"                          // 0パディング
                    + code7digits.charAt(6);            // 7桁
        } else {
            return "0";
        }
    }
    /**
     * Expects at least 12 digits; indexes 1,3,…,11 are weighted 3 and 0,2,…,10 weighted 1. E.g.
     * "001220000345" gives 10 × 3 + 7 = 37, check digit 3, result "0012200003453".
     */
    public String convert12DigitsTo13Digits (String code11digits) {

        int odd = 0;   //2,4,6,8,10,12桁目の和
        for (int i=1; i<=11; i=i+2) {   // 2,4,6,8,10,12桁目を抜き出す
            String digit = code11digits.substring(i, i+1);
            int val = Integer.parseInt(digit);
            odd += val;
        }
        int even = 0;    //1,3,5,7,9,11桁目の和
        for (int i=0; i<=10; i=i+2) {   // 1,3,5,7,9,11桁目を抜き出す
            String digit = code11digits.substring(i, i+1);
            int val = Integer.parseInt(digit);
            even += val;
        }
        int jcd = (odd*3 + even) % 10;   // チェックデジット計算
        if (jcd == 0) {
            return code11digits + "0";
        } else {
            return code11digits + (10-jcd);
        }
    }

    /**
     * 12- and 8-digit inputs are taken to include their check digit and are only left-padded. 6-
     * and 7-digit UPC-E codes are expanded and get a new check digit. Any other length, or a
     * 7-digit code not starting with '0', is returned unchanged.
     */
    public String convertTo13Digits (String jancode) {
        if (jancode.length() == 12) {
            //先頭に0を追加
            return "0" + jancode;
        } else if(jancode.length() == 8) {
            //JAN8は先頭を0でパディング
            return "00000" + jancode;
        } else if (jancode.length() == 7) {
            //UPC-E
            //一旦12桁に変換
            if (jancode.charAt(0) != '0') {
                //UPC-Aに対応しないコード
                return jancode;
            } else {
                return this.convert12DigitsTo13Digits(this.convert7DigitsTo12Digits(jancode));
            }
        } else if (jancode.length() == 6) {
            return this.convert12DigitsTo13Digits(this.convert7DigitsTo12Digits("0" + jancode));
        } else {
            return jancode;
        }
    }
}
