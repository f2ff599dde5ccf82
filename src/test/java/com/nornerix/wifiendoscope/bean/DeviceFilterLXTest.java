/*
 * Tests DeviceFilterLX end to end under Robolectric. A filter is parsed from a usb-device XML
 * element, saved to an xUtils database and loaded back, checked by its toString form, and then
 * matched against built UsbDevice objects. The device helper changes only the vendor id.
 */
package com.nornerix.wifiendoscope.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xutils.DbManager;
import org.xutils.x;

import java.io.StringReader;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceFilterLXTest {

	private static DeviceFilterLX read(String tag) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(tag));
		// Moves the parser from the document start onto the usb-device start tag, so read receives
		// it positioned on that element.
		parser.nextTag();
		return DeviceFilterLX.read(parser);
	}

	/** A device with vendor 4660 and product 22136, of class 0, whose one interface has class 255. */
	private static UsbDevice device(int vendor) {
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
		configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "video", 255, 1, 0)});
		return new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, 22136, 0, 0, 0, "maker", "camera", "1.0",
				new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	@Test
	public void readFilterIsStoredAndReadBackAndMatchesDevices() throws Exception {
		DeviceFilterLX filter = read("<usb-device vendor-id=\"4660\" product-id=\"22136\" class=\"255\""
				+ " resolution=\"640x480\" defaultR=\"1\" type=\"2\" />");

		// xUtils must be given the application context before getDb can open the database.
		x.Ext.init(RuntimeEnvironment.getApplication());
		DbManager db = x.getDb(new DbManager.DaoConfig().setDbName("filters.db"));
		try {
			db.save(filter);
			List<DeviceFilterLX> rows = db.findAll(DeviceFilterLX.class);
			assertEquals(1, rows.size());
			// Subclass and protocol are absent from the XML, so they read back as -1.
			assertEquals("DeviceFilter [mVendorId=4660, mProductId=22136, mClass=255, mSubclass=-1, mProtocol=-1,"
					+ " mResolution=640x480, mDefaultR=1, mType=2]", rows.get(0).toString());
		} finally {
			db.close();
		}

		assertTrue(filter.matches(device(4660)));
		// Only the vendor changes, from 4660 to 4661, and that alone must break the match.
		assertFalse(filter.matches(device(4661)));
		// With no vendor-id given, the filter also matches vendor 4661.
		assertTrue(read("<usb-device product-id=\"22136\" class=\"255\" />").matches(device(4661)));
	}
}
