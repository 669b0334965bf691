// Stand-in for the Baidu location SDK's request options.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		/**
		 * Baidu's enum also has Battery_Saving and Device_Sensors; only Hight_Accuracy exists
		 * here.
		 */
		Hight_Accuracy
	}

	boolean openGps;
	int scanSpan;
	LocationMode locationMode;
	String coorType;

	public LocationClientOption() {
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setLocationMode(LocationMode locationMode) {
		this.locationMode = locationMode;
	}

	/** Platform fixes are passed on as they come, whatever the type asked for. */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
