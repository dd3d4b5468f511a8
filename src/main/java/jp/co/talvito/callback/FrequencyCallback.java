/*
 * Listener that reports ret, a freqList of integers, freqStep and freBandType, with no err
 * parameter.
 */
package jp.co.talvito.callback;

import java.util.ArrayList;

public interface FrequencyCallback {
    void onCallback(int ret, ArrayList<Integer> freqList, int freqStep, int freBandType);
}
