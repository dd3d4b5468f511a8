/*
 * Converts reader settings shown as strings into integer codes using paired resource arrays, where
 * each entry of a string array maps to the entry at the same index of its integer array. Each
 * lookup scans in order and returns the code for the first equal string. It returns 0 when nothing
 * matches, including when the value is null. getFrequencyList returns the frequency codes without
 * the automatic one.
 */
package jp.co.talvito.rfmeister.common;

import android.content.Context;

import java.util.ArrayList;

import jp.co.talvito.rfmeister.R;

public class RFIDCommonUtil {
    public static final int READ_MODE_NONE = 0;
    public static final int READ_MODE_AVAILABLE = 2;

    /**
     * The frequency code that getFrequencyList leaves out of its list.
     */
    public static final int FREQUENCY_AUTO = 1001;

    /**
     * Each integer array must be at least as long as its string array, or a match past its end
     * throws. With out_power ["A","B"] and out_power_value [10, 20], "B" gives 20.
     */
    public static int getOutPowerValue(Context context,String value) {
        String[] valueList = context.getResources().getStringArray(R.array.out_power);
        int[] valueInt = context.getResources().getIntArray(R.array.out_power_value);

        for (int index = 0;index < valueList.length;index++) {
            if (valueList[index].equals(value)) {
                return valueInt[index];
            }
        }
        return 0;
    }

    public static int getQValue(Context context,String value) {
        String[] valueList = context.getResources().getStringArray(R.array.q_value);
        int[] valueInt = context.getResources().getIntArray(R.array.q_value_value);

        for (int index = 0;index < valueList.length;index++) {
            if (valueList[index].equals(value)) {
                return valueInt[index];
            }
        }
        return 0;
    }

    public static int getFrequencyValue(Context context,String value) {
        String[] valueList = context.getResources().getStringArray(R.array.frequency);
        int[] valueInt = context.getResources().getIntArray(R.array.frequency_value);

        for (int index = 0;index < valueList.length;index++) {
            if (valueList[index].equals(value)) {
                return valueInt[index];
            }
        }
        return 0;
    }

    public static ArrayList<Integer> getFrequencyList(Context context) {
        ArrayList<Integer> valueList = new ArrayList<>();
        int[] valueInt = context.getResources().getIntArray(R.array.frequency_value);
        // Keeps the resource order, so frequency_value {1001, 3, 4} would give [3, 4].
        for (Integer val : valueInt) {
            if (val != FREQUENCY_AUTO) {
                valueList.add(val);
            }
        }
        return valueList;
    }

    public static int getReadModeValue(Context context,String value) {
        String[] valueList = context.getResources().getStringArray(R.array.read_mode);
        int[] valueInt = context.getResources().getIntArray(R.array.read_mode_value);

        for (int index = 0;index < valueList.length;index++) {
            if (valueList[index].equals(value)) {
                return valueInt[index];
            }
        }
        return 0;
    }

    public static int getTriggerModeValue(Context context,String value) {
        String[] valueList = context.getResources().getStringArray(R.array.trigger_mode);
        int[] valueInt = context.getResources().getIntArray(R.array.trigger_mode_value);

        for (int index = 0;index < valueList.length;index++) {
            if (valueList[index].equals(value)) {
                return valueInt[index];
            }
        }
        return 0;
    }

}
