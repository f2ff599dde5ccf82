/*
 * Describes a USB device filter that can be stored as a database row through xUtils annotations
 * and built from the attributes of an XML element. A value of -1 in vendor, product, class,
 * subclass or protocol acts as a wildcard. matches(UsbDevice) first rejects on vendor or product
 * id, then accepts if the device's own class triple, or the triple of any one of its interfaces,
 * fits the filter. Resolution, default and type values are only carried along and read back
 * through getters.
 */
package com.nornerix.wifiendoscope.bean;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "DeviceFilterLX")
public class DeviceFilterLX {
	@Column(name = "mVendorId")
	private int mVendorId;
	
	@Column(name = "mProductId")
	private int mProductId;
	
	@Column(name = "mClass")
	private int mClass;
	
	@Column(name = "mSubclass")
	private int mSubclass;
	
	@Column(name = "mProtocol")
	private int mProtocol;
	
	@Column(name = "mResolution")
	private String mResolution;
	
	@Column(name = "mDefaultR")
	private int mDefaultR;
	
	@Column(name = "mType")
	private int mType;
	
	/**
	 * Primary key column of the table.
	 */
	@Column(name = "id", isId = true)
	private int id;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setmVendorId(int mVendorId) {
		this.mVendorId = mVendorId;
	}
	public void setmProductId(int mProductId) {
		this.mProductId = mProductId;
	}
	public void setmClass(int mClass) {
		this.mClass = mClass;
	}
	public void setmSubclass(int mSubclass) {
		this.mSubclass = mSubclass;
	}
	public void setmProtocol(int mProtocol) {
		this.mProtocol = mProtocol;
	}
	public void setmResolution(String mResolution) {
		this.mResolution = mResolution;
	}
	public void setmDefaultR(int mDefaultR) {
		this.mDefaultR = mDefaultR;
	}
	public void setmType(int mType) {
		this.mType = mType;
	}
	public int getmVendorId() {
		return mVendorId;
	}
	public int getmProductId() {
		return mProductId;
	}
	public int getmClass() {
		return mClass;
	}
	public int getmSubclass() {
		return mSubclass;
	}
	public int getmProtocol() {
		return mProtocol;
	}
	public String getmResolution() {
		return mResolution;
	}
	public int getmDefaultR() {
		return mDefaultR;
	}
	public int getmType() {
		return mType;
	}
	
	@Override
	public String toString() {
		return "DeviceFilter [mVendorId=" + mVendorId + ", mProductId=" + mProductId + ", mClass=" + mClass + ", mSubclass=" + mSubclass + ", mProtocol=" + mProtocol
				+ ", mResolution=" + mResolution + ", mDefaultR=" + mDefaultR + ", mType=" + mType + "]";
	}
	
	// Returns true if the specified interface matches the filter
	private boolean matches(int clasz, int subclass, int protocol) {
		// Each field passes if it is -1 or equals the given value; e.g. class 14 with subclass and
		// protocol -1 accepts (14, 1, 0) but not (3, 1, 0).
		return ((mClass == -1 || clasz == mClass)
				&& (mSubclass == -1 || subclass == mSubclass)
				&& (mProtocol == -1 || protocol == mProtocol));
	}
	
	// Returns true if the specified device matches the filter.
	public boolean matches(UsbDevice device) {
		// A specific vendor or product id that differs rejects the device at once, before any
		// class checks.
		if ((mVendorId != -1 && device.getVendorId() != mVendorId)
				|| (mProductId != -1 && device.getProductId() != mProductId)) {
			return false;
		}
		if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
			return true;
		}
		
		// check device interfaces
		int count = device.getInterfaceCount();
		// One matching interface is enough; the loop returns at the first one.
		for (int i = 0; i < count; i++) {
			UsbInterface intf = device.getInterface(i);
			if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Reads the current element's attributes by name; unknown names are ignored, and absent ones
	 * keep -1, or an empty resolution. The parser should be on a start tag, since elsewhere
	 * getAttributeCount returns -1 and every field keeps its default. Numbers go through
	 * Integer.parseInt, so they must be decimal, and a non-numeric value throws
	 * NumberFormatException. E.g. vendor-id="1234" and class="14" give a filter for vendor 1234,
	 * any product, with a class-14 device or interface.
	 */
	public static DeviceFilterLX read(XmlPullParser parser) {
		int vendor = -1;
		int product = -1;
		int deviceClass = -1;
		int deviceSubclass = -1;
		int deviceProtocol = -1;
		int deviceType = -1;
		String deviceResolution = "";
		int deviceDefaultR = -1;

		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if ("vendor-id".equals(name)) {
				vendor = Integer.parseInt(value);
			} else if ("product-id".equals(name)) {
				product = Integer.parseInt(value);
			} else if ("class".equals(name)) {
				deviceClass = Integer.parseInt(value);
			} else if ("subclass".equals(name)) {
				deviceSubclass = Integer.parseInt(value);
			} else if ("protocol".equals(name)) {
				deviceProtocol = Integer.parseInt(value);
			} else if ("type".equals(name)) {
				deviceType = Integer.parseInt(value);
			} else if ("resolution".equals(name)) {
				deviceResolution = value;
			} else if ("defaultR".equals(name)) {
				deviceDefaultR = Integer.parseInt(value);
			}
		}
		DeviceFilterLX deviceFilterLX = new DeviceFilterLX();
		deviceFilterLX.setmClass(deviceClass);
		deviceFilterLX.setmDefaultR(deviceDefaultR);
		deviceFilterLX.setmProductId(product);
		deviceFilterLX.setmVendorId(vendor);
		deviceFilterLX.setmProtocol(deviceProtocol);
		deviceFilterLX.setmResolution(deviceResolution);
		deviceFilterLX.setmSubclass(deviceSubclass);
		deviceFilterLX.setmType(deviceType);
		return deviceFilterLX;
	}
}
