/*
 * Maps a JSON document onto public fields through Gson. The top-level keys _disclaimer and
 * GCPPrefixFormatList fill desclaimer and format, and the nested entry array becomes GcpEntry
 * objects holding prefix and gcpLength. A key missing from the JSON leaves its field null, or 0
 * for gcpLength.
 */
package jp.co.talvito.rfmeister.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GcpPrefixFormatTable {
	@SerializedName("_disclaimer")
	public List<String> desclaimer;
	
	@SerializedName("GCPPrefixFormatList")
	public GCPPrefixFormatList format;
	
	public List<String> getDesclaimer() {
		return desclaimer;
	}

	public void setDesclaimer(List<String> desclaimer) {
		this.desclaimer = desclaimer;
	}

	public GCPPrefixFormatList getFormat() {
		return format;
	}

	public void setFormat(GCPPrefixFormatList format) {
		this.format = format;
	}

	public static class GCPPrefixFormatList {
		@SerializedName("date")
		public String date;
		
		@SerializedName("entry")
		public List<GcpEntry> entry;
		
		public String getDate() {
			return date;
		}
		public void setDate(String date) {
			this.date = date;
		}
		public List<GcpEntry> getEntry() {
			return entry;
		}
		public void setEntry(List<GcpEntry> entry) {
			this.entry = entry;
		}
		
	}
	
	/**
	 * One element of the entry array; declaring the field after its accessors has no effect on the
	 * Gson mapping.
	 */
	public static class GcpEntry {
		@SerializedName("prefix")
		public String prefix;
		
		public String getPrefix() {
			return prefix;
		}
		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}
		public int getGcpLength() {
			return gcpLength;
		}
		public void setGcpLength(int gcpLength) {
			this.gcpLength = gcpLength;
		}

		@SerializedName("gcpLength")
		public int gcpLength;
	}
}
