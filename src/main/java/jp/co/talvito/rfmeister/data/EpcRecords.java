/*
 * Bundles a Result with a list of EpcItems; the constructor gives both fields non-null starting
 * values, so toString works on a fresh instance.
 */
package jp.co.talvito.rfmeister.data;

import java.util.ArrayList;

public class EpcRecords
{
	private jp.co.talvito.rfmeister.data.Result Result;
	private ArrayList<EpcItems> EpcList;

	public EpcRecords()
	{
		Result = new jp.co.talvito.rfmeister.data.Result();
		EpcList = new ArrayList<EpcItems>();	
	}

	public jp.co.talvito.rfmeister.data.Result getResult() {
		return Result;
	}

	public void setResult(jp.co.talvito.rfmeister.data.Result result) {
		Result = result;
	}

	public ArrayList<EpcItems> getEpcList() {
		return EpcList;
	}

	public void setEpcList(ArrayList<EpcItems> epcList) {
		EpcList = epcList;
	}

	@Override
	public String toString()
	{
		// Calls toString on both fields directly, so passing null to either setter makes this
		// throw NullPointerException.
		return "EpcRecords{" +
				"Result=" + Result.toString() +
				", EpcList=\"" + EpcList.toString() + '\"' +
				'}';
	}
}
