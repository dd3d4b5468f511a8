/*
 * Carries a base code, a device code, a read-time string and an EpcRecords set as a plain bean
 * with getters and setters.
 */
package jp.co.talvito.rfmeister.data;

public class GetReadDataRecordsInput
{
	private long baseCode;
	private String deviceCode;
	private String readTime;
	private EpcRecords epcRecords;

	public long getBaseCode() {
		return baseCode;
	}

	public void setBaseCode(long baseCode) {
		this.baseCode = baseCode;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getReadTime() {
		return readTime;
	}

	public void setReadTime(String readTime) {
		this.readTime = readTime;
	}

	public EpcRecords getEpcRecords() {
		return epcRecords;
	}

	public void setEpcRecords(EpcRecords epcRecords) {
		this.epcRecords = epcRecords;
	}

	@Override
	public String toString()
	{
		// epcRecords has no default value, so this throws NullPointerException until setEpcRecords
		// receives a non-null object; baseCode prints 0 if it was never set.
		return "GetReadDataRecordsInput{" +
				"baseCode=" + baseCode +
				", deviceCode=\"" + deviceCode + '\"' +
				", readTime=\"" + readTime + '\"' +
				", epcRecords=\"" + epcRecords.toString() + '\"' +
				'}';
	}
}
