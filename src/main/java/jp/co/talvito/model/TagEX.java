/*
 * Mutable detail record for a tag, made of six int fields (frequency, phase, read time, power,
 * antenna and RSSI) with plain getters and setters and no validation.
 */
package jp.co.talvito.model;

public class TagEX {

    /**
     * Every field starts at 0, so an unset value cannot be told apart from a real zero reading.
     */
    private int tagFrequency = 0;
    private int tagPhase = 0;
    private int tagReadTime = 0;
    private int tagPower = 0;
    private int tagAntenna = 0;
    private int tagRSSI = 0;

    public int getTagFrequency() {
        return tagFrequency;
    }

    /**
     * Stores the value as given, with no range check, so negative or out-of-range values pass
     * through unchanged.
     */
    public void setTagFrequency(int tagFrequency) {
        this.tagFrequency = tagFrequency;
    }

    public int getTagPhase() {
        return tagPhase;
    }

    public void setTagPhase(int tagPhase) {
        this.tagPhase = tagPhase;
    }

    public int getTagReadTime() {
        return tagReadTime;
    }

    public void setTagReadTime(int tagReadTime) {
        this.tagReadTime = tagReadTime;
    }

    public int getTagPower() {
        return tagPower;
    }

    public void setTagPower(int tagPower) {
        this.tagPower = tagPower;
    }

    public int getTagAntenna() {
        return tagAntenna;
    }

    public void setTagAntenna(int tagAntenna) {
        this.tagAntenna = tagAntenna;
    }

    public int getTagRSSI() {
        return tagRSSI;
    }

    public void setTagRSSI(int tagRSSI) {
        this.tagRSSI = tagRSSI;
    }
}
