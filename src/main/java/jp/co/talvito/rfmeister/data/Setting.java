/*
 * Maps a settings JSON object whose "gcpLength0" key holds a nested object with
 * "companyPrefixDigits" and "comment". Gson fills both levels through @SerializedName.
 */
package jp.co.talvito.rfmeister.data;

import com.google.gson.annotations.SerializedName;

public class Setting {

    /**
     * Stays null when the JSON has no "gcpLength0" key, so callers reading companyPrefixDigits
     * through it must check for null first.
     */
    @SerializedName("gcpLength0")
    public GcpLength0 gcpLength0;

    public GcpLength0 getGcpLength0() {
        return gcpLength0;
    }

    public void setGcpLength0(GcpLength0 gcpLength0) {
        this.gcpLength0 = gcpLength0;
    }

    public static class GcpLength0 {
        /**
         * companyPrefixDigits is an int, so it stays 0 when the key is absent.
         */
        @SerializedName("companyPrefixDigits")
        public int companyPrefixDigits;
        @SerializedName("comment")
        public String comment;

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public int getCompanyPrefixDigits() {
            return companyPrefixDigits;
        }

        public void setCompanyPrefixDigits(int companyPrefixDigits) {
            this.companyPrefixDigits = companyPrefixDigits;
        }
    }



}
