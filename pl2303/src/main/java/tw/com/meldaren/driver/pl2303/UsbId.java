/*
 * Holds one device match record of vendor ID, product ID, bcdDevice value and chip type, all set
 * by the constructor.
 */
package tw.com.meldaren.driver.pl2303;

class UsbId {
	int mVid;
	int mPid;
	int mBcdDevice;
	PL2303CHIPTYPE mType;
	
	UsbId(int vid, int pid, int bcddevice, PL2303CHIPTYPE type) {
		this.mVid = vid;
		this.mPid = pid;
		this.mBcdDevice = bcddevice;
		this.mType = type;
	}
}
